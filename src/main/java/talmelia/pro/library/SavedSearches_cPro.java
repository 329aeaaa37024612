package talmelia.pro.library;

import android.app.Activity;

/** Saved searches (extra "notifierInterface"; result "savedSearch", "searchLastChecked"), request 9026 (the plainest screen). */
public class SavedSearches_cPro extends Activity {
}
