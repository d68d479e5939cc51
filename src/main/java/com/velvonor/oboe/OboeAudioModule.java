/*
 * Bridges JavaScript calls to a native tone engine through JNI and keeps a small Java-side record
 * of that engine's state. initialize() must succeed first. It sets isInitialized, which
 * startAudio, stopAudio, setVolume, setFrequencies and the stream queries check before they reach
 * native code; release() and onCatalystInstanceDestroy() clear it again. Frequency maps from
 * JavaScript are turned by parseFrequencyData into a 5x5 float array, which is passed to native
 * code both when playback starts and when tones are updated. An AudioDeviceCallback registered in
 * the constructor reacts to device changes by notifying native code from a background thread,
 * under the same lock that release and teardown hold. Several other methods wrap native diagnostic
 * strings in result maps for JavaScript.
 */
package com.velvonor.oboe;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * OboeAudioModule - React Native bridge to the native Oboe audio engine.
 * 
 * Plays up to 5 slots with up to 5 frequencies each (16bit/48kHz target),
 * exposes JNI diagnostics and rebuilds the native stream on audio device changes.
 */
public class OboeAudioModule extends ReactContextBaseJavaModule {
    /**
     * getName() returns this value, so it is the name JavaScript uses to look the module up
     * through React Native; diagnoseJNIConnection also reports it as "module".
     */
    private static final String MODULE_NAME = "OboeAudioModule";
    private static final String TAG = "OboeAudioModule";

    private ReactApplicationContext reactContext;
    /**
     * Records only the outcome of the last initialize, startAudio, stopAudio or release call on
     * the Java side. Nothing in this class asks the engine for its real state, so device changes
     * handled natively do not update it.
     */
    private PlaybackState currentState = PlaybackState.STOPPED;
    /**
     * Gate for the playback and stream-query methods. Only a successful nativeInitialize sets it
     * true. A failed initialize, a successful nativeRelease, or module teardown sets it false.
     */
    private boolean isInitialized = false;

    // Audio Device Callback fields
    private AudioManager audioManager;
    /**
     * Stays null below API 23 because setupAudioDeviceCallback only builds it on newer devices;
     * onCatalystInstanceDestroy checks for null before unregistering.
     */
    private AudioDeviceCallback audioDeviceCallback;
    /**
     * Bound to the main looper and passed at registration, so the device callbacks run on the main
     * thread; handleAudioDeviceChange moves the slow part onto another thread.
     */
    private Handler mainHandler;
    /**
     * Shared by both callback methods. Whichever callback fires first, added or removed, consumes
     * the flag and is ignored. Every later callback is handled.
     */
    private boolean isFirstCallback = true;

    /**
     * getPlaybackState reports these names lowercased, while diagnoseJNIConnection reports them as
     * written here.
     */
    public enum PlaybackState {
        STOPPED, PLAYING, PAUSED, ERROR
    }
    
    // Load native library
    static {
        // Runs once when the class loads. A load failure is only logged, so the module is still
        // built. Any native method called afterwards throws UnsatisfiedLinkError, which
        // isNativeLibraryLoaded catches and reports as false.
        try {
            System.loadLibrary("oboe-audio-engine");
            Log.i(TAG, "\ud83c\udfb5 Native Oboe library loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "\u274c Failed to load native library: " + e.getMessage());
        }
    }
    
    // Native JNI method declarations
    private native boolean nativeInitialize();
    /**
     * Both this method and nativeSetFrequencies receive the array built by parseFrequencyData,
     * indexed [slot][entry], where entries of zero or below are treated on the Java side as
     * silent.
     */
    private native boolean nativeStartAudio(float[][] slotFrequencies); // 5x5 frequency array
    private native boolean nativeStopAudio();
    private native boolean nativeSetVolume(float volume);
    private native boolean nativeSetFrequencies(float[][] slotFrequencies);
    private native boolean nativeRelease();
    private native boolean nativeTestJNIConnection();
    private native boolean nativeIsOboeAvailable();
    
    // Diagnostic methods for JNI health monitoring
    private native String nativeGetDeviceCapabilities();
    private native String nativeGetCurrentConfiguration(); 
    private native String nativeTestQualityTierSupport();
    private native String nativeDiagnoseInitializationFailure();
    
    // Queries on the actually opened stream
    private native int nativeGetActualSampleRate();
    private native String nativeGetActualStreamConfiguration();
    private native String nativeGetQualityFallbackHistory();
    
    // Notifies the native layer of an audio device change
    private native void nativeOnAudioDeviceChanged();
    
    /**
     * Runs before initialize() is ever called. The device callback is therefore live before the
     * engine exists, and handleAudioDeviceChange skips the native notification while isInitialized
     * is false.
     */
    public OboeAudioModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // The handler and audioManager must be assigned before setupAudioDeviceCallback runs
        // below, because registration uses both of them.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        
        setupAudioDeviceCallback();
        
        Log.d(TAG, "\ud83d\ude80 OboeAudioModule constructor called");
        Log.d(TAG, "\ud83c\udfa7 Audio device callback registered");
    }
    
    @Override
    @Nonnull
    public String getName() {
        return MODULE_NAME;
    }
    
    /**
     * Export constants to JavaScript
     */
    @Override
    public Map<String, Object> getConstants() {
        // These are fixed values and are not read from the engine. getActualSampleRate reports the
        // rate the stream really opened with, which can differ from SAMPLE_RATE here.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("SAMPLE_RATE", 48000);
        constants.put("FRAMES_PER_BUFFER", 256);
        constants.put("CHANNEL_COUNT", 1); // Mono
        constants.put("BIT_DEPTH", 16);
        constants.put("MAX_SLOTS", 5);
        constants.put("MAX_FREQUENCIES_PER_SLOT", 5);
        
        Log.d(TAG, "\ud83d\udcca Constants exported to JavaScript layer");
        return constants;
    }
    
