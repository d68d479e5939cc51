// Stand-in for Android's native log, which exists only on Android: writes to standard error.
#pragma once

#include <cstdarg>
#include <cstdio>

enum { ANDROID_LOG_INFO = 4, ANDROID_LOG_WARN = 5 };

inline int __android_log_print(int priority, const char *tag, const char *format, ...) {
    va_list args;
    va_start(args, format);
    std::fprintf(stderr, "%c/%s: ", priority == ANDROID_LOG_WARN ? 'W' : 'I', tag);
    int written = std::vfprintf(stderr, format, args);
    std::fputc('\n', stderr);
    va_end(args);
    return written;
}
