/*
 * Tests the module's promise calls against the default device and reads the maps and JSON strings
 * they resolve with. The playback tests check sound rather than reported state. They record what
 * the device appended to the file named by OBOE_DEVICE_OUTPUT and measure single frequencies with
 * a one-bin Fourier sum. Each test looks the module up afresh and ends with
 * onCatalystInstanceDestroy.
 */
package com.velvonor;

import static com.velvonor.AppHost.call;
import static com.velvonor.AppHost.frequencies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.velvonor.AppHost.Settled;
import com.velvonor.oboe.OboeAudioModule;

import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLog;

/** The module's jobs through the engine, on the default device: it opens 48000 and 44100 Hz. */
@RunWith(RobolectricTestRunner.class)
public class OboeAudioModuleTest {
  /**
   * The rate the default device grants after the higher tiers fail. amplitude() uses it to turn
   * sample index into time, so it must match the stream's real rate or the measured bins drift.
   */
  private static final int RATE = 44100;
  /**
   * The 16-bit peak, 32767; amplitudes are asserted as fractions of it within 5%.
   */
  private static final double FULL_SCALE = Short.MAX_VALUE;

  private OboeAudioModule module;

  @Before
  public void setUp() {
    module = AppHost.oboeModule();
  }

  @After
  public void tearDown() {
    module.onCatalystInstanceDestroy();
  }

  @Test
  public void constantsAreTheFixedMap() {
    // Map.equals ignores order but requires exactly these six entries; SAMPLE_RATE stays 48000
    // even though this device's stream opens at 44100.
    assertEquals(Map.of("SAMPLE_RATE", 48000, "FRAMES_PER_BUFFER", 256, "CHANNEL_COUNT", 1,
        "BIT_DEPTH", 16, "MAX_SLOTS", 5, "MAX_FREQUENCIES_PER_SLOT", 5), module.getConstants());
  }

  @Test
  public void playbackCallsRejectBeforeInitialize() {
    // Without initialize, the four playback calls reject, while the two queries resolve, one with
    // a status field and one with a rate of 0.
    assertEquals("NOT_INITIALIZED", call(p -> module.startAudio(frequencies("440"), p)).code);
    assertEquals("NOT_INITIALIZED", call(p -> module.setFrequencies(frequencies("440"), p)).code);
    assertEquals("NOT_INITIALIZED", call(p -> module.setVolume(0.5, p)).code);
    assertEquals("NOT_INITIALIZED", call(module::stopAudio).code);
    assertEquals("NOT_INITIALIZED", call(module::getCurrentStreamConfiguration).value.getString("status"));
    assertEquals(0, call(module::getActualSampleRate).value.getInt("actualSampleRate"));
  }

  @Test
  public void initializeFallsBackThroughTheTiersToTheFirstTheDeviceOpens() throws Exception {
    // The first five tiers fail with ErrorInvalidRate and MEDIUM_1, the sixth, opens; the history
    // keeps try order and ends at the first success.
    assertTrue(call(module::initialize).value.getBoolean("success"));

    Settled history = call(module::getQualityFallbackHistory);
    assertTrue(history.value.getBoolean("startedFromUltraHigh1"));
    JSONArray attempts = json(history, "fallbackHistoryJson").getJSONArray("attempts");
    String[] tiers = {"ULTRA_HIGH_1", "ULTRA_HIGH_2", "ULTRA_HIGH_3", "HIGH_1", "HIGH_2", "MEDIUM_1"};
    assertEquals(tiers.length, attempts.length());
    for (int i = 0; i < tiers.length; i++) {
      assertEquals(tiers[i], attempts.getJSONObject(i).getString("tier"));
      assertEquals(i < 5 ? "ErrorInvalidRate" : "OK", attempts.getJSONObject(i).getString("result"));
    }
  }

