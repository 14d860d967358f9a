/*
 * Forwards the React Native module calls for the SDK to the shared PluginHelper, which receives
 * each raw JSON payload string, and usually the application context, without the payload being
 * parsed here. Answers reach JS in two ways. deleteUser and getSelfHandledInApps resolve a promise
 * with a JSON string. Everything else the helper reports goes through the event emitter that
 * initialize installs. The only state kept here is the listener count, which React Native's
 * subscribe and unsubscribe calls maintain.
 */
package com.moengage.react

import app.push.token.TokenRegistrationHandler
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import logging.PluginLogging
import plugin.base.PluginHelper
import plugin.base.userDeletionToJson
import push.PushService

/**
 * The native module "MoEReactBridge": JS's calls to the SDK, each handed to the plugin base.
 */
class MoEReactBridge(reactContext: ReactApplicationContext) : NativeMoEngageSpec(reactContext) {
    /**
     * Prefix of the lines that log() prints.
     */
    private val tag = "MoEReactBridge"
    /**
     * One shared helper instance serves every method here, so what initialize sets on it also
     * holds for later calls.
     */
    private val helper = PluginHelper.getInstance()

    /** How many JS listeners are subscribed to the module's events. */
    @Volatile
    var listenerCount = 0
        /**
         * Only addListener and removeListeners change the count.
         */
        private set

    /**
     * React Native calls this once per JS subscription; the event name is ignored and only the
     * count moves.
     */
    override fun addListener(eventName: String) {
        listenerCount++
    }

    override fun removeListeners(count: Double) {
        // JS sends the count as a number, so it arrives as a Double and toInt truncates it, e.g.
        // 2.0 removes 2.
        listenerCount -= count.toInt()
    }

    /** Sends the plugin's events to JS from now on, and marks the payload's app ready for them. */
    override fun initialize(payload: String) {
        // The emitter is looked up from the current React context each time initialize runs.
        val emitter = reactApplicationContext.getJSModule(RCTDeviceEventEmitter::class.java)
        // Each event's data is sent as its toString() text, so JS always receives a string, for
        // example the JSON text of a JSONObject.
        helper.setEventEmitter { name, data -> emitter.emit(name, data.toString()) }
        // The emitter is set before initialise, so any event raised while initialising already has
        // a target.
        helper.initialise(payload)
    }

    /**
     * Like the methods below, this passes the payload on as the raw string with the application
     * context.
     */
    override fun trackEvent(payload: String) = helper.trackEvent(reactApplicationContext, payload)

    override fun setUserAttribute(payload: String) = helper.setUserAttribute(reactApplicationContext, payload)

    override fun setAlias(payload: String) = helper.setAlias(reactApplicationContext, payload)

    override fun logout(payload: String) = helper.logout(reactApplicationContext, payload)

    /** Resolves with userDeletionToJson's JSON once the deletion ran. */
    override fun deleteUser(payload: String, promise: Promise) =
        helper.deleteUser(reactApplicationContext, payload) { promise.resolve(userDeletionToJson(it).toString()) }

    override fun setAppStatus(payload: String) = helper.setAppStatus(reactApplicationContext, payload)

    override fun updateSdkState(payload: String) = helper.updateSdkState(reactApplicationContext, payload)

    override fun optOutDataTracking(payload: String) = helper.optOutDataTracking(reactApplicationContext, payload)

    override fun deviceIdentifierTrackingStatusUpdate(payload: String) =
        helper.updateDeviceIdentifierTracking(reactApplicationContext, payload)

    /**
     * The same helper method serves both token calls; the PushService value tells it which push
     * service the token came from.
     */
    override fun passFcmPushToken(payload: String) = helper.passPushToken(reactApplicationContext, payload, PushService.FCM)

    override fun passPushKitPushToken(payload: String) = helper.passPushToken(reactApplicationContext, payload, PushService.PUSH_KIT)

    /**
     * Unlike the token calls, no PushService is passed with the push payload.
     */
    override fun passFcmPushPayload(payload: String) = helper.passPushPayload(reactApplicationContext, payload)

    /**
     * The permission result is passed without a context.
     */
    override fun pushPermissionResponseAndroid(payload: String) = helper.permissionResponse(payload)

    override fun updatePushPermissionRequestCountAndroid(payload: String) =
        helper.updatePermissionRequestCount(reactApplicationContext, payload)

    override fun setupNotificationChannels() = helper.setupNotificationChannels(reactApplicationContext)

    /**
     * currentActivity is null when no activity is attached to the React context, and it is passed
     * on as is.
     */
    override fun requestPushPermissionAndroid() = helper.requestPushPermission(reactApplicationContext.currentActivity)

    override fun navigateToSettingsAndroid() = helper.navigateToSettings(reactApplicationContext)

    /**
     * This call goes straight to TokenRegistrationHandler rather than through the helper.
     */
    override fun registerForPush() = TokenRegistrationHandler.registerForPush(reactApplicationContext)

    /** Provisional push is iOS's; Android has nothing to do. */
    override fun registerForProvisionalPush() = log("registerForProvisionalPush", "")

    /**
     * Carries no payload or context; the helper is only told that the configuration changed.
     */
    override fun onOrientationChanged() = helper.onConfigurationChanged()

    override fun showInApp(payload: String) = helper.showInApp(reactApplicationContext, payload)

    override fun showNudge(payload: String) = helper.showNudge(reactApplicationContext, payload)

    /** The campaign reaches JS as an event. */
    override fun getSelfHandledInApp(payload: String) = helper.getSelfHandledInApp(reactApplicationContext, payload)

    /** Resolves with the campaigns' JSON. */
    override fun getSelfHandledInApps(payload: String, promise: Promise) =
        promise.resolve(helper.getSelfHandledInApps(reactApplicationContext, payload).toString())

    override fun updateSelfHandledInAppStatus(payload: String) = helper.updateSelfHandledInAppStatus(reactApplicationContext, payload)

    /**
     * The app context calls take only the payload, with no Android context.
     */
    override fun setAppContext(payload: String) = helper.setAppContext(payload)

    override fun resetAppContext(payload: String) = helper.resetAppContext(payload)

    /**
     * Used only by registerForProvisionalPush, which passes an empty payload, so that line shows
     * just the tag and method name.
     */
    private fun log(method: String, payload: String) = PluginLogging.logger().print { "$tag $method() : $payload" }
}
