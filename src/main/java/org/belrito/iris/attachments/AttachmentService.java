/*
 * Retrofit endpoint that starts an upload by posting a JSON request to the base URL's own path.
 */
package org.belrito.iris.attachments;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface AttachmentService {
    @POST("./")
    @Headers("Content-Type: application/json")
    Call<StartUploadResponse> startUpload(@Body AttachmentUploadRequest body);
}