  @Test
  public void actualSampleRateIsTheOpenStreamsWithItsTierLabel() {
    call(module::initialize);
    Settled rate = call(module::getActualSampleRate);
    assertEquals(RATE, rate.value.getInt("actualSampleRate"));
    assertEquals("MEDIUM (44.1kHz)", rate.value.getString("detectedQualityTier"));
    assertFalse(rate.value.getBoolean("is48kHzIssue"));
  }

  @Test
  public void actualStreamConfigurationIsWhatTheDeviceGranted() throws Exception {
    call(module::initialize);
    // startAudio moves the stream to Started; after a fresh initialize it reads Open, as the
    // release test checks.
    call(p -> module.startAudio(frequencies("440"), p));
    JSONObject stream = json(call(module::getActualStreamConfiguration), "actualConfigurationJson");
    assertEquals(RATE, stream.getInt("sampleRate"));
    assertEquals(1, stream.getInt("channelCount"));
    assertEquals("I16", stream.getString("format"));
    assertEquals("Exclusive", stream.getString("sharingMode"));
    assertEquals("Started", stream.getString("state"));
  }

  @Test
  public void currentConfigurationIsTheEngines() throws Exception {
    call(module::initialize);
    call(p -> module.setVolume(0.5, p));
    // Slot1 is [440] and slot2 is [0,660]; two active frequencies means the zero is dropped, and
    // the volume set before start is kept.
    call(p -> module.startAudio(frequencies("440;0,660"), p));
    JSONObject config = json(call(module::getCurrentStreamConfiguration), "configurationJson");
    assertEquals("MEDIUM_1", config.getString("qualityTier"));
    assertTrue(config.getBoolean("playing"));
    assertEquals(0.5, config.getDouble("volume"), 1e-6);
    assertEquals(2, config.getJSONArray("activeFrequencies").length());
  }

  @Test
  public void deviceCapabilitiesAreTheDevicesOwnStream() throws Exception {
    // Queried without initialize, this reports the device's own rate of 48000, not the 44100 the
    // engine opens.
    JSONObject device = json(call(module::getDeviceAudioCapabilities), "capabilitiesJson");
    assertTrue(device.getBoolean("outputAvailable"));
    assertEquals(48000, device.getInt("sampleRate"));
  }

  @Test
  public void tierSupportTriesAllElevenTiersOnTheDevice() throws Exception {
    JSONArray tiers = json(call(module::diagnoseQualityTierSupport), "supportJson").getJSONArray("tiers");
    assertEquals(11, tiers.length());
    for (int i = 0; i < tiers.length(); i++) {
      JSONObject tier = tiers.getJSONObject(i);
      // supported must be true exactly when a tier's rate is 44100.
      assertEquals(tier.getInt("sampleRate") == RATE, tier.getBoolean("supported"));
    }
  }

  @Test
  public void initializationDiagnosisTellsWhichTierOpenedAfterWhichFailed() throws Exception {
    call(module::initialize);
    JSONObject diagnosis = json(call(module::diagnoseInitializationFailure), "failureAnalysisJson");
    assertEquals("SUCCESS", diagnosis.getString("outcome"));
    assertEquals("MEDIUM_1", diagnosis.getString("selectedTier"));
    assertEquals(6, diagnosis.getJSONArray("attempts").length());
  }

  @Test
  public void jniDiagnosisIsHealthy() {
    Settled diagnosis = call(module::diagnoseJNIConnection);
    assertTrue(diagnosis.value.getBoolean("jniConnectionTest"));
    assertTrue(diagnosis.value.getBoolean("oboeAvailable"));
    assertTrue(diagnosis.value.getBoolean("overallHealth"));
  }

  @Test
  public void startPlaysTheSumOfEveryPositiveFrequencyWithoutClipping() throws Exception {
    call(module::initialize);
    // Only 440 and 880 are positive, so two tones sound at half scale each and their sum peaks at
    // full scale without clipping; the near-zero 220 Hz bin shows -220 is not played as its
    // absolute value.
    assertEquals("PLAYING", call(p -> module.startAudio(frequencies("440;880,0,-220"), p)).value.getString("state"));
    short[] played = record();
    assertEquals(FULL_SCALE / 2, amplitude(played, 440), FULL_SCALE * 0.05);
    assertEquals(FULL_SCALE / 2, amplitude(played, 880), FULL_SCALE * 0.05);
    assertEquals(0, amplitude(played, 220), FULL_SCALE * 0.05);
  }

