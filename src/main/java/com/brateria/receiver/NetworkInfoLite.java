/*
 * Holds a connection flag and a network type number taken from a NetworkInfo, with value equality
 * and a check for a meaningful change between two snapshots.
 */
package com.brateria.receiver;

import android.net.NetworkInfo;

public class NetworkInfoLite {
    private boolean connected;
    private int type;

    public NetworkInfoLite(boolean connected, int type) {
        this.connected = connected;
        this.type = type;
    }

    public boolean isConnected() {
        return connected;
    }

    public int getType() {
        return type;
    }

    public boolean differs(NetworkInfoLite that) {
        // Two disconnected snapshots never differ, whatever their types; otherwise a change in
        // either field counts. Example: connected type 1 against connected type 0 gives true, and
        // disconnected type 1 against disconnected type 0 gives false.
        return (connected || that.connected) && (connected != that.connected || type != that.type);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses 1231 and 1237 for true and false, as Boolean.hashCode does; connected with type 1
        // hashes to 31 * (31 + 1231) + 1 = 39123.
        result = prime * result + (connected ? 1231 : 1237);
        result = prime * result + type;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NetworkInfoLite other = (NetworkInfoLite) obj;
        if (connected != other.connected)
            return false;
        return type == other.type;
    }

    public static NetworkInfoLite fromNetworkInfo(NetworkInfo networkInfo) {
        return new NetworkInfoLite(networkInfo.isConnected(), networkInfo.getType());
    }

    @Override
    public String toString() {
        return "NetworkInfoLite [connected=" + connected + ", type=" + type + "]";
    }
}
