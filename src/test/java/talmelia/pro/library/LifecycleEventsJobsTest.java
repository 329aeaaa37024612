/*
 * Checks how the main screen reacts to its lifecycle, to local broadcasts, to new intents, to the
 * back key and to a pending URL. Tests sign in by writing the saved account into the app_state
 * preferences before start(), then send broadcasts and advance the main looper with waitFor.
 * Effects are checked through server request counts, AppState fields, Robolectric's record of
 * started activities and dialog fragments found by tag. started() consumes the next recorded
 * start, so assertions must follow the order in which the screen starts screens.
 */
package talmelia.pro.library;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import talmelia.pro.library.account.MyPostings_cPro;
import talmelia.pro.library.account.SignIn;
import talmelia.pro.library.account.Wallet;
import talmelia.pro.library.commons.AppState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static server.ReplacementServer.requestCount;

/** Lifecycle, broadcasts, onNewIntent, back key and pending deep link. */
public class LifecycleEventsJobsTest extends AppTest {
    /**
     * JUnit creates a new instance for each test, so these fields are fetched again every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /** Signed in as server user 101 (Alice) with a push token; location allowed and GPS on. */
    private void startSignedIn() {
        // commit() writes synchronously, so the values are in place before the screen reads them
        // during start().
        app.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit().putString("userId", "101")
                .putString("sessionKey", "sk101").putString("authKey", "ak101").putInt("status", 1)
                .putString("displayName", "alice").putString("deviceToken", "tok1").commit();
        // Granting location permission and enabling the GPS provider lets the screen register for
        // location updates, which the resume test checks.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The loop after start() drains every start that the launch recorded, so started() later
        // sees only what the test itself causes.
        start();
        while (shadowOf(screen).getNextStartedActivityForResult() != null) ;
    }

    private void send(Intent intent) {
        // The single idle inside waitFor delivers the broadcast and runs its main-thread work
        // before send returns; work that ends on a background thread needs a further wait.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(intent);
        waitFor(() -> true);
    }

