/*
 * Keeps AppState's persistent fields in one private SharedPreferences file. loadAll copies every
 * stored value into AppState's static fields, and each save method writes one group back with
 * apply, which updates the in-memory preferences at once and writes to disk later. Maps travel as
 * JSON object strings through readMap and writeMap, saved searches and locations as JSON arrays,
 * and doubles as their raw long bits. Load and save must agree on key names; a key renamed on only
 * one side reads its default on the next start.
 */
package talmelia.pro.library.commons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import talmelia.pro.library.AlertHelper;
import talmelia.pro.library.CProListingDisplay;
import talmelia.pro.library.CategorySelection;
import talmelia.pro.library.MapPoint;
import talmelia.pro.library.R;
import talmelia.pro.library.account.AccountInfo;

/**
 * Persistence of AppState (one SharedPreferences file; AppState.initialize loads it through
 * loadAll) and a few app actions.
 */
public class AppActions {
    /**
     * Every key in this class lives in this one file, so the same key name used by two methods is
     * the same stored value, as with deviceToken, userAgent and crSetting.
     */
    static final String PREFS = "app_state";

    /** The visible map bounds after the last camera change (setVisibleBounds). */
    public static LatLngBounds visibleBounds;

    /**
     * getSharedPreferences returns the same cached instance for the same name, so calling this for
     * every read and write does not reopen the file.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- loading ----

    /** Everything the save calls persist (called by AppState.initialize). */
    static void loadAll(Context context) {
        SharedPreferences p = prefs(context);
        // A fresh AccountInfo replaces AppState.userInfo rather than updating it, so references
        // taken before loading keep the old object.
        AccountInfo account = new AccountInfo();
        account.userId = p.getString("userId", "");
        account.sessionKey = p.getString("sessionKey", "");
        account.authKey = p.getString("authKey", "");
        account.status = p.getInt("status", 0);
        account.displayName = p.getString("displayName", "");
        AppState.userInfo = account;

        AppState.savedLocations = new ArrayList<MapPoint>();
        try {
            // A missing key parses as an empty array. Corrupt JSON, or an entry missing lat, lon
            // or name, throws into the empty catch, and only the points read before it are kept.
            JSONArray locations = new JSONArray(p.getString("savedLocations", "[]"));
            for (int i = 0; i < locations.length(); i++) {
                JSONObject o = locations.getJSONObject(i);
                AppState.savedLocations.add(new MapPoint(o.getDouble("lat"), o.getDouble("lon"), o.getString("name")));
            }
        } catch (Exception ignored) {
        }
        // readMap always returns a map, empty when the key is absent or unparsable, so these
        // AppState maps are never null after loading.
        AppState.favorites = readMap(p, "favorites");
        AppState.pendingFavoriteChanges = readMap(p, "pendingFavoriteChanges");
        AppState.savedSearches = new ArrayList<AlertHelper>();
        try {
            JSONArray searches = new JSONArray(p.getString("savedSearches", "[]"));
            for (int i = 0; i < searches.length(); i++) {
                JSONObject o = searches.getJSONObject(i);
                AlertHelper helper = new AlertHelper();
                // The opt getters supply "", false or 0 for missing fields, so an entry lacking
                // some fields still loads; only a non-object element ends the loop.
                helper.query = o.optString("query");
                helper.title = o.optString("title");
                helper.notify = o.optBoolean("notify");
                helper.createdAt = o.optLong("createdAt");
                helper.lastCheckedAt = o.optLong("lastCheckedAt");
                helper.lastNotifiedAt = o.optLong("lastNotifiedAt");
                helper.newCount = o.optInt("newCount");
                helper.unreadCount = o.optInt("unreadCount");
                helper.lastPostingId = o.optString("lastPostingId");
                helper.note = o.optString("note");
                AppState.savedSearches.add(helper);
            }
        } catch (Exception ignored) {
        }
        // defaultSearch supplies the pair object, and both halves are then overwritten from
        // storage with their stored defaults when nothing was saved.
        AppState.currentSearch = AppState.defaultSearch();
        AppState.currentSearch.category = new CategorySelection(
                p.getString("categoryName", "All For Sale"), p.getString("categoryCode", "sss"));
        AppState.currentSearch.subcategory = new CategorySelection(
                p.getString("subcategoryName", "All For Sale"), p.getString("subcategoryCode", "sss"));
        AppState.adultContentAllowed = p.getBoolean("adultContentAllowed", false);
        AppState.savedSettings = readMap(p, "savedSettings");

        AppState.pcEnabled = p.getBoolean("pcEnabled", false);
        AppState.passExpiry = p.getLong("passExpiry", 0);
        AppState.passCheckedAt = p.getLong("passCheckedAt", 0);
        AppState.cachedUserId = p.getString("cachedUserId", "");
        AppState.premiumEnabled = p.getBoolean("premiumEnabled", false);
        AppState.deviceToken = p.getString("deviceToken", "");
        AppState.lastDeviceReportTime = p.getLong("lastDeviceReportTime", 0);

        AppState.ratingCounter = p.getInt("ratingCounter", 0);
        AppState.ratingResponse = p.getInt("ratingResponse", 0);
        AppState.ratingPromptTime = p.getLong("ratingPromptTime", 0);
        AppState.ratingPromptShownAt = p.getLong("ratingPromptShownAt", 0);
        // Session stats and config state are loaded by their own public methods, which can also be
        // called alone to reread just those keys.
        loadSessionStats(context);
        AppState.listingViewCount = p.getInt("listingViewCount", 0);
        AppState.lastInterstitialTime = p.getLong("lastInterstitialTime", 0);
        AppState.userStars = p.getInt("userStars", 0);
        AppState.userRank = p.getInt("userRank", 0);
        AppState.userLevel = p.getString("userLevel", "");
        AppState.statusUserId = p.getString("statusUserId", "");
        AppState.statusCheckedAt = p.getLong("statusCheckedAt", 0);
        AppState.fiveStarHandled = p.getBoolean("fiveStarHandled", false);

        AppState.lastCheckedTimes = new HashMap<Integer, Long>();
        // Keys are stored as strings because JSON object keys must be strings. An entry whose key
        // is not an integer, or whose value is not a long, is skipped on its own without losing
        // the rest.
        for (Map.Entry<String, String> entry : readMap(p, "lastCheckedTimes").entrySet()) {
            try {
                AppState.lastCheckedTimes.put(Integer.valueOf(entry.getKey()), Long.valueOf(entry.getValue()));
            } catch (Exception ignored) {
            }
        }
        AppState.gpsCityName = p.getString("gpsCityName", "");
        // SharedPreferences has no double type, so coordinates are kept as their IEEE bit
        // patterns; the default 0 decodes to 0.0.
        AppState.gpsLatitude = Double.longBitsToDouble(p.getLong("gpsLatitude", 0));
        AppState.gpsLongitude = Double.longBitsToDouble(p.getLong("gpsLongitude", 0));

        AppState.userAgent = p.getString("userAgent", "");
        AppState.crSetting = p.getString("crSetting", "");
        AppState.remoteConfig = readMap(p, "remoteConfig");
        // This reads userAgent and crSetting again into the cached fields, so right after loading,
        // cachedUserAgent equals userAgent and cachedCrSetting equals crSetting.
        loadConfigState(context);
    }

