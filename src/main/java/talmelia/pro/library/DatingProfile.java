package talmelia.pro.library;

import android.app.Activity;

/** The user's dating profile (optional extra "alertMessage"), request 9035 (the plainest screen). */
public class DatingProfile extends Activity {
}
