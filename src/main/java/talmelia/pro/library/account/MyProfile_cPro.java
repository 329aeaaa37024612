package talmelia.pro.library.account;

import android.app.Activity;

/** The user's profile (result "needRelogin"), request 9024 (the plainest screen). */
public class MyProfile_cPro extends Activity {
}
