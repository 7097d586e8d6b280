/* Stand-in for libUCLoggerCore.so, the device engine's native logger (not available from a registry;
 * also loaded by com.belrito.rest.Manager and com.belrito.dns.DnsUtils). A thin JNI layer: the native
 * methods of com.belrito.core.Logger forward to com.belrito.nativestub.LoggerCore (stubs/), which keeps
 * the switches. The stand-in engines write no native log lines, so nothing is dispatched from here. */
#include <jni.h>

static void forward(JNIEnv *env, const char *name, const char *sig, jboolean arg) {
	jclass c = (*env)->FindClass(env, "com/belrito/nativestub/LoggerCore");
	(*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, name, sig), arg);
}

JNIEXPORT void JNICALL Java_com_belrito_core_Logger_initLogging(JNIEnv *env, jclass cls) {
	forward(env, "initLogging", "()V", JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_belrito_core_Logger_terminateLogging(JNIEnv *env, jclass cls) {
	forward(env, "terminateLogging", "()V", JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_belrito_core_Logger_attachJavaLog(JNIEnv *env, jclass cls, jboolean yesNo) {
	forward(env, "attachJavaLog", "(Z)V", yesNo);
}
