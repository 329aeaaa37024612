package talmelia.pro.library;

import android.app.Activity;

/** News screen (extra "startingNewsTitle"), request 9046 (the plainest screen). */
public class News extends Activity {
}
