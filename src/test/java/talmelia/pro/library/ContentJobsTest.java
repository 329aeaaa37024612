package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import talmelia.pro.library.account.AccountInfo;
import talmelia.pro.library.account.BlockedUsers_cPro;
import talmelia.pro.library.account.Messaging;
import talmelia.pro.library.account.SignIn;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J20–J25: messages, news carousel, stories list, post an ad, post a story, share the app. */
public class ContentJobsTest extends AppTest {

    /** Answers the sign-in screen the main screen asked for, as user uid, and hands its result back. */
    private ShadowActivity.IntentForResult signIn(String uid) {
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(9022, asked.requestCode);
        Intent form = new Intent(asked.intent).putExtra("user_id", uid).putExtra("session_key", "sk" + uid)
                .putExtra("auth_key", "ak" + uid).putExtra("display_name", "Alice");
        SignIn signIn = Robolectric.buildActivity(SignIn.class, form).setup().get();
        shadowOf(screen).receiveResult(asked.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return asked;
    }

    /** Presses the first (only) button of the dialog shown under "alert:<id>". */
    private void pressDialogButton(int id) {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("alert:" + id);
        assertNotNull("alert:" + id, dialog);
        View root = dialog.getView();
        java.util.ArrayList<View> buttons = new java.util.ArrayList<>();
        root.findViewsWithText(buttons, "OK", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** J20: messages button → sign-in 1716/1717 → welcome dialog 10 → Messaging 9034; 9991 → blocked users. */
    @Test
    public void messagesAskForSignInThenOpenMessaging() {
        start();
        screen.findViewById(R.id.tab2_button).performClick();
        signIn("101");
        pressDialogButton(10);
        ShadowActivity.IntentForResult messaging = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Messaging.class.getName(), messaging.intent.getComponent().getClassName());
        assertEquals(9034, messaging.requestCode);
        shadowOf(screen).receiveResult(messaging.intent, 9991, null);
        ShadowActivity.IntentForResult blocked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BlockedUsers_cPro.class.getName(), blocked.intent.getComponent().getClassName());
        // signed in: the button opens Messaging straight away
        screen.findViewById(R.id.tab2_button).performClick();
        assertEquals(9034, shadowOf(screen).getNextStartedActivityForResult().requestCode);
    }

    /** Starts the screen with user uid already signed in (saved as the sign-in screen saves it). */
    private void startSignedIn(String uid) {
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
        LocalBroadcastManager.getInstance(screen).sendBroadcast(intent);
    }

    /** J20: unread badge from /msg/get_unread.x, markConversationRead → /msg/mark_read.x, MessageReceived. */
    @Test
    public void unreadBadgeMarkReadAndMessageReceived() {
        startSignedIn("101");
        View badge = screen.findViewById(R.id.unread_badge);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(java.util.Set.of("c1001", "c1002"), AppState.unreadConversations.keySet());
        broadcast(new Intent("markConversationRead").putExtra("conversationId", "c1001"));
        waitFor(() -> server.ReplacementServer.requestCount("/msg/mark_read.x") == 1);
        broadcast(new Intent("fetchUnreadConversations"));
        waitFor(() -> !AppState.unreadConversations.containsKey("c1001"));
        assertTrue(AppState.unreadConversations.containsKey("c1002"));
        broadcast(new Intent("markConversationRead").putExtra("conversationId", "c1002"));
        waitFor(() -> server.ReplacementServer.requestCount("/msg/mark_read.x") == 2);
        broadcast(new Intent("fetchUnreadConversations"));
        waitFor(() -> badge.getVisibility() == View.INVISIBLE);
        // a message for someone else changes nothing; one for this user marks its conversation unread
        broadcast(new Intent("MessageReceived").putExtra("msg_components", "m1|c1005|102|hello|104"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, badge.getVisibility());
        broadcast(new Intent("MessageReceived").putExtra("msg_components", "m2|c1005|102|hello|101"));
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertTrue(AppState.unreadConversations.containsKey("c1005"));
    }
}
