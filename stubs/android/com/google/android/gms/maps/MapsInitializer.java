// Stand-in for Google Play services maps: the stand-in maps need no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Returns 0, the Play services code for success. */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
