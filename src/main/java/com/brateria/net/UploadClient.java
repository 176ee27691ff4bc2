/*
 * Sends a file as a multipart POST to a path made only of the bucket name. The key, acl, content
 * type, access key id, policy and signature each go as a separate string part next to the file
 * part. uploadFileSync blocks the caller and returns the raw Response.
 */
package com.brateria.net;

import retrofit.client.Response;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedOutput;

import rx.Observable;

public interface UploadClient {
    @Multipart
    @POST("/{bucket}")
    Response uploadFileSync(@Path("bucket") String bucket,
                        @Part("key") String key,
                        @Part("acl") String acl,
                        @Part("content-type") String contentType,
                        @Part("AWSAccessKeyId") String AWSAccessKeyId,
                        @Part("policy") String policy,
                        @Part("signature") String signature,
                        @Part("file") TypedOutput file);

    /**
     * The same request as uploadFileSync, returned through an Observable instead of blocking the caller.
     */
    @Multipart
    @POST("/{bucket}")
    Observable<Response> uploadFile(@Path("bucket") String bucket,
                            @Part("key") String key,
                            @Part("acl") String acl,
                            @Part("content-type") String contentType,
                            @Part("AWSAccessKeyId") String AWSAccessKeyId,
                            @Part("policy") String policy,
                            @Part("signature") String signature,
                            @Part("file") TypedOutput file);

}
