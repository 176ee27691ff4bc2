/*
 * Caches two contact lists as JSON in a private preference file, one key per list, plus a flag
 * saying whether contacts were uploaded. Both lists are saved through one shared writer, while
 * each load parses with Gson into the array type of its own list. clear() drops every key in the
 * file at once, the upload flag included.
 */
package com.brateria.persist;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.brateria.data.Contact;
import com.brateria.model.User;
import com.brateria.util.GsonUtils;
import com.brateria.util.TaggedLog;

public class UsersPersistence {

    private static final String USER_PREFERENCES = "users_preferences";
    private static final String CONTACTS_FOUND_KEY = "contacts";
    private static final String CONTACTS_FROM_PHONE_KEY = "contactsphone";
    private static final String CONTACTS_UPLOADED_KEY = "contactsUploaded";

    private static final Gson gson = GsonUtils.uniqueInstance();
    private static final TaggedLog log = TaggedLog.of(UsersPersistence.class);

    public static void saveContacts(Context context, User[] contacts) {
        saveUsersInternal(context, contacts, CONTACTS_FOUND_KEY);
    }

    /**
     * A Contact[] is passed where User[] is expected, which Java array covariance allows because
     * Contact is a subtype of User.
     */
    public static void saveContactsFromPhone(Context context, Contact[] contacts) {
        saveUsersInternal(context, contacts, CONTACTS_FROM_PHONE_KEY);
    }

    private static void saveUsersInternal(Context context, User[] contacts, String key) {
        final SharedPreferences prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // toJson without a type argument serializes by the array's runtime class, so a Contact[]
        // keeps its Contact fields in the stored JSON.
        editor.putString(key, gson.toJson(contacts));
        // The log is written before apply(), so it reports a queued write, not one already on
        // disk.
        log.d("save " + key + " success <" + Thread.currentThread().getName() + ">");
        editor.apply();
    }

    private static User[] loadUsersInternal(Context context, String key) {
        final SharedPreferences prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        final String json = prefs.getString(key, null);

        User[] contacts = null;
        if (json != null) {
            contacts = safeFromJson(json, User[].class, "loadUsersInternal(" + key + ")");
            log.d("load " + key + " success");
        } else {
            log.d("load " + key + " failure");
        }
        return contacts;
    }

    /**
     * Reads the phone list as Contact[] rather than through loadUsersInternal, whose User[] result
     * would drop Contact-specific fields.
     */
    public static Contact[] loadContactsFromPhone(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        final String json = prefs.getString(CONTACTS_FROM_PHONE_KEY, null);

        Contact[] contacts = null;
        if (json != null) {
            contacts = safeFromJson(json, Contact[].class, "loadContactsFromPhone()");
            log.d("load " + CONTACTS_FROM_PHONE_KEY + " success");
        } else {
            log.d("load " + CONTACTS_FROM_PHONE_KEY + " failure");
        }

        return contacts;
    }

    public static void setUploadedContacts(Context context, boolean uploaded) {
        final SharedPreferences prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        // false removes the key instead of storing false; hasUploadedContacts then falls back to
        // its default of false, so both states read the same.
        if (uploaded) {
            edit.putBoolean(CONTACTS_UPLOADED_KEY, true);
        } else {
            edit.remove(CONTACTS_UPLOADED_KEY);
        }
        edit.apply();
    }

    public static boolean hasUploadedContacts(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(CONTACTS_UPLOADED_KEY, false);
    }

    public static void clear(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Exceptions of type JsonParseException are logged under the given message and turned into a
     * null result. The caller then sees the same null as for a missing entry.
     */
    private static <A> A safeFromJson(String json, Class<A> clazz, String message) {
        A result = null;

        try {
            result = gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            log.e(message, e);
        }

        return result;
    }

    public static User[] loadContacts(Context context) {
        return loadUsersInternal(context, CONTACTS_FOUND_KEY);
    }
}