    public static void loadSessionStats(Context context) {
        SharedPreferences p = prefs(context);
        AppState.sessionCount = p.getInt("sessionCount", 0);
        AppState.lastSessionPing = p.getLong("lastSessionPing", 0);
    }

    /** cachedUserAgent / cachedCrSetting are the UA: and CR: values of the last config reply. */
    public static void loadConfigState(Context context) {
        SharedPreferences p = prefs(context);
        AppState.cachedUserAgent = p.getString("userAgent", "");
        AppState.cachedCrSetting = p.getString("crSetting", "");
        // lastConfigFetch is stored as an int, unlike the other times here, which are longs.
        AppState.lastConfigFetch = p.getInt("lastConfigFetch", 0);
    }

    /** Recent searches as CSV of "query~~subCode" ("" if none). */
    public static String loadRecentSearches(Context context) {
        // The stored key is "recentSites", the same key saveRecentSearches writes.
        // SearchHistoryFragment splits the result on "," and "~~".
        return prefs(context).getString("recentSites", "");
    }

    // ---- saving ----

    /** Writes every persisted AppState value. */
    public static void saveSettings(Context context) {
        // pcEnabled, the pass times and cachedUserId are written only here; premiumEnabled and
        // deviceToken also have their own savers.
        prefs(context).edit()
                .putBoolean("pcEnabled", AppState.pcEnabled)
                .putLong("passExpiry", AppState.passExpiry)
                .putLong("passCheckedAt", AppState.passCheckedAt)
                .putString("cachedUserId", AppState.cachedUserId)
                .putBoolean("premiumEnabled", AppState.premiumEnabled)
                .putString("deviceToken", AppState.deviceToken)
                .apply();
        // Each call below opens its own editor and applies separately, so the groups are not
        // written as one atomic unit.
        saveAccount(context);
        saveSelection(context);
        saveFilters(context);
        saveFavorites(context);
        saveSavedSearches(context);
        saveLocations(context);
        saveGpsCity(context);
        saveRatingState(context);
        saveSessionStats(context);
        saveAdState(context);
        saveUserStatus(context);
        saveLastChecked(context);
        saveDeviceReportTime(context);
        saveConfigTime(context);
        saveUserAgent(context);
        saveRemoteConfig(context);
    }

