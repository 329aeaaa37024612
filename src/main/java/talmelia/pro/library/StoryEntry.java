package talmelia.pro.library;

import android.app.Activity;

/** Post a story, request 9037 (the plainest screen). */
public class StoryEntry extends Activity {
}
