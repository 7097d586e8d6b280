/*
 * A Retrofit service with one call, which sends a start-room request as a PUT body and emits the
 * branding response through an RxJava Observable.
 */
package com.belrito.android.umslibrary.http;

import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;

import retrofit2.http.Body;
import retrofit2.http.PUT;

import rx.Observable;

public interface BAMRestInterface {

    @PUT("myroom/start")
    Observable<DynamicBrandingResponse> startMyRoom(@Body StartMyRoomRequest model);

}
