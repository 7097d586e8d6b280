// Stand-in for the REST library's request-result callback (com.belrito.rest, native libREST; not
// available from a registry). code is 0 on success, 3 when the server refuses the credentials,
// 1 for any other HTTP error and 2 when the server could not be reached.
package com.belrito.rest;

import java.util.Map;

public interface IResultCallback {
	void onRequestFinished(int code, Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders);
}
