// Stand-in for the REST library's request-result callback (com.belrito.rest, native libREST; not
// available from a registry). code is 0 on success and 3 when the server refuses the credentials;
// other values name the failure (RestEngine: 1 server not reached, 4 not found, else the HTTP status;
// the XsiManager stand-in: 1 any other HTTP error, 2 server not reached).
package com.belrito.rest;

import java.util.Map;

public interface IResultCallback {
	void onRequestFinished(int code, Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders);
}
