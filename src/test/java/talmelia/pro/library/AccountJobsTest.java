/*
 * Robolectric tests that drive the main screen through clicks, key events, new intents and local
 * broadcasts, then check what it did. Dialogs are found by their fragment tag "alert:<id>" and
 * checked through their message argument and buttons; started screens are taken in order from the
 * shadow's started-for-result queue and checked by class and request code; data effects are read
 * from AppState and ReplacementServer. Each helper that acts idles the main looper afterwards, so
 * work posted by click handlers has run before the next assertion.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ReplacementServer;
import talmelia.pro.library.account.*;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.v.Listing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Favourites, favourites button, saved searches, side menu, account drawer, sign-in results. */
public class AccountJobsTest extends AppTest {

    /** The star asks for sign-in, then toggles the favourite; SyncFavorites sends the queue to /a/f.x. */
    @Test
    public void favouriteAsksSignInTogglesAndSyncs() {
        start();
        Listing first = screen.listings.get(0);
        // While signed out, the star does not change the favourite; it starts SignIn with request
        // code 9022 carrying both return codes.
        star(0).performClick();
        Intent login = started(SignIn.class, 9022);
        assertEquals("1731", login.getStringExtra("return_code"));
        assertEquals("1730", login.getStringExtra("signup_return_code"));
        assertFalse(AppState.isFavorite(first.id));

        // Signing in and confirming alert 13 completes the pending toggle, queuing an UPDATE entry
        // that carries the whole raw posting.
        signIn(login, "101", "Alice");
        press(alert(13), "OK");
        assertTrue(AppState.isFavorite(first.id));
        assertEquals("UPDATE:" + first.raw, AppState.pendingFavoriteChanges.get(first.id));
        assertEquals(Color.RED, star(0).getCurrentTextColor());
        // sync waits until the queue is empty, after which the server holds the raw posting under
        // the listing id.
        sync();
        assertEquals(first.raw, ReplacementServer.favoritesOf("101").get(first.id));

        star(0).performClick();
        assertFalse(AppState.isFavorite(first.id));
        // A removal queues DELETE with only the id, replacing the earlier entry for that id.
        assertEquals("DELETE:" + first.id, AppState.pendingFavoriteChanges.get(first.id));
        assertEquals(Color.WHITE, star(0).getCurrentTextColor());
        sync();
        assertFalse(ReplacementServer.favoritesOf("101").containsKey(first.id));

        // a change queued while a sync is in flight stays queued for the next sync
        star(0).performClick();
        int sent = ReplacementServer.requestCount("/a/f.x");
        ReplacementServer.whileRequestsWait(() -> {
            LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("SyncFavorites"));
            // Once the request count rises above sent, the sync's request has reached the server,
            // and the click below queues a DELETE while that request is still pending.
            waitFor(() -> ReplacementServer.requestCount("/a/f.x") > sent);
            star(0).performClick();
        });
        waitFor(AppTest::backgroundTasksDone);
        // The DELETE queued during the pending sync is still there after that sync finishes, so
        // the sync did not clear an entry changed after it was sent.
        assertEquals("DELETE:" + first.id, AppState.pendingFavoriteChanges.get(first.id));
        sync();
        assertFalse(ReplacementServer.favoritesOf("101").containsKey(first.id));
    }

    /** The favourites button shows the empty dialog, or Favorites_cPro (9045) once there is one. */
    @Test
    public void favouritesButtonShowsEmptyDialogOrScreen() {
        // Saving the account before start makes the screen open signed in, so the star below
        // toggles directly without a sign-in prompt.
        signedIn("102", "Bob K.");
        start();
        click(R.id.tab1_button);
        // With no favourites the button shows alert 0 instead of starting a screen.
        assertEquals("Favorites are empty...", message(0));
        star(1).performClick();
        click(R.id.tab1_button);
        started(Favorites_cPro.class, 9045);
    }

    /** Alert 62 saves the search under a unique name; saved searches (9026) apply it again. */
    @Test
    public void saveSearchAndOpenSavedSearches() {
        start();
        // With no saved searches, this intent data shows alert 1 instead of starting the
        // saved-searches screen.
        controller.newIntent(new Intent().setData(Uri.parse("startAlertsView")));
        idle();
        assertEquals("No previously saved searches.", message(1));

        search("honda");
        click(R.id.save_search_button);
        press(alert(62), R.id.skipNotifierButton);
        assertEquals("Search saved.", message(1));
        click(R.id.save_search_button);
        press(alert(62), R.id.createNotifierButton);
        assertEquals("Search saved with notifications.", message(1));
        assertEquals(2, AppState.savedSearches.size());
        String name = AppState.savedSearches.get(0).title;
        assertTrue(name, name.startsWith("honda in "));
        assertFalse(AppState.savedSearches.get(0).notify);
        // The second save finds the first name taken, so it gets the " #1" suffix; the button
        // pressed in alert 62 decides the notify flag.
        assertEquals(name + " #1", AppState.savedSearches.get(1).title);
        assertTrue(AppState.savedSearches.get(1).notify);

        // An empty search widens the results beyond one row, so the later check for exactly one
        // row shows the saved search was applied.
        search("");
        assertTrue(screen.listings.size() > 1);
        controller.newIntent(new Intent().setData(Uri.parse("startAlertsView")));
        idle();
        Intent saved = started(SavedSearches_cPro.class, 9026);
        // The default of true makes this fail if the extra is missing, not only if it is true.
        assertFalse(saved.getBooleanExtra("notifierInterface", true));
        // Result extra savedSearch 0 picks the first saved search, whose keywords are then
        // restored into the field.
        shadowOf(screen).receiveResult(saved, Activity.RESULT_OK,
                new Intent().putExtra("savedSearch", 0).putExtra("searchLastChecked", System.currentTimeMillis()));
        waitFor(() -> screen.listings.size() == 1);
        assertEquals("2012 Honda Civic, 98k miles", screen.listings.get(0).title);
        assertEquals("honda", ((EditText) screen.findViewById(R.id.search_field)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.saved_search_bar).getVisibility());
        click(R.id.save_search_button);
        assertEquals("This search has already been saved.", message(1));
    }

    /** The side menu's entries, signed out and in, and what each one does. */
    @Test
    public void sideMenuListsEntriesAndEachDoesItsAction() {
        start();
        View overlay = screen.findViewById(R.id.side_menu_overlay);
        click(R.id.tab5_button);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(Arrays.asList("Login", "Sign up"), menu());
        click(R.id.side_menu_toggle);
        // Idling 400 ms of looper time lets the close animation finish before the overlay is
        // checked as GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, overlay.getVisibility());

        assertEquals("1704", menuEntry("Login", SignIn.class, 9022).getStringExtra("return_code"));
        Intent signUp = menuEntry("Sign up", SignIn.class, 9022);
        // Login and Sign up start the same screen and request code and differ only in the return
        // codes they pass.
        assertEquals("1705", signUp.getStringExtra("signup_return_code"));
        signIn(signUp, "103", "Carmen R.");
        assertEquals("Welcome back to cPro, Carmen R..", message(1));

        // offersEnabled adds Offers to the signed-in menu between Wallet and Settings.
        AppState.offersEnabled = true;
        click(R.id.tab5_button);
        assertEquals(Arrays.asList("My Profile", "My Postings", "My Stories", "Following", "Followers", "Wallet",
                "Offers", "Settings", "Sign out"), menu());
        click(R.id.tab5_button);
        menuEntry("My Profile", MyProfile_cPro.class, 9024);
        menuEntry("My Postings", MyPostings_cPro.class, 9023);
        menuEntry("My Stories", MyStories.class, 9038);
        // MyStories, Following and Followers share request code 9038, so only the class check in
        // started tells them apart.
        menuEntry("Following", Following.class, 9038);
        menuEntry("Followers", Followers.class, 9038);
        menuEntry("Wallet", Wallet.class, 9029);
        menuEntry("Offers", Offers.class, 9033);
        menuEntry("Settings", Settings.class, 9014);
        click(R.id.tab5_button);
        pressMenu("Sign out");
        assertEquals("You have signed out from your cPro account.", message(1));
        assertFalse(AppState.userInfo.isSignedIn());
        click(R.id.tab5_button);
        assertEquals(Arrays.asList("Login", "Sign up"), menu());
    }

    /** The drawer shows the picture from /ff/ (initials without one) and the rank from /s/xr.x; five stars queue the rating prompt. */
    @Test
    public void accountDrawerShowsPictureRankAndStatus() {
        signedIn("102", "Bob K.");
        start();
        // Rank, stars and level come back asynchronously for this account, so the test waits for
        // the rank before checking the others.
        waitFor(() -> AppState.userRank == 1);
        assertEquals(2, AppState.userStars);
        assertEquals("Bronze", AppState.userLevel);
        click(R.id.drawer_open_button);
        ImageView picture = screen.findViewById(R.id.profile_image);
        waitFor(() -> picture.getVisibility() == View.VISIBLE);
        assertNotNull(picture.getDrawable());
        assertEquals(View.GONE, screen.findViewById(R.id.profile_initials).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.drawer_overlay).getVisibility());
        assertEquals("master", ((TextView) screen.findViewById(R.id.rank_label)).getText().toString());
        assertEquals(R.drawable.rank_master,
                shadowOf(((ImageView) screen.findViewById(R.id.rank_icon)).getDrawable()).getCreatedFromResId());
        click(R.id.drawer_overlay);
        // Tapping the overlay hides it as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.drawer_overlay).getVisibility());

        // user 104 has no picture: after the one-minute throttle the drawer shows the initials
        AppState.userInfo.userId = "104";
        AppState.userInfo.displayName = "dev";
        // Clearing lastAccountCheck removes the throttle so the drawer fetches again for the
        // changed user id.
        AppState.lastAccountCheck = 0;
        click(R.id.drawer_open_button);
        waitFor(() -> picture.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.profile_initials).getVisibility());
        // With no picture the initials view shows the display name's first letter, upper-cased.
        assertEquals("D", ((TextView) screen.findViewById(R.id.profile_initials)).getText().toString());

        // five stars (user 101) queue the rating prompt once, and the status is saved
        AppState.userInfo.userId = "101";
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("RefreshPenguinStatus"));
        // The broadcast refetches the status; fiveStarHandled marks that the five-star result was
        // processed, and the prompt and the saved level are checked after it.
        waitFor(() -> AppState.fiveStarHandled);
        assertTrue(AppState.pendingPrompt);
        assertEquals("Gold", PromptJobsTest.prefs().getString("userLevel", ""));
    }

    /** Each return_code pair of 9022 shows its welcome dialog, whose button continues the action. */
    @Test
    public void signInResultsWelcomeAndContinue() {
        start();
        click(R.id.post_story_button);
        Intent login = started(SignIn.class, 9022);
        // Posting a story while signed out asks for sign-in with its own return code, and after
        // confirming alert 11 the story screen opens.
        assertEquals("1719", login.getStringExtra("return_code"));
        signIn(login, "104", "Dev");
        press(alert(11), "OK");
        started(StoryEntry.class, 9037);

        // From here on, result feeds return codes straight to onActivityResult; each code maps to
        // the alert id checked after it, and the button of alerts 10 and 12 starts the screen the
        // code was for.
        result("1716");
        assertEquals("Welcome back to cPro, Dev.", message(10));
        press(alert(10), "OK");
        started(Messaging.class, 9034);
        result("1720");
        press(alert(12), "OK");
        started(MyStories.class, 9038);
        result("1705");
        assertEquals("Welcome back to cPro, Dev.", message(1));
        result("1702");
        assertNotNull(alert(374));
    }

    // ---- helpers ----

    private static void idle() {
        // Runs every task queued on the main looper, so UI updates posted by handlers land before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int viewId) {
        screen.findViewById(viewId).performClick();
        idle();
    }

    private void search(String text) {
        EditText field = screen.findViewById(R.id.search_field);
        field.setText(text);
        // The search runs on an Enter key-up, and the helper then waits until at least one result
        // row exists.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> screen.listings.size() > 0);
    }

    /** The star of a result row. */
    private Button star(int position) {
        rowTexts(screen.resultsRecycler);
        // findViewHolderForAdapterPosition returns null for a row not laid out, which would fail
        // here with a NullPointerException.
        return screen.resultsRecycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.actionButton);
    }

    private void sync() {
        // Starts a sync through the same broadcast the app uses and waits until the pending queue
        // is empty.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("SyncFavorites"));
        waitFor(() -> AppState.pendingFavoriteChanges.isEmpty());
    }

    /** The next screen started for a result: its class and request code. */
    private Intent started(Class<?> screenClass, int requestCode) {
        // Each call consumes the next queued start, so successive calls check started screens in
        // the order they were started; an empty queue fails with "nothing started".
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("nothing started", next);
        assertEquals(screenClass.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    /** Signs in on the sign-in stand-in started by request, and hands its result back. */
    private void signIn(Intent request, String userId, String name) {
        // The form copies the request, keeping its return codes, and adds the account extras that
        // SignIn is built with.
        Intent form = new Intent(request).putExtra("user_id", userId).putExtra("session_key", "sk" + userId)
                .putExtra("auth_key", "ak" + userId).putExtra("display_name", name);
        // The SignIn activity is created with that form, and its result code and intent are
        // delivered to the main screen as the result of the request.
        ShadowActivity signIn = shadowOf(Robolectric.buildActivity(SignIn.class, form).create().get());
        shadowOf(screen).receiveResult(request, signIn.getResultCode(), signIn.getResultIntent());
        idle();
    }

    private void result(String returnCode) {
        // Calls onActivityResult directly with request code 9022, skipping SignIn, so only the
        // return code decides which alert appears.
        screen.onActivityResult(9022, Activity.RESULT_OK, new Intent().putExtra("return_code", returnCode));
        idle();
    }

    /**
     * Builds a signed-in account with status 1 and persists it with saveAccount, so it must run
     * before start to take effect on launch.
     */
    private static void signedIn(String userId, String name) {
        AccountInfo account = new AccountInfo();
        account.userId = userId;
        account.sessionKey = "sk" + userId;
        account.authKey = "ak" + userId;
        account.displayName = name;
        account.status = 1;
        AppState.userInfo = account;
        AppActions.saveAccount(RuntimeEnvironment.getApplication());
    }

    private DialogFragment alert(int id) {
        // Alerts are added under the tag "alert:<id>"; a missing alert fails with its id in the
        // message.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("alert:" + id);
        assertNotNull("alert " + id, dialog);
        return dialog;
    }

    private String message(int id) {
        return alert(id).requireArguments().getString("message");
    }

    /** Presses the dialog's button with that text (String) or view id (Integer). */
    private void press(DialogFragment dialog, Object button) {
        View found = find(dialog.requireView(), button);
        assertNotNull("button " + button, found);
        found.performClick();
        idle();
    }

    private static View find(View v, Object button) {
        // Integer ids match through equals after v.getId() is boxed, and Strings match the button
        // text; the first match in depth-first order wins.
        if (v instanceof Button && (button.equals(v.getId()) || button.equals(((Button) v).getText().toString()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), button);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the menu, presses the entry and checks the screen it starts. */
    private Intent menuEntry(String title, Class<?> screenClass, int requestCode) {
        click(R.id.tab5_button);
        pressMenu(title);
        return started(screenClass, requestCode);
    }
}
