package talmelia.pro.library.account;

import android.app.Activity;

/** Wallet (int extra "startWithCoinPacks"), request 9029 (the plainest screen). */
public class Wallet extends Activity {
}
