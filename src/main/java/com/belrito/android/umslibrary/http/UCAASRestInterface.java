/*
 * A Retrofit service for the endpoints under the relative clientservice path: starting a room,
 * subscriber authentication and details, API version, reseller configuration lookups, token
 * refresh, enterprise directory search and client configuration. Each call returns either a
 * Retrofit Call, which the caller executes or enqueues, or an RxJava Observable. Methods that take
 * an Authorization header need the caller to supply the full header value. Two endpoints return a
 * raw ResponseBody, which the caller parses itself.
 */
package com.belrito.android.umslibrary.http;

import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.request.AuthenticateSubscriberRequest;
import com.belrito.android.umslibrary.request.RefreshTokenRequest;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.AuthenticateSubscriberResponse;
import com.belrito.android.umslibrary.response.BAMAPIVersion;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.StartMyRoomResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface UCAASRestInterface {

    @PUT("clientservice/myroom/start")
    Call<StartMyRoomResponse> startMyRoom(@Body StartMyRoomRequest model,
                                          @Header("Authorization") String authCode);

    /**
     * Authentication, token refresh, the version call and the reseller lookups send no
     * Authorization header.
     */
    @POST("clientservice/bwauthenticate")
    Observable<AuthenticateSubscriberResponse> authenticateSubscriber(@Body AuthenticateSubscriberRequest model);

    @POST("clientservice/subscriberdetails")
    Call<List<SubscriberDetailsResponse>> getSubscriberDetails(@Body SubscriberDetailsRequest model,
                                                               @Header("Authorization") String authCode);

    @GET("clientservice/version")
    Observable<BAMAPIVersion> getUCaaSAPIversion();


    /**
     * The path value is URL-encoded by Retrofit, because the Path annotation is not marked
     * encoded.
     */
    @GET("clientservice/resellers/{spcode}/resellerconfig")
    Observable<DynamicBrandingResponse> getResellerDetailsForSpCode(@Path("spcode") String spCode);

    @GET("clientservice/broadworks/{bwuserid}/resellerconfig")
    Observable<DynamicBrandingResponse> getResellerDetailsForUser(@Path("bwuserid") String bwUserId);

    @POST("clientservice/bwtokenrefresh")
    Call<AuthenticateSubscriberResponse> refreshUCaaSToken(@Body RefreshTokenRequest model);

    /**
     * With encoded set to true, map keys and values go into the query string as given, so the
     * caller must percent-encode them first.
     */
    @GET("clientservice/users/{user}/directories/enterprise")
    Call<ResponseBody> searchEnterpriseDirectory(@Path("user") String user,
                                        @QueryMap(encoded = true) Map<String, String> params,
                                        @Header("Authorization") String authorisation);

    /**
     * Retrofit leaves out the type query parameter when clientType is null.
     */
    @GET("clientservice/clientconfig")
    Call<ResponseBody> getClientConfig(@Query("type") String clientType,
                                         @Header("Authorization") String authorisation);

}
