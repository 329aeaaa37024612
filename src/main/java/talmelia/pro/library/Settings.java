package talmelia.pro.library;

import android.app.Activity;

/** App settings (the plainest screen). */
public class Settings extends Activity {
}
