// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView, an empty view (the
// activity's adView field and the inline ad slots): it loads nothing and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

public final class AdView extends ViewGroup {
    public AdView(Context context) {
        super(context);
    }

    /**
     * Lays out no children, whereas the real AdView positions its loaded ad.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
