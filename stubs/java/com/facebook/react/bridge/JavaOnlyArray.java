// Stand-in for React Native, which cannot run here (its Java needs its Android-only native
// libraries): only the members that this project and its start call.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array held in Java, filled as JavaScript would pass it. */
public class JavaOnlyArray implements ReadableArray {
  /**
   * Holds doubles only. React Native's array holds any value.
   */
  private final List<Double> mValues = new ArrayList<>();

  public void pushDouble(double value) {
    mValues.add(value);
  }

  @Override
  public int size() {
    return mValues.size();
  }

  @Override
  public double getDouble(int index) {
    return mValues.get(index);
  }

  @Override
  public String toString() {
    return mValues.toString();
  }
}
