package talmelia.pro.library.account;

// Stand-in for the app's sign-in / sign-up screen (not part of this project), started by
// AppState.requireSignIn / showLogin / showSignUp for request 9022.

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;

/**
 * Takes a user id, its session key and auth key (and a display name), stores them as
 * AppState.userInfo (saved through AppActions) and finishes with RESULT_OK and the extra
 * "return_code": the log-in code it was given ("return_code"), or after "Sign up" the sign-up code
 * ("signup_return_code"). Back or Cancel finish with RESULT_CANCELED and no return_code.
 * Tests can skip the form: extras "user_id", "session_key", "auth_key" (and "display_name") sign
 * in at once.
 */
public class SignIn extends Activity {
    public static final String EXTRA_RETURN_CODE = "return_code";
    public static final String EXTRA_SIGNUP_RETURN_CODE = "signup_return_code";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_SIGN_UP = "sign_up";

    private EditText userIdField;
    private EditText sessionKeyField;
    private EditText authKeyField;
    private EditText nameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final String loginCode = intent.getStringExtra(EXTRA_RETURN_CODE);
        final String signUpCode = intent.getStringExtra(EXTRA_SIGNUP_RETURN_CODE);
        boolean signUp = intent.getBooleanExtra(EXTRA_SIGN_UP, false);

        if (intent.hasExtra("user_id")) {
            store(intent.getStringExtra("user_id"), intent.getStringExtra("session_key"),
                    intent.getStringExtra("auth_key"), intent.getStringExtra("display_name"));
            finishWith(signUp || loginCode == null ? signUpCode : loginCode);
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = AppState.dpToPx(16);
        root.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(this);
        String text = intent.getStringExtra(EXTRA_MESSAGE);
        message.setText(text != null && text.length() > 0 ? text : (signUp ? "Sign up" : "Sign in"));
        root.addView(message);
        userIdField = field(root, "User id", InputType.TYPE_CLASS_TEXT);
        sessionKeyField = field(root, "Session key", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        authKeyField = field(root, "Auth key", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        nameField = field(root, "Display name", InputType.TYPE_CLASS_TEXT);

        if (!signUp && loginCode != null) {
            button(root, "Sign in", loginCode);
        }
        if (signUpCode != null) {
            button(root, "Sign up", signUpCode);
        }
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        root.addView(cancel);
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private EditText field(LinearLayout root, String hint, int inputType) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setInputType(inputType);
        root.addView(edit);
        return edit;
    }

    private void button(LinearLayout root, String label, final String returnCode) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userId = userIdField.getText().toString().trim();
                String authKey = authKeyField.getText().toString().trim();
                if (userId.length() == 0 || authKey.length() == 0) return;
                store(userId, sessionKeyField.getText().toString().trim(), authKey,
                        nameField.getText().toString().trim());
                finishWith(returnCode);
            }
        });
        root.addView(button);
    }

    private void store(String userId, String sessionKey, String authKey, String displayName) {
        AccountInfo account = new AccountInfo();
        account.userId = userId == null ? "" : userId;
        account.sessionKey = sessionKey == null ? "" : sessionKey;
        account.authKey = authKey == null ? "" : authKey;
        account.displayName = displayName == null ? "" : displayName;
        account.status = 1;
        AppState.userInfo = account;
        AppActions.saveAccount(this);
    }

    private void finishWith(String returnCode) {
        Intent data = new Intent();
        if (returnCode != null) data.putExtra(EXTRA_RETURN_CODE, returnCode);
        setResult(RESULT_OK, data);
        finish();
    }
}
