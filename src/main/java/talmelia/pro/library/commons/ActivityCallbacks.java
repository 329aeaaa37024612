/*
 * The single callback through which AlertDialogFragment.onButton reports every button press, just
 * before the dialog dismisses itself. A null fragment tag arrives as an empty string.
 */
package talmelia.pro.library.commons;

/**
 * Implemented by the screens that show AlertDialogFragment / LayoutAlertDialogFragment.
 * tag is the fragment tag ("alert:<id>"); isMainBtn is true only for the main (OK / dismiss /
 * negative) button; btnText is the button text, or "embeddedButton:<view id>" for a button of a
 * layout alert (or that button's String tag, when it has one).
 */
public interface ActivityCallbacks {
    void onAlertAction(String tag, boolean isMainBtn, CharSequence btnText);
}
