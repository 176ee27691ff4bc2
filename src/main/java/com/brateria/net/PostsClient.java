package com.brateria.net;

import com.google.gson.JsonElement;
import com.brateria.model.Channel;
import com.brateria.model.FavoritesResponse;
import com.brateria.model.Message;
import com.brateria.model.NotificationsOnOFFResponse;
import com.brateria.model.Post;
import com.brateria.model.PostChannelResponse;
import com.brateria.model.PostsResponse;
import com.brateria.model.PostsSync;
import com.brateria.model.SuccessResponse;
import com.brateria.model.UsersInvite;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

/**
 * Retrofit endpoints for channel posts, subscriptions, favorites and post context. Methods named
 * Sync hit the same path as their twin and block the calling thread.
 */
public interface PostsClient {

    /**
     * The limit is an int, so it is always sent.
     */
    @GET("/channels/{channelUuid}/posts.json")
    Observable<PostsResponse> getPosts(@Path("channelUuid") String channelUuid, @Query("limit") int limit);

    /**
     * The limit is a boxed Integer; a null limit leaves the parameter out of the query. The since
     * date is passed as a plain string with no formatting applied here.
     */
    @GET("/channels/{channelUuid}/posts/sync.json")
    Observable<PostsSync> syncPosts(@Path("channelUuid") String channelUuid, @Query("since") String date, @Query("limit") Integer limit);

    /**
     * Post MESSAGE to channel.
     */
    @POST("/channels/{channelUuid}/posts/message.json")
    Response postMessageSync(@Path("channelUuid") String channelUuid, @Body Message messageRequest);

    /**
     * Post MESSAGE to channel.
     */
    @POST("/channels/{channelUuid}/posts/message.json")
    Observable<Post> postMessage(@Path("channelUuid") String channelUuid, @Body Message messageRequest);

    /**
     * Create channel. Returns channel and first post.
     */
    @POST("/channels.json")
    PostChannelResponse createChannelSync(@Body UsersInvite createRequest);

    /**
     * Create channel. Returns channel and first post.
     */
    @POST("/channels.json")
    Observable<PostChannelResponse> createChannel(@Body UsersInvite createRequest);

    /**
     * Add users to a channel.
     *
     * @param channelUuid the id.
     * @param userUuids   list of users to add.
     * @deprecated use addUserToChannel2
     */
    @Deprecated
    @POST("/subscriptions/channel/{channelUuid}/user.json")
    Observable<Channel> addUserToChannel(@Path("channelUuid") String channelUuid, @Query("user_uuids") String[] userUuids);

    /**
     * Add users to a channel, sent as a request body.
     *
     * @param channelUuid       the id.
     * @param usersInviteRequest list of users to add.
     */
    @POST("/subscriptions/channel/{channelUuid}/user.json")
    Observable<Channel> addUserToChannel2(@Path("channelUuid") String channelUuid, @Body UsersInvite usersInviteRequest);

    /**
     * Add users to a channel.
     *
     * @param channelUuid       the id.
     * @param usersInviteRequest list of users to add.
     */
    @POST("/subscriptions/channel/{channelUuid}/user.json")
    Response addUserToChannelSync(@Path("channelUuid") String channelUuid, @Body UsersInvite usersInviteRequest);

    /**
     * Remove users from a channel.
     *
     * @param channelUuid the id.
     * @param userUuids   list of users to remove.
     */
    @DELETE("/subscriptions/channel/{channelUuid}/user.json")
    Observable<Channel> removeUserFromChannel(@Path("channelUuid") String channelUuid, @Query("user_uuids") String[] userUuids);

    /**
     * Remove users from a channel.
     *
     * @param channelUuid the id.
     * @param userUuids   list of users to remove.
     */
    @DELETE("/subscriptions/channel/{channelUuid}/user.json")
    Channel removeUserFromChannelSync(@Path("channelUuid") String channelUuid, @Query("user_uuids") List<String> userUuids);

