/*
 * Robolectric tests that drive MainScreen_Integrated through its launch-time prompts and
 * background jobs. These cover the rating and update alerts, the dating prompt and day pass, GPS
 * or IP location, and the config, device report and session stats. Each test seeds the "app_state"
 * SharedPreferences and AppState's static fields, then calls start() and checks the alerts, views,
 * started intents and ReplacementServer request counts. Alerts are looked up by the fragment tag
 * "alert:" plus an id, and press and message wait for the dialog's view before touching it.
 * catchLocal must be registered before the action whose broadcasts it should record.
 */
package talmelia.pro.library;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import talmelia.pro.library.account.SignIn;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static server.ReplacementServer.requestCount;

/** Rating and update prompts, dating prompt and pass, device location, background work. */
public class PromptJobsTest extends AppTest {
    /**
     * Zeroing these timestamps makes every throttled check due again at the first start() of each
     * test. Clearing pendingPrompt keeps a queued prompt 22 from one test out of the next.
     */
    @Before
    public void resetThrottles() {
        // AppState's in-memory throttles outlive a test in this sandbox
        AppState.lastRatingCheckTime = AppState.lastUpdateCheckTime = AppState.lastSyncTime = AppState.lastSyncCheck = 0;
        AppState.lastSessionTime = 0;
        AppState.pendingPrompt = false;
    }

    /** A new launch: the screen before it is closed, so its receiver hears no broadcast. */
    @Override
    protected MainScreen_Integrated start() {
        // The null check covers the first start() of a test, when no screen has been built yet.
        if (controller != null) controller.pause().stop().destroy();
        return super.start();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. Edits go through commit(), which writes synchronously, so a
     * following start() reads the seeded values.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_state", 0);
    }

    static void signIn(String uid) {
        // The keys are derived from the uid: for example, "101" gives sessionKey "sk101" and
        // authKey "ak101", with status 1.
        prefs().edit().putString("userId", uid).putString("sessionKey", "sk" + uid).putString("authKey", "ak" + uid)
                .putInt("status", 1).commit();
    }

    static void dating() {
        // Category and subcategory both get code "ppp" with adult content allowed, the selection
        // under which the dating tests expect the dating prompt.
        prefs().edit().putString("categoryCode", "ppp").putString("categoryName", "All Dating").putString("subcategoryCode", "ppp")
                .putString("subcategoryName", "All Dating").putBoolean("adultContentAllowed", true).commit();
    }

