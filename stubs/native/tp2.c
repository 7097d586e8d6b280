/* Stand-in for libtp2.so, the device engine's native transport/TLS core (not available from a registry).
 * A thin JNI layer: every native method of com.belrito.core.TP forwards to com.belrito.nativestub.Tp
 * (stubs/), which records the certificates, the initialised state and the FIPS switch. eventLoop has
 * no Java caller (TP never runs it); the stand-in returns at once, so it never blocks a thread. */
#include <jni.h>

static jclass tp(JNIEnv *env) {
	return (*env)->FindClass(env, "com/belrito/nativestub/Tp");
}

static jmethodID method(JNIEnv *env, jclass c, const char *name, const char *sig) {
	return (*env)->GetStaticMethodID(env, c, name, sig);
}

JNIEXPORT jboolean JNICALL Java_com_belrito_core_TP_addCertificate(JNIEnv *env, jclass cls, jbyteArray certificate) {
	jclass c = tp(env);
	return (*env)->CallStaticBooleanMethod(env, c, method(env, c, "addCertificate", "([B)Z"), certificate);
}

JNIEXPORT jboolean JNICALL Java_com_belrito_core_TP_internalInit(JNIEnv *env, jclass cls, jobject wakeLock) {
	jclass c = tp(env);
	return (*env)->CallStaticBooleanMethod(env, c,
			method(env, c, "internalInit", "(Landroid/os/PowerManager$WakeLock;)Z"), wakeLock);
}

JNIEXPORT jboolean JNICALL Java_com_belrito_core_TP_isInitialised(JNIEnv *env, jclass cls) {
	jclass c = tp(env);
	return (*env)->CallStaticBooleanMethod(env, c, method(env, c, "isInitialised", "()Z"));
}

JNIEXPORT void JNICALL Java_com_belrito_core_TP_uninit(JNIEnv *env, jclass cls) {
	jclass c = tp(env);
	(*env)->CallStaticVoidMethod(env, c, method(env, c, "uninit", "()V"));
}

JNIEXPORT void JNICALL Java_com_belrito_core_TP_eventLoop(JNIEnv *env, jclass cls) {
	jclass c = tp(env);
	(*env)->CallStaticVoidMethod(env, c, method(env, c, "eventLoop", "()V"));
}

JNIEXPORT jboolean JNICALL Java_com_belrito_core_TP_enableFIPS(JNIEnv *env, jclass cls, jboolean enable) {
	jclass c = tp(env);
	return (*env)->CallStaticBooleanMethod(env, c, method(env, c, "enableFIPS", "(Z)Z"), enable);
}

JNIEXPORT jboolean JNICALL Java_com_belrito_core_TP_isFIPSEnabled(JNIEnv *env, jclass cls) {
	jclass c = tp(env);
	return (*env)->CallStaticBooleanMethod(env, c, method(env, c, "isFIPSEnabled", "()Z"));
}
