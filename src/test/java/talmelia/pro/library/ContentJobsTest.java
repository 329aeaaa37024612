/*
 * Drives the main screen's content features against the replacement server: messaging and its
 * unread badge, the news carousel, the stories list, posting an ad or a story, and sharing the
 * app. signIn runs the real SignIn activity with a prepared intent and hands its result back to
 * the paused screen, while startSignedIn saves an account before launch. Results are read through
 * Robolectric's shadows: the next started activity with its request code and extras, dialog
 * fragments found by tag, and the rows a forced layout produces. Each test first resets the static
 * throttles in AppState so the launch fetches again.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import talmelia.pro.library.account.AccountInfo;
import talmelia.pro.library.account.BlockedUsers_cPro;
import talmelia.pro.library.account.Messaging;
import talmelia.pro.library.account.PostAnAd_cPro;
import talmelia.pro.library.account.SignIn;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Messages, news carousel, stories list, post an ad, post a story, share the app. */
public class ContentJobsTest extends AppTest {

    /** Each test is a fresh launch: the news, stories and account-sync throttles and the carousel are static. */
    @org.junit.Before
    public void freshProcess() {
        // These times are static and survive between tests in the same process; zero makes every
        // fetch look stale, so the first resume syncs the account and fetches listings and stories
        // again.
        AppState.lastAccountSync = 0;
        AppState.lastListingsFetch = 0;
        AppState.lastStoriesFetch = 0;
        // The carousel starts empty, so the wait for exactly three cards cannot count items left
        // by an earlier test.
        AppState.carouselItems.clear();
    }

    /** Answers the sign-in screen the main screen asked for, as user uid, and hands its result back. */
    private ShadowActivity.IntentForResult signIn(String uid) {
        // Takes the sign-in request that the click just made; it must carry request code 9022. The
        // returned record lets callers check its return_code extra.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(9022, asked.requestCode);
        // The form copies the requested intent, which keeps extras such as return_code, and adds
        // the account fields. Every value is derived from uid, so user 101 gets session key sk101.
        Intent form = new Intent(asked.intent).putExtra("user_id", uid).putExtra("session_key", "sk" + uid)
                .putExtra("auth_key", "ak" + uid).putExtra("display_name", "User " + uid);
        // The main screen is paused and stopped before SignIn is set up, in the order of a real
        // switch between activities.
        controller.pause().stop();
        SignIn signIn = Robolectric.buildActivity(SignIn.class, form).setup().get();
        controller.restart(); // the result arrives just before onResume
        // Hands SignIn's own result code and data back under the original intent, while the screen
        // is restarted but not yet resumed.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        controller.resume();
        // Idling runs what the result handler posted, such as the dialog that callers press next.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return asked;
    }

    /** Presses the first (only) button of the dialog shown under "alert:<id>". */
    private void pressDialogButton(int id) {
        // Idling first commits the pending fragment transaction; until then the dialog is not in
        // the fragment manager.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("alert:" + id);
        assertNotNull("alert:" + id, dialog);
        View root = dialog.getView();
        java.util.ArrayList<View> buttons = new java.util.ArrayList<>();
        // Buttons are found by their text; if no view matches, get(0) throws and the test fails.
        root.findViewsWithText(buttons, "OK", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Messages button → sign-in 1716/1717 → welcome dialog 10 → Messaging 9034; 9991 → blocked users. */
    @Test
    public void messagesAskForSignInThenOpenMessaging() {
        start();
        // No account exists at launch, so the messages tab asks for sign-in instead of opening
        // Messaging.
        screen.findViewById(R.id.tab2_button).performClick();
        assertEquals("1717", signIn("101").intent.getStringExtra("return_code"));
        pressDialogButton(10);
        ShadowActivity.IntentForResult messaging = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Messaging.class.getName(), messaging.intent.getComponent().getClassName());
        assertEquals(9034, messaging.requestCode);
        // Result code 9991 with no data makes the main screen go on to the blocked users screen.
        shadowOf(screen).receiveResult(messaging.intent, 9991, null);
        ShadowActivity.IntentForResult blocked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BlockedUsers_cPro.class.getName(), blocked.intent.getComponent().getClassName());
        // signed in: the button opens Messaging straight away
        screen.findViewById(R.id.tab2_button).performClick();
        assertEquals(9034, shadowOf(screen).getNextStartedActivityForResult().requestCode);
    }

