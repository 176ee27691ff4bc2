package com.brateria.net;

import com.brateria.model.ShareMapResponse;
import com.brateria.model.SuccessResponse;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

/**
 * Retrofit endpoints for the on-my-way message template. Each endpoint comes in two forms on the
 * same path: an Observable form and a Sync form that blocks the calling thread and returns the raw
 * Response.
 */
public interface PostLocationClient {

    /**
     * The form field "context" goes in the body, channelUuid fills the path and uuid is appended
     * as a query parameter.
     */
    @FormUrlEncoded
    @POST("/channels/{channelUuid}/templates/message_onmyway/posts.json")
    Observable<ShareMapResponse> onMyWayMessageFirstPost(@Field("context") String context,@Path("channelUuid") String channelUuid,@Query("uuid") String uuid);

    @FormUrlEncoded
    @POST("/channels/{channelUuid}/templates/message_onmyway/posts.json")
    Response onMyWayMessageFirstPostSync(@Field("context") String context, @Path("channelUuid") String channelUuid, @Query("uuid") String uuid);

    /**
     * The pushed value, its var name and limit are sent as form fields. Both channelUuid and uuid
     * fill the path.
     */
    @FormUrlEncoded
    @POST("/channels/{channelUuid}/posts/{uuid}/context/push.json")
    Observable<SuccessResponse> onMyWayMessagePush(@Field("limit") Integer limit,@Field("value") String value,@Field("var") String var,@Path("channelUuid") String channelUuid,@Path("uuid") String uuid);

    @FormUrlEncoded
    @POST("/channels/{channelUuid}/posts/{uuid}/context/push.json")
    Response onMyWayMessagePushSync(@Field("limit") Integer limit, @Field("value") String value, @Field("var") String var, @Path("channelUuid") String channelUuid, @Path("uuid") String uuid);

}
