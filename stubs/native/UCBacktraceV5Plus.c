/* Stand-in for libUCBacktraceV5Plus.so, the crash-unwinding library com.belrito.core.BacktraceV5PlusLoader
 * loads on Android 5 and later (not available from a registry). No Java class declares native methods
 * in it, so it is empty; the crash handler's init is in UCBacktraceCore.c. */
#include <jni.h>
