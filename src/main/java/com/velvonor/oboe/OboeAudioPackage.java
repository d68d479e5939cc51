/*
 * Tells React Native which native modules this package adds, which is one OboeAudioModule built
 * around the given application context, and adds no view managers. Creating the module is wrapped
 * so that a failure is logged and an empty list is returned instead. The bridge then starts
 * without the audio module rather than crashing.
 */
package com.velvonor.oboe;

import android.util.Log;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * OboeAudioPackage - React Native Package
 * 
 * Registers the OboeAudioModule with the React Native bridge
 */
public class OboeAudioPackage implements ReactPackage {

    private static final String TAG = "OboeAudioPackage";

    public OboeAudioPackage() {
        Log.i(TAG, "🚀 [OBOE API] OboeAudioPackage constructor called");
        Log.i(TAG, "📦 [OBOE API] Preparing to register native audio module");
    }

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        Log.i(TAG, "🎵 [OBOE API] Creating native modules...");
        // Starts empty, so the size logged below is 1 when the module was created and 0 when its
        // constructor threw.
        List<NativeModule> modules = new ArrayList<>();
        
        try {
            // Add OboeAudioModule to the list of native modules
            OboeAudioModule oboeModule = new OboeAudioModule(reactContext);
            modules.add(oboeModule);
            Log.i(TAG, "✅ [OBOE API] OboeAudioModule registered successfully");
            Log.i(TAG, "🎯 [OBOE API] Native audio engine ready for JavaScript bridge");
        } catch (Exception e) {
            Log.e(TAG, "❌ [OBOE API] Failed to create OboeAudioModule: " + e.getMessage());
            Log.e(TAG, "⚠️ [OBOE API] Audio engine will not be available");
        }
        
        Log.i(TAG, "📊 [OBOE API] Total native modules registered: " + modules.size());
        return modules;
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // Collections.emptyList returns an immutable list, so callers cannot add view managers to
        // it.
        Log.d(TAG, "📝 [OBOE API] No view managers required for audio engine");
        // No view managers needed for this package
        return Collections.emptyList();
    }
}
