package talmelia.pro.library;

import android.app.Activity;

/** City selector, request 9002 (the plainest screen). */
public class CitySelector_cPro extends Activity {
}
