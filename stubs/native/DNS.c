/* Stand-in for libDNS.so, the device engine's native DNS daemon (not available from a registry). A thin
 * JNI layer: the native methods of com.belrito.dns.DnsUtils forward to com.belrito.nativestub.DnsDaemon
 * (stubs/), which keeps the initialised and running flags. */
#include <jni.h>

static jmethodID method(JNIEnv *env, jclass c, const char *name, const char *sig) {
	return (*env)->GetStaticMethodID(env, c, name, sig);
}

JNIEXPORT void JNICALL Java_com_belrito_dns_DnsUtils_initialize(JNIEnv *env, jclass cls) {
	jclass c = (*env)->FindClass(env, "com/belrito/nativestub/DnsDaemon");
	(*env)->CallStaticVoidMethod(env, c, method(env, c, "initialize", "()V"));
}

JNIEXPORT jboolean JNICALL Java_com_belrito_dns_DnsUtils_startDaemon(JNIEnv *env, jclass cls) {
	jclass c = (*env)->FindClass(env, "com/belrito/nativestub/DnsDaemon");
	return (*env)->CallStaticBooleanMethod(env, c, method(env, c, "startDaemon", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_belrito_dns_DnsUtils_stopDaemon(JNIEnv *env, jclass cls) {
	jclass c = (*env)->FindClass(env, "com/belrito/nativestub/DnsDaemon");
	return (*env)->CallStaticBooleanMethod(env, c, method(env, c, "stopDaemon", "()Z"));
}
