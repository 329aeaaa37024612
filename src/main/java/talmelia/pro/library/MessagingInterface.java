package talmelia.pro.library;

import android.app.Activity;

/** One conversation (extras other_user_id, conversation_id, posting_title, posting_id, other_name, other_location, other_gps_on) (the plainest screen). */
public class MessagingInterface extends Activity {
}
