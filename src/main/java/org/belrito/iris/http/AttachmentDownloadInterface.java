/*
 * Retrofit declaration of a single GET call. The file id fills the whole relative path, three
 * values go in the query string for Retrofit to URL-encode, and the raw body comes back unparsed.
 */
package org.belrito.iris.http;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AttachmentDownloadInterface {

    @GET("{uid}")
    Call<ResponseBody> getDownloadLocation(@Path("uid") String fileId,
            @Query(value="xsp", encoded=false) String xspToken,
            @Query(value="bwuserid", encoded=false) String bwUserId,
            @Query(value="token", encoded=false) String token);

}