  @Test
  public void setFrequenciesChangesWhatPlaysWithoutAStop() throws Exception {
    call(module::initialize);
    call(p -> module.startAudio(frequencies("440"), p));
    call(p -> module.setFrequencies(frequencies("660"), p));
    short[] played = record();
    // One tone alone plays at full scale, and 440 Hz is gone, so the new set replaced the old one
    // instead of adding to it.
    assertEquals(FULL_SCALE, amplitude(played, 660), FULL_SCALE * 0.05);
    assertEquals(0, amplitude(played, 440), FULL_SCALE * 0.05);
    assertEquals("playing", call(module::getPlaybackState).value.getString("state"));
  }

  @Test
  public void setVolumeIsClampedAndScalesWhatPlays() throws Exception {
    call(module::initialize);
    call(p -> module.startAudio(frequencies("440"), p));
    call(p -> module.setVolume(0.25, p));
    // A volume of 0.25 on one full-scale tone gives about 8192 in the 440 Hz bin.
    assertEquals(FULL_SCALE / 4, amplitude(record(), 440), FULL_SCALE * 0.05);
    // 1.7 is clamped to 1.0, and the sound returns to full scale rather than 1.7 times it.
    assertEquals(1.0, call(p -> module.setVolume(1.7, p)).value.getDouble("volume"), 0);
    assertEquals(FULL_SCALE, amplitude(record(), 440), FULL_SCALE * 0.05);
  }

  @Test
  public void stopEndsPlaybackAndStateFollows() throws Exception {
    call(module::initialize);
    assertEquals("stopped", call(module::getPlaybackState).value.getString("state"));
    call(p -> module.startAudio(frequencies("440"), p));
    // stopAudio answers STOPPED in capitals, while getPlaybackState uses lowercase.
    assertEquals("STOPPED", call(module::stopAudio).value.getString("state"));
    assertEquals("stopped", call(module::getPlaybackState).value.getString("state"));
    // Zero samples in the window means the device file stops growing after stop, not that silence
    // is written.
    assertEquals(0, record().length);
  }

  @Test
  public void releaseClosesTheStreamAndAnInitializeAfterStartsAfresh() throws Exception {
    call(module::initialize);
    call(p -> module.startAudio(frequencies("440"), p));
    assertTrue(call(module::release).value.getBoolean("success"));
    assertEquals("NOT_INITIALIZED", call(p -> module.startAudio(frequencies("440"), p)).code);

    // A second initialize runs the fallback again, and six attempts rather than twelve shows
    // release cleared the history; the new stream is Open until startAudio.
    call(module::initialize);
    JSONObject history = json(call(module::getQualityFallbackHistory), "fallbackHistoryJson");
    assertEquals(6, history.getJSONArray("attempts").length());
    assertEquals("Open", json(call(module::getActualStreamConfiguration), "actualConfigurationJson").getString("state"));
  }

