package talmelia.pro.library;

import android.app.Activity;

/** Web page screen (extra "url"), request 9032 (the plainest screen). */
public class FullWebView extends Activity {
}
