/* Stand-in for libUCUtilsCore.so, the device engine's utility library that com.belrito.rest.Manager and
 * com.belrito.dns.DnsUtils load (not available from a registry). No Java class declares native methods
 * of its own, so it is empty. */
#include <jni.h>
