/*
 * Checks under Robolectric how the application wires itself at start. Resuming an activity must
 * reach its orientation callbacks, which log under the OrientationModule tag. The Oboe package
 * must sit last in the host's package list and yield exactly one module named OboeAudioModule and
 * no view managers.
 */
package com.velvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.velvonor.oboe.OboeAudioPackage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

  @Test
  public void startRegistersOrientationCallbacksAndAddsOboePackageLast() {
    MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

    // setup() drives the activity through create, start and resume, so a callback registered on
    // the application logs onActivityResumed.
    Robolectric.buildActivity(Activity.class).setup();
    assertTrue(ShadowLog.getLogsForTag("OrientationModule").stream()
        .anyMatch(log -> log.msg.equals("onActivityResumed")));

    List<ReactPackage> packages =
        application.getReactNativeHost().getReactInstanceManager().getPackages();
    // Only the last element is checked, and an empty list would throw IndexOutOfBoundsException
    // before the assertion runs.
    assertTrue(packages.get(packages.size() - 1) instanceof OboeAudioPackage);
  }

  @Test
  public void oboePackageGivesOneOboeModuleAndNoViewManagers() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    OboeAudioPackage oboePackage = new OboeAudioPackage();

    List<NativeModule> modules = oboePackage.createNativeModules(context);
    assertEquals(1, modules.size());
    assertEquals("OboeAudioModule", modules.get(0).getName());
    assertTrue(oboePackage.createViewManagers(context).isEmpty());
  }
}
