/*
 * Sets up the React Native host and, on startup, configures native libraries and the SDK builder
 * before passing that builder to PluginInitializer. The host disables developer support and the
 * new architecture and enables Hermes. It loads its JS bundle from the path HotUpdater returns and
 * its packages from the autolinked PackageList.
 */
package com.prinovan.consumer;

import appbase.BaseApplication;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.config.ReactFeatureFlags;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.hotupdater.HotUpdater;
import com.moengage.core.MoEngage;

import java.util.List;

import plugin.base.PluginInitializer;
import res.AppStrings;
import sdkconfig.LogSettings;
import sdkconfig.NotificationSettings;

public class MainApplication extends BaseApplication implements ReactApplication {

  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          // With developer support off, the bundle comes from getJSBundleFile rather than a
          // development server.
          return false;
        }

        @Override
        protected String getJSBundleFile() {
          // The bundle path comes from HotUpdater.getJSBundleFile for the application context.
          return HotUpdater.Companion.getJSBundleFile(getApplication().getApplicationContext());
        }

        @Override
        protected List getPackages() {
          // Only the autolinked packages are registered; nothing is added by hand.
          @SuppressWarnings("UnnecessaryLocalVariable")
          List packages = new PackageList(this).getPackages();
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
          return false;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return Boolean.TRUE;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
  @Override
  public void onCreate() {
    super.onCreate();
    // Kept false to match isNewArchEnabled returning false above.
    ReactFeatureFlags.useTurboModules = false;
    // SoLoader must be initialised before any React Native native library is loaded, so it runs
    // right after super.onCreate().
    SoLoader.init(this, /* native exopackage */ false);
    MoEngage.Builder moEngage =
            new MoEngage
                    .Builder(this, getString(AppStrings.appId), region.DataCenterRegion.DATA_CENTER_3)
                    .configureNotificationMetaData(new NotificationSettings(res.AppDrawables.notificationIcon, res.AppDrawables.notificationIcon, res.AppColors.notificationColor, true,true, true))
                    .configureLogs(new LogSettings(5, false)

                    );

    // The builder itself is passed, not a built instance.
    PluginInitializer.INSTANCE.initialize(moEngage, null);
}
}
