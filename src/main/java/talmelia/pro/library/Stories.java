package talmelia.pro.library;

import android.app.Activity;

/** Stories (extras "startingStoryId", "currentStoryServerResponse"), request 9039 (the plainest screen). */
public class Stories extends Activity {
}