    private IntentForResult started(Class<?> screenClass, int requestCode) {
        // Pops the next recorded start; if there is none, the failure names the expected class.
        IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("nothing started, expected " + screenClass.getSimpleName(), next);
        assertEquals(screenClass.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    private View dialog(String tag) {
        Fragment fragment = screen.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", fragment);
        return fragment.getView();
    }

    private static List<View> views(View v, List<View> out) {
        out.add(v);
        // A pre-order walk that includes the root, so every view of a dialog is reachable.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        // Buttons are included, because Button is a TextView, and empty or hidden texts are kept.
        for (View view : views(v, new ArrayList<>())) if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int prefetchThreads() {
        int n = 0;
        // Counts each live thread at most once, if any frame of its stack belongs to a class whose
        // name ends in $ImagePrefetcher; the break stops at the first matching frame.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack) if (frame.getClassName().endsWith("$ImagePrefetcher")) { n++; break; }
        return n;
    }

    private void back() {
        // Sends a full press, down then up; the idle afterwards runs anything the press posted.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> true);
    }

    /** A stale resume refreshes unread, stories, news, device report and the header texts; destroy lets go. */
    @Test
    public void resumeRefreshesAndDestroyReleasesReceiverLocationAndPrefetch() {
        startSignedIn();
        waitFor(() -> AppState.unreadConversations.size() == 2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.unread_badge).getVisibility());
        assertEquals("Alice", text(R.id.profile_title));
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // At least one image prefetch thread runs after launch; the test later requires destroy to
        // end them all.
        assertTrue(prefetchThreads() > 0);

        // Each path's count is recorded here, so the waits below require a new request, not one
        // made at launch.
        String[] paths = {"/msg/get_unread.x", "/st/ls.x", "/st/rlc.x", "/nw/news.x", "/a/up_da.x"};
        int[] before = new int[paths.length];
        for (int i = 0; i < paths.length; i++) before[i] = requestCount(paths[i]);
        // an hour later: every refresh is stale
        AppState.lastUnreadFetch = AppState.lastStoriesFetch = AppState.lastListingsFetch = AppState.lastDeviceReportTime = 0;
        // The double space and the lowercase name check the header refresh on resume: the caption
        // is expected with a single space and the name capitalised.
        AppState.currentSearch.subcategory.name = "Cars  and trucks";
        AppState.userInfo.displayName = "bob";
        // A pause followed by a resume reaches onResume without recreating the screen.
        controller.pause().resume();
        for (int i = 0; i < paths.length; i++) {
            int n = i;
            waitFor(() -> requestCount(paths[n]) > before[n]);
        }
        assertEquals("Cars and trucks", text(R.id.tab3_caption));
        assertEquals("Bob", text(R.id.profile_title));

        controller.pause().stop().destroy();
        // Destroy must remove the location listener and end the prefetch threads.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        waitFor(() -> prefetchThreads() == 0);
        // Sent after destroy; the search field must stay empty, so the screen no longer acts on
        // reuseQuery.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("reuseQuery").putExtra("query", "after"));
        waitFor(() -> true);
        assertEquals("", ((EditText) screen.findViewById(R.id.search_field)).getText().toString());
    }

    /** The broadcasts that open a screen, a dialog or the posting flow. */
    @Test
    public void broadcastsOpenTheirScreensAndDialogs() {
        startSignedIn();
        // The string extra "1" reaches Wallet as the int 1.
        send(new Intent("OpenWalletView").putExtra("startWithCoinPacks", "1"));
        assertEquals(1, started(Wallet.class, 9029).intent.getIntExtra("startWithCoinPacks", 0));
        send(new Intent("OpenWalletView"));
        // Without the broadcast extra, Wallet gets no startWithCoinPacks extra at all.
        assertFalse(started(Wallet.class, 9029).intent.hasExtra("startWithCoinPacks"));
        send(new Intent("OpenMyPostings"));
        started(MyPostings_cPro.class, 9023);
        send(new Intent("OpenMyDatingProfileWithAlert").putExtra("alertMessage", "Add a photo first."));
        assertEquals("Add a photo first.", started(DatingProfile.class, 9035).intent.getStringExtra("alertMessage"));
        send(new Intent("OpenNotificationSettings"));
        assertTrue(started(SavedSearches_cPro.class, 9026).intent.getBooleanExtra("notifierInterface", false));
        send(new Intent("ShowLogin"));
        // return_code is read through getExtras and String.valueOf, so the check passes whatever
        // type the screen stores.
        assertEquals("1704", String.valueOf(started(SignIn.class, 9022).intent.getExtras().get("return_code")));

        send(new Intent("OpenMessagingInterface").putExtra("other_user_id", "102").putExtra("conversation_id", "c1001")
                .putExtra("posting_title", "Road bike").putExtra("posting_id", "1002").putExtra("other_name", "Bob K.")
                .putExtra("other_location", "Portland, OR").putExtra("other_gps_on", "1"));
        // Activity.startActivity passes request code -1, so MessagingInterface is started without
        // asking for a result.
        Intent messaging = started(MessagingInterface.class, -1).intent;
        // All seven string extras are passed on unchanged.
        for (String[] kv : new String[][]{{"other_user_id", "102"}, {"conversation_id", "c1001"}, {"posting_title", "Road bike"},
                {"posting_id", "1002"}, {"other_name", "Bob K."}, {"other_location", "Portland, OR"}, {"other_gps_on", "1"}})
            assertEquals(kv[1], messaging.getStringExtra(kv[0]));

        send(new Intent("MainScreenAlert").putExtra("alert_message", "Your posting is live."));
        assertTrue(texts(dialog("alert:1")).contains("Your posting is live."));
        // signed in but no location fix yet: the posting flow asks about the location first
        send(new Intent("OpenNewPosting"));
        // Signed in but with no location yet, OpenNewPosting shows alert 374 and starts nothing.
        dialog("alert:374");
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    /** The broadcasts that run background work, and the device_id notification. */
    @Test
    public void broadcastsRunTheirBackgroundWork() {
        startSignedIn();
        int reports = requestCount("/a/up_da.x");
        // The device_id notification stores the new token in AppState and sends a device report,
        // so the report count must rise.
        send(new Intent("cProServiceResponse").putExtra("localNotificationType", "device_id").putExtra("notificationParamStr", "tok2"));
        assertEquals("tok2", AppState.deviceToken);
        waitFor(() -> requestCount("/a/up_da.x") > reports);

        // Each pending change is keyed by posting id; the wait requires both the server to hold
        // the favorite and the map to be empty.
        AppState.pendingFavoriteChanges.put("1002", "UPDATE:{\"posting_id\":\"1002\"}");
        send(new Intent("SyncFavorites"));
        waitFor(() -> server.ReplacementServer.favoritesOf("101").containsKey("1002") && AppState.pendingFavoriteChanges.isEmpty());

        ((TextView) screen.findViewById(R.id.rank_label)).setText("");
        // The rank label was blanked just before, so the wait shows that RefreshPenguinStatus
        // refilled it.
        send(new Intent("RefreshPenguinStatus"));
        waitFor(() -> text(R.id.rank_label).equals("wizard"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.6);
        fix.setLongitude(-122.3);
        // CheckDevicePosition reads the last known GPS location, and the city name comes back for
        // these coordinates.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        send(new Intent("CheckDevicePosition"));
        waitFor(() -> "Seattle, WA".equals(AppState.gpsCityName));
        // GeoMapDevicePosition takes its coordinates as a latitude,longitude string instead.
        send(new Intent("GeoMapDevicePosition").putExtra("notificationParamStr", "45.53,-122.67"));
        waitFor(() -> "Portland, OR".equals(AppState.gpsCityName));

        // The fetch runs with category ppp; pcEnabled is set false first so the wait sees it set
        // again.
        AppState.currentSearch.category.code = "ppp";
        AppState.pcEnabled = false;
        send(new Intent("fetchDatingStatus"));
        waitFor(() -> AppState.pcEnabled);
        assertEquals(View.GONE, screen.findViewById(R.id.dating_prompt_layout).getVisibility());
        // Category sss is restored so the search below returns the listing it asserts.
        AppState.currentSearch.category.code = "sss";

        send(new Intent("reuseQuery").putExtra("query", "honda"));
        // The search field is filled during the broadcast, while the results arrive only after the
        // fetch.
        assertEquals("honda", ((EditText) screen.findViewById(R.id.search_field)).getText().toString());
        waitFor(() -> rowTexts(screen.resultsRecycler).contains("2012 Honda Civic, 98k miles"));

        AtomicInteger ready = new AtomicInteger();
        // LocalBroadcastManager.getInstance works on the application context, so a receiver
        // registered through app hears what the screen sends.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ready.incrementAndGet();
            }
        }, new IntentFilter("interestedInListingsReady"));
        send(new Intent("fetchInterestedIn"));
        waitFor(() -> ready.get() > 0);
        // interestedListings is checked only for containing the posting_id key.
        assertTrue(AppState.interestedListings.contains("posting_id"));

        send(new Intent("markConversationRead").putExtra("conversationId", "c1001"));
        waitFor(() -> requestCount("/msg/mark_read.x") == 1);
        send(new Intent("fetchUnreadConversations"));
        waitFor(() -> AppState.unreadConversations.keySet().equals(java.util.Collections.singleton("c1002")));
        // The set is cleared by hand before unreadConversationsUpdated, so the badge must follow
        // AppState alone.
        AppState.unreadConversations.clear();
        send(new Intent("unreadConversationsUpdated"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.unread_badge).getVisibility());
        // The message is handled within send's single idle, so the badge is checked without
        // waiting.
        send(new Intent("MessageReceived").putExtra("msg_components", "m|c1005|Hi|1002|101"));
        assertTrue(AppState.unreadConversations.containsKey("c1005"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.unread_badge).getVisibility());

        // The count is taken before newStory, so the wait requires a fresh stories request.
        int stories = requestCount("/st/ls.x");
        send(new Intent("newStory"));
        waitFor(() -> requestCount("/st/ls.x") > stories);
    }

    /** onNewIntent searches a query, applies a listing's category, opens saved searches. */
    @Test
    public void newIntentSearchesAppliesCategoryAndOpensSavedSearches() {
        start();
        // A query extra in the new intent sets AppState.searchQuery and runs the search.
        controller.newIntent(new Intent().putExtra("query", "honda"));
        assertEquals("honda", AppState.searchQuery);
        waitFor(() -> rowTexts(screen.resultsRecycler).contains("2012 Honda Civic, 98k miles"));

        // Entries have the form code :: name; this places apa under hhh so the listing's codes can
        // be matched.
        AppState.subcategoryLists.put("hhh :: Housing", new ArrayList<>(Arrays.asList("apa :: Apartments")));
        // With is_category false, the subcategory is applied directly; the same request without
        // that extra opens the category selector instead.
        controller.newIntent(new Intent().putExtra("categoryChangeRequestFromListing", "1").putExtra("cat_code", "hhh")
                .putExtra("sub_code", "apa").putExtra("is_category", false));
        assertEquals("apa", AppState.currentSearch.subcategory.code);
        assertEquals("Apartments", text(R.id.tab3_caption));
        waitFor(() -> rowTexts(screen.resultsRecycler).contains("Sunny one bedroom apartment"));
        assertFalse(rowTexts(screen.resultsRecycler).contains("2012 Honda Civic, 98k miles"));
        controller.newIntent(new Intent().putExtra("categoryChangeRequestFromListing", "1").putExtra("cat_code", "hhh").putExtra("sub_code", "apa"));
        started(CategorySelector_cpro.class, 9007);

        // A startAlertsView data URI asks for saved searches; with none saved, alert:1 shows a
        // message instead.
        controller.newIntent(new Intent().setData(Uri.parse("startAlertsView")));
        waitFor(() -> true);
        assertTrue(texts(dialog("alert:1")).contains("No previously saved searches."));
        AppState.savedSearches.add(new AlertHelper());
        controller.newIntent(new Intent().setData(Uri.parse("startAlertsView")));
        // getBooleanExtra defaults to true here, so the check needs the extra to be present and
        // false.
        assertFalse(started(SavedSearches_cPro.class, 9026).intent.getBooleanExtra("notifierInterface", true));
    }

    /** Back closes the side menu, the drawer, the popup panel in turn, then asks to exit; yes finishes. */
    @Test
    public void backClosesPanelsThenAsksToExit() {
        start();
        screen.findViewById(R.id.side_menu_toggle).performClick();
        waitFor(() -> screen.findViewById(R.id.side_menu_overlay).getVisibility() == View.VISIBLE);
        back();
        waitFor(() -> screen.findViewById(R.id.side_menu_overlay).getVisibility() == View.GONE);
        screen.findViewById(R.id.drawer_open_button).performClick();
        waitFor(() -> screen.findViewById(R.id.drawer_overlay).getVisibility() == View.VISIBLE);
        back();
        waitFor(() -> screen.findViewById(R.id.drawer_overlay).getVisibility() != View.VISIBLE);
        // The popup panel is made visible by hand; back must hide it with GONE.
        screen.findViewById(R.id.popup_panel).setVisibility(View.VISIBLE);
        back();
        assertEquals(View.GONE, screen.findViewById(R.id.popup_panel).getVisibility());
        // There is no exit prompt yet, because each back so far has closed one panel.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("alert:99199"));

        back();
        View exit = dialog("alert:99199");
        assertTrue(texts(exit).contains("Would you like to exit cPro?"));
        assertFalse(screen.isFinishing());
        // The yes button is found by its text; the screen finishes only after its click.
        for (View v : views(exit, new ArrayList<>())) if (v instanceof Button && ((Button) v).getText().toString().equals("yes")) v.performClick();
        waitFor(() -> true);
        assertTrue(screen.isFinishing());
    }

    /** A pending URL opens once on resume: the listing screen, or the web view for delete_account. */
    @Test
    public void pendingUrlOpensOnceOnResume() {
        start();
        // A pending URL is acted on during resume.
        AppState.pendingUrl = "https://localhost/p/1001";
        controller.pause().resume();
        IntentForResult listing = started(CProListingDisplay.class, 9011);
        // The listing opens at index 0 of AppState.listingUrls, which holds only that URL.
        assertEquals(0, listing.intent.getIntExtra("iListing", -1));
        assertEquals(Arrays.asList("https://localhost/p/1001"), AppState.listingUrls);
        // A second resume starts nothing, because the pending URL was used up.
        controller.pause().resume();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // A delete_account URL opens the web view with that URL instead of a listing.
        AppState.pendingUrl = "https://localhost/a/delete_account?u=101";
        controller.pause().resume();
        assertEquals("https://localhost/a/delete_account?u=101", started(FullWebView.class, 9032).intent.getStringExtra("url"));
    }
}
