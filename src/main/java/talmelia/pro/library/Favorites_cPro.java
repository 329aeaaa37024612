package talmelia.pro.library;

import android.app.Activity;

/** Favorites, request 9045 (the plainest screen). */
public class Favorites_cPro extends Activity {
}
