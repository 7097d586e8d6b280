/* Stand-in for libUCBacktraceV4.so, the crash-unwinding library com.belrito.core.BacktraceV4Loader loads
 * below Android 5 (not available from a registry). No Java class declares native methods in it, so it
 * is empty; the crash handler's init is in UCBacktraceCore.c. */
#include <jni.h>
