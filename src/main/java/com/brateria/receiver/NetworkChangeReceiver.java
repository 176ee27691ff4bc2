/*
 * Reacts to connectivity broadcasts by reading the network state carried in the intent and, when
 * the device is connected and a session with an auth token exists, asking the request layer to
 * reconnect. Broadcasts without network info, disconnected states and connections without a
 * session are only logged.
 */
package com.brateria.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

import com.brateria.DasherApplication;
import com.brateria.model.LoginResponse;
import com.brateria.net.RequestManagerImpl;
import com.brateria.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public static final String ACTION_CONNECTED = "connected";
    public static final String ACTION_CONNECTED_QUEUE_CLEARED = "connectedQueueCleared";

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();

        final ConnectivityManager conman = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the network info from the broadcast intent itself rather than querying the current
        // active network, so it describes the network the broadcast was about.
        final NetworkInfo networkInfo = ConnectivityManagerCompat.getNetworkInfoFromBroadcast(conman, intent);

        if (networkInfo == null) {
            Log.w("NetworkChangeReceiver", "networkInfoFromBroadcast is null; skipping...");
            return;
        }

        final NetworkInfoLite networkInfoLite = NetworkInfoLite.fromNetworkInfo(networkInfo);

        Log.d("NetworkChangeReceiver", "Action here: " + intent.getAction());
        Log.d("NetworkChangeReceiver", "networkInfoLite: " + networkInfoLite);

        if (networkInfoLite.isConnected()) {
            Log.d("NetworkChangeReceiver", "There is network: " + networkInfoLite.getType());
            final DasherApplication app = DasherApplication.app(appContext);
            final LoginResponse loginResponse = app.loginResponse();
            // Both the response and its token must be present; a stored response without a token
            // counts as no session and no reconnect is tried.
            if (loginResponse != null && loginResponse.getAuthToken() != null) {
                RequestManagerImpl.reconnect(appContext);
            } else {
                Log.d("NetworkChangeReceiver", "But user has NO session");
            }
        } else {
            Log.d("NetworkChangeReceiver", "There is no network: " + networkInfoLite.getType());
        }
    }
}
