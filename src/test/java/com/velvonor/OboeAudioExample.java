/*
 * Drives one full session in the order the app's JavaScript uses. Initialize comes before any
 * playback call, then start, volume and frequency changes while it plays, every query and
 * diagnostic call, then stop, release and host teardown. Each result is printed as AppHost.call
 * settled it, so a rejection shows its code and message instead of failing the run.
 */
package com.velvonor;

import static com.velvonor.AppHost.call;
import static com.velvonor.AppHost.frequencies;

import com.facebook.react.bridge.Promise;
import com.velvonor.oboe.OboeAudioModule;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: React Native can't run here, so this does the host's part under Robolectric and calls
 * OboeAudioModule as the app's JavaScript would, printing each result and the module's log.
 * Frequencies come from the system properties oboe.frequencies and oboe.newFrequencies.
 */
@RunWith(RobolectricTestRunner.class)
public class OboeAudioExample {

  @Test
  public void run() throws InterruptedException {
    // Set before the module is looked up, so its log lines from the first call on are interleaved
    // with the printed results.
    ShadowLog.stream = System.out;
    OboeAudioModule module = AppHost.oboeModule();
    System.out.println("> getConstants -> " + module.getConstants());
    show("diagnoseJNIConnection", module::diagnoseJNIConnection);
    show("initialize", module::initialize);
    String slots = System.getProperty("oboe.frequencies", "440");
    show("startAudio " + slots, p -> module.startAudio(frequencies(slots), p));
    // Each one-second pause lets the stream play a setting before the next call changes it.
    Thread.sleep(1000);
    show("setVolume 0.5", p -> module.setVolume(0.5, p));
    Thread.sleep(1000);
    // The default splits into two slots, slot1 with 440 and 660 Hz and slot2 with 528 Hz, because
    // AppHost.frequencies splits on ';' and then on ','.
    String newSlots = System.getProperty("oboe.newFrequencies", "440,660;528");
    show("setFrequencies " + newSlots, p -> module.setFrequencies(frequencies(newSlots), p));
    Thread.sleep(1000);
    show("getPlaybackState", module::getPlaybackState);
    show("getActualSampleRate", module::getActualSampleRate);
    show("getCurrentStreamConfiguration", module::getCurrentStreamConfiguration);
    show("getActualStreamConfiguration", module::getActualStreamConfiguration);
    show("getDeviceAudioCapabilities", module::getDeviceAudioCapabilities);
    show("diagnoseQualityTierSupport", module::diagnoseQualityTierSupport);
    show("getQualityFallbackHistory", module::getQualityFallbackHistory);
    show("diagnoseInitializationFailure", module::diagnoseInitializationFailure);
    show("stopAudio", module::stopAudio);
    show("release", module::release);
    System.out.println("> onCatalystInstanceDestroy");
    module.onCatalystInstanceDestroy();
  }

  private static void show(String name, Consumer<Promise> method) {
    System.out.println("> " + name + " -> " + call(method));
  }
}
