/*
 * Mutable holder for the signed-in account. AppActions.saveAccount and loadAll copy it field by
 * field under the same key names.
 */
package talmelia.pro.library.account;

/**
 * The signed-in account, held in AppState.userInfo. All strings are "" when nobody is signed in.
 */
public class AccountInfo {
    public String userId = "";
    // the s= value of /dt/cd.x
    public String sessionKey = "";
    // the k= value of /dt/r1d.x and /a/f.x
    public String authKey = "";
    // 1 = active account
    public int status = 0;
    public String displayName = "";

    public String getDisplayName() {
        return displayName;
    }

    public String displayName() {
        return displayName;
    }

    // signed in = user id and auth key both known
    public boolean isSignedIn() {
        // sessionKey and status are not consulted, so an account with status 0 still counts as
        // signed in.
        return userId.length() != 0 && authKey.length() != 0;
    }
}
