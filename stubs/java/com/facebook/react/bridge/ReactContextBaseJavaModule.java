// Stand-in for React Native, which cannot run here (its Java needs its Android-only native
// libraries): only the members that this project and its start call.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}

  public Map<String, Object> getConstants() {
    return null;
  }

  /** Called by the host when it tears its instance down. */
  public void onCatalystInstanceDestroy() {}
}