    /**
     * Mark channel read till the post time.
     *
     * @param channelUuid     id of channel
     * @param lastReadDateIso include everything till this date.
     */
    @PUT("/subscriptions/{channelUuid}/mark_read.json")
    Response markChannelReadSync(@Path("channelUuid") String channelUuid, @Query("at") String lastReadDateIso);

    /**
     * The same endpoint as markChannelReadSync, returning the raw Response through an Observable.
     */
    @PUT("/subscriptions/{channelUuid}/mark_read.json")
    Observable<Response> markChannelRead(@Path("channelUuid") String channelUuid, @Query("at") String lastReadDateIso);

    /**
     * Dismiss channel invite.
     *
     * @param channelUuid the id.
     */
    @PUT("/subscriptions/channel/{channelUuid}/reject.json")
    Observable<SuccessResponse> rejectInvite(@Path("channelUuid") String channelUuid);

    /**
     * Dismiss channel invite.
     *
     * @param channelUuid the id.
     */
    @PUT("/subscriptions/channel/{channelUuid}/reject.json")
    SuccessResponse rejectInviteSync(@Path("channelUuid") String channelUuid);

    /**
     * Accept channel invite.
     *
     * @param channelUuid the id.
     */
    @PUT("/subscriptions/channel/{channelUuid}/accept.json")
    Observable<SuccessResponse> acceptInvite(@Path("channelUuid") String channelUuid);

    /**
     * Enable/disable channel notifications.
     */
    @PUT("/subscriptions/channel/{channelUuid}/notifications.json")
    Observable<NotificationsOnOFFResponse> updateChannelNotificationStatus(@Path("channelUuid") String channelUuid, @Query("status") String notificationsStatus);

    /**
     * The blocking twin of updateChannelNotificationStatus. It returns the raw Response instead of
     * a parsed body.
     */
    @PUT("/subscriptions/channel/{channelUuid}/notifications.json")
    Response updateChannelNotificationStatusSync(@Path("channelUuid") String channelUuid, @Query("status") String notificationsStatus);

    /**
     * The blocking twin of acceptInvite.
     */
    @PUT("/subscriptions/channel/{channelUuid}/accept.json")
    SuccessResponse acceptInviteSync(@Path("channelUuid") String channelUuid);

    /**
     * Rename a channel.
     */
    @PUT("/channels/{channelUuid}/name.json")
    Observable<Channel> updateChannelName(@Path("channelUuid") String channelUuid, @Query("name") String name);

    /**
     * The blocking twin of updateChannelName. The name travels as a query parameter, not in the
     * body.
     */
    @PUT("/channels/{channelUuid}/name.json")
    Response updateChannelNameSync(@Path("channelUuid") String channelUuid, @Query("name") String name);

    /**
     * Push a value onto a post context variable.
     * <p/>
     * limit - how many values to keep (last)
     */
    @FormUrlEncoded
    @POST("/channels/{channelUuid}/posts/{postUuid}/context/push.json")
    Observable<SuccessResponse> pushPostContext(@Path("channelUuid") String channelUuid, @Path("postUuid") String postUuid, @Field("var") String var, @Field("value") JsonElement value, @Field("limit") Integer limit, @Query("action") String action);

    /**
     * Update the post context (replaces by value).
     * <p/>
     * ~/channels/{channel_id}/posts/{post_id}/update_hash.json
     */
    @POST("/channels/{channelUuid}/posts/{postUuid}/update_hash.json")
    SuccessResponse updatePostContextSync(@Path("channelUuid") String channelUuid, @Path("postUuid") String postUuid, @Body JsonElement jsonElement,@Query("action") String action);

    /**
     * Update the post context (replaces by value).
     * <p/>
     * ~/channels/{channel_id}/posts/{post_id}/update_hash.json
     */
    @POST("/channels/{channelUuid}/posts/{postUuid}/update_hash.json")
    Observable<SuccessResponse> updatePostContext(@Path("channelUuid") String channelUuid, @Path("postUuid") String postUuid, @Body JsonElement jsonElement,@Query("action") String action);

