/* Stand-in for libadpcm.so, the native voicemail audio decoder (not available from a registry). A thin
 * JNI layer: org.belrito.iris.util.PCMDecoder.decodeToPCM forwards to com.belrito.nativestub.AdpcmDecoder
 * (stubs/). Its caller AudioPlayer plays the decoded file, so that class really decodes: IMA/DVI ADPCM
 * WAV in, 16-bit PCM WAV out. A Java exception it throws (unsupported input, I/O) reaches the caller. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_org_belrito_iris_util_PCMDecoder_decodeToPCM(JNIEnv *env, jobject self,
		jstring in, jstring out, jobject listener) {
	jclass c = (*env)->FindClass(env, "com/belrito/nativestub/AdpcmDecoder");
	return (*env)->CallStaticBooleanMethod(env, c,
			(*env)->GetStaticMethodID(env, c, "decode", "(Ljava/lang/String;Ljava/lang/String;)Z"), in, out);
}
