/*
 * Checks what happens when no quality tier opens. Initialize rejects with INIT_ERROR, playback
 * state reads error, and the diagnosis reports FAILED with one ErrorInvalidRate attempt per tier,
 * eleven in all.
 */
package com.velvonor;

import static com.velvonor.AppHost.call;
import static org.junit.Assert.assertEquals;

import com.velvonor.oboe.OboeAudioModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Run on a device that opens only 48000 Hz, a rate that no quality tier asks for. */
@RunWith(RobolectricTestRunner.class)
public class NoTierDeviceTest {

  @Test
  public void initializeRejectsAndTheDiagnosisTellsWhy() throws Exception {
    OboeAudioModule module = AppHost.oboeModule();
    assertEquals("INIT_ERROR", call(module::initialize).code);
    assertEquals("error", call(module::getPlaybackState).value.getString("state"));

    // The diagnosis is resolved as a JSON string inside the map, so it is parsed with org.json
    // before its fields are read.
    JSONObject diagnosis = new JSONObject(
        call(module::diagnoseInitializationFailure).value.getString("failureAnalysisJson"));
    assertEquals("FAILED", diagnosis.getString("outcome"));
    JSONArray attempts = diagnosis.getJSONArray("attempts");
    assertEquals(11, attempts.length());
    for (int i = 0; i < attempts.length(); i++) {
      assertEquals("ErrorInvalidRate", attempts.getJSONObject(i).getString("result"));
    }
  }
}