    public static void saveAccount(Context context) {
        // With no account object, empty strings and status 0 are written, the same as a signed-out
        // account.
        AccountInfo account = AppState.userInfo != null ? AppState.userInfo : new AccountInfo();
        prefs(context).edit()
                .putString("userId", account.userId)
                .putString("sessionKey", account.sessionKey)
                .putString("authKey", account.authKey)
                .putInt("status", account.status)
                .putString("displayName", account.displayName)
                .apply();
    }

    /** The current search category pair and the adult-content answer. */
    public static void saveSelection(Context context) {
        // AppState.currentSearch and both of its selections must be non-null here.
        prefs(context).edit()
                .putString("categoryName", AppState.currentSearch.category.name)
                .putString("categoryCode", AppState.currentSearch.category.code)
                .putString("subcategoryName", AppState.currentSearch.subcategory.name)
                .putString("subcategoryCode", AppState.currentSearch.subcategory.code)
                .putBoolean("adultContentAllowed", AppState.adultContentAllowed)
                .apply();
    }

    /** The filter summary per main category (savedSettings). */
    public static void saveFilters(Context context) {
        writeMap(context, "savedSettings", AppState.savedSettings);
    }

    /** Sets and saves the filter state of the current main category ("0:0:0:0" = reset). */
    public static void saveFilterState(Context context, String state) {
        String code = AppState.currentSearch.category.code;
        // Example: with category code "" the state is stored under "sss", the key SettingsFragment
        // reads for an empty code. The whole map is then rewritten, not just this entry.
        AppState.savedSettings.put(code.length() == 0 ? "sss" : code, state);
        saveFilters(context);
    }

    public static void saveFavorites(Context context) {
        writeMap(context, "favorites", AppState.favorites);
        // The lock is the map itself, the same monitor clearCache takes, so clearCache cannot
        // empty it while it is being copied here. favorites is written without a lock.
        synchronized (AppState.pendingFavoriteChanges) {
            writeMap(context, "pendingFavoriteChanges", AppState.pendingFavoriteChanges);
        }
    }

    public static void saveSavedSearches(Context context) {
        JSONArray array = new JSONArray();
        // A put failure ends the loop, but the searches built so far are still written, replacing
        // the stored list.
        try {
            for (AlertHelper helper : AppState.savedSearches) {
                array.put(new JSONObject()
                        .put("query", helper.query)
                        .put("title", helper.title)
                        .put("notify", helper.notify)
                        .put("createdAt", helper.createdAt)
                        .put("lastCheckedAt", helper.lastCheckedAt)
                        .put("lastNotifiedAt", helper.lastNotifiedAt)
                        .put("newCount", helper.newCount)
                        .put("unreadCount", helper.unreadCount)
                        .put("lastPostingId", helper.lastPostingId)
                        .put("note", helper.note));
            }
        } catch (Exception ignored) {
        }
        prefs(context).edit().putString("savedSearches", array.toString()).apply();
    }

    public static void saveLocations(Context context) {
        JSONArray array = new JSONArray();
        try {
            for (MapPoint point : AppState.savedLocations) {
                // JSONObject.put rejects NaN or infinite coordinates with an exception; the loop
                // then stops, and only the earlier points are saved.
                array.put(new JSONObject().put("lat", point.latitude).put("lon", point.longitude)
                        .put("name", point.name));
            }
        } catch (Exception ignored) {
        }
        // The whole list is rewritten each time, so a point removed from AppState.savedLocations
        // and then saved is gone from storage too.
        prefs(context).edit().putString("savedLocations", array.toString()).apply();
    }

