/*
 * Keeps the login response as JSON in a private preference file and mirrors it in a static
 * in-memory copy, so loads after the first return the same object without reading storage. All
 * three methods run under one lock, so one thread cannot change the cached copy or the stored
 * string while another reads them. Saving writes both, clearing empties both, and loading fills
 * the cache from storage on a miss.
 */
package com.brateria.persist;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brateria.model.LoginResponse;
import com.brateria.util.GsonUtils;
import com.brateria.util.Log;

public class AuthPersistence {
    private static final String BRATERIA_AUTH_SHARED_PREF = "neb-auth";
    private static final String BRATERIA_AUTH_LOGIN_RESPONSE_KEY = "neb-auth";
    private static final Gson gson = GsonUtils.uniqueInstance();
    /**
     * Guards CACHED_LOGIN_RESPONSE and the preference writes; every method in this class holds it
     * while touching the cache.
     */
    private static final Object loginResponseCacheLock = new Object();
    private static LoginResponse CACHED_LOGIN_RESPONSE = null;

    public static void saveLoginResponse(Context context, LoginResponse loginResponse) {
        synchronized (loginResponseCacheLock) {
            final SharedPreferences prefs = context.getSharedPreferences(BRATERIA_AUTH_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(BRATERIA_AUTH_LOGIN_RESPONSE_KEY, gson.toJson(loginResponse, LoginResponse.class));
            // apply() writes to disk in the background, but the cache is set right after, so a
            // load in this process sees the new value at once.
            editor.apply();

            CACHED_LOGIN_RESPONSE = loginResponse;
        }
    }

    public static LoginResponse loadLoginResponse(Context context) {
        synchronized (loginResponseCacheLock) {
            // A null cache counts as a miss, so while nothing is stored each call reads
            // preferences again and returns null again.
            if (CACHED_LOGIN_RESPONSE != null) {
                return CACHED_LOGIN_RESPONSE;
            }

            final SharedPreferences prefs = context.getSharedPreferences(BRATERIA_AUTH_SHARED_PREF, Context.MODE_PRIVATE);
            final String json = prefs.getString(BRATERIA_AUTH_LOGIN_RESPONSE_KEY, null);

            if (json == null || "".equals(json)) {
                CACHED_LOGIN_RESPONSE = null;
                return null;
            }

            try {
                final LoginResponse loginResponse = gson.fromJson(json, LoginResponse.class);
                CACHED_LOGIN_RESPONSE = loginResponse;
                return loginResponse;
            } catch (JsonSyntaxException e) {
                Log.e("PERSIST", "Persisted LoginResponse bad Json Syntax", e);
                CACHED_LOGIN_RESPONSE = null;
                return null;
            }
        }
    }

    public static void clearLoginResponse(Context context) {
        synchronized (loginResponseCacheLock) {
            CACHED_LOGIN_RESPONSE = null;

            final SharedPreferences prefs = context.getSharedPreferences(BRATERIA_AUTH_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // clear() removes every key in this preference file, not only the login key.
            editor.clear();
            editor.apply();
        }
    }
}
