package talmelia.pro.library;

import android.app.Activity;

/** The user's own stories, request 9038 (the plainest screen). */
public class MyStories extends Activity {
}
