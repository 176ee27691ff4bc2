/*
 * Sends a code to the Venmo auth callback and emits the raw Response unparsed.
 */
package com.brateria.net;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

public interface VenmoAuthClient {
    @GET("/auth/venmo/callback")
    Observable<Response> linkVenmo(@Query("code") String linkCode);
}
