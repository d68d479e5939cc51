/*
 * Sets up the app process for React Native. A single host, created with the application, supplies
 * the autolinked packages plus the Oboe audio package and runs with Hermes, with developer support
 * and the new architecture both turned off. onCreate registers orientation lifecycle callbacks and
 * initialises SoLoader before any activity starts.
 */
package com.velvonor;

import android.app.Application;
import android.util.Log;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.velvonor.oboe.OboeAudioPackage;

import java.util.List;

import org.wonday.orientation.OrientationActivityLifecycle;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Built once per application instance and returned by getReactNativeHost, so every caller shares
   * the same host and the same package list.
   */
  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Add OboeAudioPackage for native audio engine
          try {
            // If building the package throws, the catch logs the error and the list is still
            // returned without it, so startup continues with only the autolinked packages.
            packages.add(new OboeAudioPackage());
            Log.i("MainApplication", "🎵 [OBOE API] OboeAudioPackage added successfully");
            Log.i("MainApplication", "🚀 [OBOE API] Native audio engine integrated with React Native");
          } catch (Exception e) {
            Log.e("MainApplication", "❌ [OBOE API] Failed to add OboeAudioPackage: " + e.getMessage());
            Log.w("MainApplication", "⚠️ [OBOE API] App will fallback to Web Audio API");
          }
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
          return true;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Register orientation lifecycle callbacks
    registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance());
    // SoLoader loads the native libraries React Native needs, and the false argument turns off
    // exopackage loading.
    SoLoader.init(this, /* native exopackage */ false);
  }
}