    /** Starts the screen with user uid already signed in (saved as the sign-in screen saves it). */
    private void startSignedIn(String uid) {
        // The account is placed in AppState and saved before start(), so the launch sees a
        // signed-in user and the sign-in screen is never asked for.
        AccountInfo account = new AccountInfo();
        account.userId = uid;
        account.sessionKey = "sk" + uid;
        account.authKey = "ak" + uid;
        account.status = 1;
        AppState.userInfo = account;
        AppActions.saveAccount(RuntimeEnvironment.getApplication());
        start();
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers on the main looper, so callers wait or idle before
        // checking the effect.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(intent);
    }

    /** Unread badge from /msg/get_unread.x, markConversationRead → /msg/mark_read.x, MessageReceived. */
    @Test
    public void unreadBadgeMarkReadAndMessageReceived() {
        startSignedIn("101");
        View badge = screen.findViewById(R.id.unread_badge);
        // The badge shows only after /msg/get_unread.x has answered; for user 101 the server
        // reports two unread conversations.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(java.util.Set.of("c1001", "c1002"), AppState.unreadConversations.keySet());
        broadcast(new Intent("markConversationRead").putExtra("conversationId", "c1001"));
        // markConversationRead only sends the request. AppState changes after a new
        // fetchUnreadConversations, which is why a separate broadcast and wait follow.
        waitFor(() -> server.ReplacementServer.requestCount("/msg/mark_read.x") == 1);
        broadcast(new Intent("fetchUnreadConversations"));
        waitFor(() -> !AppState.unreadConversations.containsKey("c1001"));
        assertTrue(AppState.unreadConversations.containsKey("c1002"));
        broadcast(new Intent("markConversationRead").putExtra("conversationId", "c1002"));
        waitFor(() -> server.ReplacementServer.requestCount("/msg/mark_read.x") == 2);
        broadcast(new Intent("fetchUnreadConversations"));
        // With both conversations read the set is empty, and the badge becomes INVISIBLE, not
        // GONE.
        waitFor(() -> badge.getVisibility() == View.INVISIBLE);
        // a message for someone else changes nothing; one for this user marks its conversation unread
        broadcast(new Intent("MessageReceived").putExtra("msg_components", "m1|c1005|102|hello|104"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, badge.getVisibility());
        // The same message addressed to 101 adds conversation c1005 to the unread set, and the
        // badge shows again.
        broadcast(new Intent("MessageReceived").putExtra("msg_components", "m2|c1005|102|hello|101"));
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertTrue(AppState.unreadConversations.containsKey("c1005"));
    }

    /** /nw/news.x fills the carousel, the cards load their images, a tap opens News (9046). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newsCarouselShowsCardsWithImagesAndOpensNews() {
        // Native graphics mode makes drawing produce real pixels, which the pixel comparison below
        // needs.
        start();
        // The news feed has three items; freshProcess emptied the carousel, so the count cannot
        // include earlier cards.
        waitFor(() -> screen.carouselAdapter.getItemCount() == 3);
        assertTrue(rowTexts(screen.carouselRecycler).contains("New jobs section for skilled trades"));
        waitFor(() -> {
            // Each check lays the carousel out again so rows are rebound once the image arrives;
            // each row view's tag holds its ItemViewHolder.
            rowTexts(screen.carouselRecycler);
            MainScreen_Integrated.ItemViewHolder card = (MainScreen_Integrated.ItemViewHolder) screen.carouselRecycler.getChildAt(1).getTag();
            return card.imageView.getDrawable() != null && card.imageView.getVisibility() == View.VISIBLE;
        });
        // the card draws the loaded picture in its image spot; a card without one collapses that spot
        View cardView = screen.carouselRecycler.getChildAt(1);
        MainScreen_Integrated.ItemViewHolder card = (MainScreen_Integrated.ItemViewHolder) cardView.getTag();
        // The card is drawn into its own ARGB bitmap, sized to its current layout.
        Bitmap drawn = Bitmap.createBitmap(cardView.getWidth(), cardView.getHeight(), Bitmap.Config.ARGB_8888);
        cardView.draw(new Canvas(drawn));
        // Converts the image's center to card coordinates by adding the left and top offsets of
        // every view from the image up to, but not including, the card.
        int x = card.imageView.getWidth() / 2, y = card.imageView.getHeight() / 2;
        for (View v = card.imageView; v != cardView; v = (View) v.getParent()) { x += v.getLeft(); y += v.getTop(); }
        Bitmap picture = shownBitmap(card.imageView);
        // The drawn pixel must equal the center pixel of the bitmap that the ImageView holds,
        // which shows the picture is actually painted there, not just set.
        assertEquals(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2), drawn.getPixel(x, y));
        // The third card has no picture, and its image view has a layout width of 0.
        assertEquals(0, ((MainScreen_Integrated.ItemViewHolder) screen.carouselRecycler.getChildAt(2).getTag()).imageView.getLayoutParams().width);
        screen.carouselRecycler.getChildAt(1).performClick();
        // The tap starts News later, so the test waits for the start instead of reading it at
        // once.
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult news = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(News.class.getName(), news.intent.getComponent().getClassName());
        assertEquals(9046, news.requestCode);
        assertEquals("New jobs section for skilled trades", news.intent.getStringExtra("startingNewsTitle"));
    }

    /** The bitmap an ImageView shows (null when none). */
    private static android.graphics.Bitmap shownBitmap(android.widget.ImageView v) {
        // Any drawable other than a BitmapDrawable counts as no picture.
        return v.getDrawable() instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /** /st/ls.x fills user and story rows with their pictures, /st/rlc.x the last-checked times; a tap opens Stories. */
    @Test
    public void storiesListShowsUsersAndStoriesAndOpensStories() {
        // The stories list is checked with user 102 signed in from launch.
        startSignedIn("102");
        waitFor(() -> screen.combinedAdapter.getItemCount() == 6); // Alice, four stories, the trailing row
        assertEquals(java.util.List.of("Alice"), rowTexts(screen.combinedRecycler));
        // Waits until the first five rows, the user row and the four stories, each hold a bitmap;
        // the trailing row is not checked.
        waitFor(() -> {
            rowTexts(screen.combinedRecycler);
            for (int i = 0; i < 5; i++) {
                MainScreen_Integrated.CombinedViewHolder row = (MainScreen_Integrated.CombinedViewHolder) screen.combinedRecycler.getChildAt(i).getTag();
                if (shownBitmap(row.imageView) == null) return false;
            }
            return true;
        });
        // lastCheckedTimes is keyed by an integer user id and is filled from /st/rlc.x.
        waitFor(() -> AppState.lastCheckedTimes.containsKey(103));
        // Row 2 comes after the user row and the first story row.
        screen.combinedRecycler.getChildAt(2).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult stories = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Stories.class.getName(), stories.intent.getComponent().getClassName());
        assertEquals(9039, stories.requestCode);
        assertEquals("5002", stories.intent.getStringExtra("startingStoryId"));
        // Only the start of the response extra is checked.
        assertTrue(stories.intent.getStringExtra("currentStoryServerResponse").startsWith("5001|102|"));
    }

    /** The new-posting button asks for sign-in (1701/1702); without a fix alert 374 offers the IP location. */
    @Test
    public void postAnAdAsksForSignInThenOffersIpLocation() {
        start();
        // The new-posting tab needs an account, so it goes through sign-in first.
        screen.findViewById(R.id.tab4_button).performClick();
        ShadowActivity.IntentForResult asked = signIn("101");
        assertEquals("1702", asked.intent.getStringExtra("return_code"));
        DialogFragment alert = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("alert:374");
        assertNotNull(alert);
        Button post = alert.getView().findViewById(R.id.postLocationButton);
        // The button appears only after the IP location lookup answers, so the test waits for it.
        waitFor(() -> post.getVisibility() == View.VISIBLE);
        assertEquals("Post to Portland, OR", post.getText().toString());
        post.performClick();
        ShadowActivity.IntentForResult posting = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PostAnAd_cPro.class.getName(), posting.intent.getComponent().getClassName());
        assertEquals(9003, posting.requestCode);
        // With no device location, the posting intent is flagged ip_location.
        assertTrue(posting.intent.getBooleanExtra("ip_location", false));
        // with a location fix, the button opens the posting screen at once
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(45.52);
        fix.setLongitude(-122.68);
        // onLocationChanged is called directly, which gives the screen a location without the
        // location service.
        screen.onLocationChanged(fix);
        screen.findViewById(R.id.tab4_button).performClick();
        posting = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(9003, posting.requestCode);
        // Once a location is known, the ip_location extra is not added at all.
        assertFalse(posting.intent.hasExtra("ip_location"));
    }

