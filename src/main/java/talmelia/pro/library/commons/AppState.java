/*
 * Holds the app's process-wide state as public static fields that the screens read and write
 * directly, along with static helpers that work on that state. initialize sets appContext, fills
 * the fields from what AppActions persisted, records the screen size in dp and picks the
 * typefaces. Only after all of that does it set initialized. Sign-out, launch counting and config
 * loading change fields and then call an AppActions save method, so the change outlives the
 * process. The other helpers clamp parsed numbers, look up category names in static tables, build
 * sign-in intents, read the remote config and handle small UI chores.
 */
package talmelia.pro.library.commons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import image.fetch.ImageFetcher;
import talmelia.pro.library.AlertHelper;
import talmelia.pro.library.CategoryPair;
import talmelia.pro.library.CategorySelection;
import talmelia.pro.library.MapPoint;
import talmelia.pro.library.R;
import talmelia.pro.library.account.AccountInfo;
import talmelia.pro.library.account.Messaging;
import talmelia.pro.library.account.SignIn;

/**
 * Static app state shared by the screens, plus small static helpers (time, parsing, dp, sign-in,
 * links, hosts). initialize(Context) loads what the AppActions save calls persist.
 */
public class AppState {

    // ---- hosts: every one comes from the system property talmelia.server (host:port) ----
    static final String SERVER = System.getProperty("talmelia.server", "localhost:8443");
    /**
     * All host fields start as the same host:port, read once when the class loads. A later change
     * to the talmelia.server property does not reach them, but they are plain public fields and
     * can be reassigned.
     */
    public static String serverHost = SERVER;
    public static String apiHost = SERVER;
    public static String passHost = SERVER;
    public static String messagingHost = SERVER;
    public static String newsHost = SERVER;
    public static String configHost = SERVER;
    // listing search (POST)
    public static String searchUrl = "https://" + SERVER + "/sr/search.x";

    // ---- account ----
    public static AccountInfo userInfo = new AccountInfo();

    // ---- search category and filters ----
    public static CategoryPair currentSearch = defaultSearch();
    // "<catCode> :: <catName>" -> entries "<subCode> :: <subName>"
    public static HashMap<String, ArrayList<String>> subcategoryLists = new HashMap<String, ArrayList<String>>();
    // filter summary per main category code
    public static HashMap<String, String> savedSettings = new HashMap<String, String>();
    public static String currentSearchMode = "";
    public static String defaultSearchMode = "";
    public static String resetSearchMode = "";

    // ---- locations ----
    public static ArrayList<MapPoint> savedLocations = new ArrayList<MapPoint>();
    public static int selectedIndex = 0;
    public static boolean savedSearchActive = false;
    public static int searchSelectedIndex = 0;
    public static boolean extraRowHidden = false;

    // ---- dating, pass and adult gates ----
    public static boolean pcEnabled = false;
    public static boolean datingPromptDisabled = false;
    /**
     * Epoch seconds, compared with currentTime() in hasDatingAccess; 0 means no running pass.
     * signOut puts this and passCheckedAt back to 0.
     */
    public static long passExpiry = 0;
    public static long passCheckedAt = 0;
    public static boolean syncEnabled = true;
    public static long lastSyncTime = 0;
    // hourly throttle of the pass check (fetchCategoriesIfStale); lastSyncTime is the favourites sync's
    public static long lastSyncCheck = 0;
    public static boolean adultContentAllowed = false;
    public static boolean premiumEnabled = false;
    public static boolean isLocked = false;

    // ---- favourites and their sync queue (id -> "UPDATE:<entry>" / "DELETE:<id>") ----
    public static HashMap<String, String> favorites = new HashMap<String, String>();
    public static HashMap<String, String> pendingFavoriteChanges = new HashMap<String, String>();