    /**
     * Initialize the Oboe Audio Engine
     */
    @ReactMethod
    public void initialize(Promise promise) {
        Log.i(TAG, "\ud83c\udfb5 [OBOE API] Initializing Oboe Audio Engine...");
        Log.i(TAG, "\ud83c\udfaf [OBOE API] Target: 16bit/48kHz low-latency playback");
        
        try {
            // A false return is turned into an exception below, so a false result and any thrown
            // Exception both end in the same catch. That catch marks the module uninitialized and
            // in ERROR.
            boolean result = nativeInitialize();
            if (result) {
                // Every successful initialize resets the recorded state to STOPPED, whatever it
                // was before.
                isInitialized = true;
                currentState = PlaybackState.STOPPED;
                
                Log.i(TAG, "\u2705 [OBOE API] Audio Engine initialized successfully");
                Log.i(TAG, "\ud83d\udcca [OBOE API] Configuration: 48kHz, 16bit, 256 frames/buffer");
                Log.i(TAG, "\ud83c\udfbc [OBOE API] Ready for 5-slot \u00d7 5-frequency playback");
                
                WritableMap resultMap = Arguments.createMap();
                resultMap.putBoolean("success", true);
                resultMap.putString("message", "Oboe Audio Engine initialized");
                resultMap.putString("apiType", "OBOE_API");
                promise.resolve(resultMap);
            } else {
                throw new Exception("Native initialization failed");
            }
        } catch (Exception e) {
            Log.e(TAG, "\u274c [OBOE API] Failed to initialize: " + e.getMessage());
            // Clears the flag even if an earlier initialize had succeeded. After this, every gated
            // method rejects with NOT_INITIALIZED until initialize succeeds again.
            isInitialized = false;
            currentState = PlaybackState.ERROR;
            promise.reject("INIT_ERROR", "Failed to initialize Oboe Audio Engine: " + e.getMessage());
        }
    }
    
    /**
     * Start audio playback with frequency combinations
     */
    @ReactMethod
    public void startAudio(ReadableMap frequencyData, Promise promise) {
        // Rejects without touching currentState, so a call made too early leaves the recorded
        // state as it was.
        if (!isInitialized) {
            Log.e(TAG, "\u274c [OBOE API] Engine not initialized, call initialize() first");
            promise.reject("NOT_INITIALIZED", "Oboe Audio Engine not initialized");
            return;
        }
        
        Log.i(TAG, "\ud83c\udfbc [OBOE API] Starting audio playback...");
        Log.d(TAG, "\ud83d\udcca [OBOE API] Input frequency data: " + frequencyData.toString());
        
        try {
            // Parse frequency data from JavaScript (5x5 array)
            float[][] slotFrequencies = parseFrequencyData(frequencyData);
            
            // Log frequency mapping for debugging
            logFrequencyData(slotFrequencies);
            
            // Start native audio engine
            boolean result = nativeStartAudio(slotFrequencies);
            // PLAYING is recorded only when native start returns true; release() reads it to
            // decide whether to stop first. The log counts entries above zero, so slot1 [440, 880]
            // with slot2 [0, 660] logs 3.
            if (result) {
                currentState = PlaybackState.PLAYING;
                Log.i(TAG, "\u2705 [OBOE API] Audio playback started successfully");
                Log.i(TAG, "\ud83c\udfb5 [OBOE API] Playing " + countActiveFrequencies(slotFrequencies) + " frequencies simultaneously");
                
                WritableMap resultMap = Arguments.createMap();
                resultMap.putBoolean("success", true);
                resultMap.putString("message", "Audio playback started via Oboe API");
                resultMap.putString("state", "PLAYING");
                resultMap.putString("apiType", "OBOE_API");
                promise.resolve(resultMap);
            } else {
                throw new Exception("Failed to start native audio playback");
            }
        } catch (Exception e) {
            Log.e(TAG, "\u274c [OBOE API] Failed to start audio: " + e.getMessage());
            // Any failure here, including an exception while the map is being parsed, records
            // ERROR. A failed stopAudio, by contrast, leaves the state unchanged.
            currentState = PlaybackState.ERROR;
            promise.reject("PLAYBACK_ERROR", "Failed to start audio playback: " + e.getMessage());
        }
    }
    
    /**
     * Stop audio playback
     */
    @ReactMethod
    public void stopAudio(Promise promise) {
        if (!isInitialized) {
            Log.w(TAG, "\u26a0\ufe0f [OBOE API] Engine not initialized");
            promise.reject("NOT_INITIALIZED", "Oboe Audio Engine not initialized");
            return;
        }
        
        Log.i(TAG, "\u23f9\ufe0f [OBOE API] Stopping audio playback...");
        
        try {
            // The state becomes STOPPED only on a true return, which keeps the PLAYING check in
            // release() tied to what native code reported.
            boolean result = nativeStopAudio();
            if (result) {
                currentState = PlaybackState.STOPPED;
                Log.i(TAG, "\u2705 [OBOE API] Audio playback stopped successfully");
                
                WritableMap resultMap = Arguments.createMap();
                resultMap.putBoolean("success", true);
                resultMap.putString("message", "Audio playback stopped");
                resultMap.putString("state", "STOPPED");
                resultMap.putString("apiType", "OBOE_API");
                promise.resolve(resultMap);
            } else {
                throw new Exception("Failed to stop native audio playback");
            }
        } catch (Exception e) {
            Log.e(TAG, "\u274c [OBOE API] Failed to stop audio: " + e.getMessage());
            // A failed stop only rejects; currentState keeps its previous value, usually PLAYING.
            promise.reject("STOP_ERROR", "Failed to stop audio playback: " + e.getMessage());
        }
    }
    
