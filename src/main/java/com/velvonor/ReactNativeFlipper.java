/*
 * Provides an empty Flipper initialisation hook that does nothing when called.
 */
package com.velvonor;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    // No-op.
  }
}
