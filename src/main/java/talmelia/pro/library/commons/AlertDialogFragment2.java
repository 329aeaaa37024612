package talmelia.pro.library.commons;

/**
 * Alert that shows a layout resource (alerts 515 and 717); its buttons report through
 * onAlertAction as in AlertDialogFragment ("embeddedButton:<view id>", or the button's String
 * tag such as "msg:<text>").
 */
public class AlertDialogFragment2 extends AlertDialogFragment {

    public static AlertDialogFragment2 newInstance(int layoutRes) {
        AlertDialogFragment2 fragment = new AlertDialogFragment2();
        fragment.setArguments(layoutArgs("", layoutRes, false));
        return fragment;
    }
}
