/* Stand-in for libUCBacktraceCore.so, the device engine's native crash handler (not available from a
 * registry). A thin JNI layer: com.belrito.backtrace.NativeCrashHandler's native init forwards to
 * com.belrito.nativestub.CrashHandler (stubs/), which records the settings; no crash is caught. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_belrito_backtrace_NativeCrashHandler_initCrashHandlerNative(JNIEnv *env, jclass cls,
		jboolean enableLog, jboolean logWrite, jstring logsDirectory, jstring versionName, jint sdkVersion) {
	jclass c = (*env)->FindClass(env, "com/belrito/nativestub/CrashHandler");
	(*env)->CallStaticVoidMethod(env, c,
			(*env)->GetStaticMethodID(env, c, "init", "(ZZLjava/lang/String;Ljava/lang/String;I)V"),
			enableLog, logWrite, logsDirectory, versionName, sdkVersion);
}