    // ---- news carousel, stories, messages ----
    public static ArrayList<CarouselItem> carouselItems = new ArrayList<CarouselItem>();
    public static long lastListingsFetch = 0;
    public static long lastStoriesFetch = 0;
    public static long lastUnreadFetch = 0;
    public static HashMap<Integer, Long> lastCheckedTimes = new HashMap<Integer, Long>();
    public static HashMap<String, Integer> unreadConversations = new HashMap<String, Integer>();
    public static boolean messagingReady = false;
    // separator (regex) of the "msg_components" fields of MessageReceived
    public static String fieldSeparator = "\\|";

    // ---- search text, saved searches, "interested in" ----
    public static String searchQuery = "";
    public static String searchTitle = "";
    public static String interestedSite = "";
    public static String interestedSubcategory = "";
    public static String interestedListings = "";
    public static ArrayList<AlertHelper> savedSearches = new ArrayList<AlertHelper>();
    public static String pendingUrl = "";
    public static ArrayList<String> listingUrls = new ArrayList<String>();
    // keyed by listing URL
    public static HashMap<String, String> savedListings = new HashMap<String, String>();
    // listing URL -> time opened (s)
    public static HashMap<String, Long> visitedListings = new HashMap<String, Long>();

    // ---- device location ----
    public static double gpsLatitude = 0;
    public static double gpsLongitude = 0;
    public static String gpsCityName = "";
    // 1 = GPS
    public static int locationSource = 0;
    public static double ipLatitude = 0;
    public static double ipLongitude = 0;
    public static String ipLocationName = "";
    // city -> "lat\tlon\tregion"
    public static HashMap<String, String> cityCoordinates = new HashMap<String, String>();
    public static String deviceToken = "";
    public static long lastDeviceReportTime = 0;

    // ---- rating prompt ----
    public static int ratingCounter = 0;
    // 0 = ask again, -1 = never/no, 1 = rated
    public static int ratingResponse = 0;
    public static long ratingPromptTime = 0;
    public static long ratingPromptShownAt = 0;
    public static long lastRatingCheckTime = 0;
    public static boolean pendingPrompt = false;
    // 1 = requestReview, 2 = shareViaChooser, -1 = none
    public static int pendingAction = -1;

    // ---- session, ad and user status counters ----
    public static int sessionCount = 0;
    public static long lastSessionPing = 0;
    public static int lastSessionTime = 0;
    public static int listingViewCount = 0;
    public static long lastInterstitialTime = 0;
    public static int userStars = 0;
    public static int userRank = 0;
    public static String userLevel = "";
    public static String statusUserId = "";
    public static long statusCheckedAt = 0;
    public static boolean fiveStarHandled = false;
    public static long lastAccountCheck = 0;
    public static long lastAccountSync = 0;
    public static String cachedUserId = "";
    public static long lastUpdateCheckTime = 0;
    public static long alertTime = 0;

    // ---- remote config ----
    public static String cachedUserAgent = "";
    public static String cachedCrSetting = "";
    public static int lastConfigFetch = 0;
    public static String userAgent = "";
    public static String crSetting = "";
    public static HashMap<String, String> remoteConfig = new HashMap<String, String>();

    // ---- typefaces (system typefaces; set by initialize) ----
    public static Typeface typeface;
    public static Typeface altTypeface;
    public static Typeface inputTypeface;
    public static Typeface favoriteTypeface;
    public static Typeface defaultTypeface;

    // ---- misc UI and app flags ----
    public static boolean initialized = false;
    public static boolean mainScreenShown = false;
    // screen size in dp
    public static int screenWidth = 0;
    /**
     * Both stay 0 until initialize has run; each is the pixel size divided by density, rounded.
     */
    public static int screenHeight = 0;
    public static boolean offersEnabled = false;
    public static boolean hideListingTags = false;
    public static String genderSelf = "";
    public static String genderOther = "";
    public static String shareMessage = "";
    public static String iphoneAppLink = "";
    public static String iphoneSmsLink = "";
    // the activity currently in front (start/bind register it, clearIfCurrent drops it)
    public static final ActivityTracker sessionTracker = new ActivityTracker();

