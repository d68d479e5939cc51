// Stand-in for React Native, which cannot run here (its Java needs its Android-only native
// libraries): only the members that this project and its start call.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  private ReactInstanceManager mReactInstanceManager;

  /**
   * The application is dropped here. React Native's host keeps it.
   */
  protected ReactNativeHost(Application application) {}

  /** Collects the packages once, on first use, as React Native does when it builds its instance. */
  public ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      mReactInstanceManager = new ReactInstanceManager(getPackages());
    }
    return mReactInstanceManager;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();

  protected String getJSMainModuleName() {
    return "index.android";
  }
}
