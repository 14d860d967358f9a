/*
 * Declares the JavaScript-facing contract of the native module registered under NAME, which a
 * concrete subclass implements method by method. Seven methods take a Promise and return data or
 * counts to JS by settling it. The others, including the cardClicked, cardShown and section load
 * and unload notifications, are one-way calls with a single String payload.
 */
package com.moengage.react.cards;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMoEngageCardsSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JS requests the module by this exact name, so it must match the name used on the JavaScript
   * side.
   */
  public static final String NAME = "MoEngageCardsBridge";

  public NativeMoEngageCardsSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod()
  @DoNotStrip()
  public abstract void addListener(String eventName);

  @ReactMethod()
  @DoNotStrip()
  public abstract void cardClicked(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void cardDelivered(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void cardShown(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void deleteCards(String payload);

  /**
   * Each Promise-taking method must resolve or reject on every path, or the awaiting JS call never
   * completes.
   */
  @ReactMethod()
  @DoNotStrip()
  public abstract void fetchCards(String payload, Promise promise);

  @ReactMethod()
  @DoNotStrip()
  public abstract void getCardsCategories(String payload, Promise promise);

  @ReactMethod()
  @DoNotStrip()
  public abstract void getCardsForCategory(String payload, Promise promise);

  @ReactMethod()
  @DoNotStrip()
  public abstract void getCardsInfo(String payload, Promise promise);

  @ReactMethod()
  @DoNotStrip()
  public abstract void getNewCardsCount(String payload, Promise promise);

  @ReactMethod()
  @DoNotStrip()
  public abstract void getUnClickedCardsCount(String payload, Promise promise);

  @ReactMethod()
  @DoNotStrip()
  public abstract void initialize(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void isAllCategoryEnabled(String payload, Promise promise);

  @ReactMethod()
  @DoNotStrip()
  public abstract void onCardSectionLoaded(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void onCardSectionUnLoaded(String payload);

  @ReactMethod()
  @DoNotStrip()
  public abstract void refreshCards(String payload);

  /**
   * Paired with addListener for the event-emitter convention; the count comes in as a double
   * because that is how JS numbers arrive.
   */
  @ReactMethod()
  @DoNotStrip()
  public abstract void removeListeners(double count);
}