  @Test
  public void deviceChangeAfterTheFirstCallbackRebuildsTheStreamAndKeepsPlaying() throws Exception {
    call(module::initialize);
    call(p -> module.startAudio(frequencies("440"), p));
    // Running queued main-looper work delivers the notice the callback gets on registration, and
    // the module must not treat it as a change.
    shadowOf(Looper.getMainLooper()).idle(); // the first callback, skipped
    // 800 ms outlasts the 500 ms hand-on delay, so a rebuild from that first notice would already
    // show.
    Thread.sleep(800);
    assertFalse(historyText().contains("DEVICE_CHANGE"));

    // Passing true notifies the registered callbacks, queued on the main looper for the next idle.
    shadowOf(audioManager()).addOutputDevice(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), true);
    shadowOf(Looper.getMainLooper()).idle();
    // Polls at most 50 times at 100 ms, five seconds in all, because the rebuild lands after a
    // delay.
    for (int i = 0; i < 50 && !historyText().contains("DEVICE_CHANGE"); i++) {
      Thread.sleep(100);
    }
    JSONObject diagnosis = json(call(module::diagnoseInitializationFailure), "failureAnalysisJson");
    assertEquals("DEVICE_CHANGE", diagnosis.getString("trigger"));
    assertEquals("SUCCESS", diagnosis.getString("outcome"));
    assertEquals("Started", json(call(module::getActualStreamConfiguration), "actualConfigurationJson").getString("state"));
    // The rebuilt stream still plays 440 Hz at full scale, so frequencies and volume survive the
    // rebuild.
    assertEquals(FULL_SCALE, amplitude(record(), 440), FULL_SCALE * 0.05);
  }

  @Test
  public void teardownUnregistersTheCallbackAndReleasesTheEngine() throws Exception {
    call(module::initialize);
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(audioManager()).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().build(), true);
    shadowOf(Looper.getMainLooper()).idle(); // a device change, handed on after 500 ms
    // Teardown lands while the change waits out its delay, so the delayed handler later finds no
    // engine.
    module.onCatalystInstanceDestroy();

    assertEquals(0, call(module::getActualSampleRate).value.getInt("actualSampleRate"));
    // 700 ms outlasts the 500 ms delay, so the pending notice has run and its skip message is the
    // module's last log line.
    Thread.sleep(700);
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OboeAudioModule");
    assertTrue(logs.get(logs.size() - 1).msg.contains("Engine not initialized, skipping device change notification"));
    ShadowLog.clear();
    shadowOf(audioManager()).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().build(), true);
    shadowOf(Looper.getMainLooper()).idle();
    // No log at all after a later change means the callback was unregistered, not merely ignoring
    // changes.
    assertTrue(ShadowLog.getLogsForTag("OboeAudioModule").isEmpty());
  }

  private static AudioManager audioManager() {
    return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
  }

  private String historyText() {
    return call(module::getQualityFallbackHistory).value.getString("fallbackHistoryJson");
  }

  /**
   * code is set only by reject, so a rejected call fails here rather than later on a null value.
   */
  private static JSONObject json(Settled settled, String key) throws Exception {
    assertNull(settled.code);
    return new JSONObject(settled.value.getString(key));
  }

  /** What the device plays over 300 ms, once 100 ms have let a change reach it. */
  private static short[] record() throws Exception {
    Thread.sleep(100);
    // The lengths before and after the 300 ms wait bound exactly the bytes written in between, so
    // older audio is ignored.
    try (RandomAccessFile output = new RandomAccessFile(System.getenv("OBOE_DEVICE_OUTPUT"), "r")) {
      long start = output.length();
      Thread.sleep(300);
      // Two bytes per sample, and an odd trailing byte is dropped; at 44100 Hz, 300 ms is about
      // 13230 samples.
      short[] samples = new short[(int) (output.length() - start) / 2];
      output.seek(start);
      for (int i = 0; i < samples.length; i++) {
        // readShort is big-endian, so reverseBytes yields the little-endian sample the file holds.
        samples[i] = Short.reverseBytes(output.readShort());
      }
      return samples;
    }
  }

  /** The amplitude of one frequency in 16-bit samples at the stream's rate. */
  private static double amplitude(short[] samples, double hz) {
    double re = 0;
    double im = 0;
    for (int n = 0; n < samples.length; n++) {
      double angle = 2 * Math.PI * hz * n / RATE;
      re += samples[n] * Math.cos(angle);
      im += samples[n] * Math.sin(angle);
    }
    // A sine of peak A over N samples sums to about A*N/2 in its own bin, and 2/N scales that back
    // to A; other frequencies average toward zero, apart from leakage.
    return 2 * Math.hypot(re, im) / samples.length;
  }
}
