/* Stand-in for libopensslwrapper.so, the OpenSSL wrapper that com.belrito.core.TP loads before libtp2
 * (not available from a registry). No Java class declares native methods of its own, so it is empty;
 * TP's natives are in tp2.c. */
#include <jni.h>