    /**
     * Set playback volume (0.0-1.0)
     */
    @ReactMethod
    public void setVolume(double volume, Promise promise) {
        if (!isInitialized) {
            Log.w(TAG, "\u26a0\ufe0f [OBOE API] Engine not initialized");
            promise.reject("NOT_INITIALIZED", "Oboe Audio Engine not initialized");
            return;
        }
        
        // Clamps the value into 0.0–1.0 before it reaches native code: 1.7 becomes 1.0, -0.2
        // becomes 0.0, and 0.35 passes through unchanged.
        float volumeFloat = Math.max(0.0f, Math.min(1.0f, (float) volume));
        Log.i(TAG, "\ud83d\udd0a [OBOE API] Setting volume to: " + volumeFloat);
        
        try {
            boolean result = nativeSetVolume(volumeFloat);
            if (result) {
                Log.i(TAG, "\u2705 [OBOE API] Volume set successfully");
                
                WritableMap resultMap = Arguments.createMap();
                resultMap.putBoolean("success", true);
                // Reports the clamped value and not the requested one, so JavaScript sees 1.0
                // after asking for 1.7.
                resultMap.putDouble("volume", volumeFloat);
                resultMap.putString("apiType", "OBOE_API");
                promise.resolve(resultMap);
            } else {
                throw new Exception("Failed to set volume");
            }
        } catch (Exception e) {
            Log.e(TAG, "\u274c [OBOE API] Failed to set volume: " + e.getMessage());
            promise.reject("VOLUME_ERROR", "Failed to set volume: " + e.getMessage());
        }
    }
    
    /**
     * Update frequencies in real-time during playback
     */
    @ReactMethod
    public void setFrequencies(ReadableMap frequencyData, Promise promise) {
        if (!isInitialized) {
            Log.w(TAG, "\u26a0\ufe0f [OBOE API] Engine not initialized");
            promise.reject("NOT_INITIALIZED", "Oboe Audio Engine not initialized");
            return;
        }
        
        Log.i(TAG, "\ud83c\udf9a\ufe0f [OBOE API] Updating frequencies in real-time...");
        
        try {
            // The full 5x5 array is sent each time, with zeros for any slot left out of the map.
            // Nothing here merges it with the frequencies sent before.
            float[][] slotFrequencies = parseFrequencyData(frequencyData);
            logFrequencyData(slotFrequencies);
            
            // Neither checks nor changes currentState, so it can be called while stopped or in
            // ERROR; what the update does then depends on native code.
            boolean result = nativeSetFrequencies(slotFrequencies);
            if (result) {
                Log.i(TAG, "\u2705 [OBOE API] Frequencies updated successfully");
                
                WritableMap resultMap = Arguments.createMap();
                resultMap.putBoolean("success", true);
                resultMap.putString("message", "Frequencies updated");
                resultMap.putString("apiType", "OBOE_API");
                promise.resolve(resultMap);
            } else {
                throw new Exception("Failed to update frequencies");
            }
        } catch (Exception e) {
            Log.e(TAG, "\u274c [OBOE API] Failed to update frequencies: " + e.getMessage());
            promise.reject("FREQUENCY_ERROR", "Failed to update frequencies: " + e.getMessage());
        }
    }
    
    /**
     * Get current playback state
     */
    @ReactMethod
    public void getPlaybackState(Promise promise) {
        Log.d(TAG, "\ud83d\udcca [OBOE API] Current playback state: " + currentState.name());
        
        WritableMap resultMap = Arguments.createMap();
        // Lowercased here ("playing"), while the startAudio and stopAudio results use uppercase
        // ("PLAYING", "STOPPED").
        resultMap.putString("state", currentState.name().toLowerCase());
        resultMap.putString("apiType", "OBOE_API");
        promise.resolve(resultMap);
    }
    
    /**
     * Release audio engine resources
     */
    @ReactMethod
    public synchronized void release(Promise promise) {
        // synchronized, like onCatalystInstanceDestroy, and the device-change thread locks the
        // same module object. A rebuild notification therefore cannot run partway through a
        // release.
        Log.i(TAG, "\ud83e\uddf9 [OBOE API] Releasing audio engine resources...");
        
        try {
            // Stops first only when the recorded state is PLAYING. The stop result is not checked,
            // so release continues even if the stop reports false.
            if (currentState == PlaybackState.PLAYING) {
                nativeStopAudio();
            }
            
            // If native release returns false, isInitialized stays true and the promise rejects.
            // The engine stays usable from JavaScript's side.
            boolean result = nativeRelease();
            if (result) {
                isInitialized = false;
                currentState = PlaybackState.STOPPED;
                Log.i(TAG, "\u2705 [OBOE API] Resources released successfully");
                
                WritableMap resultMap = Arguments.createMap();
                resultMap.putBoolean("success", true);
                resultMap.putString("message", "Resources released");
                resultMap.putString("apiType", "OBOE_API");
                promise.resolve(resultMap);
            } else {
                throw new Exception("Failed to release resources");
            }
        } catch (Exception e) {
            Log.e(TAG, "\u274c [OBOE API] Failed to release resources: " + e.getMessage());
            promise.reject("RELEASE_ERROR", "Failed to release resources: " + e.getMessage());
        }
    }
    
    /**
     * Parse frequency data from React Native (5x5 array)
     * Converts ReadableMap to float[5][5] for native layer
     */
    private float[][] parseFrequencyData(ReadableMap frequencyData) {
        // Returns a zero-filled 5x5 grid. For example, {slot1: [440, 880], slot3: [1, 2, 3, 4, 5,
        // 6]} gives row 0 = [440, 880, 0, 0, 0], row 2 = [1, 2, 3, 4, 5], and zeros in every other
        // row.
        float[][] slotFrequencies = new float[5][5];
        
        // Only these five keys are read, and any other key in the map is ignored. Slot n maps to
        // row n-1.
        String[] slotKeys = {"slot1", "slot2", "slot3", "slot4", "slot5"};
        
        for (int i = 0; i < 5; i++) {
            if (frequencyData.hasKey(slotKeys[i])) {
                ReadableArray frequencies = frequencyData.getArray(slotKeys[i]);
                // A key that is present but holds null leaves its row all zeros, the same as a
                // missing key.
                if (frequencies != null) {
                    // Reads at most five entries. A shorter array leaves the rest of the row at
                    // zero, and entries past the fifth are dropped.
                    for (int j = 0; j < Math.min(5, frequencies.size()); j++) {
                        // Narrows to float, the type the native methods take. Exceptions thrown
                        // while reading reach the caller's catch and become a rejected promise.
                        slotFrequencies[i][j] = (float) frequencies.getDouble(j);
                    }
                }
            } else {
                // Default to 0 (silence) for missing slots
                for (int j = 0; j < 5; j++) {
                    slotFrequencies[i][j] = 0.0f;
                }
            }
        }
        
        return slotFrequencies;
    }
    