    /** The given extra of each local broadcast of this action. */
    static List<String> catchLocal(String action, String extra) {
        List<String> got = new ArrayList<>();
        // The receiver is never unregistered, so the returned list keeps growing for the rest of
        // the test, and broadcasts sent before this call are missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getStringExtra(extra));
            }
        }, new IntentFilter(action));
        return got;
    }

    Fragment alert(int id) {
        // Returns null until the fragment is added; id 23, for example, is looked up under the tag
        // "alert:23".
        return screen.getSupportFragmentManager().findFragmentByTag("alert:" + id);
    }

    /** Waits for alert id and presses its button with this text. */
    void press(int id, String text) {
        // Both the fragment and its view are awaited, because an added dialog fragment can still
        // have a null view and find would then fail.
        waitFor(() -> alert(id) != null && alert(id).getView() != null);
        Button b = find(alert(id).getView(), text);
        assertNotNull(text, b);
        b.performClick();
        // Idling the main looper runs what the click posted, such as showing the next alert,
        // before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Button find(View v, String text) {
        // This is a depth-first search on exact text that returns the first match in child order,
        // or null, which press reports through assertNotNull.
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = find(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    /** The message of info alert id, once shown. */
    String message(int id) {
        waitFor(() -> alert(id) != null && alert(id).getView() != null);
        // The message is taken from the first child of the alert's root view, which must be a
        // ViewGroup whose child 0 is a TextView.
        return ((TextView) ((ViewGroup) alert(id).getView()).getChildAt(0)).getText().toString();
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    int visibility(int viewId) {
        return screen.findViewById(viewId).getVisibility();
    }

    Intent nextStarted() {
        return shadowOf(screen).getNextStartedActivity();
    }

    void click(int viewId) {
        screen.findViewById(viewId).performClick();
        // Advancing 400 ms of looper time lets delayed work posted by the click handler run before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    // Four counted launches, then "Enjoying …?" (23) → "Thank you!" (24) → Rate it: saved, review requested.
    @Test
    public void ratingPromptAfterFourLaunchesRequestsTheReview() {
        // The counter starts at 3, so this launch's increment reaches 4 without showing the
        // prompt, because the same launch also records the rating check time.
        prefs().edit().putInt("ratingCounter", 3).commit();
        List<String> coins = catchLocal("recordCoinAction", "actionCode");
        start();
        assertNull(alert(23));
        assertEquals(4, prefs().getInt("ratingCounter", 0));
        // Moving the last check back by 61 makes the next launch's rating check due; without it
        // the second start() would be throttled and alert 23 never shown.
        AppState.lastRatingCheckTime -= 61;
        start();
        assertEquals("Enjoying cPro?", message(23)); // the name the app's other texts use
        press(23, "I like it!");
        press(24, "Rate it");
        assertEquals(1, prefs().getInt("ratingResponse", 0));
        // Only one coin action, "app", is broadcast across the whole flow, and it comes from Rate
        // it.
        assertEquals("[app]", coins.toString());
    }

    // Not really → support e-mail (never again); Not now → asked later; the queued prompt 22.
    @Test
    public void ratingAnswersMailLaterAndNever() {
        // With the counter already at 4 and the throttle cleared by resetThrottles, the first
        // launch shows alert 23 at once.
        prefs().edit().putInt("ratingCounter", 4).commit();
        start();
        press(23, "Not really.");
        press(25, "Email support");
        // The started activity wraps the mail intent in EXTRA_INTENT, so the SENDTO intent is read
        // from there.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@appmaker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(-1, prefs().getInt("ratingResponse", 0));

        // The response and counter are reset and the throttle is cleared, so the next launch asks
        // again.
        prefs().edit().putInt("ratingResponse", 0).putInt("ratingCounter", 4).commit();
        AppState.lastRatingCheckTime = 0;
        start();
        press(23, "I like it!");
        press(24, "Not now");
        // "Not now" sets the counter to -5, so with one increment per launch it climbs back to 4
        // after nine more counted launches.
        assertEquals(-5, prefs().getInt("ratingCounter", 0));
        assertEquals(0, prefs().getInt("ratingResponse", 0));

        // With pendingPrompt set, the launch shows prompt 22; its "never" answer stores -1 and
        // alert 23 does not follow.
        AppState.pendingPrompt = true;
        AppState.lastRatingCheckTime = 0;
        start();
        press(22, screen.getString(R.string.never));
        assertEquals(-1, prefs().getInt("ratingResponse", 0));
        assertNull(alert(23));
    }

    // A newer version → alert 7 → UPDATE opens the store; the drawer's version text and buttons.
    @Test
    public void updateCheckAndVersionButtons() {
        // "2" is newer than the installed version, which the drawer shows as "version 1.0".
        server.ReplacementServer.setConfigValue("latest_version", "2");
        start();
        press(7, "UPDATE");
        // The store link is built from the package name, and both UPDATE and the drawer's update
        // button must start exactly this URI.
        String store = "market://details?id=" + screen.getPackageName();
        assertEquals(store, nextStarted().getDataString());
        assertEquals("version 1.0", text(R.id.version_text));
        // The drawer's button appears only after its own asynchronous check completes.
        waitFor(() -> visibility(R.id.update_button) == View.VISIBLE);
        click(R.id.update_button);
        assertEquals(store, nextStarted().getDataString());
        // The catcher is registered after the update clicks, so it records only version buttons 2
        // and 3, in order: "app", then "shr".
        List<String> coins = catchLocal("recordCoinAction", "actionCode");
        click(R.id.version_button_2);
        // A ResolveInfo registered for ACTION_CHOOSER gives the share chooser a resolvable target,
        // so its start is recorded.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        click(R.id.version_button_3);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        assertEquals("[app, shr]", coins.toString());
    }

    // Current version: no alert, no update button; the check waits six hours.
    @Test
    public void upToDateShowsNoUpdate() {
        start();
        // A gone progress indicator marks the finished check; with the default config there is no
        // update button.
        waitFor(() -> visibility(R.id.update_check_progress) == View.GONE);
        assertEquals(View.GONE, visibility(R.id.update_button));
        // Raising the version after the first launch shows the second launch's throttled startup
        // check is skipped, so only the drawer's check finds it and alert 7 never appears.
        server.ReplacementServer.setConfigValue("latest_version", "2");
        start();
        waitFor(() -> visibility(R.id.update_button) == View.VISIBLE);
        waitFor(() -> requestCount("/dx/Z.txt") >= 4); // config and both checks, then the drawer's check only
        assertNull(alert(7));
    }

    // /dt/r1d.x (no pass) shows the prompt for a signed-in account; /dt/cd.x pc:1 hides it.
    @Test
    public void datingPromptFollowsPassAndFlag() {
        signIn("101");
        dating();
        start();
        // A signed-in dating account with no pass shows the prompt after one /dt/r1d.x request,
        // with the sign-in button hidden.
        waitFor(() -> requestCount("/dt/r1d.x") == 1 && visibility(R.id.dating_prompt_layout) == View.VISIBLE);
        assertEquals("Please complete your Dating Profile to see all dating listings.", text(R.id.dating_prompt_text));
        assertEquals(View.GONE, visibility(R.id.dating_sign_in_button));
        click(R.id.dating_complete_button);
        assertEquals(DatingProfile.class.getName(), nextStarted().getComponent().getClassName());
        // This broadcast makes the screen query /dt/cd.x; a pc:1 answer hides the prompt and
        // stores pcEnabled.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("fetchDatingStatus"));
        waitFor(() -> visibility(R.id.dating_prompt_layout) == View.GONE);
        assertEquals(1, requestCount("/dt/cd.x"));
        assertTrue(prefs().getBoolean("pcEnabled", false));
    }

    // Signed out → sign in; a pass left → hidden, "restored"; no pass: the purchase fails before it posts; alert 28.
    @Test
    public void datingPassStates() {
        // With no signIn call the account is signed out, so the prompt asks to sign in first.
        dating();
        start();
        assertEquals(View.VISIBLE, visibility(R.id.dating_prompt_layout));
        assertTrue(text(R.id.dating_prompt_text).startsWith("Please sign in and complete"));
        click(R.id.dating_sign_in_button);
        Intent login = nextStarted();
        assertEquals(SignIn.class.getName(), login.getComponent().getClassName());
        // SignIn receives the return code "1704" to route back after login.
        assertEquals("1704", login.getStringExtra(SignIn.EXTRA_RETURN_CODE));

        signIn("103");
        server.ReplacementServer.grantPass("103", 43000); // almost 12 h of pass bought elsewhere, not yet checked this hour
        // Marking the sync as just done stops the launch from learning of the pass, so the prompt
        // stays visible and restoration happens only on the purchase attempt.
        AppState.lastSyncCheck = AppState.currentTime();
        start();
        assertEquals(View.VISIBLE, visibility(R.id.dating_prompt_layout));
        click(R.id.info_button);
        press(2001, screen.getString(R.string.one_day_pass));
        // A pass of 43000 s is 11 h 56 min 40 s, hence a message starting with "11h".
        assertTrue(message(1), message(1).startsWith("Your previously purchased 1-day pass has been restored. You still have 11h"));
        assertEquals(View.GONE, visibility(R.id.dating_prompt_layout));
        // signing out ends the account's pass and pc flag: the next account starts without them
        click(R.id.tab5_button);
        pressMenu("Sign out");
        assertEquals(View.VISIBLE, visibility(R.id.dating_prompt_layout));
        assertTrue(text(R.id.dating_prompt_text).startsWith("Please sign in and complete"));
        // The default of -1 distinguishes a stored 0 from a missing key: sign out writes 0.
        assertEquals(0, prefs().getLong("passExpiry", -1));

        signIn("102");
        server.ReplacementServer.grantCoins("102", 500);
        // Clearing lastSyncCheck lets this launch sync account 102, which has coins but no pass.
        AppState.lastSyncCheck = 0;
        start();
        waitFor(() -> visibility(R.id.dating_prompt_layout) == View.VISIBLE);
        click(R.id.info_button);
        press(2001, screen.getString(R.string.one_day_pass));
        // The AES step fails with the hidden key and IV: nothing is posted
        assertEquals("Server is not responding. Please try again in 10-15 minutes.", message(1));
        assertEquals(0, requestCount("/c/onedaypass.php"));
        // The alert callback is called directly with tag "alert:28", as though that alert's "Open
        // Wallet" button were pressed.
        screen.onAlertAction("alert:28", false, "Open Wallet");
        Intent wallet = nextStarted();
        assertEquals("talmelia.pro.library.account.Wallet", wallet.getComponent().getClassName());
        assertEquals(1, wallet.getIntExtra("startWithCoinPacks", 0));
    }

    static Location fix(double lat, double lng) {
        // A current timestamp and 50 m accuracy give a fix the app can treat as fresh and precise.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(50);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    static ShadowLocationManager gps() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Fine comes first and coarse second, and the grant-result arrays passed to
     * onRequestPermissionsResult follow this order.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    // A GPS fix names the nearest known city and becomes the first location; a later fix renames it.
    @Test
    public void gpsFixNamesTheCity() {
        // Permission, an enabled provider and a last known Seattle fix are all set before start()
        // reads them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(47.61, -122.33));
        start();
        waitFor(() -> "Seattle, WA".equals(AppState.gpsCityName));
        assertEquals("Seattle, WA", AppState.savedLocations.get(0).name);
        assertTrue(rowTexts(screen.locationRecycler).contains("Seattle, WA"));
        // The simulated fix reaches the listener registered after the first fix and renames the
        // city to Portland.
        gps().simulateLocation(fix(45.52, -122.68));
        waitFor(() -> "Portland, OR".equals(AppState.gpsCityName));
        assertTrue(gps().getLocationUpdateListeners().isEmpty()); // a fix under 1000 m ends the updates
        assertEquals("Portland, OR", prefs().getString("gpsCityName", ""));
    }

    // No fix → IP location; rationale → alert 373 → request 104 → granted → GPS; 111; alert 333.
    @Test
    public void ipLocationPermissionsAndAlerts() {
        // Rationale is shown for both permissions and none is granted, so the Denver fix cannot be
        // read yet.
        for (String p : LOCATION) shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(39.74, -104.99));
        start();
        waitFor(() -> AppState.savedLocations.size() > 0);
        // Without permission, the first location comes from the IP lookup, which ReplacementServer
        // answers with Portland.
        assertEquals("Portland, OR", AppState.savedLocations.get(0).name);
        press(373, screen.getString(R.string.ok));
        assertEquals(104, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Fine is granted and coarse denied for request 104, and the screen then reads the GPS fix
        // and names Denver.
        screen.onRequestPermissionsResult(104, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        waitFor(() -> "Denver, CO".equals(AppState.gpsCityName));

        // Request 111 clears extraRowHidden and starts a new search, counted against the baseline
        // taken just before.
        AppState.extraRowHidden = true;
        int searches = requestCount(server.ReplacementServer.SEARCH_PATH);
        screen.onRequestPermissionsResult(111, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(AppState.extraRowHidden);
        waitFor(() -> requestCount(server.ReplacementServer.SEARCH_PATH) > searches);

        List<String> events = catchLocal("recordEvent", "eventType");
        // The location-settings dialog is shown directly under tag "alert:333" to test its button
        // on its own.
        AlertDialogFragment.newInstance("", R.layout.dialog_location_settings, true, false)
                .show(screen.getSupportFragmentManager().beginTransaction(), "alert:333");
        press(333, screen.getString(R.string.location_settings));
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", nextStarted().getAction());
        assertTrue(events.toString(), events.contains("3") && events.contains("4"));
    }

    // Config (/dx/Z.txt, two-day cache), device report (/a/up_da.x, hourly) and session stats.
    @Test
    public void configDeviceReportAndSessionStats() {
        signIn("101");
        // A device token is seeded so the launch has something to post in the device report to
        // /a/up_da.x.
        prefs().edit().putString("deviceToken", "tok-1").commit();
        List<String> events = catchLocal("recordEvent", "eventType");
        start();
        waitFor(() -> requestCount("/a/up_da.x") == 1 && "1".equals(AppState.crSetting));
        assertEquals("10", AppState.remoteConfig.get("searchPageSize"));
        // The stored user agent comes from the runtime, which under Robolectric contains
        // "Robolectric".
        assertTrue(prefs().getString("userAgent", "").contains("Robolectric"));
        assertEquals(1, prefs().getInt("sessionCount", 0));
        assertTrue(events.toString(), events.contains("3") && events.contains("4"));

        // A launch right after the first is inside the two-day config cache, the hourly report
        // window and the same session, so nothing is fetched, posted or counted again.
        server.ReplacementServer.setConfigValue("extra", "2");
        events.clear();
        start();
        assertEquals(1, requestCount("/a/up_da.x"));
        assertNull(AppState.remoteConfig.get("extra"));
        assertEquals(1, prefs().getInt("sessionCount", 0));
        assertFalse(events.contains("3"));

        // The config time is stored as int seconds and moved back 3 × 86400 s, past the two-day
        // cache, and the report time is cleared, so the next launch refetches both.
        prefs().edit().putInt("lastConfigFetch", (int) (System.currentTimeMillis() / 1000) - 3 * 86400)
                .putLong("lastDeviceReportTime", 0).commit();
        start();
        waitFor(() -> "2".equals(AppState.remoteConfig.get("extra")) && requestCount("/a/up_da.x") == 2);
    }
}
