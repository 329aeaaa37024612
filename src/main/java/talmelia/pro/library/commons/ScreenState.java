package talmelia.pro.library.commons;

/**
 * Declared by the main screen (field screenState); it has no members.
 */
public class ScreenState {
}
