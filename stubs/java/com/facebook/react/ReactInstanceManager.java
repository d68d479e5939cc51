// Stand-in for React Native, which cannot run here (its Java needs its Android-only native
// libraries): only the members that this project and its start call.
package com.facebook.react;

import java.util.List;

public class ReactInstanceManager {
  private final List<ReactPackage> mPackages;

  ReactInstanceManager(List<ReactPackage> packages) {
    mPackages = packages;
  }

  public List<ReactPackage> getPackages() {
    return mPackages;
  }
}
