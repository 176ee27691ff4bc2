/*
 * Declares the Retrofit endpoints for sign-up, login, phone lookup, password reset and device
 * token registration, built by ClientFactory.makeAuthClient. Methods returning Observable run
 * asynchronously through RxJava, while the two Sync methods return their result directly and block
 * the calling thread.
 */
package com.brateria.net;

import com.brateria.model.DeviceResponse;
import com.brateria.model.FbLoginRequest;
import com.brateria.model.LoginResponse;
import com.brateria.model.PhoneResponse;
import com.brateria.model.RegisterResponse;
import com.brateria.model.ResetPasswordResponse;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Query;

import rx.Observable;

public interface AuthClient {

	String ORIGIN = "android";
	String DEVICE_TYPE = "android";

    @FormUrlEncoded
	@POST("/register.json")
    Observable<RegisterResponse> register(@Field("email") String email,
												 @Field("first_name") String firstname,
												 @Field("last_name") String lastname,
												 @Field("password") String password,
												 @Field("origin") String origin,
												 @FieldMap Map<String, String> messages);

    /**
     * The request object is serialized as the JSON body by the Gson converter, while require_phone
     * travels as a query parameter.
     */
    @POST("/fblogin.json")
	Observable<LoginResponse> fbLogin(@Query("require_phone") boolean required, @Body FbLoginRequest fbRequest);

	@FormUrlEncoded
	@POST("/login.json")
	Observable<LoginResponse> login(@Field("username") String email, @Field("password") String password);

	@GET("/users/phone.json")
	Observable<PhoneResponse> phoneSearch(@Query("phone") String phone);

	@FormUrlEncoded
	@PUT("/users/reset.json")
	Observable<ResetPasswordResponse> resetPassword(@Field("email") String email);

	/**
	 * The auth token goes in the query string, while the device token and type are sent as form
	 * fields.
	 */
	@FormUrlEncoded
	@PUT("/devices.json")
	DeviceResponse registerDeviceSync(@Query("auth_token") String authToken,
									  @Field("token") String deviceToken,
									  @Field("type") String deviceType);

	/**
	 * A DELETE carries no body, so all three values go in the query string, and the raw Response
	 * is returned unconverted.
	 */
	@DELETE("/devices.json")
	Response unregisterDeviceSync(@Query("auth_token") String authToken,
								  @Query("token") String deviceToken,
								  @Query("type") String type);

}
