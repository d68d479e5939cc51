// Native audio engine behind com.velvonor.oboe.OboeAudioModule: plays up to 5 slots of up to 5
// sine frequencies through one Oboe output stream, opened through 11 quality tiers, and reports on
// that stream as JSON.
#include <android/log.h>
#include <jni.h>
#include <oboe/Oboe.h>

#include <algorithm>
#include <cmath>
#include <cstdint>
#include <mutex>
#include <string>
#include <vector>

#define TAG "OboeAudioEngine"
#define LOGI(...) __android_log_print(ANDROID_LOG_INFO, TAG, __VA_ARGS__)
#define LOGW(...) __android_log_print(ANDROID_LOG_WARN, TAG, __VA_ARGS__)

namespace {

constexpr int kFrequencyCount = 5 * 5; // 5 slots of 5 frequencies, row by row
constexpr double kTwoPi = 6.283185307179586;

struct QualityTier {
    const char *name;
    int32_t sampleRate;
    oboe::SharingMode sharingMode;
    oboe::PerformanceMode performanceMode;
};

// Tried in this order, best first. Each name starts with the label that the Java side gives its
// rate; tiers of one rate differ in the sharing and performance mode they ask for.
const QualityTier kQualityTiers[] = {
        {"ULTRA_HIGH_1", 192000, oboe::SharingMode::Exclusive, oboe::PerformanceMode::LowLatency},
        {"ULTRA_HIGH_2", 192000, oboe::SharingMode::Shared, oboe::PerformanceMode::LowLatency},
        {"ULTRA_HIGH_3", 192000, oboe::SharingMode::Shared, oboe::PerformanceMode::None},
        {"HIGH_1", 96000, oboe::SharingMode::Exclusive, oboe::PerformanceMode::LowLatency},
        {"HIGH_2", 96000, oboe::SharingMode::Shared, oboe::PerformanceMode::LowLatency},
        {"MEDIUM_1", 44100, oboe::SharingMode::Exclusive, oboe::PerformanceMode::LowLatency},
        {"MEDIUM_2", 44100, oboe::SharingMode::Shared, oboe::PerformanceMode::LowLatency},
        {"MEDIUM_3", 44100, oboe::SharingMode::Shared, oboe::PerformanceMode::None},
        {"LOW_1", 22050, oboe::SharingMode::Shared, oboe::PerformanceMode::LowLatency},
        {"LOW_2", 22000, oboe::SharingMode::Shared, oboe::PerformanceMode::None},
        {"ULTRA_LOW", 4000, oboe::SharingMode::Shared, oboe::PerformanceMode::None},
};
constexpr int kTierCount = sizeof(kQualityTiers) / sizeof(kQualityTiers[0]);

std::string quote(const char *text) {
    return std::string("\"") + text + "\"";
}

// The fields of one tier and the result of opening it, without the closing brace.
std::string tierResultJson(const QualityTier &tier, oboe::Result result) {
    return "{\"tier\":" + quote(tier.name) + ",\"sampleRate\":" + std::to_string(tier.sampleRate) +
           ",\"sharingMode\":" + quote(oboe::convertToText(tier.sharingMode)) +
           ",\"performanceMode\":" + quote(oboe::convertToText(tier.performanceMode)) +
           ",\"result\":" + quote(oboe::convertToText(result));
}

// What an open stream reports of itself.
std::string streamJson(const oboe::AudioStream &stream) {
    return "\"sampleRate\":" + std::to_string(stream.getSampleRate()) +
           ",\"channelCount\":" + std::to_string(stream.getChannelCount()) +
           ",\"format\":" + quote(oboe::convertToText(stream.getFormat())) +
           ",\"framesPerBurst\":" + std::to_string(stream.getFramesPerBurst()) +
           ",\"bufferSizeInFrames\":" + std::to_string(stream.getBufferSizeInFrames()) +
           ",\"bufferCapacityInFrames\":" + std::to_string(stream.getBufferCapacityInFrames()) +
           ",\"sharingMode\":" + quote(oboe::convertToText(stream.getSharingMode())) +
           ",\"performanceMode\":" + quote(oboe::convertToText(stream.getPerformanceMode())) +
           ",\"state\":" + quote(oboe::convertToText(stream.getState()));
}

oboe::Result openTier(const QualityTier &tier, std::shared_ptr<oboe::AudioStream> &stream,
                      oboe::AudioStreamDataCallback *callback) {
    oboe::AudioStreamBuilder builder;
    builder.setSampleRate(tier.sampleRate)
            ->setChannelCount(1)
            ->setFormat(oboe::AudioFormat::I16)
            ->setSharingMode(tier.sharingMode)
            ->setPerformanceMode(tier.performanceMode)
            ->setDataCallback(callback);
    return builder.openStream(stream);
}

class OboeAudioEngine : public oboe::AudioStreamDataCallback {
public:
    bool initialize() {
        std::lock_guard<std::mutex> lock(mControlLock);
        closeStream();
        mHistory.clear();
        mPlaying = false;
        mVolume = 1.0f;
        std::fill_n(mFrequencies, kFrequencyCount, 0.0f);
        mInitialized = openThroughTiers("INITIALIZE");
        return mInitialized;
    }

