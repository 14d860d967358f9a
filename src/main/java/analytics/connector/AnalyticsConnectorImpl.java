/*
 * Process-wide connector that checks analytics calls before passing them to a measurement SDK
 * object. getInstance creates the single instance lazily with double-checked locking. When data
 * collection is enabled in the config, it also subscribes to data-collection events so later
 * changes reach the SDK. The logging, user-property and conditional-property calls first validate
 * their input with ConnectorUtils and return silently on failure. Listener clients are kept per
 * origin in a concurrent map, so each origin can have at most one registered client.
 */
package analytics.connector;

import events.EventSubscriber;

import checks.Checks;

import collection.CollectionConfig;
import collection.DataCollectionEvent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.W0_2;
import com.google.firebase.analytics.connector.internal.ClxListenerClient;
import com.google.firebase.analytics.connector.internal.ConnectorUtils;
import com.google.firebase.analytics.connector.internal.FiamListenerClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import measurement.MeasurementSdk;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * Volatile so that the unlocked null check in getInstance sees a fully published instance.
     */
    private static volatile AnalyticsConnector instance = null;
    private final MeasurementSdk measurement;
    /**
     * Maps an origin string ("fiam" or "clx") to the listener client created for it.
     */
    final Map listeners;

    private AnalyticsConnectorImpl(MeasurementSdk measurementSdk) {
        Checks.checkNotNull(measurementSdk);
        this.measurement = measurementSdk;
        this.listeners = new ConcurrentHashMap();
    }

    /**
     * All arguments are null-checked on every call, even after the instance exists. The config and
     * subscriber only matter on the first successful call, because later calls return the cached
     * instance unchanged.
     */
    public static AnalyticsConnector getInstance(CollectionConfig config, Context context, EventSubscriber subscriber) {
        Checks.checkNotNull(config);
        Checks.checkNotNull(context);
        Checks.checkNotNull(subscriber);
        Checks.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    // Capacity 1 because at most the default-enabled flag is put into it. When
                    // collection is disabled, an empty bundle is passed.
                    Bundle bundle = new Bundle(1);
                    if (config.isDataCollectionEnabled()) {
                        // Runnable::run delivers each event on the publishing thread. The handler
                        // takes the same class lock as the creation block, so it cannot update the
                        // SDK while another thread is still creating the instance.
                        subscriber.subscribe(DataCollectionEvent.class, Runnable::run, event -> {
                            boolean enabled = event.getEvent().enabled;
                            synchronized (AnalyticsConnectorImpl.class) {
                                ((AnalyticsConnectorImpl) Checks.checkNotNull(instance)).measurement.setDataCollectionEnabled(enabled);
                            }
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", config.isDefaultDataCollectionEnabled());
                    }
                    // The instance is assigned last, after the subscription is set up and the
                    // bundle is filled.
                    instance = new AnalyticsConnectorImpl(W0_2.f(context, null, null, null, bundle).A());
                }
            }
        }
        return instance;
    }

    /**
     * An empty origin returns false without a map lookup.
     */
    private final boolean hasListener(String origin) {
        return !origin.isEmpty() && this.listeners.containsKey(origin) && this.listeners.get(origin) != null;
    }

    public Map getUserProperties(boolean includeInternal) {
        return this.measurement.getUserProperties(null, null, includeInternal);
    }

    public void registerEventListener(EventListener eventListener) {
        // An invalid listener is dropped silently, and the caller gets no signal of the rejection.
        if (!ConnectorUtils.isValidConditionalUserProperty(eventListener)) {
            return;
        }
        this.measurement.setConditionalUserProperty(ConnectorUtils.toBundle(eventListener));
    }

    /**
     * Returns null in three cases: an invalid origin, an origin that already has a client, or a
     * valid origin other than "fiam" or "clx". For example, registering "fiam" twice gives a
     * registration the first time and null the second time.
     */
    public ListenerRegistration registerListener(String origin, Listener listener) {
        Checks.checkNotNull(listener);
        if (!ConnectorUtils.isValidOrigin(origin)) {
            return null;
        }
        if (hasListener(origin)) {
            return null;
        }
        Object client;
        if ("fiam".equals(origin)) {
            client = new FiamListenerClient(this.measurement, listener);
        } else {
            client = "clx".equals(origin) ? new ClxListenerClient(this.measurement, listener) : null;
        }
        if (client != null) {
            this.listeners.put(origin, client);
            // The returned registration carries no state or behaviour. It only tells the caller
            // that the client was stored.
            return new ListenerRegistration() {
            };
        }
        return null;
    }

    public void clearConditionalUserProperty(String userPropertyName, String clearEventName, Bundle bundle) {
        // A null clearEventName skips validation and is passed straight through.
        if (clearEventName != null) {
            if (!ConnectorUtils.isValidEvent(clearEventName, bundle)) {
                return;
            }
        }
        this.measurement.clearConditionalUserProperty(userPropertyName, clearEventName, bundle);
    }

    public void logEvent(String origin, String name, Bundle bundle) {
        // A missing bundle is replaced by an empty one before validation, so the checks below
        // never receive null.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (!ConnectorUtils.isValidOrigin(origin)) {
            return;
        }
        if (!ConnectorUtils.isValidEvent(name, bundle)) {
            return;
        }
        if (!ConnectorUtils.isEventAllowedForOrigin(origin, name, bundle)) {
            return;
        }
        // Runs only after all three checks pass. Any failure returns without logging anything.
        ConnectorUtils.prepareEventParams(origin, name, bundle);
        this.measurement.logEvent(origin, name, bundle);
    }

    public int getMaxUserProperties(String origin) {
        return this.measurement.getMaxUserProperties(origin);
    }

    public List getConditionalUserProperties(String origin, String name) {
        // Always returns a new list with one converted entry per bundle. It is empty when the SDK
        // returns no bundles.
        List conditionalUserProperties = new ArrayList();
        for (Bundle bundle : this.measurement.getConditionalUserProperties(origin, name)) {
            conditionalUserProperties.add(ConnectorUtils.fromBundle(bundle));
        }
        return conditionalUserProperties;
    }

    public void setUserProperty(String origin, String name, Object value) {
        // Both checks must pass, otherwise the property is dropped silently.
        if (!ConnectorUtils.isValidOrigin(origin)) {
            return;
        }
        if (!ConnectorUtils.isValidUserProperty(origin, name)) {
            return;
        }
        this.measurement.setUserProperty(origin, name, value);
    }
}
