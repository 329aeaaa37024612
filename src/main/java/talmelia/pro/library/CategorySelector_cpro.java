package talmelia.pro.library;

import android.app.Activity;

/** Category selector, request 9007 (the plainest screen). */
public class CategorySelector_cpro extends Activity {
}
