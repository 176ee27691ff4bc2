// Stand-in for Google Play services GCM (not served): a local registration id, message type read from the intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("gcm.standin", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * A registration id that stays the same for this install and these sender ids: the sender ids
     * plus a random id made on first use and kept in the app's preferences. No network.
     */
    public synchronized String register(String... senderIds) throws IOException {
        String install = prefs.getString("install", null);
        if (install == null) {
            install = UUID.randomUUID().toString();
            prefs.edit().putString("install", install).commit();
        }
        StringBuilder id = new StringBuilder();
        for (String s : senderIds) {
            id.append(s).append(':');
        }
        return id.append(install).toString();
    }

    /**
     * "gcm" for a pushed message unless the intent's "message_type" extra says otherwise; null
     * for an intent that is not a GCM receive.
     */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
