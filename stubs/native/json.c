/* Stand-in for libjson.so, the JSON library com.belrito.rest.Manager loads before libREST (not
 * available from a registry). No Java class declares native methods of its own, so it is empty. */
#include <jni.h>
