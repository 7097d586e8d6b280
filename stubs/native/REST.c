/* Stand-in for libREST.so, the device engine's native REST/HTTP client behind com.belrito.rest.Manager
 * (not available from a registry). A thin JNI layer: every native method of Manager forwards to the
 * Java class com.belrito.rest.RestEngine (stubs/), which sends the requests with OkHttp. Manager.m_handle
 * holds the RestEngine id. RestEngine's two natives lead back to Manager's cookie callbacks
 * getCookiesForUrl / setCookiesForUrl, which are called only from here. */
#include <jni.h>

static jclass engine(JNIEnv *env) {
	return (*env)->FindClass(env, "com/belrito/rest/RestEngine");
}

static jlong handle(JNIEnv *env, jobject self) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "m_handle", "J");
	return (*env)->GetLongField(env, self, f);
}

static void call_void(JNIEnv *env, const char *name, const char *sig, jlong h) {
	jclass c = engine(env);
	(*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, name, sig), h);
}

JNIEXPORT jboolean JNICALL Java_com_belrito_rest_Manager_initInstance(JNIEnv *env, jobject self, jobject settings) {
	jclass c = engine(env);
	jlong h = (*env)->CallStaticLongMethod(env, c,
			(*env)->GetStaticMethodID(env, c, "create", "(Lcom/belrito/rest/Settings;)J"), settings);
	if ((*env)->ExceptionCheck(env) || h == 0)
		return JNI_FALSE;
	(*env)->SetLongField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "m_handle", "J"), h);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_belrito_rest_Manager_release(JNIEnv *env, jobject self) {
	call_void(env, "release", "(J)V", handle(env, self));
}

JNIEXPORT void JNICALL Java_com_belrito_rest_Manager_networkAvailable(JNIEnv *env, jobject self) {
	call_void(env, "networkChanged", "(J)V", handle(env, self));
}

JNIEXPORT void JNICALL Java_com_belrito_rest_Manager_networkUnavailable(JNIEnv *env, jobject self) {
	call_void(env, "networkChanged", "(J)V", handle(env, self));
}

JNIEXPORT jboolean JNICALL Java_com_belrito_rest_Manager_isMessageLoggingEnabled(JNIEnv *env, jobject self) {
	jclass c = engine(env);
	return (*env)->CallStaticBooleanMethod(env, c,
			(*env)->GetStaticMethodID(env, c, "isMessageLoggingEnabled", "(J)Z"), handle(env, self));
}

JNIEXPORT void JNICALL Java_com_belrito_rest_Manager_enableMessageLogging(JNIEnv *env, jobject self, jboolean enable) {
	jclass c = engine(env);
	(*env)->CallStaticVoidMethod(env, c,
			(*env)->GetStaticMethodID(env, c, "enableMessageLogging", "(JZ)V"), handle(env, self), enable);
}

JNIEXPORT jboolean JNICALL Java_com_belrito_rest_Manager_sendRequest(JNIEnv *env, jobject self, jstring url,
		jobjectArray headerNames, jobjectArray headerValues, jstring body, jstring contentType, jint queryType,
		jboolean persistent, jobject handlers) {
	jclass c = engine(env);
	jmethodID m = (*env)->GetStaticMethodID(env, c, "send",
			"(JLjava/lang/String;[Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IZLcom/belrito/rest/IResultCallback;)Z");
	return (*env)->CallStaticBooleanMethod(env, c, m, handle(env, self), url, headerNames, headerValues, body,
			contentType, queryType, persistent, handlers);
}

JNIEXPORT jboolean JNICALL Java_com_belrito_rest_Manager_isUseSharedCookieStorage(JNIEnv *env, jclass cls) {
	jclass c = engine(env);
	return (*env)->CallStaticBooleanMethod(env, c, (*env)->GetStaticMethodID(env, c, "isUseSharedCookieStorage", "()Z"));
}

JNIEXPORT void JNICALL Java_com_belrito_rest_Manager_setUseSharedCookieStorage(JNIEnv *env, jclass cls, jboolean value) {
	jclass c = engine(env);
	(*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "setUseSharedCookieStorage", "(Z)V"), value);
}

/* RestEngine -> Manager's cookie callbacks */

JNIEXPORT jobjectArray JNICALL Java_com_belrito_rest_RestEngine_cookiesForUrl(JNIEnv *env, jclass cls, jstring url) {
	jclass m = (*env)->FindClass(env, "com/belrito/rest/Manager");
	return (jobjectArray) (*env)->CallStaticObjectMethod(env, m,
			(*env)->GetStaticMethodID(env, m, "getCookiesForUrl", "(Ljava/lang/String;)[Ljava/lang/String;"), url);
}

JNIEXPORT void JNICALL Java_com_belrito_rest_RestEngine_setCookiesForUrl(JNIEnv *env, jclass cls, jstring url,
		jobjectArray cookies) {
	jclass m = (*env)->FindClass(env, "com/belrito/rest/Manager");
	(*env)->CallStaticVoidMethod(env, m,
			(*env)->GetStaticMethodID(env, m, "setCookiesForUrl", "(Ljava/lang/String;[Ljava/lang/String;)V"), url, cookies);
}
