package com.brateria.net;

import com.google.gson.o;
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

import rx.a_2;

/**
 * Retrofit endpoints for the signed-in user's account and contacts. Methods named Sync block the
 * calling thread.
 */
public interface UsersClient {

    // User account.

    /**
     * Get my account.
     */
    @GET("/users/self.json")
    a_2<UserSelf> getUserSelf(@Query("include_linked_services") boolean getVenmoData, @Query("since") Date since);

    /**
     * Update my own account.
     */
    @PUT("/users/self.json")
    Response updateUserSelfSync(@Body UserSelf userSelf);

    /**
     * Update my own account.
     */
    @PUT("/users/self.json")
    a_2<UserSelf> updateUserSelf(@Body UserSelf userSelf);

    /**
     * Send invites to non-registered users
     * */
    @POST("/users/invite.json")
    Response invite(@Body o inviteAsJSONArrayData);

    /**
     * The blocking twin of getContacts. It returns the parsed array directly.
     */
    @GET("/users/self/contacts.json")
    User[] getContactsSync();

    @GET("/users/self/contacts.json")
    a_2<User[]> getContacts();

    @GET("/users/search.json")
    a_2<User[]> searchUsers(@Query("q") String query);

    @POST("/contacts.json")
    a_2<ContactsUploadResponse> uploadContacts(@Body ContactsUploadRequest contactsUploadRequest);

    /**
     * A primitive boolean, so from_server is always sent.
     */
    @POST("/contacts/fb.json")
    a_2<ContactsUploadResponse> uploadFacebookContacts(@Query("from_server") boolean b);

    /**
     * A form field bound to a List; each element is sent as its own user_uuids field.
     */
    @FormUrlEncoded
    @POST("/users/self/contacts/dismiss.json")
    SuccessResponse suggestedContactDismissSync(@Field("user_uuids") List<String> body);

    /**
     * The same request as suggestedContactDismissSync, returned through a_2.
     */
    @FormUrlEncoded
    @POST("/users/self/contacts/dismiss.json")
    a_2<SuccessResponse> suggestedContactDismiss(@Field("user_uuids") List<String> body);


    /**
     * Both passwords are sent as form fields in the body, not as query parameters.
     */
    @FormUrlEncoded
    @PUT("/users/self/password.json")
    a_2<UserSelf> changePassword(@Field("old_password") String oldPassword, @Field("new_password") String newPassword);

}
