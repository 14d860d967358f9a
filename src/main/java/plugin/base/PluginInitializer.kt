/*
 * Initializes the SDK from a builder and then wires the plugin's listeners for the same app id.
 * initialize builds and starts the SDK first. setupBasePlugin then stores any integration meta and
 * registers push, feature and cards hooks, each only for a module reported as available; the cards
 * hook runs on a background executor. Each step that can fail logs the throwable instead of
 * propagating it, so initialize itself does not throw.
 */
package plugin.base

import account.AccountMeta
import cardsmodule.CardsModule
import com.moengage.core.MoEngage
import com.moengage.core.internal.push.PushManager
import com.moengage.firebase.a_2
import com.moengage.hms.pushkit.MoEPushKitHelper
import com.moengage.plugin.base.cards.internal.CardsPluginHandlerImpl
import featurehelper.FeatureHelper
import featurelisteners.FeatureAccountListener
import featurelisteners.FeatureActionListener
import featurelisteners.FeatureEventListener
import featuremodule.FeatureModule
import integration.IntegrationMeta
import logging.PluginLogging
import pushhelper.PushHelper
import pushlisteners.FirebaseTokenListener
import pushlisteners.PushKitTokenListener
import pushlisteners.PushMessageListener
import pushlisteners.PushTokenListener
import threading.ThreadUtils

object PluginInitializer {

    /**
     *  Configures the base plugin module.
     *
     * @param integrationMeta [IntegrationMeta] representing type and version
     * @param appId id of the account that the plugin module was initialised for
     */
    private fun setupBasePlugin(integrationMeta: IntegrationMeta?, appId: String) {
        PluginLogging.logger().print { "MoEPluginBase_4.2.1_PluginInitializer configureBasePlugin() : " }
        // Integration meta is optional; when it is null, setIntegrationMeta is simply not called.
        integrationMeta?.let {
            PluginHelper.setIntegrationMeta(it, appId)
        }

        // Push
        if (PushManager.hasPushModule()) {
            // The message listener is bound to this app id, while the token listener is added
            // without one.
            PushHelper.getInstance().setMessageListener(PushMessageListener(AccountMeta(appId)), appId)
            PushHelper.getInstance().addTokenListener(PushTokenListener())
        }

        if (FeatureModule.isAvailable()) {
            // Event, action and account listeners are each registered under appId, and only when
            // the feature module is available.
            FeatureHelper.getInstance().setEventListener(appId, FeatureEventListener())
            FeatureHelper.getInstance().setActionListener(appId, FeatureActionListener())
            FeatureHelper.getInstance().setAccountListener(appId, FeatureAccountListener(AccountMeta(appId)))
        }

        // Cards
        if (CardsModule.isAvailable()) {
            // Handed to a background executor, so setup returns before the cards plugin is
            // notified.
            notifyCardsModuleAsync(appId)
        }

        // register push listeners
        setUpPushEventListeners()
    }

    private fun notifyCardsModuleAsync(appId: String) {
        try {
            // If submit itself throws, the error is logged and setup carries on to the push
            // listeners.
            ThreadUtils.executor().submit(Runnable { initializeCardsPlugin(appId) })
        } catch (e1: Throwable) {
            PluginLogging.logger().print(1, e1) { "MoEPluginBase_4.2.1_PluginInitializer notifyCardsModule() : " }
        }
    }

    private fun initializeCardsPlugin(appId: String) {
        try {
            // Created reflectively; any throwable, including a class that cannot be loaded, is
            // caught below and logged instead of thrown.
            val impl = CardsPluginHandlerImpl::class.java.newInstance()
            // Notified only if the instance implements PluginInitializationListener; otherwise it
            // is discarded without notice.
            if (impl is PluginInitializationListener) {
                impl.onPluginInitialized(appId)
            }
        } catch (e: Throwable) {
            PluginLogging.logger().print(1, e) {
                "MoEPluginBase_4.2.1_PluginInitializer notifyCardsModule() : " +
                    "CardsPluginHandlerImpl not found"
            }
        }
    }

    private fun setUpPushEventListeners() {
        try {
            // PushKit and Firebase token listeners share one try, so if the first registration
            // throws, the Firebase one is skipped.
            if (PushManager.hasPushKitModule()) {
                PluginLogging.logger().print {
                    "MoEPluginBase_4.2.1_PluginInitializer setUpPushEventListeners() : " +
                        "Registering Push Kit Receiver."
                }
                MoEPushKitHelper.getInstance().addTokenListener(PushKitTokenListener())
            }

            if (PushManager.hasFirebaseModule()) {
                a_2.getInstance().addTokenListener(FirebaseTokenListener())
            }
        } catch (e: Throwable) {
            PluginLogging.logger().print(1, e) { "MoEPluginBase_4.2.1_PluginInitializer setUpPushEventListeners() : " }
        }
    }

    /**
     * Initializes the SDK with the provided [MoEngage.Builder] builder and [IntegrationMeta].
     *
     * @param builder The [MoEngage.Builder] instance configured with SDK settings.
     * @param integrationMeta Optional [IntegrationMeta] representing type and version information.
     */
    fun initialize(builder: MoEngage.Builder, integrationMeta: IntegrationMeta?) {
        try {
            PluginLogging.logger().print { "MoEPluginBase_4.2.1_PluginInitializer initialize() : Initializing the SDK." }
            // setupBasePlugin runs only after initialise returns normally; a throw here skips all
            // listener wiring for builder.appId.
            MoEngage.initialise(builder.build())
            setupBasePlugin(integrationMeta, builder.appId)
        } catch (t: Throwable) {
            PluginLogging.logger().print(1, t) { "MoEPluginBase_4.2.1_PluginInitializer initialize()" }
        }
    }
}
