/*
 * Resolves server URLs from string resources chosen by an environment name kept in default shared
 * preferences under "server". Each getter builds a resource name from a base key and the current
 * environment, looks it up by name at runtime, and returns null when no such resource exists.
 */
package com.brateria.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.common.base.Preconditions;

import im.dasher.R;

import java.util.Arrays;
import java.util.List;

public class ServerUrlPersistence {

    public static String getApiUrl(Context context, String vapi) {
        Preconditions.checkNotNull(vapi, "'apiVersion' is required");
        final String baseUrl = getBaseApiUrl(context);
        final Uri uri = Uri.parse(baseUrl);
        // appendEncodedPath adds the segments without escaping the slash; with vapi "v2", a base
        // path of /root becomes /root/api/v2.
        return uri.buildUpon().appendEncodedPath("api/" + vapi).build().toString();
    }

    public static String getBaseApiUrl(Context c) {
        return getEnvStringRes(baseUrlKey("api"), c);
    }

    public static String getBaseSocketUrl(Context c) {
        return getEnvStringRes(baseUrlKey("socket"), c);
    }

    public static String getBaseUrl(Context c) {
        return getEnvStringRes(baseUrlKey(null), c);
    }

    public static String getEnvStringRes(String baseUrlKey, Context context) {
        final String env = env(context);
        // For example baseUrlKey("api") gives "baseUrl.api", and with the default env this looks
        // up "baseUrl.api.production"; getIdentifier returns 0 when no resource has that name,
        // which becomes null.
        final String key = baseUrlKey + "." + env;
        final int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    private static String baseUrlKey(String extra) {
        return "baseUrl" + (extra != null ? "." + extra : "");
    }

    public static String env(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "production" when no env was ever stored; the stored value is not checked
        // against allEnvs on read.
        return prefs.getString("server", "production");
    }

    public static void setEnv(Context context, String env) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only names listed in the serverEnvs array resource are accepted before anything is
        // written.
        final List<String> all = Arrays.asList(allEnvs(context));
        if (!all.contains(env))
            throw new IllegalArgumentException("invalid env '" + env + "'");
        prefs.edit().putString("server", env).apply();
    }

    public static String[] allEnvs(Context context) {
        return context.getResources().getStringArray(R.array.serverEnvs);
    }
}