    public static void saveGpsCity(Context context) {
        // Coordinates are stored as raw long bits, matching the longBitsToDouble reads in loadAll,
        // so they come back bit for bit.
        prefs(context).edit()
                .putString("gpsCityName", AppState.gpsCityName)
                .putLong("gpsLatitude", Double.doubleToLongBits(AppState.gpsLatitude))
                .putLong("gpsLongitude", Double.doubleToLongBits(AppState.gpsLongitude))
                .apply();
    }

    public static void saveRatingState(Context context) {
        prefs(context).edit()
                .putInt("ratingCounter", AppState.ratingCounter)
                .putInt("ratingResponse", AppState.ratingResponse)
                .putLong("ratingPromptTime", AppState.ratingPromptTime)
                .putLong("ratingPromptShownAt", AppState.ratingPromptShownAt)
                .apply();
    }

    public static void saveSessionStats(Context context) {
        prefs(context).edit()
                .putInt("sessionCount", AppState.sessionCount)
                .putLong("lastSessionPing", AppState.lastSessionPing)
                .apply();
    }

    public static void saveAdState(Context context) {
        prefs(context).edit()
                .putInt("listingViewCount", AppState.listingViewCount)
                .putLong("lastInterstitialTime", AppState.lastInterstitialTime)
                .apply();
    }

    public static void saveUserStatus(Context context) {
        prefs(context).edit()
                .putInt("userStars", AppState.userStars)
                .putInt("userRank", AppState.userRank)
                .putString("userLevel", AppState.userLevel)
                .putString("statusUserId", AppState.statusUserId)
                .putLong("statusCheckedAt", AppState.statusCheckedAt)
                .putBoolean("fiveStarHandled", AppState.fiveStarHandled)
                .apply();
    }

    public static void saveLastChecked(Context context) {
        // Integer keys and Long values are converted to strings for writeMap; loadAll parses them
        // back and skips any entry that fails.
        HashMap<String, String> map = new HashMap<String, String>();
        for (Map.Entry<Integer, Long> entry : AppState.lastCheckedTimes.entrySet()) {
            map.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        writeMap(context, "lastCheckedTimes", map);
    }

    public static void saveDeviceReportTime(Context context) {
        // deviceToken is also written by saveSettings; both write the current AppState value to
        // the same key.
        prefs(context).edit()
                .putLong("lastDeviceReportTime", AppState.lastDeviceReportTime)
                .putString("deviceToken", AppState.deviceToken)
                .apply();
    }

    public static void saveConfigTime(Context context) {
        prefs(context).edit().putInt("lastConfigFetch", AppState.lastConfigFetch).apply();
    }

    public static void savePremium(Context context) {
        prefs(context).edit().putBoolean("premiumEnabled", AppState.premiumEnabled).apply();
    }

    public static void saveRecentSearches(Context context, String csv) {
        // csv is stored verbatim; this method neither builds nor trims the list.
        prefs(context).edit().putString("recentSites", csv).apply();
    }

    /** The UA: and CR: values of the config reply. */
    public static void saveUserAgent(Context context) {
        prefs(context).edit()
                .putString("userAgent", AppState.userAgent)
                .putString("crSetting", AppState.crSetting)
                .apply();
    }

    public static void saveRemoteConfig(Context context) {
        writeMap(context, "remoteConfig", AppState.remoteConfig);
    }

    /** This install's own random id (made once). */
    static String installId(Context context) {
        SharedPreferences p = prefs(context);
        String id = p.getString("installId", "");
        // An empty stored id counts as none: a random UUID is generated, stored and returned.
        // apply updates the in-memory preferences immediately, so a second call gets the same id
        // even before the disk write.
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            p.edit().putString("installId", id).apply();
        }
        return id;
    }

