package talmelia.pro.library;

import android.app.Activity;

/** Followed users, request 9038 (the plainest screen). */
public class Following extends Activity {
}
