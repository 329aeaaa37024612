package talmelia.pro.library;

import android.app.Activity;

/** Listing display (extras "iListing", "cat_subcat", "searchQuery"; result "listingId"), request 9011 (the plainest screen). */
public class CProListingDisplay extends Activity {
}
