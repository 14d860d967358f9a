/*
 * Hosts the React Native root component and relays configuration changes to PluginHelper and new
 * intents to the React instance. It builds its delegate from the component name and the Fabric
 * flag.
 */
package com.prinovan.consumer;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;

import plugin.base.PluginHelper;

public class MainActivity extends ReactActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passes null instead of savedInstanceState, so the superclass never sees saved state when the
    // activity is recreated.
    super.onCreate(null);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    PluginHelper.getInstance().onConfigurationChanged();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent() return this newest intent instead of the launch intent.
    setIntent(intent);
    // The intent is forwarded only when getReactInstanceManager() returns non-null.
    if (getReactNativeHost().getReactInstanceManager() != null) {
      getReactNativeHost().getReactInstanceManager().onNewIntent(intent);
    }
  }
 
  /**
   * Must equal the name the JS bundle registers its root component under, or the root view has
   * nothing to render.
   */
  protected String getMainComponentName() {
    return "PBPConsumer";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new delegate.AppActivityDelegate(this, getMainComponentName(),
      DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }
}
