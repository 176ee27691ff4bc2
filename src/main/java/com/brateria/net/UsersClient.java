/*
 * Declares Retrofit calls for the signed-in user's account, contacts, user search, contact uploads
 * and password change. Methods returning Observable give their result through the stream; the
 * others block the caller and return either the parsed body or the raw Response.
 */
package com.brateria.net;

import com.google.gson.JsonObject;
import com.brateria.model.ContactsUploadRequest;
import com.brateria.model.ContactsUploadResponse;
import com.brateria.model.SuccessResponse;
import com.brateria.model.User;
import com.brateria.model.UserSelf;

import java.util.Date;
import java.util.List;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Query;

import rx.Observable;

public interface UsersClient {

    // User account.

    /**
     * Get my account.
     */
    @GET("/users/self.json")
    Observable<UserSelf> getUserSelf(@Query("include_linked_services") boolean getVenmoData, @Query("since") Date since);

    /**
     * Update my own account.
     */
    @PUT("/users/self.json")
    Response updateUserSelfSync(@Body UserSelf userSelf);

    /**
     * Update my own account.
     */
    @PUT("/users/self.json")
    Observable<UserSelf> updateUserSelf(@Body UserSelf userSelf);

    /**
     * Send invites to non-registered users
     * */
    @POST("/users/invite.json")
    Response invite(@Body JsonObject inviteAsJSONArrayData);

    /**
     * Blocking form of getContacts; the body is parsed into an array of User.
     */
    @GET("/users/self/contacts.json")
    User[] getContactsSync();

    @GET("/users/self/contacts.json")
    Observable<User[]> getContacts();

    /**
     * The search text is sent as the q query parameter.
     */
    @GET("/users/search.json")
    Observable<User[]> searchUsers(@Query("q") String query);

    @POST("/contacts.json")
    Observable<ContactsUploadResponse> uploadContacts(@Body ContactsUploadRequest contactsUploadRequest);

    /**
     * Sends no body, only the from_server flag as a query parameter.
     */
    @POST("/contacts/fb.json")
    Observable<ContactsUploadResponse> uploadFacebookContacts(@Query("from_server") boolean fromServer);

    /**
     * Retrofit sends one user_uuids form field for each element of the list.
     */
    @FormUrlEncoded
    @POST("/users/self/contacts/dismiss.json")
    SuccessResponse suggestedContactDismissSync(@Field("user_uuids") List<String> body);

    /**
     * The same request as suggestedContactDismissSync, returned through an Observable.
     */
    @FormUrlEncoded
    @POST("/users/self/contacts/dismiss.json")
    Observable<SuccessResponse> suggestedContactDismiss(@Field("user_uuids") List<String> body);


    /**
     * Both passwords go as form fields in the PUT body, and the updated UserSelf is returned.
     */
    @FormUrlEncoded
    @PUT("/users/self/password.json")
    Observable<UserSelf> changePassword(@Field("old_password") String oldPassword, @Field("new_password") String newPassword);

}
