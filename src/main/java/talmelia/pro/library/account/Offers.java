package talmelia.pro.library.account;

import android.app.Activity;

/** Offers, request 9033 (the plainest screen). */
public class Offers extends Activity {
}
