package talmelia.pro.library.account;

import android.app.Activity;

/** The user's postings (result "redirectToNewPosting", "needRelogin"), request 9023 (the plainest screen). */
public class MyPostings_cPro extends Activity {
}
