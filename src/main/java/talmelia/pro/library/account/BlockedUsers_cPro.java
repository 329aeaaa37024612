package talmelia.pro.library.account;

import android.app.Activity;

/** Blocked users, request 9028 (the plainest screen). */
public class BlockedUsers_cPro extends Activity {
}
