package com.velvonor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.velvonor.oboe.OboeAudioModule;

import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

/** Does React Native's part for the tests and the start: hands out the module and calls it. */
final class AppHost {
  private AppHost() {}

  /** The module as React Native gets it: from the packages of the application's host. */
  static OboeAudioModule oboeModule() {
    // The cast assumes Robolectric runs this project's MainApplication as the application. Any
    // other application class throws ClassCastException here.
    MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    // Each call builds a new context and asks every package for its modules again, the way React
    // Native gathers them at start.
    ReactApplicationContext context = new ReactApplicationContext(application);
    for (ReactPackage reactPackage :
        application.getReactNativeHost().getReactInstanceManager().getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        if (module.getName().equals("OboeAudioModule")) {
          return (OboeAudioModule) module;
        }
      }
    }
    // A missing module fails the test here instead of returning null.
    throw new AssertionError("OboeAudioModule is not registered");
  }

  /** The frequency map that JavaScript passes: slots split by ';', each a list split by ','. */
  static ReadableMap frequencies(String slots) {
    JavaOnlyMap map = new JavaOnlyMap();
    // Example: "440,660;528" gives slot1 [440.0, 660.0] and slot2 [528.0]. Keys start at slot1. A
    // trailing ";" is dropped, but an empty list inside, as in "440;;660", throws
    // NumberFormatException.
    String[] lists = slots.split(";");
    for (int slot = 0; slot < lists.length; slot++) {
      JavaOnlyArray array = new JavaOnlyArray();
      for (String hz : lists[slot].split(",")) {
        array.pushDouble(Double.parseDouble(hz.trim()));
      }
      map.putArray("slot" + (slot + 1), array);
    }
    return map;
  }

  /** Calls a module method with a promise and gives what it settled with. */
  static Settled call(Consumer<Promise> method) {
    Settled settled = new Settled();
    method.accept(settled);
    return settled;
  }

  static final class Settled implements Promise {
    ReadableMap value;
    String code;
    String message;

    @Override
    public void resolve(Object value) {
      // Only a map is accepted. Resolving with anything else throws ClassCastException inside the
      // module's call.
      this.value = (ReadableMap) value;
    }

    @Override
    public void reject(String code, String message) {
      this.code = code;
      this.message = message;
    }

    @Override
    public String toString() {
      // A null code counts as resolved, so a promise that never settled prints "resolved null".
      return code == null ? "resolved " + value : "rejected " + code + ": " + message;
    }
  }
}