    bool start(const float *frequencies) {
        std::lock_guard<std::mutex> lock(mControlLock);
        if (!mStream) {
            return false;
        }
        setFrequencies(frequencies);
        mPlaying = mStream->requestStart() == oboe::Result::OK;
        return mPlaying;
    }

    bool stop() {
        std::lock_guard<std::mutex> lock(mControlLock);
        mPlaying = false;
        return mStream && mStream->requestStop() == oboe::Result::OK;
    }

    void setVolume(float volume) { mVolume = volume; }

    void setFrequencies(const float *frequencies) {
        std::lock_guard<std::mutex> lock(mRenderLock);
        std::copy(frequencies, frequencies + kFrequencyCount, mFrequencies);
    }

    void release() {
        std::lock_guard<std::mutex> lock(mControlLock);
        closeStream();
        mPlaying = false;
        mInitialized = false;
    }

    // Rebuilds the stream for the new device: closed, reopened through the tiers, and started
    // again if it was playing. Frequencies and volume stay.
    void onAudioDeviceChanged() {
        std::lock_guard<std::mutex> lock(mControlLock);
        if (!mInitialized) {
            return;
        }
        LOGI("Audio device changed: rebuilding the stream");
        const bool wasPlaying = mPlaying;
        closeStream();
        mPlaying = openThroughTiers("DEVICE_CHANGE") && wasPlaying &&
                   mStream->requestStart() == oboe::Result::OK;
    }

    int32_t actualSampleRate() {
        std::lock_guard<std::mutex> lock(mControlLock);
        return mStream ? mStream->getSampleRate() : 0;
    }

    std::string actualStreamConfiguration() {
        std::lock_guard<std::mutex> lock(mControlLock);
        return mStream ? "{" + streamJson(*mStream) + "}" : "";
    }

    std::string currentConfiguration() {
        std::lock_guard<std::mutex> lock(mControlLock);
        std::string json = "{\"initialized\":" + std::string(mInitialized ? "true" : "false") +
                           ",\"playing\":" + (mPlaying ? "true" : "false") +
                           ",\"qualityTier\":" + (mTier ? quote(mTier->name) : "null") +
                           ",\"requestedSampleRate\":" + std::to_string(mTier ? mTier->sampleRate : 0) +
                           ",\"requestedChannelCount\":1,\"requestedFormat\":\"I16\",\"volume\":" +
                           std::to_string(mVolume.load()) + ",\"activeFrequencies\":[";
        std::lock_guard<std::mutex> renderLock(mRenderLock);
        const char *separator = "";
        for (float frequency : mFrequencies) {
            if (frequency > 0) {
                json += separator + std::to_string(frequency);
                separator = ",";
            }
        }
        return json + "]}";
    }

    std::string fallbackHistory() {
        std::lock_guard<std::mutex> lock(mControlLock);
        return "{\"selectedTier\":" + (mTier ? quote(mTier->name) : "null") +
               ",\"attempts\":" + attemptsJson(0) + "}";
    }

