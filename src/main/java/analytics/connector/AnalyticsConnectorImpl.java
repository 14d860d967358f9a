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

/**
 * Process-wide singleton over one MeasurementSdk. Most calls run the internal validators first and
 * silently drop input that fails them.
 */
public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * Volatile so the unlocked null check in getInstance sees a fully built instance.
     */
    private static volatile AnalyticsConnector instance = null;
    private final MeasurementSdk measurement;
    final Map listeners;

    private AnalyticsConnectorImpl(MeasurementSdk measurementSdk) {
        Checks.checkNotNull(measurementSdk);
        this.measurement = measurementSdk;
        this.listeners = new ConcurrentHashMap();
    }

    public static AnalyticsConnector getInstance(CollectionConfig config, Context context, EventSubscriber subscriber) {
        Checks.checkNotNull(config);
        Checks.checkNotNull(context);
        Checks.checkNotNull(subscriber);
        Checks.checkNotNull(context.getApplicationContext());
        // Double-checked locking means only the first caller builds the instance, and later
        // config, context and subscriber arguments are ignored.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (config.isDataCollectionEnabled()) {
                        // Runnable::run delivers events on the posting thread. Taking the class
                        // lock makes the handler wait until instance is assigned in the enclosing
                        // block.
                        subscriber.subscribe(DataCollectionEvent.class, Runnable::run, event -> {
                            boolean enabled = event.getEvent().enabled;
                            synchronized (AnalyticsConnectorImpl.class) {
                                ((AnalyticsConnectorImpl) Checks.checkNotNull(instance)).measurement.setDataCollectionEnabled(enabled);
                            }
                        });
                        // The default flag is only put when collection is enabled. Otherwise the
                        // bundle stays empty.
                        bundle.putBoolean("dataCollectionDefaultEnabled", config.isDefaultDataCollectionEnabled());
                    }
                    instance = new AnalyticsConnectorImpl(W0_2.f(context, null, null, null, bundle).A());
                }
            }
        }
        return instance;
    }

    private final boolean hasListener(String s) {
        // An empty name never counts as registered.
        return !s.isEmpty() && this.listeners.containsKey(s) && this.listeners.get(s) != null;
    }

    public Map getUserProperties(boolean b) {
        return this.measurement.getUserProperties(null, null, b);
    }

    public void registerEventListener(EventListener eventListener) {
        if (!ConnectorUtils.isValidConditionalUserProperty(eventListener)) {
            return;
        }
        this.measurement.setConditionalUserProperty(ConnectorUtils.toBundle(eventListener));
    }

    /**
     * Returns null if the name is rejected, already registered, or is neither "fiam" nor "clx".
     * Only those two names get a client.
     */
    public ListenerRegistration registerListener(String s, Listener listener) {
        Checks.checkNotNull(listener);
        if (!ConnectorUtils.isValidOrigin(s)) {
            return null;
        }
        if (hasListener(s)) {
            return null;
        }
        Object client;
        if ("fiam".equals(s)) {
            client = new FiamListenerClient(this.measurement, listener);
        } else {
            client = "clx".equals(s) ? new ClxListenerClient(this.measurement, listener) : null;
        }
        if (client != null) {
            this.listeners.put(s, client);
            // The returned registration declares no methods.
            return new ListenerRegistration() {
            };
        }
        return null;
    }

    public void clearConditionalUserProperty(String s, String s2, Bundle bundle) {
        // A null s2 skips validation and is passed straight through.
        if (s2 != null) {
            if (!ConnectorUtils.isValidEvent(s2, bundle)) {
                return;
            }
        }
        this.measurement.clearConditionalUserProperty(s, s2, bundle);
    }

    public void logEvent(String s, String s2, Bundle bundle) {
        // A null bundle becomes empty so the checks below can read it.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (!ConnectorUtils.isValidOrigin(s)) {
            return;
        }
        if (!ConnectorUtils.isValidEvent(s2, bundle)) {
            return;
        }
        if (!ConnectorUtils.isEventAllowedForOrigin(s, s2, bundle)) {
            return;
        }
        // Runs only after all three checks pass, right before logging.
        ConnectorUtils.prepareEventParams(s, s2, bundle);
        this.measurement.logEvent(s, s2, bundle);
    }

    public int getMaxUserProperties(String str) {
        return this.measurement.getMaxUserProperties(str);
    }

    public List getConditionalUserProperties(String s, String s2) {
        List conditionalUserProperties = new ArrayList();
        // Converts each bundle in the order returned. An empty result gives an empty list.
        for (Bundle bundle : this.measurement.getConditionalUserProperties(s, s2)) {
            conditionalUserProperties.add(ConnectorUtils.fromBundle(bundle));
        }
        return conditionalUserProperties;
    }

    public void setUserProperty(String s, String str2, Object value) {
        if (!ConnectorUtils.isValidOrigin(s)) {
            return;
        }
        if (!ConnectorUtils.isValidUserProperty(s, str2)) {
            return;
        }
        this.measurement.setUserProperty(s, str2, value);
    }
}
