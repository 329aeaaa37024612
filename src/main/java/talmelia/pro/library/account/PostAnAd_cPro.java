package talmelia.pro.library.account;

import android.app.Activity;

/** Post an ad (extra "ip_location"; result "openCitySelector"), request 9003 (the plainest screen). */
public class PostAnAd_cPro extends Activity {
}