    static HashMap<String, String> readMap(SharedPreferences p, String key) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            // An absent key parses as "{}" and yields an empty map; corrupt JSON leaves the map
            // empty.
            JSONObject o = new JSONObject(p.getString(key, "{}"));
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                map.put(k, o.getString(k));
            }
        } catch (Exception ignored) {
        }
        return map;
    }

    static void writeMap(Context context, String key, Map<String, String> map) {
        // The map is copied into a new HashMap before serializing, so the JSON is built from that
        // copy and the caller's map is left untouched.
        prefs(context).edit().putString(key, new JSONObject(new HashMap<String, String>(map)).toString()).apply();
    }

    // ---- actions ----

    /**
     * The signed-in account changed: drops the per-user caches and remembers the new user id.
     * The caller saves.
     */
    public static void clearCache() {
        // Only in-memory state is reset. Unless a save follows, the previous user's favorites and
        // status reload on the next start.
        AppState.favorites.clear();
        synchronized (AppState.pendingFavoriteChanges) {
            AppState.pendingFavoriteChanges.clear();
        }
        AppState.unreadConversations.clear();
        AppState.lastCheckedTimes.clear();
        AppState.userStars = 0;
        AppState.userRank = 0;
        AppState.userLevel = "";
        AppState.statusUserId = "";
        AppState.statusCheckedAt = 0;
        AppState.fiveStarHandled = false;
        AppState.passExpiry = 0;
        AppState.passCheckedAt = 0;
        // userInfo is read at call time, so the new account must already be in AppState.userInfo;
        // with no account, cachedUserId becomes "".
        AppState.cachedUserId = AppState.userInfo != null ? AppState.userInfo.userId : "";
    }

    /** "sub (cat)"; just one of them when the other is empty or the same. */
    public static String formatCategoryLabel(String subName, String catName) {
        // Examples: ("Bikes", "For Sale") gives "Bikes (For Sale)", ("", "For Sale") gives "For
        // Sale", ("Sale", "Sale") gives "Sale", and (null, null) gives "".
        if (subName == null || subName.length() == 0) return catName == null ? "" : catName;
        if (catName == null || catName.length() == 0 || catName.equals(subName)) return subName;
        return subName + " (" + catName + ")";
    }

    /** Opens the listing at url (request 9011) and marks it visited. */
    public static void openPosting(String url, Activity activity, boolean isCached, boolean forResult) {
        // The visit is keyed by url with AppState.currentTime, replacing any earlier time for the
        // same url.
        AppState.visitedListings.put(url, AppState.currentTime());
        // The listing list is replaced by a one-element list, which iListing 0 below indexes;
        // whatever list was set before is discarded.
        AppState.listingUrls = new ArrayList<String>(Arrays.asList(url));
        Intent intent = new Intent(activity, CProListingDisplay.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if a listing display is already in the task, the
        // activities above it are closed instead of another copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("iListing", 0);
        intent.putExtra("isCached", isCached);
        if (forResult) {
            // Only this path delivers the listing screen's result back to the caller under request
            // 9011.
            activity.startActivityForResult(intent, 9011);
        } else {
            activity.startActivity(intent);
        }
    }

    /** The device moved without needing a new place name: save it and tell the app. */
    public static void onLocationUpdated(Context context) {
        saveGpsCity(context);
        // Context.sendBroadcast is a system-wide broadcast, unlike the local one
        // SearchHistoryFragment sends, so receivers for "GPSCityNamed" must be registered through
        // a Context, not through LocalBroadcastManager.
        context.sendBroadcast(new Intent("GPSCityNamed"));
    }

    /** First time at five stars: the rating prompt is queued for the next check. */
    public static void onFiveStars(Context context) {
        // Only the flag is set; nothing is shown or saved here.
        AppState.pendingPrompt = true;
    }

    /** Shows the queued prompt: the rating alert (22). */
    public static void showPendingPrompt(Activity activity) {
        // Returns silently when the activity cannot host a support-library fragment.
        if (!(activity instanceof androidx.fragment.app.FragmentActivity)) return;
        AppState.alertTime = AppState.currentTime();
        // ratingPromptShownAt is saved before showing, so the prompt counts as shown even if show
        // throws and the catch swallows it. alertTime is set in memory only.
        AppState.ratingPromptShownAt = System.currentTimeMillis();
        saveRatingState(activity);
        try {
            // The rating layout's Buttons report through onAlertAction with the tag "alert:22";
            // the alert is cancelable and does not finish the activity.
            AlertDialogFragment.newInstance("", R.layout.dialog_rating, true, false)
                    .show(((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                            .beginTransaction(), "alert:22");
        } catch (Exception ignored) {
        }
    }

    /** Keeps the visible map bounds after a camera change. */
    public static void setVisibleBounds(Activity activity, LatLngBounds bounds) {
        visibleBounds = bounds;
    }

    /** End of a screen reset: persists the state. */
    public static void saveState(Activity activity) {
        // Every group is persisted through saveSettings; the activity serves only as the Context.
        saveSettings(activity);
    }
}
