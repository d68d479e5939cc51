// Stand-in for Google's Oboe audio library, which runs only on Android: only the members that
// the engine in src/main/cpp calls, in Oboe's names. It also acts as the audio output device,
// set from the environment:
//   OBOE_DEVICE_SAMPLE_RATES  the rates the device opens, comma-separated (default 48000,44100);
//                             a stream asked for no rate opens at the first one.
//   OBOE_DEVICE_OUTPUT        when set, a started stream appends what its callback renders to
//                             this file, as raw PCM in the stream's format.
// A started stream pulls bursts from its data callback on its own thread, paced in real time.
#pragma once

#include <atomic>
#include <cstdint>
#include <memory>
#include <thread>

namespace oboe {

constexpr int32_t kUnspecified = 0;

enum class Result { OK, ErrorInvalidState, ErrorInvalidRate };
enum class AudioFormat { Unspecified, I16, Float };
enum class SharingMode { Exclusive, Shared };
enum class PerformanceMode { None, PowerSaving, LowLatency };
enum class StreamState { Open, Started, Stopped, Closed };
enum class DataCallbackResult { Continue };

const char *convertToText(Result result);
const char *convertToText(AudioFormat format);
const char *convertToText(SharingMode mode);
const char *convertToText(PerformanceMode mode);
const char *convertToText(StreamState state);

class AudioStream;

class AudioStreamDataCallback {
public:
    virtual ~AudioStreamDataCallback() = default;
    virtual DataCallbackResult onAudioReady(AudioStream *stream, void *audioData,
                                            int32_t numFrames) = 0;
};

class AudioStream {
public:
    ~AudioStream();
    int32_t getSampleRate() const { return mSampleRate; }
    int32_t getChannelCount() const { return mChannelCount; }
    AudioFormat getFormat() const { return mFormat; }
    SharingMode getSharingMode() const { return mSharingMode; }
    PerformanceMode getPerformanceMode() const { return mPerformanceMode; }
    int32_t getFramesPerBurst() const { return mSampleRate / 100; }
    int32_t getBufferSizeInFrames() const { return getFramesPerBurst() * 2; }
    int32_t getBufferCapacityInFrames() const { return getFramesPerBurst() * 4; }
    StreamState getState() const { return mState; }
    Result requestStart();
    Result requestStop();
    Result close();

private:
    friend class AudioStreamBuilder;
    void pullBursts();

    int32_t mSampleRate = 0;
    int32_t mChannelCount = 0;
    AudioFormat mFormat = AudioFormat::Unspecified;
    SharingMode mSharingMode = SharingMode::Shared;
    PerformanceMode mPerformanceMode = PerformanceMode::None;
    AudioStreamDataCallback *mDataCallback = nullptr;
    std::atomic<StreamState> mState{StreamState::Open};
    std::thread mThread;
};

class AudioStreamBuilder {
public:
    AudioStreamBuilder *setSampleRate(int32_t sampleRate);
    AudioStreamBuilder *setChannelCount(int32_t channelCount);
    AudioStreamBuilder *setFormat(AudioFormat format);
    AudioStreamBuilder *setSharingMode(SharingMode sharingMode);
    AudioStreamBuilder *setPerformanceMode(PerformanceMode performanceMode);
    AudioStreamBuilder *setDataCallback(AudioStreamDataCallback *dataCallback);
    Result openStream(std::shared_ptr<AudioStream> &stream);

private:
    int32_t mSampleRate = kUnspecified;
    int32_t mChannelCount = kUnspecified;
    AudioFormat mFormat = AudioFormat::Unspecified;
    SharingMode mSharingMode = SharingMode::Shared;
    PerformanceMode mPerformanceMode = PerformanceMode::None;
    AudioStreamDataCallback *mDataCallback = nullptr;
};

} // namespace oboe