    // Why the last walk through the tiers, at initialisation or at a device change, ended as it did.
    std::string initializationDiagnosis() {
        std::lock_guard<std::mutex> lock(mControlLock);
        if (mHistory.empty()) {
            return "{\"outcome\":\"NOT_ATTEMPTED\",\"attempts\":[]}";
        }
        const Attempt &last = mHistory.back();
        const bool opened = last.result == oboe::Result::OK;
        const size_t failed = mHistory.size() - mWalkStart - (opened ? 1 : 0);
        const std::string reason =
                opened ? std::string("opened ") + last.tier->name + " after " +
                                 std::to_string(failed) + " failed tier(s)"
                       : "no quality tier opened: the device refused all " +
                                 std::to_string(kTierCount) + ", the last with " +
                                 oboe::convertToText(last.result);
        return "{\"trigger\":" + quote(last.trigger) +
               ",\"outcome\":" + quote(opened ? "SUCCESS" : "FAILED") +
               ",\"selectedTier\":" + (opened ? quote(last.tier->name) : "null") +
               ",\"reason\":" + quote(reason.c_str()) + ",\"attempts\":" + attemptsJson(mWalkStart) +
               "}";
    }

    oboe::DataCallbackResult onAudioReady(oboe::AudioStream *stream, void *audioData,
                                          int32_t numFrames) override {
        auto *samples = static_cast<int16_t *>(audioData);
        const int32_t channelCount = stream->getChannelCount();
        const double radiansPerHz = kTwoPi / stream->getSampleRate();
        std::lock_guard<std::mutex> lock(mRenderLock);
        // Each sine peaks at 1, so dividing by their count keeps the sum from clipping.
        const auto activeCount = std::count_if(mFrequencies, mFrequencies + kFrequencyCount,
                                               [](float frequency) { return frequency > 0; });
        const double gain = activeCount > 0 ? mVolume.load() * INT16_MAX / activeCount : 0.0;
        for (int32_t frame = 0; frame < numFrames; ++frame) {
            double sum = 0.0;
            for (int i = 0; i < kFrequencyCount; ++i) {
                if (mFrequencies[i] > 0) {
                    sum += std::sin(mPhases[i]);
                    mPhases[i] = std::fmod(mPhases[i] + radiansPerHz * mFrequencies[i], kTwoPi);
                }
            }
            std::fill_n(samples + frame * channelCount, channelCount,
                        static_cast<int16_t>(sum * gain));
        }
        return oboe::DataCallbackResult::Continue;
    }

private:
    struct Attempt {
        const char *trigger;
        const QualityTier *tier;
        oboe::Result result;
    };

    // Opens the first tier the device accepts; every attempt goes into the history.
    bool openThroughTiers(const char *trigger) {
        mWalkStart = mHistory.size();
        for (const QualityTier &tier : kQualityTiers) {
            const oboe::Result result = openTier(tier, mStream, this);
            mHistory.push_back({trigger, &tier, result});
            if (result == oboe::Result::OK) {
                mTier = &tier;
                LOGI("%s: opened %s at %d Hz", trigger, tier.name, mStream->getSampleRate());
                return true;
            }
            LOGW("%s: %s refused: %s", trigger, tier.name, oboe::convertToText(result));
        }
        return false;
    }

    void closeStream() {
        if (mStream) {
            mStream->close();
            mStream.reset();
        }
        mTier = nullptr;
    }

    std::string attemptsJson(size_t from) const {
        std::string json = "[";
        for (size_t i = from; i < mHistory.size(); ++i) {
            json += (i > from ? "," : "") + tierResultJson(*mHistory[i].tier, mHistory[i].result) +
                    ",\"trigger\":" + quote(mHistory[i].trigger) + "}";
        }
        return json + "]";
    }

    std::mutex mControlLock; // the calls from Java and the device-change rebuild
    std::mutex mRenderLock;  // what the callback plays, shared with its thread
    std::shared_ptr<oboe::AudioStream> mStream;
    const QualityTier *mTier = nullptr;
    bool mInitialized = false;
    bool mPlaying = false;
    std::atomic<float> mVolume{1.0f};
    float mFrequencies[kFrequencyCount] = {};
    double mPhases[kFrequencyCount] = {};
    std::vector<Attempt> mHistory;
    size_t mWalkStart = 0;
};

OboeAudioEngine engine;

// Whether the device opens an output stream at all, with nothing asked of it; nullptr if not.
std::shared_ptr<oboe::AudioStream> openDefaultStream() {
    std::shared_ptr<oboe::AudioStream> stream;
    oboe::AudioStreamBuilder builder;
    return builder.openStream(stream) == oboe::Result::OK ? stream : nullptr;
}

void readFrequencies(JNIEnv *env, jobjectArray slots, float *frequencies) {
    for (jsize slot = 0; slot < 5; ++slot) {
        auto row = static_cast<jfloatArray>(env->GetObjectArrayElement(slots, slot));
        env->GetFloatArrayRegion(row, 0, 5, frequencies + slot * 5);
        env->DeleteLocalRef(row);
    }
}

jstring toJava(JNIEnv *env, const std::string &json) {
    return json.empty() ? nullptr : env->NewStringUTF(json.c_str());
}

} // namespace

