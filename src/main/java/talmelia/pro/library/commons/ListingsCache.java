/*
 * Keeps a reference to one activity at a time: register replaces it, and unregister clears it only
 * when given that same instance, so a stale caller cannot drop a newer registration.
 */
package talmelia.pro.library.commons;

import android.app.Activity;

/**
 * Holds the activity that registered with it until it unregisters.
 */
public class ListingsCache {
    private Activity activity;

    public void register(Activity activity) {
        this.activity = activity;
    }

    public void unregister(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }
}