    /**
     * Holds the application context when there is one, so the stored reference does not keep a
     * screen alive. It is null until initialize; dpToPx falls back to the system metrics, while
     * downloadBitmap and getDeviceCode pass it on as it is.
     */
    static Context appContext;
    /**
     * The last activity counted by finishStartup; the reference is weak so a finished activity can
     * still be collected.
     */
    private static WeakReference<Activity> lastStartup = new WeakReference<Activity>(null);

    /**
     * Remembers one activity through a weak reference, so it never keeps a destroyed screen in
     * memory; current() then returns null.
     */
    public static class ActivityTracker {
        private WeakReference<Activity> current = new WeakReference<Activity>(null);

        public void start(Activity activity) {
            // A later start simply replaces the earlier activity; no stack of activities is kept.
            current = new WeakReference<Activity>(activity);
        }

        public void clearIfCurrent(Activity activity) {
            // The comparison is by identity, so an older activity stopping after a newer one has
            // started does not wipe out the newer registration.
            if (current.get() == activity) current = new WeakReference<Activity>(null);
        }

        public Activity current() {
            return current.get();
        }
    }

    /**
     * Builds new objects on each call, with category and subcategory both set to the main
     * category, so resetting currentSearch never shares instances with an earlier search.
     */
    static CategoryPair defaultSearch() {
        CategoryPair pair = new CategoryPair();
        pair.category = new CategorySelection("All For Sale", "sss");
        pair.subcategory = new CategorySelection("All For Sale", "sss");
        return pair;
    }

    // ---- start-up ----

    /** Loads the persisted state, the screen size and the typefaces, then sets initialized. */
    public static void initialize(Context context) {
        // appContext is set before AppActions.loadAll so that helpers called during or after the
        // load already have a context.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppActions.loadAll(appContext);
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        // Example: 1080 px wide at density 2.625 gives 411.4, stored as 411 dp.
        screenWidth = Math.round(metrics.widthPixels / metrics.density);
        screenHeight = Math.round(metrics.heightPixels / metrics.density);
        typeface = Typeface.MONOSPACE;
        altTypeface = Typeface.SANS_SERIF;
        inputTypeface = Typeface.DEFAULT;
        favoriteTypeface = Typeface.DEFAULT_BOLD;
        defaultTypeface = Typeface.DEFAULT;
        // Only becomes true once every step above has run.
        initialized = true;
    }

    /** Last start-up step: counts one launch of each new main screen for the rating prompt. */
    public static void finishStartup(Activity activity) {
        // The same activity instance calling again, for example on another resume, is not counted
        // twice. A recreated activity is a new instance and counts again. Once the old one has
        // been collected the reference yields null and matches nothing.
        if (lastStartup.get() == activity) return;
        lastStartup = new WeakReference<Activity>(activity);
        ratingCounter++;
        // The counter is saved at once, so a launch counted here survives the process ending.
        AppActions.saveRatingState(activity);
    }

    /** Registers the activity in front (from onResumeFragments). */
    public static void bind(Activity activity) {
        sessionTracker.start(activity);
    }

    // ---- time, sizes, parsing ----

    /** Epoch seconds. */
    public static long currentTime() {
        // Integer division truncates, so 1999 ms gives 1 s.
        return System.currentTimeMillis() / 1000L;
    }

    public static int dpToPx(float dp) {
        // Before initialize has set appContext, the system metrics are used, which still carry the
        // device density. Example: 16 dp at density 2.625 is 42 px.
        DisplayMetrics metrics = appContext != null ? appContext.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }

    /** Unparsable -> def; otherwise clamped to [min, max]. */
    public static int parseIntInRange(String s, int def, int min, int max) {
        try {
            // Clamping happens after parsing, so "250" with min 0 and max 100 gives 100. A value
            // beyond int range, null or non-numeric text throws and yields def instead of being
            // clamped.
            return Math.max(min, Math.min(max, Integer.parseInt(s)));
        } catch (Exception e) {
            return def;
        }
    }

