// Stand-in for React Native, which cannot run here (its Java needs its Android-only native
// libraries): only the members that this project and its start call.
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    // Gives a JavaOnlyMap, whereas React Native gives a native-backed map.
    return new JavaOnlyMap();
  }
}
