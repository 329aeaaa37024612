package talmelia.pro.library;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import talmelia.pro.library.account.ApiClient;
import talmelia.pro.library.commons.ActivityCallbacks;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.HttpUtil;
import talmelia.pro.library.commons.ListingInfo;
import talmelia.pro.library.commons.ListingsCache;
import talmelia.pro.library.commons.LocationHelper;
import talmelia.pro.library.model.Listing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainScreen_Integrated extends FragmentActivity implements View.OnClickListener, LocationListener, ActivityCallbacks, com.google.android.gms.maps.e_2 {

    /* ---------- UI ---------- */

    GridAdapter2 bottomListAdapter;
    GridAdapter resultsAdapter;
    RecyclerView recyclerView;
    RecyclerView gridRecycler;
    ListView listView;
    LinearLayoutManager linearLayoutManager;
    RelativeLayout overlayLayout;
    CategoryPair adapter;
    TextView headerText;
    TextView countView;
    TextView countView2;

    /* ---------- DATA ---------- */

    ArrayList<Listing> listings;
    ArrayList<String> extraPostings;
    ArrayList<String> adIds;

    /* ---------- STATE ---------- */

    boolean busy = false;
    private String lastQuery = "";
    private long lastRequestTime = 0;

    /**
     * -1 means no selection; ad placeholders are only inserted when this is not -1.
     */
    private int selectedIndex = -1;
    private boolean adsEnabled = false;
    private com.google.android.gms.ads.a0.a_2 interstitialAd = null;

    // Ad slot loading states
    private enum ImageState { NEEDED, LOADING, AVAILABLE, FAILED }
    /**
     * The keys are adapter positions of ad placeholders. The mere presence of a key marks a row as
     * an ad slot.
     */
    HashMap<Integer, ImageState> imageStates = new HashMap<Integer, ImageState>();
    HashMap<Integer, View> imageViews = new HashMap<Integer, View>();

    boolean isCompact = false;
    private boolean isLoading;

    boolean filtersChanged2;
    private ArrayList<AsyncTask<?, ?, ?>> runningTasks;
    private int requestId;

    long interestedTimestamp;
    long lastGpsTime;
    boolean autoRefresh;

    // Flags
    boolean hasLocation;
    boolean hasMorePages;
    boolean eventPending;
    boolean hasNewMessages;
    boolean geocoding;

    // Data sets
    ArrayList<String> pendingTitles;
    HashMap<String, Integer> bitmapPositions;
    HashMap<String, String> filterLabels;

    int scrollPosition;
    Toast toast;

    /* ---------- UI MODE ---------- */
    ViewMode viewMode;           // LIST / GRID / MAP

    /* ---------- CURRENT STATE ---------- */
    ListingInfo currentCategory;
    ListingsCache currentFilter;
    private LocationHelper locationHelper;
    int latitude;
    int longitude;
    double latitude2;

    // API / paging / limits
    int categoryIndex;
    private int cacheLimit;
    private int imageCacheSize;
    private boolean hasItemLimit;
    private int itemLimit;
    private boolean isLoadingInitial;

    /**
     * RecyclerView adapters
     */
    public class GridAdapter2 extends RecyclerView.Adapter<CategoryViewHolder> {

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = getLayoutInflater();
            final View row = inflater.inflate(LayoutIds.categoryRow, parent, false);

            CategoryViewHolder vh = new CategoryViewHolder(row);
            row.setTag(vh);

            row.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    int pos = ((CategoryViewHolder) row.getTag()).m();
                    selectCategory(pos);
                }

                @Override
                public void onDoubleClick(View v) {
                }
            });

            return vh;
        }

        @Override
        public void onBindViewHolder(final CategoryViewHolder holder, final int position) {
            // Holders are marked non-recyclable, so RecyclerView does not put them in its pool for
            // reuse by other positions.
            boolean recyclable = false;
            holder.setIsRecyclable(recyclable);
            bindCategoryRow(position, holder);
        }

        @Override
        public int getItemCount() {
            // There is always one row more than getSubCategoryCount().
            return 1 + getSubCategoryCount();
        }
    }

    public class GridAdapter extends RecyclerView.Adapter<GridHolder> {

        @Override
        public GridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = getLayoutInflater();

            // The layout is fixed when the holder is created. After viewMode changes, only newly
            // created holders use the other layout.
            int layoutId = (viewMode == ViewMode.GRID_VIEW)
                    ? LayoutIds.gridRow
                    : LayoutIds.listRow;

            final View row = inflater.inflate(layoutId, parent, false);

            GridHolder vh = new GridHolder(row);
            row.setTag(vh);

            row.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    int pos = ((GridHolder) row.getTag()).m();

                    // Ad slot positions are kept in imageStates, so clicks on them are ignored.
                    // The bounds check also ignores the footer row added when hasMorePages is
                    // true.
                    if (imageStates.containsKey(pos)) return;
                    if (pos < 0 || pos >= listings.size()) return;

                    selectListing(pos);
                }

                @Override
                public void onDoubleClick(View v) {
                    int pos = ((GridHolder) row.getTag()).m();

                    // Same guards as a single click: ad slots and the footer row do not open a
                    // listing.
                    if (imageStates.containsKey(pos)) return;
                    if (pos < 0 || pos >= listings.size()) return;

                    openListing2(pos);
                }
            });

            return vh;
        }

        @Override
        public void onBindViewHolder(final GridHolder holder, final int position) {
            boolean recyclable = false;
            holder.setIsRecyclable(recyclable);
            bindListingRow(position, holder);
        }

        @Override
        public int getItemCount() {
            // One extra row is added while hasMorePages is true; it sits past the last listing.
            return listings.size() + (hasMorePages ? 1 : 0);
        }
    }

    private enum ViewMode { LIST_VIEW, GRID_VIEW, MAP_VIEW }

    /**
     * Holder for flattened listing cell layout
     */
    public class GridHolder extends RecyclerView.ViewHolder {

        /**
         * This copies the mode when the holder is built and does not follow later changes.
         */
        ViewMode viewMode = MainScreen_Integrated.this.viewMode; // mirror enclosing mode

        // root
        RelativeLayout cardLayout;

        // image block
        RelativeLayout imageLayout;
        RelativeLayout photoLayout;
        TextView priceText;
        RelativeLayout favoriteLayout;
        RelativeLayout badgeLayout;
        ImageView thumbnail;
        Button actionButton;

        // text block
        TextView nameText;
        TextView dateText;
        TextView distanceText;
        TextView locationText;

        // footer
        ImageView iconView;
        RelativeLayout footerLayout;
        TextView countText;
        TextView sizeText;
        TextView tagText;

        // overlays
        RelativeLayout selectorLayout;
        RelativeLayout overlayLayout;

        String label;

        public GridHolder(View v) {
            super(v);

            cardLayout = (RelativeLayout) v.findViewById(ViewIds.cardLayout);

            // image block
            imageLayout = (RelativeLayout) v.findViewById(ViewIds.imageLayout);
            photoLayout = (RelativeLayout) v.findViewById(ViewIds.photoLayout);

            priceText = (TextView) v.findViewById(ViewIds.priceText);
            favoriteLayout = (RelativeLayout) v.findViewById(ViewIds.favoriteLayout);
            badgeLayout = (RelativeLayout) v.findViewById(ViewIds.badgeLayout);
            thumbnail = (ImageView) v.findViewById(ViewIds.thumbnail);

            actionButton = (Button) v.findViewById(ViewIds.actionButton);
            actionButton.setTypeface(AppState.buttonTypeface);

            // text block
            nameText = (TextView) v.findViewById(ViewIds.nameText);
            dateText = (TextView) v.findViewById(ViewIds.dateText);
            distanceText = (TextView) v.findViewById(ViewIds.distanceText);
            locationText = (TextView) v.findViewById(ViewIds.locationText);

            // footer
            iconView = (ImageView) v.findViewById(ViewIds.iconView);
            footerLayout = (RelativeLayout) v.findViewById(ViewIds.footerLayout);
            countText = (TextView) v.findViewById(ViewIds.countText);
            sizeText = (TextView) v.findViewById(ViewIds.sizeText);
            tagText = (TextView) v.findViewById(ViewIds.tagText);

            // overlays
            selectorLayout = (RelativeLayout) v.findViewById(ViewIds.selectorLayout);
            overlayLayout = (RelativeLayout) v.findViewById(ViewIds.overlayLayout);
            RelativeLayout overlayWrapper = (RelativeLayout) v.findViewById(ViewIds.overlayWrapper);

            label = "";
        }
    }

    public abstract class DebouncedClickListener implements View.OnClickListener {
        private static final long DEBOUNCE_DELAY = 300; // milliseconds
        private Timer pendingTimer;
        long lastClickTime = 0;

        public abstract void onDoubleClick(View v);

        public abstract void onSingleClick(View v);

        @Override
        public void onClick(final View v) {
            long currentTime = System.currentTimeMillis();

            // Two clicks less than 300 ms apart count as a double click and cancel the pending
            // single click. For example, clicks at 0 and 200 ms give one onDoubleClick and no
            // onSingleClick, while clicks at 0 and 400 ms give two single clicks.
            if (currentTime - lastClickTime < DEBOUNCE_DELAY) {
                // Double click: cancel pending single
                if (pendingTimer != null) {
                    pendingTimer.cancel();
                    pendingTimer.purge();
                }
                // Execute double-click
                onDoubleClick(v);
            } else {
                // Possible single click: wait before executing
                final android.os.Handler handler = new android.os.Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        onSingleClick(v);
                    }
                };

                // Schedule the runnable after the debounce delay
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(runnable);
                    }
                };

                // Each deferred single click gets its own Timer, and only the latest one is kept
                // for cancelling.
                pendingTimer = new Timer();
                pendingTimer.schedule(task, DEBOUNCE_DELAY);
            }

            // This is updated on both paths, so a third quick click after a double click also
            // counts as a double click.
            lastClickTime = currentTime;
        }
    }

    public class ImagePrefetcher implements Runnable {
        public boolean stopped = false;

        @Override
        public void run() {
            // The loop runs until stopped is set. It polls every 500 ms when idle and every 100 ms
            // after queueing loads.
            while (!stopped) {
                // Delay between loop iterations to reduce CPU/network usage
                int delayMs = 500;

                // Skip work if loading or no adapter/data
                if (isLoading
                        || resultsAdapter == null
                        || resultsAdapter.getItemCount() <= 0
                        || listings == null) {
                    safeSleep(delayMs);
                    continue;
                }

                // isLoading is set here but reset to false only on the path that queues loads.
                isLoading = true;

                // First and last visible items
                int[] range = getVisiblePositionRange();
                int firstVisible = range[0];
                int lastVisible = range[1];
                int totalItems = resultsAdapter.getItemCount();

                // Clamp first to non-negative
                if (firstVisible < 0) firstVisible = 0;

                // Ensure visible range is valid
                boolean rangeValid =
                        totalItems >= 0
                                && lastVisible >= 0
                                && firstVisible <= lastVisible
                                && lastVisible < totalItems;

                if (rangeValid) {
                    // Build position lists
                    ArrayList visiblePositions = new ArrayList();
                    ArrayList extraPositions = new ArrayList();

                    // Visible items
                    for (int i = firstVisible; i <= lastVisible && i < listings.size(); i++) {
                        visiblePositions.add(new Integer(i));
                    }

                    // Lookahead: up to 10 items after lastVisible
                    for (int i = lastVisible; i <= lastVisible + 10
                            && i < totalItems
                            && i < listings.size(); i++) {
                        extraPositions.add(new Integer(i));
                    }

                    // Lookbehind: up to 3 items before firstVisible
                    for (int i = firstVisible - 1; i >= 0
                            && i >= firstVisible - 3
                            && i < listings.size(); i--) {
                        extraPositions.add(new Integer(i));
                    }

                    HashMap toLoad = new HashMap();

                    // Level 1: visible; Level 2: extras
                    for (int level = 1; level <= 2; level++) {
                        ArrayList positions =
                                (level == 1) ? visiblePositions : extraPositions;

                        if (toLoad.size() != 0 || positions.size() <= 0) {
                            continue;
                        }

                        for (Iterator<Integer> it = positions.iterator(); it.hasNext(); ) {
                            int pos = it.next();
                            // Null entries are skipped. The size check only guards the empty case;
                            // pos is already bounded by listings.size() above.
                            if (listings.size() <= 0 || listings.get(pos) == null) {
                                continue;
                            }
                            Listing item = listings.get(pos);

                            // Only queue items not already loaded/loading
                            if (item.imageLoading || item.imageLoaded) {
                                continue;
                            }

                            toLoad.put(new Integer(pos), "image");
                        }
                    }

                    // If we have load targets
                    if (toLoad.size() > 0) {
                        Set posSet = toLoad.keySet();

                        // Initial cache size setup on first range
                        if (!isLoadingInitial) {
                            isLoadingInitial = true;
                            cacheLimit = Math.max(
                                    cacheLimit,
                                    (int) ((lastVisible - firstVisible + 1) * 1.5)
                            );
                        }

                        for (Iterator<Integer> it = posSet.iterator(); it.hasNext(); ) {
                            int pos = it.next();
                            // Only handle image items
                            if (((String) toLoad.get(pos)).compareTo("image") != 0) {
                                continue;
                            }

                            // Simple throttle: don't spawn too many tasks
                            if (categoryIndex >= 10) {
                                continue;
                            }

                            categoryIndex++;
                            listings.get(pos).imageLoading = true;

                            // requestId goes with each task so its result can be compared with the
                            // current request.
                            runningTasks.add(
                                    new ImageLoadTask()
                                            .executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                    new Integer[]{pos, requestId}
                                            )
                            );
                        }

                        // Shorter delay after queueing loads
                        delayMs = 100;
                        isLoading = false;
                    }
                }

                safeSleep(delayMs);
            }
        }

        private void safeSleep(int ms) {
            try {
                Thread.sleep(ms);
            } catch (Exception e) {
                // ignore
            }
        }
    }


    private class PageLoadTask extends AsyncTask<Integer, Void, String> {

        int requestedPage = -1;

        /**
         * hasLocation is true while a page request is in flight and is reset in onPostExecute.
         */
        @Override
        public void onPreExecute() {
            hasLocation = true;
            isCompact = false;
        }

        @Override
        public String doInBackground(Integer... params) {
            requestedPage = params[0];
            currentCategory.prepare();
            return fetchListings(requestedPage);
        }

        @Override
        public void onPostExecute(String result) {
            runningTasks.remove(this);

            // Ignore stale results
            if (requestedPage != requestId) {
                return;
            }

            // Merge fetched postings into listings
            synchronized (listings) {
                Iterator<String> it = extraPostings.iterator();
                while (it.hasNext()) {
                    String postingJson = it.next();

                    boolean atLimit =
                            hasItemLimit && listings.size() >= itemLimit;

                    if (!atLimit) {
                        listings.add(new Listing(postingJson));
                        resultsAdapter.n(listings.size() - 1);
                    }
                }
            }

            extraPostings.clear();

            // Insert ad placeholders at every 8th slot
            if (selectedIndex != -1 && !adsEnabled) {
                for (int i = 0; i < listings.size(); i++) {
                    if (i % 8 == 3) {
                        String adPostingJson =
                                "\"posting_id\":\"ad_1234\","
                                        + "\"price\":\"0\","
                                        + "\"updated\":\""
                                        + (System.currentTimeMillis() / 1000)
                                        + "\","
                                        + "\"center_id\":\"1\"";

                        // Avoid overriding an existing ad slot
                        if (!imageStates.containsKey(i)) {
                            listings.add(i, new Listing(adPostingJson));
                            resultsAdapter.n(i);
                            imageStates.put(i, ImageState.NEEDED);

                            // First ad: delayed load
                            if (imageStates.keySet().size() == 1) {
                                final int loadPos = i;
                                new android.os.Handler(android.os.Looper.getMainLooper())
                                        .postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (selectedIndex == 0) {
                                                    loadAdAt(loadPos);
                                                }
                                            }
                                        }, 400);
                            }
                        }
                    }
                }
            }

            // Log initial event if not already recorded
            if (eventPending == false) {
                LocalBroadcastManager
                        .getInstance(MainScreen_Integrated.this)
                        .d(new Intent("recordEvent")
                                .putExtra("eventType", "0"));
            }

            eventPending = false;
            hasLocation = false;

            // Track if more pages exist and update adapter if we had a tail item
            boolean wasHadMore = hasMorePages;
            boolean isMorePages = hasMoreItems();
            hasMorePages = isMorePages;
            boolean needRangeInsert = wasHadMore && !isMorePages;

            if (needRangeInsert) {
                resultsAdapter.r(listings.size());
            }

            onSearchFinished();
        }
    }

    private class MarkReadTask extends AsyncTask<String, Void, Void> {

        @Override
        public Void doInBackground(String... params) {
            // Nothing is sent when there is no user id.
            if (!"".equals(AppState.account.userId)) {
                String postingId = params[0];

                HashMap<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("u", AppState.account.userId);
                requestParams.put("c", postingId);

                ApiClient.request(
                        "POST",
                        "https://" + AppState.messagingHost + "/msg/mark_read.x",
                        requestParams,
                        false
                );
            }
            return null;
        }
    }

    private class LocationLookupTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
            geocoding = true;
        }

        @Override
        public String doInBackground(Void... params) {
            String resultLabel = "";

            // Need current coordinates before anything else
            if (!AppState.hasGpsFix()) {
                return resultLabel;
            }

            // Step 1: online reverse geocode
            Geocoder geocoder =
                    new Geocoder(MainScreen_Integrated.this, Locale.getDefault());

            try {
                List<Address> addresses =
                        geocoder.getFromLocation(AppState.gpsLatitude, AppState.gpsLongitude, 1);

                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);

                    String countryCode = address.getCountryCode();
                    String countryName = address.getCountryName();
                    String adminArea = address.getAdminArea();
                    String city = address.getLocality();

                    // A null country code throws here. The catch then leaves the label empty, so
                    // the nearest-city search runs.
                    if ("US".equals(countryCode.toUpperCase())) {
                        // US addresses use the state abbreviation; all others use the country
                        // name.
                        resultLabel = city + ", " + AppState.stateAbbreviation(adminArea);
                    } else {
                        resultLabel = city + ", " + countryName;
                    }
                }
            } catch (Exception e) {
                // ignore: geocoder may fail
            }

            // Step 2: if still no label, try nearest local city
            if (resultLabel.length() == 0) {
                // The starting distance is larger than any real one, so the first parsable city
                // always becomes the candidate.
                double bestDist = 10000000000.000;

                Set<String> cityNames = AppState.cityCoordinates.keySet();
                for (String name : cityNames) {
                    String raw = AppState.cityCoordinates.get(name);
                    // Entries need latitude, longitude and region separated by tabs. Shorter or
                    // unparsable entries are skipped.
                    String[] parts = raw.split("\t");

                    if (parts.length < 3) continue;

                    try {
                        double cityLat = Double.parseDouble(parts[0]);
                        double cityLon = Double.parseDouble(parts[1]);
                        String region = parts[2];

                        String candidate = name;
                        if (region.length() > 0) {
                            candidate = name + ", " + region;
                        }

                        double d = AppState.distanceBetween(
                                cityLat, cityLon, AppState.gpsLatitude, AppState.gpsLongitude);
                        if (d < bestDist) {
                            bestDist = d;
                            resultLabel = candidate;
                        }
                    } catch (Exception e) {
                        // ignore: malformed city data
                    }
                }
            }

            return resultLabel;
        }

        @Override
        public void onPostExecute(String label) {
            if (label.length() > 0) {
                AppState.gpsCityName = label;

                // First-time GPS center: create simple map point and refresh
                if (AppState.savedLocations.size() == 0) {
                    AppState.savedLocations.add(
                            new MapPoint(AppState.gpsLatitude, AppState.gpsLongitude, label));

                    AppActions.saveLocations(MainScreen_Integrated.this);
                    restoreScrollPositions();
                    reloadListings();
                }

                // Notify rest of app that city name is known
                Intent intent = new Intent("GPSCityNamed");
                sendBroadcast(intent);
            }

            // This runs even when the label is empty.
            AppActions.saveGpsCity(MainScreen_Integrated.this);
            geocoding = false;
        }
    }


    private class ResultsTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... params) {
            String url =
                    "https://" + AppState.dataHost +
                            "/s/xr.x?u=" + AppState.account.userId;

            return HttpUtil.get(url);
        }

        @Override
        public void onPostExecute(String response) {
            HashMap<String, String> map = AppState.parseKeyValues(response);

            // Stars / points
            int stars = 0;
            if (map.containsKey("s")) {
                stars = AppState.parseIntInRange(map.get("s"), 0, 0, 1000);
                // Only 0..5 stars are kept; anything above 5 becomes 0.
                if (stars > 5) stars = 0;
            }
            AppState.userStars = stars;

            // Rank / level
            AppState.userRank =
                    (map.containsKey("r") && !"".equals(map.get("r")))
                            ? map.get("r")
                            : "";

            AppState.userLevel =
                    (map.containsKey("l") && !"".equals(map.get("l")))
                            ? map.get("l")
                            : "";

            // Cache markers
            AppState.statusUserId = AppState.account.userId;
            AppState.statusCheckedAt = (System.currentTimeMillis() / 1000L);

            // Handle reaching 5 stars once
            if (AppState.userStars == 5 && !AppState.fiveStarHandled) {
                AppState.fiveStarHandled = true;
                AppActions.onFiveStars(MainScreen_Integrated.this);
            }

            AppActions.saveUserStatus(MainScreen_Integrated.this);
            updateRankIcon();
        }
    }

    private class ConfigFetchTask extends AsyncTask<Void, Void, String> {

        private ConfigFetchTask() {
            new HashMap<String, String>();
        }

        @Override
        public void onPreExecute() {
            // no-op
        }

        @Override
        public String doInBackground(Void... params) {
            String url =
                    "https://" + AppState.dataHost +
                            "/dt/cd.x?s=" + AppState.account.sessionId;

            String response = HttpUtil.get(url);

            // Only responses starting with "pc:1" or "pc:0" change and save the flag. Any other
            // response leaves it as it was.
            if (response.startsWith("pc:1")) {
                AppState.configFlag = true;
                AppActions.saveConfigFlag(MainScreen_Integrated.this);
            } else if (response.startsWith("pc:0")) {
                AppState.configFlag = false;
                AppActions.saveConfigFlag(MainScreen_Integrated.this);
            }

            return "";
        }

        @Override
        public void onPostExecute(String result) {
            updateDatingPrompt();
        }
    }

    private class DelayedRefreshTask2 extends AsyncTask<Boolean, Void, Boolean> {

        /**
         * This sleeps 100 ms off the main thread, then passes the argument through so the restart
         * runs on the main thread.
         */
        @Override
        public Boolean doInBackground(Boolean... params) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // ignore
            }
            return params[0];
        }

        @Override
        public void onPostExecute(Boolean flag) {
            restartActivity(flag);
        }
    }

    private class DelayedUpdateTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // ignore
            }
            return params[0];
        }

        @Override
        public void onPostExecute(String result) {
            restartOrContinue();
        }
    }

    private class DelayedRefreshTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // ignore
            }
            return params[0];
        }

        @Override
        public void onPostExecute(String result) {
            restartOrNext();
        }
    }

    private class DelayedRefreshTask3 extends AsyncTask<Void, Void, Void> {

        /**
         * The 50 ms delay lets pending layout finish before the visible rows are refreshed on the
         * main thread.
         */
        @Override
        public Void doInBackground(Void... params) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                // ignore
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            refreshVisibleRows();
        }
    }

    private class ConnectionCheckTask extends AsyncTask<Void, Void, Void> {

        /**
         * This defaults to connected, so the retry button stays hidden unless the check reports
         * offline.
         */
        private boolean connected = true;

        @Override
        public Void doInBackground(Void... params) {
            // The online check runs on the background thread; the view changes happen in
            // onPostExecute on the main thread.
            connected = AppState.isOnline(MainScreen_Integrated.this);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            ProgressBar spinner =
                    (ProgressBar) findViewById(ViewIds.progressSpinner);

            Button retryButton =
                    (Button) findViewById(ViewIds.retryButton);

            spinner.setVisibility(View.GONE);
            retryButton.setVisibility(connected ? View.GONE : View.VISIBLE);
        }
    }
}
