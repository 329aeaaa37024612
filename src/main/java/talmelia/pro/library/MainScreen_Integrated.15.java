package talmelia.pro.library;

import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.d_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import talmelia.pro.library.account.ApiClient;
import talmelia.pro.library.commons.ActivityCallbacks;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.ListingsCache;
import talmelia.pro.library.commons.PrefsStore;
import talmelia.pro.library.commons.WebFetcher;
import talmelia.pro.library.model.Listing;

import java.util.ArrayList;
import java.util.HashMap;

public class MainScreen_Integrated extends d_2 implements View.OnClickListener,
        LocationListener, ActivityCallbacks, com.google.android.gms.maps.e_2 {

    boolean busy = false;
    private long lastRequestTime = 0;
    private String pendingMessage = "";
    private boolean adsEnabled = false;

    int firstCount;
    ArrayList<Listing> listings;
    private boolean dataReady2;
    boolean filtersChanged2;
    ArrayList<String> pendingTitles;
    ArrayList<String> adIds;

    LinearLayoutManager listLayoutManager;
    LinearLayoutManager horizontalLayoutManager;
    StaggeredGridLayoutManager gridLayoutManager;
    ListingsAdapter listingsAdapter;
    TextView headerText;
    TextView statusText;
    TextView locationText;
    TextView countText;
    CardView searchCard;
    long lastRefreshTime;
    int lastCount;
    int columnCount;
    int rowCount;
    int selectedIndex;

    RelativeLayout contentLayout2;

    long interestedTimestamp;

    private ListingsCache currentFilter;

    private class ConfigLoadTask2 extends
            AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            AppState.loadConfig(MainScreen_Integrated.this);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
        }
    }


    boolean autoRefresh;


    enum ImageState2 {
        IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE, IMG_FAILED;
    }


    private enum ViewMode {
        LIST_VIEW, GRID_VIEW, MAP_VIEW
    }


    private enum LoadState {
        SEARCHING, LOADING_MORE, SERVER_FAILURE, NO_RESULTS, FINISHED
    }


    private enum ImageState {
        NEEDED, LOADING, AVAILABLE, FAILED
    }


    // Resolves an approximate location from the device's IP address and stores it
    // as the first saved location when none exists yet.
    private class LocationLookupTask2 extends
            AsyncTask<Location, Void, String> {
        double latitude = 0;
        double longitude = 0;

        @Override
        public String doInBackground(Location... params) {
            String result = "";
            String[] array = g.a.a.b.e_2.q(
                    WebFetcher.fetchLines(
                            "http://pro.ip-api.com/csv?key=YOUR_IP_API_KEY",
                            "Mozilla/5.0 (Linux; Android 5.0.2; Android SDK built for x86 Build/LSY66K) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0 Mobile Safari/537.36",
                            "\n"), ",");
            // Fields 0 to 8 are read below, so a reply with fewer than nine comma-separated
            // fields, or without "success" first, leaves the result empty.
            if (array.length >= 9 && "success".equalsIgnoreCase(array[0])) {
                String countryName = array[1].replace("\"", "");
                String countryCode = array[2].replace("\"", "");
                String regionCode = array[3].replace("\"", "");
                String regionName = array[4].replace("\"", "");
                String l = array[5].replace("\"", "");
                String zip = array[6];
                latitude = AppState.parseDouble(
                        array[7], 0.0, -180.0, 180.0);
                longitude = AppState.parseDouble(
                        array[8], 0.0, -180.0, 180.0);
                // US places are labelled with field 5 and the region code (field 3). Other
                // countries use field 5 and the country name (field 1).
                result = "US".equalsIgnoreCase(countryCode) ? (l
                        + ", " + regionCode)
                        : (l + ", " + countryName);
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            // The looked-up place is used only when there is a result and no saved location
            // exists. It never overrides a location the user already has.
            if (!"".equals(result) && AppState.savedLocations.size() == 0) {
                AppState.savedLocations.add(new MapPoint(latitude,
                        longitude, result));
                // The locations are saved before the listings reload, so the reload works from the
                // stored first location.
                PrefsStore.saveLocations(MainScreen_Integrated.this);
                restoreScrollPositions();
                reloadListings();
            }
        }
    }

    // Resolves an approximate location from the device's IP address and offers it
    // in the open alert as a posting location.
    private class GeoLookupTask extends
            AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            String[] array = g.a.a.b.e_2.q(
                    WebFetcher.fetchLines(
                            "http://pro.ip-api.com/csv?key=YOUR_IP_API_KEY",
                            "Mozilla/5.0 (Linux; Android 5.0.2; Android SDK built for x86 Build/LSY66K) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0 Mobile Safari/537.36",
                            "\n"), ",");
            if (array.length >= 9 && "success".equalsIgnoreCase(array[0])) {
                String countryName = array[1].replace("\"", "");
                // An entry is sent only for values prefixed "UPDATE:" or "DELETE:": "UPDATE:abc"
                // goes out as "x:abc" and "DELETE:abc" as "d:abc". Other values are never sent,
                // but they are still dropped by the clear on success.
                String countryCode = array[2].replace("\"", "");
                String regionCode = array[3].replace("\"", "");
                String regionName = array[4].replace("\"", "");
                String l = array[5].replace("\"", "");
                AppState.ipLatitude = AppState.parseDouble(
                        array[7], 0, -180.0, 180.0);
                AppState.ipLongitude = AppState.parseDouble(
                        array[8], 0, -180.0, 180.0);
                AppState.ipLocationName = "US".equalsIgnoreCase(countryCode) ? (l
                        + ", " + regionCode)
                        : (l + ", " + countryName);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Coordinates within 0.01 of (0, 0) count as no result, because a failed lookup leaves
            // the coordinates near zero.
            if (!"".equals(AppState.ipLocationName)
                    && (Math.abs(AppState.ipLatitude) > 0.01 || Math
                    .abs(AppState.ipLongitude) > 0.01)) {
                AlertDialogFragment alert = (AlertDialogFragment) A()
                        .e("alert:374");
                // The alert may already be dismissed, or its view gone, by the time the lookup
                // finishes. In that case nothing is shown.
                if (alert != null && alert.p0 != null) {
                    TextView inactiveView = (TextView) alert.p0
                            .findViewById(ViewIds.postLocationHint);
                    Button button = (Button) alert.p0
                            .findViewById(ViewIds.postLocationButton);
                    if (inactiveView != null && button != null) {
                        inactiveView.setVisibility(View.VISIBLE);
                        button.setVisibility(View.VISIBLE);
                        button.setText("Post to "
                                + AppState.ipLocationName);
                    }
                }
            }
        }

    }

    private class ConfigLoadTask extends
            AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... params) {
            return WebFetcher.fetch("https://" + AppState.configHost + "/dx/Z.txt");
        }

        @Override
        public void onPostExecute(String response) {
            // A reply with no ':' is treated as a failed fetch, and nothing is parsed or saved.
            if (response.contains(":")) {
                String[] array = response.split("\n");
                // The first line is a header; the rest are prefixed settings or "key:***:value" pairs.
                boolean skip = true;
                for (String line : array) {
                    if (skip) {
                        skip = false;
                        continue;
                    } else if (line.startsWith("UA:")) {
                        AppState.userAgent = line
                                .replaceAll("^UA:", "");
                    } else if (line.startsWith("DB:")
                            || line.startsWith("OA:")) {
                    } else if (line.startsWith("CR:")) {
                        AppState.crSetting = line
                                .replaceAll("^CR:", "");
                    } else if (line.startsWith("CA:")) {
                        continue;
                    }
                    else {
                        if (line.contains(":***:")) {
                            String[] lArray = line.split(":\\*\\*\\*:");
                            // A value that itself contains ":***:" splits into more than two parts
                            // and is dropped. For example, "a:***:b" stores a=b, but
                            // "a:***:b:***:c" stores nothing.
                            if (lArray.length == 2) {
                                AppState.remoteConfig.put(
                                        lArray[0], lArray[1]);
                            }
                        }
                    }
                }

                // Both stores are saved even when the reply had no "UA:" line or no pairs, so the
                // values already held in memory are written back.
                PrefsStore.saveUserAgent(MainScreen_Integrated.this);
                PrefsStore.saveRemoteConfig(MainScreen_Integrated.this);
            }
        }
    }

    private class UpdateCheckTask extends
            AsyncTask<Void, Void, Void> {
        /**
         * This starts as true, so the update prompt appears only when the check positively reports
         * an older version.
         */
        private boolean upToDate = true;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            this.upToDate = AppState.isLatestVersion(MainScreen_Integrated.this);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!this.upToDate) {
                showConfirmDialog(
                        7, "",
                        "A new version of the app is available."
                                + " Would you like to update the app now?",
                        "UPDATE", "LATER");
            }
        }
    }

    enum PanelVisibility {
        SHOW, HIDE;
    }

    public class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Until the data is marked ready the list shows no rows, even if adIds already holds
            // entries.
            return dataReady2 ? adIds.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflateRow(pos, parent);
            }
            bindRow(pos, view);
            return view;
        }

        // Entries have the form "title :: icon", where the icon is either "fa:<glyph>" or a drawable id.
        private void bindRow(int pos, View view) {
            ImageView iconView = (ImageView) view
                    .findViewById(ViewIds.menuIcon);
            TextView titleView = (TextView) view
                    .findViewById(ViewIds.menuTitle);
            TextView subtitleView = (TextView) view
                    .findViewById(ViewIds.menuIconText);

            if (subtitleView != null) {
                subtitleView.setTypeface(AppState.iconTypeface);
            }

            if (pos < adIds.size()) {

                String[] fields = adIds.get(pos).split(" :: ");
                titleView.setText(fields[0]);
                if (fields.length == 2) {
                    // An "fa:" value is a glyph drawn as text in the icon typeface. For example,
                    // "Search :: fa:X" shows the text X in place of an image.
                    if (fields[1].startsWith("fa:")) {
                        iconView.setVisibility(View.INVISIBLE);
                        subtitleView.setVisibility(View.VISIBLE);
                        subtitleView.setText(fields[1]
                                .replace("fa:", ""));
                        subtitleView.setTextColor(getResources()
                                .getColor(ColorIds.menuIconColor));
                    } else {
                        iconView.setVisibility(View.VISIBLE);
                        subtitleView.setVisibility(View.INVISIBLE);
                        // A value that is not a valid non-negative int falls back to 0 as the
                        // drawable id.
                        int drawable = AppState.parseInt(fields[1],
                                0, 0, Integer.MAX_VALUE);
                        iconView.setImageDrawable(ResourcesCompat
                                .getDrawable(getResources(), drawable, null));
                        iconView.setColorFilter(getResources()
                                .getColor(ColorIds.menuIconColor));
                    }
                }
            } else {
                iconView.setImageBitmap(null);
                titleView.setText("");
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click reads the title from the row view at click time, so it always
                    // matches the text shown, even after the row was recycled for another entry.
                    TextView titleView = (TextView) view
                            .findViewById(ViewIds.menuTitle);
                    handleMenuItem(titleView.getText().toString());
                }
            });

        }

        private View inflateRow(int pos, ViewGroup parent) {
            return getLayoutInflater().inflate(LayoutIds.menuRow,
                    parent, false);
        }
    }

    // Sends the queued UPDATE/DELETE changes to the server and applies them locally once accepted.
    private class SyncUpdatesTask extends
            AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            ArrayList<String> listenerId = new ArrayList<String>();
            HashMap<String, String> hashmap = new HashMap<String, String>();
            // The pending map is read only while holding its own lock, because other threads add
            // to it while this task runs in the background.
            synchronized (AppState.pendingChanges) {
                for (String key : AppState.pendingChanges
                        .keySet()) {
                    hashmap.put(key,
                            AppState.pendingChanges.get(key));
                    String value = AppState.pendingChanges
                            .get(key);
                    if (value.startsWith("UPDATE:")) {
                        listenerId.add("x:"
                                + value.replaceAll("^" + "UPDATE" + ":", ""));
                    } else if (value.startsWith("DELETE:")) {
                        listenerId.add("d:"
                                + value.replaceAll("^" + "DELETE" + ":", ""));
                    }
                }
            }
            String listenerIds = g.a.a.b.e_2.g(listenerId, "_:#_");
            HashMap<String, String> params2 = new HashMap<String, String>();
            String url = "https://" + AppState.apiHost
                    + "/a/f.x";
            params2.put("u",
                    AppState.account.userId);
            params2.put("k",
                    AppState.account.authKey);
            params2.put("a", listenerIds);

            String response = ApiClient.request("POST", url, params2, false);
            // Local state changes only when the server reply starts with "ok". On any other reply
            // the pending map is left as it was, so the same changes are sent again by the next
            // run.
            if (response.startsWith("ok")) {
                synchronized (AppState.pendingChanges) {
                    // The loop works over a copy of the key set, so the map itself can be cleared
                    // right after the loop.
                    ArrayList<String> keys = new ArrayList<String>(
                            AppState.pendingChanges.keySet());
                    for (String key : keys) {
                        String value = AppState.pendingChanges
                                .get(key);
                        if (value.startsWith("UPDATE:")) {
                            value = value.replaceAll("^" + "UPDATE" + ":", "");
                            AppState.syncedItems
                                    .put(key,
                                            value);
                        } else if (value.startsWith("DELETE:")) {
                            AppState.syncedItems
                                    .remove(key);
                        }
                    }
                    // Clearing and saving happen inside the same lock, so no reader sees synced
                    // items updated while the pending changes are still queued.
                    AppState.pendingChanges.clear();
                    PrefsStore.saveSyncedItems(MainScreen_Integrated.this);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
        }
    }


}
