/*
 * Plain mutable record of one saved search. AppActions.saveSavedSearches and loadAll copy every
 * field to and from a JSON object under the same key names.
 */
package talmelia.pro.library;

/** A saved search, or a notifier (notify == true). */
public class AlertHelper {

    // ListingInfo.toQueryString(), read back with new ListingInfo(query)
    public String query = "";
    public String title = "";
    public boolean notify;
    // milliseconds
    public long createdAt;
    public long lastCheckedAt;
    public long lastNotifiedAt;
    public int newCount;
    public int unreadCount;
    public String lastPostingId = "";
    public String note = "";
}
