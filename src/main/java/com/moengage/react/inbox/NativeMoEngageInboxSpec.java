/*
 * Declares the JavaScript contract of the native module named by NAME. fetchAllMessages and
 * getUnClickedCount return results through their Promise. deleteMessage and trackMessageClicked
 * are one-way calls taking only a String payload.
 */
package com.moengage.react.inbox;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMoEngageInboxSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "MoEReactInbox";

  public NativeMoEngageInboxSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod()
  @DoNotStrip()
  public abstract void deleteMessage(String payload);

  /**
   * The Promise must be settled on every path or the JS caller waits forever.
   */
  @ReactMethod()
  @DoNotStrip()
  public abstract void fetchAllMessages(String payload, Promise promise);

  @ReactMethod()
  @DoNotStrip()
  public abstract void getUnClickedCount(String payload, Promise promise);

  @ReactMethod()
  @DoNotStrip()
  public abstract void trackMessageClicked(String payload);
}
