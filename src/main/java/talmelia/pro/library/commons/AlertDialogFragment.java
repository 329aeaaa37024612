package talmelia.pro.library.commons;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Message, confirm and layout alerts. Shown with show(transaction, "alert:<id>"); every button
 * reports to listener (or to the activity, when it implements ActivityCallbacks) through
 * onAlertAction(tag, isMainBtn, text), then the dialog closes (and the activity finishes, for
 * alerts made with finishActivityOnClose).
 * The negative button of a confirm alert is the main button (isMainBtn true); the lone OK
 * button, the positive button and the buttons inside a layout are not (alerts 10-13 and 93 go on
 * from their OK). A layout button
 * reports "embeddedButton:<view id>", or its String tag when it has one ("msg:…",
 * "postUsingIPLocation").
 */
public class AlertDialogFragment extends DialogFragment {
    static final String ARG_TITLE = "title";
    static final String ARG_MESSAGE = "message";
    static final String ARG_LAYOUT = "layout";
    static final String ARG_POSITIVE = "positive";
    static final String ARG_NEGATIVE = "negative";
    static final String ARG_FINISH = "finish";

    /** Explicit callback target; when null, the activity is used if it implements ActivityCallbacks. */
    public ActivityCallbacks listener;

    public static AlertDialogFragment newInstance(String title, String message, boolean cancelable,
                                                  boolean finishActivityOnClose) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_FINISH, finishActivityOnClose);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    public static AlertDialogFragment newInstance(String title, int layoutRes, boolean cancelable,
                                                  boolean finishActivityOnClose) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(layoutArgs(title, layoutRes, finishActivityOnClose));
        fragment.setCancelable(cancelable);
        return fragment;
    }

    /** Two buttons; an empty negativeText leaves only the positive one. */
    public static AlertDialogFragment newConfirmInstance(String title, String msg, String positiveText,
                                                         String negativeText) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, msg);
        args.putString(ARG_POSITIVE, positiveText);
        args.putString(ARG_NEGATIVE, negativeText);
        fragment.setArguments(args);
        return fragment;
    }

    static Bundle layoutArgs(String title, int layoutRes, boolean finishActivityOnClose) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_LAYOUT, layoutRes);
        args.putBoolean(ARG_FINISH, finishActivityOnClose);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int pad = AppState.dpToPx(16);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        String title = args.getString(ARG_TITLE, "");
        if (title != null && title.length() > 0) {
            TextView titleView = new TextView(getActivity());
            titleView.setText(title);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextSize(18);
            titleView.setPadding(0, 0, 0, pad / 2);
            root.addView(titleView);
        }

        int layoutRes = args.getInt(ARG_LAYOUT, 0);
        if (layoutRes != 0) {
            View content = inflater.inflate(layoutRes, root, false);
            root.addView(content);
            wireEmbeddedButtons(content);
            return root;
        }

        String message = args.getString(ARG_MESSAGE, "");
        if (message != null && message.length() > 0) {
            TextView messageView = new TextView(getActivity());
            messageView.setText(message);
            messageView.setTextSize(16);
            root.addView(messageView);
        }

        LinearLayout buttons = new LinearLayout(getActivity());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(0, pad, 0, 0);
        root.addView(buttons);
        String positive = args.getString(ARG_POSITIVE);
        if (positive == null) {
            addButton(buttons, "OK", false);
        } else {
            String negative = args.getString(ARG_NEGATIVE, "");
            if (negative != null && negative.length() > 0) {
                addButton(buttons, negative, true);
            }
            addButton(buttons, positive, false);
        }
        return root;
    }

    private void addButton(LinearLayout bar, final String text, final boolean isMainBtn) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(isMainBtn, text);
            }
        });
        bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    // every Button inside the layout reports its tag (when it is a String) or "embeddedButton:<id>"
    void wireEmbeddedButtons(View view) {
        if (view instanceof Button) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    onButton(false, tag instanceof String ? (String) tag : "embeddedButton:" + v.getId());
                }
            });
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                wireEmbeddedButtons(group.getChildAt(i));
            }
        }
    }

    void onButton(boolean isMainBtn, CharSequence text) {
        FragmentActivity activity = getActivity();
        ActivityCallbacks callback = listener;
        if (callback == null && activity instanceof ActivityCallbacks) {
            callback = (ActivityCallbacks) activity;
        }
        String tag = getTag();
        if (callback != null) {
            callback.onAlertAction(tag == null ? "" : tag, isMainBtn, text);
        }
        dismissAllowingStateLoss();
        if (activity != null && getArguments() != null && getArguments().getBoolean(ARG_FINISH, false)) {
            activity.finish();
        }
    }
}
