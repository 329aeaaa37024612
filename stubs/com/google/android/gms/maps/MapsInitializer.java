// Stand-in for the Google Maps SDK's com.google.android.gms.maps.MapsInitializer. The stand-in map
// needs no services, so initializing always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns 0, the success code (ConnectionResult.SUCCESS). */
    public static int initialize(Context context) {
        // The context is ignored here; the SDK uses it to check for Google Play services.
        return 0;
    }
}