    /**
     * Log frequency data for debugging
     * Shows the 5x5 matrix passed to the native layer
     */
    private void logFrequencyData(float[][] slotFrequencies) {
        Log.d(TAG, "\ud83c\udfbc [OBOE API] \u2550\u2550\u2550 Frequency Mapping \u2550\u2550\u2550");
        // Uses the same "above zero" test as countActiveFrequencies. Zero or negative entries
        // print as "---", and a row with no positive entry is logged at debug level as silent.
        for (int i = 0; i < 5; i++) {
            StringBuilder slotLog = new StringBuilder();
            slotLog.append(String.format("\ud83c\udfb5 [OBOE API] Slot %d: ", i + 1));
            
            int activeFreqs = 0;
            for (int j = 0; j < 5; j++) {
                float freq = slotFrequencies[i][j];
                if (freq > 0) {
                    slotLog.append(String.format("%.1fHz ", freq));
                    activeFreqs++;
                } else {
                    slotLog.append("--- ");
                }
            }
            
            // Rows with at least one tone log at info level with a count; for example [440, 0, 0,
            // 0, 0] ends with "(1 active)".
            if (activeFreqs > 0) {
                Log.i(TAG, slotLog.append(String.format("(%d active)", activeFreqs)).toString());
            } else {
                Log.d(TAG, slotLog.toString() + "(silent)");
            }
        }
        Log.d(TAG, "\ud83c\udfbc [OBOE API] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }
    
    /**
     * Count active (non-zero) frequencies
     */
    private int countActiveFrequencies(float[][] slotFrequencies) {
        // Counts the grid entries above zero across all 25 cells; zero and negative values are not
        // counted.
        int count = 0;
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                if (slotFrequencies[i][j] > 0) {
                    count++;
                }
            }
        }
        return count;
    }
    
