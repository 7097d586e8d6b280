/*
 * Retrofit declaration of three POST calls. One sends no body, one converts a Session into a
 * HubLoginToken reply, and one posts a HeartbeatRequest.
 */
package org.belrito.iris.http;

import okhttp3.ResponseBody;

import org.belrito.iris.datamodel.HeartbeatRequest;
import org.belrito.iris.datamodel.HubLoginToken;
import org.belrito.iris.datamodel.Session;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface HubRestInterface {
	
    @POST("profile/LoginToken")
    Call<ResponseBody> authenticateHubService();

	/**
	 * "./" resolves to the Retrofit base URL itself, so both of these calls post to that URL with
	 * no added path.
	 */
	@POST("./")
    Call<HubLoginToken> getToken(@Body Session session);

    @POST("./")
    Call<ResponseBody> postHubHeartbeat(@Body HeartbeatRequest body);
}