#define JNI_METHOD(type, name) \
    extern "C" JNIEXPORT type JNICALL Java_com_velvonor_oboe_OboeAudioModule_##name

JNI_METHOD(jboolean, nativeInitialize)(JNIEnv *, jobject) {
    return engine.initialize();
}

JNI_METHOD(jboolean, nativeStartAudio)(JNIEnv *env, jobject, jobjectArray slots) {
    float frequencies[kFrequencyCount];
    readFrequencies(env, slots, frequencies);
    return engine.start(frequencies);
}

JNI_METHOD(jboolean, nativeStopAudio)(JNIEnv *, jobject) {
    return engine.stop();
}

JNI_METHOD(jboolean, nativeSetVolume)(JNIEnv *, jobject, jfloat volume) {
    engine.setVolume(volume);
    return JNI_TRUE;
}

JNI_METHOD(jboolean, nativeSetFrequencies)(JNIEnv *env, jobject, jobjectArray slots) {
    float frequencies[kFrequencyCount];
    readFrequencies(env, slots, frequencies);
    engine.setFrequencies(frequencies);
    return JNI_TRUE;
}

JNI_METHOD(jboolean, nativeRelease)(JNIEnv *, jobject) {
    engine.release();
    return JNI_TRUE;
}

JNI_METHOD(jboolean, nativeTestJNIConnection)(JNIEnv *, jobject) {
    return JNI_TRUE;
}

JNI_METHOD(jboolean, nativeIsOboeAvailable)(JNIEnv *, jobject) {
    std::shared_ptr<oboe::AudioStream> stream = openDefaultStream();
    return stream && stream->close() == oboe::Result::OK;
}

JNI_METHOD(jstring, nativeGetDeviceCapabilities)(JNIEnv *env, jobject) {
    std::shared_ptr<oboe::AudioStream> stream = openDefaultStream();
    if (!stream) {
        return toJava(env, "{\"outputAvailable\":false}");
    }
    std::string json = "{\"outputAvailable\":true," + streamJson(*stream) + "}";
    stream->close();
    return toJava(env, json);
}

JNI_METHOD(jstring, nativeGetCurrentConfiguration)(JNIEnv *env, jobject) {
    return toJava(env, engine.currentConfiguration());
}

JNI_METHOD(jstring, nativeTestQualityTierSupport)(JNIEnv *env, jobject) {
    std::string json = "{\"tiers\":[";
    int supported = 0;
    for (const QualityTier &tier : kQualityTiers) {
        std::shared_ptr<oboe::AudioStream> stream;
        const oboe::Result result = openTier(tier, stream, nullptr);
        if (result == oboe::Result::OK) {
            stream->close();
            ++supported;
        }
        json += (&tier == kQualityTiers ? "" : ",") + tierResultJson(tier, result) +
                ",\"supported\":" + (result == oboe::Result::OK ? "true" : "false") + "}";
    }
    return toJava(env, json + "],\"supportedTiers\":" + std::to_string(supported) + "}");
}

JNI_METHOD(jstring, nativeDiagnoseInitializationFailure)(JNIEnv *env, jobject) {
    return toJava(env, engine.initializationDiagnosis());
}

JNI_METHOD(jint, nativeGetActualSampleRate)(JNIEnv *, jobject) {
    return engine.actualSampleRate();
}

JNI_METHOD(jstring, nativeGetActualStreamConfiguration)(JNIEnv *env, jobject) {
    return toJava(env, engine.actualStreamConfiguration());
}

JNI_METHOD(jstring, nativeGetQualityFallbackHistory)(JNIEnv *env, jobject) {
    return toJava(env, engine.fallbackHistory());
}

JNI_METHOD(void, nativeOnAudioDeviceChanged)(JNIEnv *, jobject) {
    engine.onAudioDeviceChanged();
}