    /**
     * Diagnose JNI connection and native library health
     */
    @ReactMethod
    public void diagnoseJNIConnection(Promise promise) {
        Log.i(TAG, "\ud83d\udd0d [OBOE API] Starting JNI connection diagnosis...");
        
        try {
            // Every path in this method resolves, even on an exception. JavaScript must read
            // success, overallHealth and error instead of relying on rejection.
            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            result.putString("module", MODULE_NAME);
            
            // Test native library loading
            boolean libraryLoaded = isNativeLibraryLoaded();
            // False covers both cases: the native method is not linked, or the test ran and
            // returned false. The check returns early before any other native method is called.
            result.putBoolean("libraryLoaded", libraryLoaded);
            Log.i(TAG, "\ud83d\udcda [OBOE API] Native library loaded: " + libraryLoaded);
            
            if (!libraryLoaded) {
                result.putBoolean("success", false);
                result.putString("error", "Native library not loaded");
                promise.resolve(result);
                return;
            }
            
            // Test basic JNI connection
            boolean jniConnected = nativeTestJNIConnection();
            // Calls the same native test a second time; isNativeLibraryLoaded already ran it once.
            result.putBoolean("jniConnectionTest", jniConnected);
            Log.i(TAG, "\ud83d\udd17 [OBOE API] JNI connection test: " + jniConnected);
            
            // Check Oboe API availability
            boolean oboeAvailable = nativeIsOboeAvailable();
            result.putBoolean("oboeAvailable", oboeAvailable);
            Log.i(TAG, "\ud83c\udfb5 [OBOE API] Oboe API available: " + oboeAvailable);
            
            // Check initialization status
            result.putBoolean("isInitialized", isInitialized);
            result.putString("currentState", currentState.name());
            
            // Determine overall health
            boolean isHealthy = libraryLoaded && jniConnected && oboeAvailable;
            // Healthy needs the library, the JNI test and Oboe availability together.
            // isInitialized and currentState are reported but do not affect this verdict.
            result.putBoolean("overallHealth", isHealthy);
            
            if (isHealthy) {
                Log.i(TAG, "\u2705 [OBOE API] JNI connection diagnosis: HEALTHY");
                result.putString("diagnosis", "JNI connection healthy - Oboe API ready for use");
            } else {
                Log.w(TAG, "\u26a0\ufe0f [OBOE API] JNI connection diagnosis: ISSUES DETECTED");
                result.putString("diagnosis", "JNI connection issues detected - fallback may be required");
            }
            
            promise.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "\u274c [OBOE API] JNI diagnosis failed: " + e.getMessage());
            
            // Diagnostic exceptions are reported as a resolved map with success false, so callers
            // handle them the same way as an unhealthy result.
            WritableMap errorResult = Arguments.createMap();
            errorResult.putBoolean("success", false);
            errorResult.putString("error", e.getMessage());
            errorResult.putString("diagnosis", "JNI diagnosis exception - native layer unavailable");
            
            promise.resolve(errorResult); // Resolve with error info instead of rejecting
        }
    }
    
    /**
     * Get device audio capabilities from the native layer
     */
    @ReactMethod
    public void getDeviceAudioCapabilities(Promise promise) {
        Log.i(TAG, "\ud83d\udd0d [OBOE API] Detecting device audio capabilities...");
        
        try {
            // The check comes before the native call because an unlinked native method throws
            // UnsatisfiedLinkError. That is an Error, which the catch(Exception) below would not
            // handle.
            if (!isNativeLibraryLoaded()) {
                promise.reject("JNI_ERROR", "Native library not loaded");
                return;
            }
            
            String capabilities = nativeGetDeviceCapabilities();
            // A null or empty result counts as failure and rejects with CAPABILITY_ERROR; any
            // other string is passed to JavaScript unparsed as capabilitiesJson.
            if (capabilities != null && !capabilities.isEmpty()) {
                Log.i(TAG, "\u2705 [OBOE API] Device capabilities retrieved from native layer");
                Log.d(TAG, "\ud83d\udcca [OBOE API] Capabilities: " + capabilities);
                
                WritableMap result = Arguments.createMap();
                result.putBoolean("success", true);
                result.putString("capabilitiesJson", capabilities);
                result.putString("source", "NATIVE_OBOE_API");
                promise.resolve(result);
            } else {
                throw new Exception("Failed to retrieve device capabilities from native layer");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "\u274c [OBOE API] Failed to get device capabilities: " + e.getMessage());
            promise.reject("CAPABILITY_ERROR", "Failed to get device capabilities: " + e.getMessage());
        }
    }
    
    /**
     * Get current stream configuration from the native layer
     */
    @ReactMethod
    public void getCurrentStreamConfiguration(Promise promise) {
        Log.i(TAG, "\ud83d\udd27 [OBOE API] Getting current stream configuration...");
        
        try {
            // A missing engine resolves with success false and status NOT_INITIALIZED, while a
            // missing library rejects. JavaScript must handle both shapes.
            if (!isInitialized) {
                WritableMap result = Arguments.createMap();
                result.putBoolean("success", false);
                result.putString("error", "Engine not initialized");
                result.putString("status", "NOT_INITIALIZED");
                promise.resolve(result);
                return;
            }
            
            if (!isNativeLibraryLoaded()) {
                promise.reject("JNI_ERROR", "Native library not loaded");
                return;
            }
            
            String configuration = nativeGetCurrentConfiguration();
            // The native string is passed through as configurationJson without parsing. Only null
            // or empty results go to the rejection path.
            if (configuration != null && !configuration.isEmpty()) {
                Log.i(TAG, "\u2705 [OBOE API] Current configuration retrieved");
                Log.i(TAG, "\ud83d\udcca [OBOE API] Config: " + configuration);
                
                WritableMap result = Arguments.createMap();
                result.putBoolean("success", true);
                result.putString("configurationJson", configuration);
                result.putString("status", "ACTIVE");
                result.putString("source", "NATIVE_STREAM");
                promise.resolve(result);
            } else {
                throw new Exception("Failed to retrieve current configuration");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "\u274c [OBOE API] Failed to get stream configuration: " + e.getMessage());
            promise.reject("CONFIG_ERROR", "Failed to get stream configuration: " + e.getMessage());
        }
    }
    
    /**
     * Test which quality tiers the device supports
     */
    @ReactMethod
    public void diagnoseQualityTierSupport(Promise promise) {
        Log.i(TAG, "\ud83c\udfaf [OBOE API] Diagnosing quality tier support (11 tiers)...");
        
        try {
            if (!isNativeLibraryLoaded()) {
                promise.reject("JNI_ERROR", "Native library not loaded");
                return;
            }
            
            // Takes the same library check and null-or-empty test as the other string diagnostics;
            // a usable result is forwarded as supportJson.
            String tierSupport = nativeTestQualityTierSupport();
            if (tierSupport != null && !tierSupport.isEmpty()) {
                Log.i(TAG, "\u2705 [OBOE API] Quality tier support analysis completed");
                Log.i(TAG, "\ud83d\udcca [OBOE API] Support details: " + tierSupport);
                
                WritableMap result = Arguments.createMap();
                result.putBoolean("success", true);
                result.putString("supportJson", tierSupport);
                // A fixed label, matching the tier count in the log line above; it is not derived
                // from the native result.
                result.putString("totalTiers", "11");
                result.putString("testMethod", "NATIVE_CAPABILITY_TEST");
                promise.resolve(result);
            } else {
                throw new Exception("Failed to test quality tier support");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "\u274c [OBOE API] Failed to diagnose quality tier support: " + e.getMessage());
            promise.reject("TIER_DIAGNOSIS_ERROR", "Failed to diagnose quality tier support: " + e.getMessage());
        }
    }
    
    /**
     * Diagnose initialization failure reasons
     */
    @ReactMethod
    public void diagnoseInitializationFailure(Promise promise) {
        Log.i(TAG, "\ud83d\udea8 [OBOE API] Diagnosing initialization failure reasons...");
        
        try {
            // success stays true whether or not the native diagnosis returns text. Only an
            // exception below sets it false.
            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            
            // Test JNI connection first
            boolean jniConnected = isNativeLibraryLoaded();
            // Filled from isNativeLibraryLoaded, so it is false either when the library is
            // unlinked or when the JNI test returns false.
            result.putBoolean("jniConnection", jniConnected);
            
            // Without a working library, the result names the primary issue and resolves before
            // any other native method is called.
            if (!jniConnected) {
                result.putString("primaryIssue", "JNI_LIBRARY_NOT_LOADED");
                result.putString("recommendation", "Check native library compilation and loading");
                promise.resolve(result);
                return;
            }
            
            // Get detailed failure diagnosis from native layer
            String failureDiagnosis = nativeDiagnoseInitializationFailure();
            // Only a non-empty native string gets the NATIVE_DIAGNOSTIC source and the
            // recommendation text.
            if (failureDiagnosis != null && !failureDiagnosis.isEmpty()) {
                Log.i(TAG, "\ud83d\udcca [OBOE API] Initialization failure analysis: " + failureDiagnosis);
                
                result.putString("failureAnalysisJson", failureDiagnosis);
                result.putString("analysisSource", "NATIVE_DIAGNOSTIC");
                
                // Attach general recommendations
                String recommendations = generateInitializationRecommendations(failureDiagnosis);
                // The recommendation text is the same fixed six lines for any analysis string.
                result.putString("recommendations", recommendations);
                
                Log.i(TAG, "\ud83d\udca1 [OBOE API] Recommendations: " + recommendations);
            } else {
                // Fallback analysis if native diagnosis unavailable
                result.putString("failureAnalysisJson", "{}");
                // Marks that native code gave nothing usable; failureAnalysisJson is set to an
                // empty JSON object so the field is still present.
                result.putString("analysisSource", "NATIVE_UNAVAILABLE");
                result.putString("recommendations", "Native diagnostic unavailable - check JNI implementation");
            }
            
            promise.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "\u274c [OBOE API] Failed to diagnose initialization failure: " + e.getMessage());
            
            WritableMap errorResult = Arguments.createMap();
            errorResult.putBoolean("success", false);
            errorResult.putString("error", e.getMessage());
            errorResult.putString("primaryIssue", "DIAGNOSTIC_EXCEPTION");
            promise.resolve(errorResult);
        }
    }
    
    /**
     * Check if native library is properly loaded and functional
     */
    private boolean isNativeLibraryLoaded() {
        // Each call crosses into native code again. The result is not cached, so each diagnostic
        // that uses it pays for a fresh test.
        try {
            // Try to call a simple native method to verify library is loaded
            return nativeTestJNIConnection();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "\u274c [OBOE API] Native library not loaded: " + e.getMessage());
            return false;
        } catch (Exception e) {
            // Any other exception from the test also reads as "not loaded", so the callers'
            // JNI_ERROR paths cover it too.
            Log.w(TAG, "\u26a0\ufe0f [OBOE API] Unexpected error testing native library: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Get the sample rate of the actually opened Oboe stream
     * and flag a 48kHz result, which lies outside the quality tiers
     */
    @ReactMethod
    public void getActualSampleRate(Promise promise) {
        Log.i(TAG, "\ud83c\udfaf [OBOE API] Getting actual sample rate from Oboe stream...");
        
        try {
            // Like the configuration query, a missing engine resolves with actualSampleRate 0 and
            // success false instead of rejecting.
            if (!isInitialized) {
                WritableMap result = Arguments.createMap();
                result.putBoolean("success", false);
                result.putString("error", "Engine not initialized");
                result.putInt("actualSampleRate", 0);
                result.putString("status", "NOT_INITIALIZED");
                promise.resolve(result);
                return;
            }
            
            if (!isNativeLibraryLoaded()) {
                promise.reject("JNI_ERROR", "Native library not loaded");
                return;
            }
            
            // The rate comes straight from native code with no validation. Any int, including 0 or
            // a negative value, flows into the tier lookup and the result.
            int actualSampleRate = nativeGetActualSampleRate();
            
            Log.i(TAG, "\ud83d\udcca [OBOE API] Actual sample rate detected: " + actualSampleRate + "Hz");
            
            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            result.putInt("actualSampleRate", actualSampleRate);
            result.putString("status", "DETECTED");
            result.putString("source", "OBOE_STREAM_DIRECT");
            
            // Labels the rate through determineQualityTierFromSampleRate, so 44100 gives "MEDIUM
            // (44.1kHz)" and an unlisted rate like 32000 gives "UNKNOWN (32000Hz)".
            String qualityTierInfo = determineQualityTierFromSampleRate(actualSampleRate);
            result.putString("detectedQualityTier", qualityTierInfo);
            
            // The flag is true only for exactly 48000. Every other rate, including unknown ones,
            // is logged as aligned with the tier system.
            if (actualSampleRate == 48000) {
                result.putBoolean("is48kHzIssue", true);
                result.putString("warning", "48kHz detected - not in defined quality tiers (ULTRA_HIGH_1~ULTRA_LOW)");
                Log.w(TAG, "\ud83d\udea8 [OBOE API] 48kHz contradiction detected - outside quality tier system!");
            } else {
                result.putBoolean("is48kHzIssue", false);
                Log.i(TAG, "\u2705 [OBOE API] Sample rate aligns with quality tier system");
            }
            
            promise.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "\u274c [OBOE API] Failed to get actual sample rate: " + e.getMessage());
            promise.reject("ACTUAL_SAMPLERATE_ERROR", "Failed to get actual sample rate: " + e.getMessage());
        }
    }
    
    /**
     * Get the configuration of the actually opened Oboe stream
     */
    @ReactMethod
    public void getActualStreamConfiguration(Promise promise) {
        Log.i(TAG, "\ud83d\udd27 [OBOE API] Getting actual stream configuration from Oboe...");
        
        try {
            if (!isInitialized) {
                WritableMap result = Arguments.createMap();
                result.putBoolean("success", false);
                result.putString("error", "Engine not initialized");
                result.putString("status", "NOT_INITIALIZED");
                promise.resolve(result);
                return;
            }
            
            if (!isNativeLibraryLoaded()) {
                promise.reject("JNI_ERROR", "Native library not loaded");
                return;
            }
            
            // Same shape as getCurrentStreamConfiguration but backed by a different native query;
            // null or empty results reject with ACTUAL_CONFIG_ERROR.
            String actualConfig = nativeGetActualStreamConfiguration();
            if (actualConfig != null && !actualConfig.isEmpty()) {
                Log.i(TAG, "\u2705 [OBOE API] Actual stream configuration retrieved");
                Log.i(TAG, "\ud83d\udcca [OBOE API] Config details: " + actualConfig);
                
                WritableMap result = Arguments.createMap();
                result.putBoolean("success", true);
                result.putString("actualConfigurationJson", actualConfig);
                result.putString("status", "ACTIVE_STREAM");
                result.putString("source", "OBOE_STREAM_ACTUAL");
                // phase is a fixed label added to every success result; it is not read from the
                // stream.
                result.putString("phase", "2.2");
                promise.resolve(result);
            } else {
                throw new Exception("Failed to retrieve actual stream configuration");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "\u274c [OBOE API] Failed to get actual stream configuration: " + e.getMessage());
            promise.reject("ACTUAL_CONFIG_ERROR", "Failed to get actual stream configuration: " + e.getMessage());
        }
    }
    
    /**
     * Get the quality fallback history and check whether it started at ULTRA_HIGH_1
     */
    @ReactMethod
    public void getQualityFallbackHistory(Promise promise) {
        Log.i(TAG, "\ud83d\udcda [OBOE API] Getting quality fallback history...");
        
        try {
            if (!isNativeLibraryLoaded()) {
                promise.reject("JNI_ERROR", "Native library not loaded");
                return;
            }
            
            // Unlike the stream queries, this one does not check isInitialized. It needs only the
            // native library.
            String fallbackHistory = nativeGetQualityFallbackHistory();
            if (fallbackHistory != null && !fallbackHistory.isEmpty()) {
                Log.i(TAG, "\u2705 [OBOE API] Quality fallback history retrieved");
                Log.i(TAG, "\ud83d\udcca [OBOE API] Fallback sequence: " + fallbackHistory);
                
                WritableMap result = Arguments.createMap();
                result.putBoolean("success", true);
                result.putString("fallbackHistoryJson", fallbackHistory);
                // Always set to this fixed value on success; the check below is what tests the
                // history text.
                result.putString("startingTier", "ULTRA_HIGH_1");
                result.putString("source", "OBOE_QUALITY_SYSTEM");
                result.putString("phase", "2.2");
                
                // Check whether the history mentions ULTRA_HIGH_1 / 192kHz
                boolean startedFromUltraHigh1 = fallbackHistory.contains("ULTRA_HIGH_1") || 
                                               fallbackHistory.contains("192kHz");
                // A plain substring test: a history containing either "ULTRA_HIGH_1" or "192kHz"
                // anywhere counts as true. The result only picks the log level and the flag.
                result.putBoolean("startedFromUltraHigh1", startedFromUltraHigh1);
                
                if (startedFromUltraHigh1) {
                    Log.i(TAG, "\ud83c\udfaf [OBOE API] Confirmed - fallback started from ULTRA_HIGH_1 (192kHz)");
                } else {
                    Log.w(TAG, "\u26a0\ufe0f [OBOE API] Warning - fallback history doesn't show ULTRA_HIGH_1 start");
                }
                
                promise.resolve(result);
            } else {
                throw new Exception("Failed to retrieve quality fallback history");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "\u274c [OBOE API] Failed to get quality fallback history: " + e.getMessage());
            promise.reject("FALLBACK_HISTORY_ERROR", "Failed to get quality fallback history: " + e.getMessage());
        }
    }
    
    /**
     * Map a sample rate to its quality tier label
     */
    private String determineQualityTierFromSampleRate(int sampleRate) {
        // Exact matches only. 22050 and 22000 share the LOW label, and any other value, for
        // example 8000, falls to the default as "UNKNOWN (8000Hz)".
        switch (sampleRate) {
            case 192000:
                return "ULTRA_HIGH (192kHz)";
            case 96000:
                return "HIGH (96kHz)";
            case 48000:
                return "48kHz_CONTRADICTION (Not in quality tier system)";
            case 44100:
                return "MEDIUM (44.1kHz)";
            case 22050:
            case 22000:
                return "LOW (22kHz)";
            case 4000:
                return "ULTRA_LOW (4kHz)";
            default:
                return "UNKNOWN (" + sampleRate + "Hz)";
        }
    }
    
    /**
     * Build initialization recommendations (fixed list; the analysis is not inspected)
     */
    private String generateInitializationRecommendations(String failureAnalysis) {
        // Each of the six lines ends with a newline, so the returned text has a trailing newline
        // after item 6.
        StringBuilder recommendations = new StringBuilder();
        
        recommendations.append("1. Check device audio capability compatibility\n");
        recommendations.append("2. Verify sample rate support (try 44.1kHz fallback)\n");
        recommendations.append("3. Test with lower buffer sizes\n");
        recommendations.append("4. Check audio focus and permissions\n");
        recommendations.append("5. Try mono instead of stereo configuration\n");
        recommendations.append("6. Consider Web Audio API fallback\n");
        
        return recommendations.toString();
    }
    
    /**
     * Setup audio device callback for dynamic device change detection
     */
    private void setupAudioDeviceCallback() {
        Log.d(TAG, "\ud83d\udd27 [OBOE API] Setting up audio device callback...");
        
        // AudioDeviceCallback and registerAudioDeviceCallback need API 23 (M). On older devices no
        // callback exists, and device changes never reach native code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "\ud83d\udcf1 [OBOE API] API Level: " + Build.VERSION.SDK_INT + " (AudioDeviceCallback supported)");
            
            Log.d(TAG, "\ud83d\udd27 [OBOE API] Creating AudioDeviceCallback instance...");
            // The anonymous callback refers to the module through its fields and methods. It stays
            // reachable from AudioManager until onCatalystInstanceDestroy unregisters it.
            this.audioDeviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    Log.i(TAG, "\ud83c\udfa7 [DEVICE CALLBACK] *** CALLBACK TRIGGERED *** Audio devices ADDED: " + addedDevices.length + " device(s)");
                    
                    // The first callback after registration is treated as the startup report of
                    // devices already present and ignored. A real change arriving first would be
                    // skipped the same way.
                    if (isFirstCallback) {
                        Log.d(TAG, "\ud83d\udccc [DEVICE CALLBACK] Skipping first callback on startup");
                        isFirstCallback = false;
                        return;
                    }
                    
                    for (AudioDeviceInfo device : addedDevices) {
                        logDeviceInfo("ADDED", device);
                    }
                    // Each added or removed batch leads to one handleAudioDeviceChange call. It
                    // does not matter how many devices the batch holds.
                    handleAudioDeviceChange();
                }
                
                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    Log.i(TAG, "\ud83c\udfa7 [DEVICE CALLBACK] *** CALLBACK TRIGGERED *** Audio devices REMOVED: " + removedDevices.length + " device(s)");
                    
                    if (isFirstCallback) {
                        Log.d(TAG, "\ud83d\udccc [DEVICE CALLBACK] Skipping first callback on startup");
                        isFirstCallback = false;
                        return;
                    }
                    
                    for (AudioDeviceInfo device : removedDevices) {
                        logDeviceInfo("REMOVED", device);
                    }
                    handleAudioDeviceChange();
                }
            };
            Log.d(TAG, "\u2705 [OBOE API] AudioDeviceCallback instance created successfully");
            
            try {
                // Registration is given mainHandler, so callbacks run on the main looper. A
                // registration error below is only logged, and the module works without
                // device-change handling.
                audioManager.registerAudioDeviceCallback(audioDeviceCallback, mainHandler);
                Log.i(TAG, "\u2705 [OBOE API] Audio device callback registered successfully");
                Log.d(TAG, "\ud83d\udccb [OBOE API] Handler: " + (mainHandler != null ? "Available" : "NULL"));
                Log.d(TAG, "\ud83c\udf9b\ufe0f [OBOE API] AudioManager: " + (audioManager != null ? "Available" : "NULL"));
                
                logCurrentAudioDevices();
            } catch (Exception e) {
                Log.e(TAG, "\u274c [OBOE API] Failed to register audio device callback: " + e.getMessage());
            }
        } else {
            Log.w(TAG, "\u26a0\ufe0f [OBOE API] Audio device callback not supported on API level " + 
                  Build.VERSION.SDK_INT + " (requires 23+)");
        }
    }
    
    /**
     * Log current audio devices for debugging
     */
    private void logCurrentAudioDevices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // GET_DEVICES_ALL lists both input and output devices, which is why each line
                // prints the Source and Sink flags.
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
                Log.d(TAG, "\ud83d\udd0d [OBOE API] Current audio devices count: " + devices.length);
                
                for (int i = 0; i < devices.length; i++) {
                    AudioDeviceInfo device = devices[i];
                    String deviceTypeString = getDeviceTypeString(device.getType());
                    // getProductName returns a CharSequence; any exception while listing is caught
                    // below and only logged.
                    String productName = device.getProductName().toString();
                    boolean isSource = device.isSource();
                    boolean isSink = device.isSink();
                    
                    Log.d(TAG, String.format("\ud83d\udcf1 [DEVICE %d] %s | %s | Source: %s, Sink: %s", 
                          i + 1, deviceTypeString, productName, isSource, isSink));
                }
            } catch (Exception e) {
                Log.e(TAG, "\u274c [OBOE API] Error listing current audio devices: " + e.getMessage());
            }
        }
    }
    
    /**
     * Log device information for debugging
     */
    private void logDeviceInfo(String action, AudioDeviceInfo device) {
        // Called only from the callback methods, which exist only on API 23 and above; the version
        // check keeps the AudioDeviceInfo calls guarded here too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String deviceTypeString = getDeviceTypeString(device.getType());
            String productName = device.getProductName().toString();
            boolean isSource = device.isSource();
            boolean isSink = device.isSink();
            
            Log.i(TAG, String.format("   \ud83d\udcf1 %s: %s - %s (Source:%b, Sink:%b)", 
                action, deviceTypeString, productName, isSource, isSink));
        }
    }
    
    /**
     * Get human-readable device type string
     */
    private String getDeviceTypeString(int deviceType) {
        // Below API 23 every type maps to "UNKNOWN". On newer devices, unlisted types fall to the
        // default and print their raw numeric code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (deviceType) {
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    return "SPEAKER";
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    return "WIRED_HEADPHONES";
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    return "WIRED_HEADSET";
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    return "BLUETOOTH_SCO";
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    return "BLUETOOTH_A2DP";
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    return "EARPIECE";
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    return "USB_HEADSET";
                case AudioDeviceInfo.TYPE_USB_DEVICE:
                    return "USB_DEVICE";
                case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                    return "USB_ACCESSORY";
                default:
                    return "TYPE_" + deviceType;
            }
        }
        return "UNKNOWN";
    }
    
    /**
     * Handle audio device changes by notifying the native layer
     * after a short delay on a background thread
     */
    private void handleAudioDeviceChange() {
        Log.i(TAG, "\ud83d\udd04 [OBOE API] *** AUDIO DEVICE CHANGE DETECTED ***");
        Log.i(TAG, "\ud83d\udd04 [OBOE API] Current playback state: " + currentState);
        
        // Runs on the callback's main thread before the background work starts, so the device list
        // is logged at the moment of the change.
        logCurrentAudioDevices();
        
        // A new thread starts for each change. Several quick changes produce several threads, and
        // each one may notify native code after its own delay.
        new Thread(() -> {
            try {
                Log.i(TAG, "\ud83d\udd27 [OBOE API] Starting device change handling in background thread");
                
                // Waits half a second before the notification so the code under the lock runs
                // after this pause. The main thread is not blocked while waiting.
                Thread.sleep(500);
                
                // Holds the module's lock, as release() and onCatalystInstanceDestroy() do, so the
                // engine cannot be released between the check and the native call.
                synchronized (OboeAudioModule.this) {
                    // isInitialized is read inside the lock, so a release or teardown that
                    // finishes first makes this skip the native call.
                    if (isInitialized) {
                        Log.i(TAG, "\ud83d\udd27 [OBOE API] Triggering stream rebuild in native layer");
                        nativeOnAudioDeviceChanged();
                        Log.i(TAG, "\u2705 [OBOE API] Native layer notified of device change");
                    } else {
                        Log.w(TAG, "\u26a0\ufe0f [OBOE API] Engine not initialized, skipping device change notification");
                    }
                }
                
            } catch (InterruptedException e) {
                Log.e(TAG, "\u26a0\ufe0f [OBOE API] Device change handling interrupted: " + e.getMessage());
                // Restores the interrupt flag that sleep cleared, so code further up the thread
                // can still see the interruption.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                Log.e(TAG, "\u274c [OBOE API] Failed to handle device change: " + e.getMessage());
                e.printStackTrace();
            }
        }).start();
    }
    
    /**
     * Cleanup method called when module is being destroyed
     */
    @Override
    public synchronized void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        
        // Uses the same API 23 check and null test as setup; when registration never happened,
        // there is nothing to unregister.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioDeviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            Log.i(TAG, "\ud83e\uddf9 [OBOE API] Audio device callback unregistered");
        }
        
        // Releases native resources only if the engine was initialized. Unlike release(), it does
        // not stop playback first or reset currentState.
        if (isInitialized) {
            nativeRelease();
            isInitialized = false;
        }
    }
}
