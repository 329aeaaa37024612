package talmelia.pro.library;

import android.app.Activity;

/** Followers, request 9038 (the plainest screen). */
public class Followers extends Activity {
}
