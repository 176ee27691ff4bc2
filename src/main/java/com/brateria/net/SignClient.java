/*
 * Fetches an AWSSign for a given content type, either blocking through signSync or through an
 * Observable.
 */
package com.brateria.net;

import com.brateria.model.AWSSign;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

public interface SignClient {
    @GET("/aws/sign.json")
    AWSSign signSync(@Query("content_type") String mimeType);

    @GET("/aws/sign.json")
    Observable<AWSSign> sign(@Query("content_type") String mimeType);

}
