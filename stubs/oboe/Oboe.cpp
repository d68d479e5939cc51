// Stand-in for Google's Oboe audio library, acting as the audio output device: see
// include/oboe/Oboe.h for what it offers and its settings.
#include "oboe/Oboe.h"

#include <algorithm>
#include <chrono>
#include <cstdio>
#include <cstdlib>
#include <vector>

namespace oboe {

const char *convertToText(Result result) {
    static const char *const names[] = {"OK", "ErrorInvalidState", "ErrorInvalidRate"};
    return names[static_cast<int>(result)];
}

const char *convertToText(AudioFormat format) {
    static const char *const names[] = {"Unspecified", "I16", "Float"};
    return names[static_cast<int>(format)];
}

const char *convertToText(SharingMode mode) {
    static const char *const names[] = {"Exclusive", "Shared"};
    return names[static_cast<int>(mode)];
}

const char *convertToText(PerformanceMode mode) {
    static const char *const names[] = {"None", "PowerSaving", "LowLatency"};
    return names[static_cast<int>(mode)];
}

const char *convertToText(StreamState state) {
    static const char *const names[] = {"Open", "Started", "Stopped", "Closed"};
    return names[static_cast<int>(state)];
}

// The rates that the device opens, from OBOE_DEVICE_SAMPLE_RATES.
static std::vector<int32_t> deviceSampleRates() {
    const char *setting = std::getenv("OBOE_DEVICE_SAMPLE_RATES");
    const char *text = setting ? setting : "48000,44100";
    std::vector<int32_t> rates;
    for (char *end; *text; text = *end ? end + 1 : end) {
        rates.push_back(static_cast<int32_t>(std::strtol(text, &end, 10)));
    }
    return rates;
}

AudioStreamBuilder *AudioStreamBuilder::setSampleRate(int32_t sampleRate) {
    mSampleRate = sampleRate;
    return this;
}

AudioStreamBuilder *AudioStreamBuilder::setChannelCount(int32_t channelCount) {
    mChannelCount = channelCount;
    return this;
}

AudioStreamBuilder *AudioStreamBuilder::setFormat(AudioFormat format) {
    mFormat = format;
    return this;
}

AudioStreamBuilder *AudioStreamBuilder::setSharingMode(SharingMode sharingMode) {
    mSharingMode = sharingMode;
    return this;
}

AudioStreamBuilder *AudioStreamBuilder::setPerformanceMode(PerformanceMode performanceMode) {
    mPerformanceMode = performanceMode;
    return this;
}

AudioStreamBuilder *AudioStreamBuilder::setDataCallback(AudioStreamDataCallback *dataCallback) {
    mDataCallback = dataCallback;
    return this;
}

Result AudioStreamBuilder::openStream(std::shared_ptr<AudioStream> &stream) {
    std::vector<int32_t> rates = deviceSampleRates();
    if (rates.empty() || (mSampleRate != kUnspecified &&
                          std::find(rates.begin(), rates.end(), mSampleRate) == rates.end())) {
        return Result::ErrorInvalidRate;
    }
    // What the device grants: what was asked, else its own stereo float stream at its first rate.
    stream = std::make_shared<AudioStream>();
    stream->mSampleRate = mSampleRate != kUnspecified ? mSampleRate : rates.front();
    stream->mChannelCount = mChannelCount != kUnspecified ? mChannelCount : 2;
    stream->mFormat = mFormat != AudioFormat::Unspecified ? mFormat : AudioFormat::Float;
    stream->mSharingMode = mSharingMode;
    stream->mPerformanceMode = mPerformanceMode;
    stream->mDataCallback = mDataCallback;
    return Result::OK;
}

AudioStream::~AudioStream() {
    close();
}

Result AudioStream::requestStart() {
    if (mState == StreamState::Closed) {
        return Result::ErrorInvalidState;
    }
    if (mState != StreamState::Started) {
        mState = StreamState::Started;
        mThread = std::thread(&AudioStream::pullBursts, this);
    }
    return Result::OK;
}

Result AudioStream::requestStop() {
    if (mState == StreamState::Closed) {
        return Result::ErrorInvalidState;
    }
    mState = StreamState::Stopped;
    if (mThread.joinable()) {
        mThread.join();
    }
    return Result::OK;
}

Result AudioStream::close() {
    requestStop();
    mState = StreamState::Closed;
    return Result::OK;
}

// The device's side of a started stream: one burst from the callback every burst's duration.
void AudioStream::pullBursts() {
    const char *path = std::getenv("OBOE_DEVICE_OUTPUT");
    FILE *output = path ? std::fopen(path, "ab") : nullptr;
    const int32_t frames = getFramesPerBurst();
    const size_t sampleBytes = mFormat == AudioFormat::Float ? sizeof(float) : sizeof(int16_t);
    std::vector<char> burst(frames * mChannelCount * sampleBytes);
    const auto period = std::chrono::microseconds(1000000LL * frames / mSampleRate);
    auto due = std::chrono::steady_clock::now();
    while (mState == StreamState::Started) {
        mDataCallback->onAudioReady(this, burst.data(), frames);
        if (output) {
            std::fwrite(burst.data(), 1, burst.size(), output);
            std::fflush(output);
        }
        due += period;
        std::this_thread::sleep_until(due);
    }
    if (output) {
        std::fclose(output);
    }
}

} // namespace oboe
