/*
 * Builds an AlertDialogFragment whose arguments come from the inherited layoutArgs with an empty
 * first argument, the given layout resource and false; all dialog behaviour is inherited.
 */
package talmelia.pro.library.commons;

/**
 * Alert that shows a layout resource (alerts 515 and 717); its buttons report through
 * onAlertAction as in AlertDialogFragment ("embeddedButton:<view id>", or the button's String
 * tag such as "msg:<text>").
 */
public class LayoutAlertDialogFragment extends AlertDialogFragment {

    public static LayoutAlertDialogFragment newInstance(int layoutRes) {
        LayoutAlertDialogFragment fragment = new LayoutAlertDialogFragment();
        fragment.setArguments(layoutArgs("", layoutRes, false));
        return fragment;
    }
}
