package talmelia.pro.library.account;

import android.app.Activity;

/** Conversations inbox (result code 9991 = open blocked users), request 9034 (the plainest screen). */
public class Messaging extends Activity {
}