    public static long parseLongInRange(String s, long def, long min, long max) {
        try {
            // The same rule for longs: "-5" with min 0 gives 0, while null, text or a number too
            // large for a long gives def.
            return Math.max(min, Math.min(max, Long.parseLong(s)));
        } catch (Exception e) {
            return def;
        }
    }

    public static double parseDouble(String s, double def, double min, double max) {
        try {
            double value = Double.parseDouble(s);
            // NaN is checked because Math.max and Math.min would pass it through unclamped.
            // "Infinity" parses and is clamped to max.
            if (Double.isNaN(value)) return def;
            return Math.max(min, Math.min(max, value));
        } catch (Exception e) {
            return def;
        }
    }

    /** "key:value" lines (the /s/xr.x reply: s, r, l) -> map; the key ends at the first ':'. */
    public static HashMap<String, String> parseKeyValues(String text) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (text == null) return map;
        // Lines are split on \n only; a trailing \r is removed by the trim below.
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            // colon > 0 skips lines with no colon and lines that start with one, which would give
            // an empty key. Only the first colon splits, so "l:12:30" gives key l and value 12:30.
            // A repeated key keeps its last value.
            if (colon > 0) {
                map.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return map;
    }

    /**
     * The stories: payload of /st/ls.x: stories separated by ";", each
     * "<id>|<userId>|<name>|<time>|<hostInfo>|<title>", hostInfo being "<x>:<image host>".
     * Entries with fewer than five fields are skipped.
     */
    public static ArrayList<CommunityItem> parseStories(String payload) {
        ArrayList<CommunityItem> items = new ArrayList<CommunityItem>();
        if (payload == null) return items;
        for (String entry : payload.split(";")) {
            // String.split drops trailing empty fields, so "a|b|c|d|" has four fields and is
            // skipped like any entry with fewer than five. An entry with an empty id is skipped
            // too.
            String[] fields = entry.trim().split("\\|");
            if (fields.length < 5 || fields[0].length() == 0) continue;
            CommunityItem item = new CommunityItem();
            // Only the id (field 0) and hostInfo (field 4) are copied into the item.
            item.id = fields[0];
            item.hostInfo = fields[4];
            items.add(item);
        }
        return items;
    }

