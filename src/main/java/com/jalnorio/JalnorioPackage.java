package com.jalnorio;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.HashMap;
import java.util.Map;

public class JalnorioPackage extends TurboReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // Only "Jalnorio" is served. Any other name returns null so other packages can supply it, and
    // a null name would throw.
    if (name.equals("Jalnorio")) {
      return new JalnorioModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    // The map is rebuilt on each call to the provider.
    return () -> moduleInfos();
  }

  private static Map moduleInfos() {
    Map map = new HashMap<>();
    // getAnnotation returns null when JalnorioModule lacks ReactModule, which would throw on the
    // next line.
    ReactModule annotation = JalnorioModule.class.getAnnotation(ReactModule.class);
    // The key is the annotation's name, which must equal "Jalnorio" for getModule() to match. The
    // third argument, true, lets this entry replace an existing module with the same name.
    map.put(
        annotation.name(),
        new ReactModuleInfo(
            annotation.name(),
            JalnorioModule.class.getName(),
            true,
            annotation.needsEagerInit(),
            annotation.hasConstants(),
            annotation.isCxxModule(),
            TurboModule.class.isAssignableFrom(JalnorioModule.class)));
    return map;
  }
}
