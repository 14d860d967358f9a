/*
 * Declares the JavaScript-facing contract of the native module registered under NAME: a concrete
 * subclass implements every abstract method, and getName hands NAME to React Native so JS can find
 * the module. Each exposed method takes either nothing, one String payload, or (for the listener
 * pair) an event name or a count. Only deleteUser and getSelfHandledInApps also take a Promise, so
 * they are the only calls that return a value to JS. Every other method returns nothing to its JS
 * caller.
 */
package com.moengage.react;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Being abstract, it can only be instantiated through a subclass that implements all the methods
 * below; implementing TurboModule lets the same class serve as a TurboModule.
 */
public abstract class NativeMoEngageSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JS looks the module up by this exact string, so renaming it breaks every caller that requests
   * it by name.
   */
  public static final String NAME = "MoEReactBridge";

  public NativeMoEngageSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * addListener and removeListeners follow React Native's event-emitter convention; JS calls them
   * as subscriptions are added and removed, and neither returns anything.
   */
  @ReactMethod()
  @DoNotStrip()
  public abstract void addListener(String eventName);

  /**
   * The result reaches JS only through the Promise, so an implementation must resolve or reject it
   * once on every path or the JS await never settles.
   */
  @ReactMethod()
  @DoNotStrip()
  public abstract void deleteUser(String payload, Promise promise);

  @ReactMethod()
  @DoNotStrip()
  public abstract void deviceIdentifierTrackingStatusUpdate(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void getSelfHandledInApp(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void getSelfHandledInApps(String payload, Promise promise);

  @ReactMethod()
  @DoNotStrip()
  public abstract void initialize(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void logout(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void navigateToSettingsAndroid();

  @ReactMethod()
  @DoNotStrip()
  public abstract void onOrientationChanged();

  @ReactMethod()
  @DoNotStrip()
  public abstract void optOutDataTracking(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void passFcmPushPayload(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void passFcmPushToken(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void passPushKitPushToken(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void pushPermissionResponseAndroid(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void registerForProvisionalPush();

  @ReactMethod()
  @DoNotStrip()
  public abstract void registerForPush();

  /**
   * The count is a double because JavaScript numbers arrive on the native side as doubles.
   */
  @ReactMethod()
  @DoNotStrip()
  public abstract void removeListeners(double count);

  @ReactMethod()
  @DoNotStrip()
  public abstract void requestPushPermissionAndroid();

  @ReactMethod()
  @DoNotStrip()
  public abstract void resetAppContext(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void setAlias(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void setAppContext(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void setAppStatus(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void setUserAttribute(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void setupNotificationChannels();

  @ReactMethod()
  @DoNotStrip()
  public abstract void showInApp(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void showNudge(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void trackEvent(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void updatePushPermissionRequestCountAndroid(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void updateSdkState(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void updateSelfHandledInAppStatus(String payload);
}