    /**
     * Replace the post context.
     * <p/>
     * ~/channels/{channel_id}/posts/{post_id}/update_hash.json
     */
    @PUT("/channels/{channelUuid}/posts/{postUuid}/update_hash.json")
    Observable<SuccessResponse> replacePostContext(@Path("channelUuid") String channelUuid, @Path("postUuid") String postUuid, @Body JsonElement jsonElement,@Query("action") String action);

    /**
     * The path segment templateName is filled from the parameter called postUuid. Two uuids are
     * sent: imagePostUuid as the "uuid" query parameter and formUuid as the "uuid" form field.
     */
    @FormUrlEncoded
    @POST("/channels/{channelUuid}/templates/{templateName}/posts.json")
    Response updateImagePost(@Path("channelUuid") String channelUuid, @Path("templateName") String postUuid, @Query("uuid") String imagePostUuid, @Field("context") String context, @Field("uuid") String formUuid);

    /**
     * POSTs form fields to update_hash, while updatePostContext sends a JSON body to the same
     * path. Width and height are ints, so both are always sent.
     */
    @FormUrlEncoded
    @POST("/channels/{channelUuid}/posts/{postUuid}/update_hash.json")
    Response updateImagePostSync(@Path("channelUuid") String channelUuid, @Path("postUuid") String postUuid, @Field("imageUrl") String imageUrl, @Field("status") String status, @Field("width") int width, @Field("height") int height);

    /**
     * Block user from messaging us.
     */
    @PUT("/subscriptions/users/{userUuid}/block.json")
    Observable<SuccessResponse> blockUser(@Path("userUuid") String userUuid);

    /**
     * Block user from messaging us.
     */
    @PUT("/subscriptions/users/{userUuid}/block.json")
    Response blockUserSync(@Path("userUuid") String userUuid);
    //Favorites
    @POST("/channels/{channelUuid}/posts/{postUuid}/favorite.json")
    Observable<FavoritesResponse> addFavorite(@Path("channelUuid")String channelUuid,
    		@Path("postUuid") String postUuid
    		);
    
    /**
     * The blocking twin of addFavorite. A POST on this path adds the favorite and a DELETE removes
     * it.
     */
    @POST("/channels/{channelUuid}/posts/{postUuid}/favorite.json")
    FavoritesResponse addFavoriteSync(@Path("channelUuid")String channelUuid,
    		@Path("postUuid") String postUuid
    		);

    /**
     * Same path as addFavorite; only the HTTP method differs.
     */
    @DELETE("/channels/{channelUuid}/posts/{postUuid}/favorite.json")
    Observable<FavoritesResponse> deleteFavorite(@Path("channelUuid") String channelUuid,
    		@Path("postUuid") String postUuid
    		);
    
    /**
     * The blocking twin of deleteFavorite.
     */
    @DELETE("/channels/{channelUuid}/posts/{postUuid}/favorite.json")
    FavoritesResponse deleteFavoriteSync(@Path("channelUuid") String channelUuid,
    		@Path("postUuid") String postUuid);

    /**
     * Pagination when scrolling up.
     *
     * @param limit the max number of posts to get.
     *
     * @return the response.
     */
    @GET("/channels/{channelUuid}/posts/{postUuid}/before.json")
    Observable<PostsResponse> getPostsBefore(@Path("channelUuid") String channelUuid, @Path("postUuid") String postId, @Query("limit") int limit, @Query("types") List<String> postTypes);

    /**
     * Delete message.
     */
    @DELETE("/channels/{channelUuid}/posts/{postUuid}.json")
    Response deletePostSync(@Path("channelUuid") String channelUuid, @Path("postUuid") String postUuid);

    /**
     * Delete message.
     */
    @DELETE("/channels/{channelUuid}/posts/{postUuid}.json")
    Observable<Post> deletePost(@Path("channelUuid") String channelUuid, @Path("postUuid") String postUuid);
}
