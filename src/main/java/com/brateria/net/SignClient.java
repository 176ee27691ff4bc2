package com.brateria.net;

import com.brateria.model.AWSSign;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.a_2;

/**
 * Retrofit endpoints for upload signing. Both forms hit the same path.
 */
public interface SignClient {
    /**
     * Blocks the calling thread until the result is parsed.
     */
    @GET("/aws/sign.json")
    AWSSign signSync(@Query("content_type") String mimeType);

    @GET("/aws/sign.json")
    a_2<AWSSign> sign(@Query("content_type") String mimeType);

}