    /** URL-decodes a user name from unchecked_users; text that does not decode stays as it is. */
    public static String decodeText(String text) {
        try {
            // Besides %XX escapes, a '+' turns into a space; a malformed escape throws, and the
            // text is returned undecoded.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** Hands the text back unchanged: no decoder is part of this project. */
    public static String decodeString(String text, boolean flag) {
        return text;
    }

    public static String encodeForUrl(String text) {
        try {
            // Spaces become '+' and other reserved characters become UTF-8 %XX escapes; on an
            // exception the text is returned as given.
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // From Android N on, the flag form is used; FROM_HTML_MODE_LEGACY keeps the behaviour of
        // the older single-argument call below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /** Great-circle distance in km. */
    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // a is the haversine of the central angle, and 6371 km is the mean Earth radius. Example:
        // Portland to Seattle, using the cityCoordinates values, comes out at about 234 km.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static boolean hasGpsFix() {
        // Any coordinate more than 0.01 degrees from zero counts as a fix even when locationSource
        // is not 1. A position near 0,0 counts only with locationSource 1.
        return locationSource == 1 || Math.abs(gpsLatitude) > 0.01 || Math.abs(gpsLongitude) > 0.01;
    }

    private static final String[] US_STATES = {
            "Alabama", "AL", "Alaska", "AK", "Arizona", "AZ", "Arkansas", "AR", "California", "CA",
            "Colorado", "CO", "Connecticut", "CT", "Delaware", "DE", "District of Columbia", "DC",
            "Florida", "FL", "Georgia", "GA", "Hawaii", "HI", "Idaho", "ID", "Illinois", "IL",
            "Indiana", "IN", "Iowa", "IA", "Kansas", "KS", "Kentucky", "KY", "Louisiana", "LA",
            "Maine", "ME", "Maryland", "MD", "Massachusetts", "MA", "Michigan", "MI", "Minnesota", "MN",
            "Mississippi", "MS", "Missouri", "MO", "Montana", "MT", "Nebraska", "NE", "Nevada", "NV",
            "New Hampshire", "NH", "New Jersey", "NJ", "New Mexico", "NM", "New York", "NY",
            "North Carolina", "NC", "North Dakota", "ND", "Ohio", "OH", "Oklahoma", "OK", "Oregon", "OR",
            "Pennsylvania", "PA", "Rhode Island", "RI", "South Carolina", "SC", "South Dakota", "SD",
            "Tennessee", "TN", "Texas", "TX", "Utah", "UT", "Vermont", "VT", "Virginia", "VA",
            "Washington", "WA", "West Virginia", "WV", "Wisconsin", "WI", "Wyoming", "WY"};

    /** US state name -> two-letter code; anything else comes back unchanged. */
    public static String stateAbbreviation(String adminArea) {
        if (adminArea == null) return "";
        for (int i = 0; i < US_STATES.length; i += 2) {
            // Matching ignores case and surrounding spaces, so " texas " gives "TX". An unmatched
            // name such as "Ontario" comes back untrimmed, and null gives an empty string.
            if (US_STATES[i].equalsIgnoreCase(adminArea.trim())) return US_STATES[i + 1];
        }
        return adminArea;
    }

    // ---- categories ----

    private static final String[] MAIN_CATEGORIES = {
            "sss", "All For Sale", "ppp", "All Dating", "jjj", "All Jobs",
            "hhh", "All Housing", "ccc", "All Community", "bbb", "All Services"};

    // the server's category table: code, main category code ("" for a main category), name
    private static final String[] CATEGORIES = {
            "sss", "", "All For Sale", "cta", "sss", "Cars & Trucks", "fua", "sss", "Furniture",
            "ela", "sss", "Electronics", "bia", "sss", "Bicycles",
            "ppp", "", "All Dating", "dtp", "ppp", "Dating Search",
            "jjj", "", "All Jobs", "sof", "jjj", "Software", "ret", "jjj", "Retail", "trd", "jjj", "Skilled Trades",
            "hhh", "", "All Housing", "apa", "hhh", "Apartments", "roo", "hhh", "Rooms & Shares",
            "off", "hhh", "Office & Commercial",
            "ccc", "", "All Community", "eve", "ccc", "Events", "vol", "ccc", "Volunteers", "lof", "ccc", "Lost & Found",
            "bbb", "", "All Services", "cps", "bbb", "Computer Services", "hss", "bbb", "Household Services",
            "lbs", "bbb", "Lessons & Tutoring"};

    // subcategoryLists: "<main code> :: <main name>" -> the main category and its sub-categories, "<code> :: <name>"
    static {
        // entries always points at the list of the last main-category row seen. The table must
        // therefore start with a main row and list each main category before its subcategories, or
        // the add below would hit null.
        ArrayList<String> entries = null;
        for (int i = 0; i < CATEGORIES.length; i += 3) {
            // An empty second column marks a main category. It starts a new list and is also added
            // as the first entry of its own list.
            if (CATEGORIES[i + 1].isEmpty()) {
                entries = new ArrayList<String>();
                subcategoryLists.put(CATEGORIES[i] + " :: " + CATEGORIES[i + 2], entries);
            }
            // The middle column of a subcategory row is not read; placement follows table order.
            // Example: after "hhh", "", "All Housing", the row "apa", "hhh", "Apartments" adds
            // "apa :: Apartments" to the list keyed "hhh :: All Housing".
            entries.add(CATEGORIES[i] + " :: " + CATEGORIES[i + 2]);
        }
        // cityCoordinates: the cities the nearest-city search knows, name -> "latitude\tlongitude\tregion"
        cityCoordinates.put("Portland", "45.5152\t-122.6784\tOR");
        // Each value is latitude, longitude and region separated by tabs. Toronto carries a
        // province code, so the region is not always a US state.
        cityCoordinates.put("Seattle", "47.6062\t-122.3321\tWA");
        cityCoordinates.put("Denver", "39.7392\t-104.9903\tCO");
        cityCoordinates.put("Austin", "30.2672\t-97.7431\tTX");
        cityCoordinates.put("Toronto", "43.6532\t-79.3832\tON");
    }

    /** Main category code -> name ("" if unknown). */
    public static String getCategoryName(String catCode) {
        // The fixed main table is checked first; the keys of subcategoryLists are only the
        // fallback.
        for (int i = 0; i < MAIN_CATEGORIES.length; i += 2) {
            if (MAIN_CATEGORIES[i].equals(catCode)) return MAIN_CATEGORIES[i + 1];
        }
        for (String key : subcategoryLists.keySet()) {
            // Adding 4 skips the " :: " separator: key "jjj :: All Jobs" with catCode "jjj" gives
            // substring(7), which is "All Jobs".
            if (key.startsWith(catCode + " :: ")) return key.substring(catCode.length() + 4);
        }
        return "";
    }

    /** Subcategory name from subcategoryLists ("" if unknown). */
    public static String lookupSubcategoryName(String catCode, String subCode) {
        // Only the list under main category catCode is searched, and a main category is the first
        // entry of its own list. So ("hhh", "hhh") gives "All Housing" and ("hhh", "roo") gives
        // "Rooms & Shares".
        for (Map.Entry<String, ArrayList<String>> entry : subcategoryLists.entrySet()) {
            if (!entry.getKey().startsWith(catCode + " :: ")) continue;
            for (String sub : entry.getValue()) {
                if (sub.startsWith(subCode + " :: ")) return sub.substring(subCode.length() + 4);
            }
        }
        return "";
    }

    /** Header subtitle for the selected search category name. */
    public static String formatCategoryName(String name) {
        // Trims and folds runs of whitespace, so "  Cars   &  Trucks " becomes "Cars & Trucks".
        return name == null ? "" : name.trim().replaceAll("\\s+", " ");
    }

    /** Title of a saved search: its own title, else the name of its main category. */
    public static String formatChannelTitle(String catCode, String title) {
        // A null or empty title falls back to the category name, which is "" for an unknown code.
        if (title != null && title.length() > 0) return title;
        return getCategoryName(catCode);
    }

    /** Dating listings are open with a complete profile ("pc") or a running pass. */
    public static boolean hasDatingAccess() {
        // passExpiry is in epoch seconds like currentTime(). A pass ending 60 s from now grants
        // access; one ending exactly now does not, since the test is strictly greater.
        return pcEnabled || passExpiry > currentTime();
    }

    public static boolean isFavorite(String listingId) {
        // Only the presence of the id as a key counts; the stored value is not read.
        return favorites.containsKey(listingId);
    }

    // ---- sign-in ----

    /**
     * true when signed in. Otherwise opens the sign-in screen for request 9022 and returns false;
     * the screen answers with return_code signUpCode after a sign-up, loginCode after a log-in.
     */
    public static boolean requireSignIn(Activity activity, int signUpCode, int loginCode, String message) {
        // userInfo is a public field, so it is checked for null before isSignedIn is called.
        if (userInfo != null && userInfo.isSignedIn()) return true;
        Intent intent = new Intent(activity, SignIn.class);
        // Both return codes travel as strings. All sign-in requests share request code 9022, so
        // the caller tells sign-up from log-in by the returned code.
        intent.putExtra(SignIn.EXTRA_RETURN_CODE, String.valueOf(loginCode));
        intent.putExtra(SignIn.EXTRA_SIGNUP_RETURN_CODE, String.valueOf(signUpCode));
        intent.putExtra(SignIn.EXTRA_MESSAGE, message);
        activity.startActivityForResult(intent, 9022);
        return false;
    }

    /**
     * Only the log-in return code is set here, so the screen receives no sign-up code from this
     * call.
     */
    public static void showLogin(Activity activity, int returnCode, String message) {
        Intent intent = new Intent(activity, SignIn.class);
        intent.putExtra(SignIn.EXTRA_RETURN_CODE, String.valueOf(returnCode));
        intent.putExtra(SignIn.EXTRA_MESSAGE, message);
        activity.startActivityForResult(intent, 9022);
    }

    public static void showSignUp(Activity activity, int returnCode, String message) {
        Intent intent = new Intent(activity, SignIn.class);
        intent.putExtra(SignIn.EXTRA_SIGNUP_RETURN_CODE, String.valueOf(returnCode));
        intent.putExtra(SignIn.EXTRA_MESSAGE, message);
        // Unlike showLogin, this flags the screen to open in sign-up mode.
        intent.putExtra(SignIn.EXTRA_SIGN_UP, true);
        activity.startActivityForResult(intent, 9022);
    }

    /** Clears the account and saves; clearUserData also drops the per-user caches. */
    public static void signOut(Activity activity, boolean clearUserData) {
        // The account is replaced with an empty AccountInfo rather than null.
        userInfo = new AccountInfo();
        // The dating access (pc flag, day pass) belongs to the account signed out.
        pcEnabled = false;
        passExpiry = 0;
        passCheckedAt = 0;
        if (clearUserData) {
            // Per-user caches are dropped only on request; the account and dating fields above are
            // reset either way.
            AppActions.clearCache();
        }
        // Saving comes after every reset, so the persisted settings no longer hold the signed-out
        // account.
        AppActions.saveSettings(activity);
    }

    /** Adds the account (u, k) and the app version (v) to a request. */
    public static void addCommonParams(HashMap<String, String> params, Context context) {
        if (userInfo != null && userInfo.isSignedIn()) {
            // Credentials are added only for a signed-in account. Any u, k or v already in params
            // is overwritten by put.
            params.put("u", userInfo.userId);
            params.put("k", userInfo.authKey);
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails or versionName is null, v is left out and the request
            // goes ahead without it.
            if (info.versionName != null) params.put("v", info.versionName);
        } catch (Exception ignored) {
        }
    }

    // ---- hosts, links, images ----

    /** Host of a user's photos (/ff/<id>/…); every shard is served by the one server. */
    public static String imageHostFor(int userId) {
        // userId is not read; every id maps to SERVER.
        return SERVER;
    }

    public static Bitmap downloadBitmap(String url, int width, int height) {
        // Passes appContext, so this is meant for use after initialize has run.
        return ImageFetcher.fetch(url, appContext, width, height);
    }

    public static String androidAppLink(Context context) {
        // The store page address is built from the package name; androidSmsLink returns the same
        // string.
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /** Same store link, for the SMS text. */
    public static String androidSmsLink(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /** Device-specific promo code: derived only from this install's own random id, shown nowhere. */
    public static String getDeviceCode() {
        // %08x prints the int hash as eight lowercase hex digits, using two's complement for
        // negatives: a hash of 255 gives "000000ff" and -1 gives "ffffffff". The same install id
        // always yields the same code.
        return String.format("%08x", AppActions.installId(appContext).hashCode());
    }

    // ---- network checks ----

    /**
     * Background call: the remote config (/dx/Z.txt) line "latest_version:***:<versionCode>"
     * against the installed versionCode. Without that line (or reply) the app counts as up to date.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAppUpToDate(Context context) {
        // Reads the same config file that loadConfig parses; the first matching line decides the
        // result.
        String response = HttpUtil.get("https://" + configHost + "/dx/Z.txt");
        for (String line : response.split("\n")) {
            if (line.startsWith("latest_version:***:")) {
                // 19 is the length of "latest_version:***:". Text that is not a number becomes 0,
                // which every installed version passes.
                long latest = parseLongInRange(line.substring(19).trim(), 0, 0, Long.MAX_VALUE);
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    // versionCode is the deprecated int field, hence the suppression; a failed
                    // package lookup counts as up to date.
                    return info.versionCode >= latest;
                } catch (Exception e) {
                    return true;
                }
            }
        }
        return true;
    }

    /** Google Play services (com.google.android.gms) installed on the device. */
    public static boolean hasPlayServices(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Background: fetches https://configHost/dx/Z.txt; after the header line, UA: and CR: lines and
     * "key:***:value" pairs are kept, then saved.
     */
    public static void loadConfig(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = HttpUtil.get("https://" + configHost + "/dx/Z.txt");
                // A reply with no colon at all is treated as failed: nothing is changed or saved,
                // so the earlier values stay.
                if (!response.contains(":")) return;
                String[] lines = response.split("\n");
                // Starts at 1 so the header line is never parsed as a setting.
                for (int i = 1; i < lines.length; i++) {
                    String line = lines[i];
                    if (line.startsWith("UA:")) {
                        // Only the leading prefix is removed. A later line with the same prefix
                        // overwrites the earlier value.
                        userAgent = line.replaceAll("^UA:", "");
                    } else if (line.startsWith("CR:")) {
                        crSetting = line.replaceAll("^CR:", "");
                    } else if (line.startsWith("DB:") || line.startsWith("OA:") || line.startsWith("CA:")) {
                        // These prefixes are skipped before the generic test, so they never land
                        // in remoteConfig even if they contain :***:.
                        continue;
                    } else if (line.contains(":***:")) {
                        String[] pair = line.split(":\\*\\*\\*:");
                        // A line with more than one separator splits into three or more parts and
                        // is dropped. So is "key:***:", since split drops the trailing empty
                        // value.
                        if (pair.length == 2) remoteConfig.put(pair[0], pair[1]);
                    }
                }
                // Both saves run after the loop even when no line matched, writing back whatever
                // the fields then hold.
                AppActions.saveUserAgent(context);
                AppActions.saveRemoteConfig(context);
            }
        }).start();
    }

    /** Stats ping: local broadcast recordEvent with eventType = kind and eventCode = code. */
    public static void recordStat(Activity activity, int kind, int code) {
        // Both numbers are sent as strings. The broadcast stays inside this app's process and
        // reaches only receivers registered for recordEvent.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("recordEvent")
                .putExtra("eventType", String.valueOf(kind)).putExtra("eventCode", String.valueOf(code)));
    }

    // ---- UI helpers ----

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // The window token comes from the focused view, so with nothing focused the call does
        // nothing.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** true if an added fragment's tag starts with tagPrefix ("alert:"). */
    public static boolean isDialogShowing(FragmentActivity activity, String tagPrefix) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The null check guards against empty slots in the fragment list, and only fragments
            // still added count.
            if (fragment != null && fragment.isAdded() && fragment.getTag() != null
                    && fragment.getTag().startsWith(tagPrefix)) return true;
        }
        return false;
    }