    /** Post a story asks for sign-in (1718/1719), dialog 11 goes on to StoryEntry (9037); dating without a profile: alert 93. */
    @Test
    public void postStoryAsksForSignInThenOpensStoryEntry() {
        start();
        screen.findViewById(R.id.post_story_button).performClick();
        ShadowActivity.IntentForResult asked = signIn("104");
        assertEquals("1719", asked.intent.getStringExtra("return_code"));
        pressDialogButton(11);
        ShadowActivity.IntentForResult entry = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(StoryEntry.class.getName(), entry.intent.getComponent().getClassName());
        assertEquals(9037, entry.requestCode);
        // in Dating, user 104 has neither a dating profile nor a pass
        AppState.currentSearch.category.code = "ppp";
        screen.findViewById(R.id.post_story_button).performClick();
        // In this category nothing is started for a result; alert 93 appears instead.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        pressDialogButton(93);
        // That alert's button opens DatingProfile with a plain start, not for a result.
        assertEquals(DatingProfile.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The drawer's share button opens the chooser; the share dialog's Text and Email buttons, and their toasts. */
    @Test
    public void shareTheAppByChooserSmsAndEmail() {
        start();
        // A resolver for ACTION_CHOOSER, registered as a system package, lets the chooser intent
        // resolve when it is started.
        android.content.pm.ResolveInfo systemChooser = new android.content.pm.ResolveInfo();
        systemChooser.activityInfo = new android.content.pm.ActivityInfo();
        systemChooser.activityInfo.packageName = "android";
        systemChooser.activityInfo.name = "ChooserActivity";
        systemChooser.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), systemChooser);
        screen.findViewById(R.id.version_button_3).performClick();
        // Advancing the clock 300 ms lets the drawer finish closing before the chooser starts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); // the drawer closes first
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The share intent travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Get the app:\n\nAndroid: https://play.google.com/store/apps/details?id=talmelia.pro.library"));
        // alert 63: Text… and Email…
        Intent sms = shareFromDialog(R.id.textButton);
        // Texting is started directly, with an sms_body extra and the MMS/SMS type, without a
        // chooser.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertTrue(sms.getStringExtra("sms_body").contains("Get the app:\nAndroid: https://play.google.com/store/apps/details?id=talmelia.pro.library"));
        // Email goes through a chooser whose wrapped intent has a mailto data URI.
        Intent mail = ((Intent) shareFromDialog(R.id.emailButton).getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Get the app:\nAndroid: https://play.google.com/store/apps/details?id=talmelia.pro.library"));
        // no app for them on this device (nor a chooser)
        shadowOf(screen.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_CHOOSER), "android");
        // With checkActivities(true), Robolectric throws when a started intent resolves to no
        // activity, so the screen's not-supported branch runs and no start is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A null result means no start was recorded; the toast text shows which branch ran.
        assertNull(shareFromDialog(R.id.textButton));
        assertEquals("Texting is not supported on this device", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shareFromDialog(R.id.emailButton));
        assertEquals("Email is not supported on this device", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** Shows the share dialog (alert 63, which no code of the screen shows) and presses one of its buttons. */
    private Intent shareFromDialog(int button) {
        // The dialog is shown under tag alert:63 in the screen's own fragment manager; each call
        // shows a new instance.
        talmelia.pro.library.commons.AlertDialogFragment.newInstance("", R.layout.dialog_share, true, false)
                .show(screen.getSupportFragmentManager().beginTransaction(), "alert:63");
        // Idles to commit the show before the dialog's view is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("alert:63")).getView().findViewById(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Returns null when the press started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }
}
