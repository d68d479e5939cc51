// Stand-in for React Native's SoLoader, whose real init needs an app's native library folder,
// which Robolectric does not have. Nothing here loads a library through it, so init has no work.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {}
}