    /** Closes the open alerts and the keyboard. */
    public static void dismissPopups(Activity activity) {
        hideKeyboard(activity);
        // Dialogs are found only through the support fragment manager, so any other activity just
        // gets the keyboard hidden.
        if (!(activity instanceof FragmentActivity)) return;
        // dismissAllowingStateLoss lets this run even after the activity has saved its state,
        // where a plain dismiss would throw. Dialogs not tagged alert: are left open.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.getTag() != null
                    && fragment.getTag().startsWith("alert:")) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    /** Runs a search with the search box's text (ENTER on the search field). */
    public static void startSearch(Activity activity) {
        View field = activity.findViewById(R.id.search_field);
        // If the layout has no search field, nothing happens.
        if (field == null) return;
        // A full key press, down then up, is dispatched so a listener reacting to either action
        // sees the ENTER.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Hands a message reply (msg_components) to the messaging screen. */
    public static void sendMessage(String components, Activity activity) {
        Intent intent = new Intent(activity, Messaging.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running Messaging screen and removes anything above
        // it. The components then arrive as a new intent instead of in a second copy of the
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("msg_components", components);
        // Request code 9034 lets the caller tell the messaging screen's result apart from the
        // sign-in result on 9022.
        activity.startActivityForResult(intent, 9034);
    }
}
