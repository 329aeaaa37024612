package talmelia.pro.library;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import talmelia.pro.library.account.PostAnAd_cPro;
import talmelia.pro.library.commons.ActivityCallbacks;
import talmelia.pro.library.commons.AlertDialogFragment2;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.ListingsCache;
import talmelia.pro.library.commons.LocationHelper;
import talmelia.pro.library.v.Listing;
import image.fetch.ImageFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Main listings screen. It shows listings in a RecyclerView and listens for location fixes. It
 * also receives button callbacks from the app's alert dialogs through onAlertAction.
 */
public class MainScreen_Integrated
        extends FragmentActivity
        implements View.OnClickListener, LocationListener, ActivityCallbacks, com.google.android.gms.maps.e_2 {
    AlertDialogFragment2 alertDialog;
    boolean destroyed;

    private BroadcastReceiver connectivityReceiver;
    /**
     * Appended as "+" to the result count when further pages can still be fetched.
     */
    boolean hasMorePages;
    private boolean isLoading;
    private boolean dataReady2;
    /**
     * Set in onPause and cleared in onResume. WaitForReadyTask polls this field, together with
     * dataReady, from a background thread.
     */
    boolean isRecreatePending;
    private boolean adsEnabled = false;
    RecyclerView recyclerView;
    int scrollPosition;
    int currentIndex;
    int notifierLimit;

    ListResultsAdapter resultsAdapter;
    StaggeredGridLayoutManager gridLayoutManager2;
    ViewMode viewMode;
    ArrayList<Listing> listings;
    int cardWidth;

    RelativeLayout overlayLayout;
    TextView headerText;
    LocationHelper alertDialog2;

    /**
     * Keyed by listing id. Guarded by synchronizing on this map, because loadThumbnail can run off
     * the UI thread.
     */
    LinkedHashMap<String,Bitmap> bitmapCache;
    /**
     * Listing id to the adapter position its bitmap was loaded for.
     */
    HashMap<String,Integer> bitmapPositions;
    LinkedHashMap<String,Bitmap> thumbCache;

    private int maxHistorySize;
    boolean isCompact;
    boolean busy = false;

    private ListingsCache currentFilter;
    int cachedCount;
    /**
     * Generation counter for thumbnail loads. A fetch that finishes under an older value is
     * dropped in loadThumbnail.
     */
    private int requestId;
    private boolean isLoadingInitial;
    private boolean dataReady = false;

    private SwipeRefreshLayout swipeRefresh;

    private int lastPage;
    private boolean flagDone = false;

    public LocationManager locationManager = null;
    private long lastUpdateTime = 0L;
    boolean serverFailed = false;

    /**
     * Shown through showLoadState. onSearchFinished picks SERVER_FAILURE first, then NO_RESULTS,
     * then FINISHED.
     */
    private enum LoadState {
        SEARCHING,
        LOADING_MORE,
        SERVER_FAILURE,
        NO_RESULTS,
        FINISHED
    }

    private enum ViewMode { LIST_VIEW, GRID_VIEW, MAP_VIEW }

    @Override
    protected void onDestroy() {
        // Set first, so thumbnail loads and the profile image task still running stop touching the
        // cache and views.
        destroyed = true;
        if(locationManager != null) {
            try {
                // removeUpdates throws SecurityException if location permission was revoked;
                // teardown carries on regardless.
                locationManager.removeUpdates(this);
            } catch (SecurityException ignored) {}
            locationManager = null;
        }
        if(AppState.stateWatcher != null) {
            // Drops the references the shared state and the filter hold to this activity, so they
            // cannot call into it after it is destroyed.
            AppState.stateWatcher.removeListener(this);
        }
        if(currentFilter != null) {
            currentFilter.unregister(this);
            currentFilter = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes one layer per press in this order: side menu, drawer overlay, popup panel.
        // Only when none is open does it ask to exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(dataReady2){
                toggleSideMenu();
                return true;
            }

            if(overlayLayout.getVisibility() == View.VISIBLE) {
                animateDrawer(false);
                return true;
            }

            RelativeLayout savedView = findViewById(ViewIds.popupPanel);
            if(savedView != null && savedView.getVisibility() == View.VISIBLE) {
                savedView.setVisibility(View.GONE);
                return true;
            }

            // Tag 99199 is handled in onAlertAction, where it finishes the activity.
            showConfirmDialog(99199, "", "Would you like to exit cPro?", "yes", "no");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location == null) {
            noOp();
        } else {
            // Every fix is saved as "lat,lon", even a coarse one.
            saveLocation(location.getLatitude()+","+location.getLongitude());
            dismissAlertAndPost();
            // Updates stop only once accuracy is under 1000 metres. A 1500 m fix is saved, but
            // listening continues for a better one.
            if(location.getAccuracy() < 1000) {
                if(locationManager != null) {
                    try {
                        locationManager.removeUpdates(this);
                    } catch (SecurityException ignored) {}
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();

        if(extras != null && extras != null) {
            // A search query takes precedence and returns early. The category change and the
            // data-URI action are then not checked.
            if(extras.containsKey("query")) {
                String searchQuery = extras.getString("query");
                EditText searchEditText = findViewById(ViewIds.searchInput);
                searchEditText.setText(searchQuery);
                findViewById(ViewIds.searchOverlay).setVisibility(View.GONE);
                searchEditText.clearFocus();
                AppState.hideKeyboard(this);
                applySearchText();
                return;

            }
        }

        if(extras != null && extras != null) {
            if(extras.containsKey("categoryChangeRequestFromListing")) {
                // Applies only when the extra is exactly "1". Missing codes become empty strings,
                // and is_category defaults to true.
                if("1".equals(extras.getString("categoryChangeRequestFromListing"))) {
                    String catCode = extras.getString("cat_code","");
                    String subCode = extras.getString("sub_code","");
                    applySearch(extras.getBoolean("is_category",true),catCode,subCode);
                    return;
                }
            }
        }

        String action = intent.getData()!=null ? intent.getData().toString() : "";
        if(action.equals("startAlertsView")){
            openSavedSearches();
        }
    }

    @Override
    public void onPause() {
        // These flags hold WaitForReadyTask back until the activity is fully resumed again.
        isRecreatePending = true;
        dataReady = false;
        isLoading = true;
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // finish() only schedules the close; the remaining steps below still run in this call.
        if(!AppState.initialized){
            finish();
        }

        initWhenReady();
        if(adsEnabled){
            maybeShowAd();
        }

        refreshIfStale();
        animateCardIn();
        // Set last, after the resume work, so a waiting WaitForReadyTask posts only once the
        // screen has been set up.
        dataReady = true;
    }

    // Waits until the activity is resumed and ready, then posts.
    private class WaitForReadyTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {}

        @Override
        public String doInBackground(Void... params) {
            // If the activity is never resumed again, this loop keeps the background thread busy
            // indefinitely.
            while(isRecreatePending || !dataReady){
                try {
                    Thread.sleep(50);
                } catch (Exception ignored) {}
            }
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            postStory();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        noOp();
        if(locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException ignored) {}
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        boolean granted = false;
        // Counts as granted if any single permission was granted. Denying fine but allowing coarse
        // location still proceeds.
        for(int i = 0;i < grantResults.length;i++) {
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
                granted = true;
        }
        // 104 is the code used when location permission is requested from alert 373.
        if(requestCode == 104) {
            if(granted)
                startInitialLoad();
        }
        else if(requestCode == 111) {
            if(granted && granted) {
                AppState.hideExtraRow = false;
                restoreScrollPositions();
                reloadListings();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isRecreatePending = false;
        isLoading = false;

        // Rebinds all rows, because data may have changed while the activity was paused.
        if(recyclerView != null && resultsAdapter != null) {
            resultsAdapter.notifyDataSetChanged();
        }
        if(viewMode == ViewMode.MAP_VIEW) {
            refreshMapIfReady();
        }

        openPendingUrl();

        refreshLocationsIfStale();
        refreshAccountData2(false);
        refreshListings(false);
        sendDeviceInfo();
        updateLocationText();
        updateProfileTitle();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void loadThumbnail(int position, int requestId) {
        // Positions past the end are ignored; the list can shrink while a fetch is queued.
        if(position >= listings.size()) return;

        Listing listing = listings.get(position);
        String imgUrl = getItemKey(position);
        boolean shouldRecycle = true;

        // Ad rows and rows without an image key or id never load a thumbnail. They are marked
        // loaded so the card stops waiting.
        if("".equals(imgUrl) || "".equals(listing.id) || listing.id.startsWith("ad_")) {
            if(position<listings.size()) {
                listing.imageLoading = false;
                listing.imageLoaded = true;
            }
            return;
        }

        // Captured before the fetch. The list can be replaced or reordered during the blocking
        // download, and the row must still hold this id afterwards.
        String expectedId = listing.id;
        // Decoded at twice the card width in both dimensions; a 300 px card requests up to
        // 600x600.
        Bitmap fitBitmap = ImageFetcher.fetchBitmap(imgUrl, this, cardWidth * 2, cardWidth * 2, false);

        // Drops the result if a newer load generation started, or the position now holds a
        // different listing.
        if(requestId != this.requestId || position >= listings.size() ||
                !listings.get(position).id.equals(expectedId)) {
            return;
        }

        // A missing bitmap, or one under 10 px on a side, counts as a failed load. Any cached
        // bitmap for this id is removed.
        if(fitBitmap == null || fitBitmap.getWidth() < 10 || fitBitmap.getHeight() < 10) {
            listing.imageLoading = false;
            listing.imageLoaded = true;
            bitmapCache.remove(expectedId);
            return;
        }

        // After destruction nothing is cached, so shouldRecycle stays true and the bitmap is
        // recycled below.
        if(!destroyed) {
            try {
                synchronized(bitmapCache) {
                    shouldRecycle = true;
                    bitmapCache.put(expectedId, fitBitmap);
                    bitmapPositions.put(expectedId, position);
                    // keep the bitmap alive only if the cache actually holds it
                    if(bitmapCache.get(expectedId) == fitBitmap) shouldRecycle = false;
                }
            } catch(IllegalArgumentException ignored) {}
            if(position<listings.size()) {
                listing.imageLoading = false;
                listing.imageLoaded = true;
            }
        }

        // Recycles only a bitmap the cache did not keep. Recycling a cached one would break any
        // view still drawing it.
        if(shouldRecycle && fitBitmap!=null)
            fitBitmap.recycle();
    }

    public void onSearchFinished() {
        resultsAdapter.notifyDataSetChanged();
        isLoading = false;
        if(viewMode == ViewMode.MAP_VIEW) {
            refreshMapIfReady();
        }
        // A server failure is reported even when some listings are present.
        showLoadState(serverFailed ? LoadState.SERVER_FAILURE : listings.size() == 0 ? LoadState.NO_RESULTS : LoadState.FINISHED);
        new StringBuilder().append("").append(getResultCount()).append(hasMorePages ? "+" : "").toString();
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onAlertAction(String tag, boolean isMainBtn, CharSequence btnText) {
        int id = -1;
        // Tags have the form "alert:<id>". A missing or non-numeric id leaves -1 and the callback
        // is ignored. This branch handles the secondary button; the main button is handled further
        // down.
        if(!isMainBtn && tag.startsWith("alert:")) {
            try {
                id = Integer.parseInt(tag.split(":")[1]);
            } catch(Exception ignored) {}
            if(id<0)
                return;

            if(id == 6) {
                if(btnText.toString().startsWith("Text"))
                    shareViaSmsOrEmail(0);
                else if(btnText.toString().startsWith("Email"))
                    shareViaSmsOrEmail(1);
            }
            else if(id == 7) {
                openPlayStore();
            }
            else if(id == 10) {
                openMessaging();
            }
            else if(id == 11) {
                postStory();
            }
            else if(id == 12) {
                openStories();
            }
            else if(id == 13) {
                handleSelectedListing(currentIndex);
            }
            else if(id == 22) {
                // Embedded buttons report their text as "embeddedButton:<view id>". The suffix is
                // parsed as the view id; -1 means it could not be parsed.
                if(btnText.toString().startsWith("embeddedButton:")) {
                    int btnId = -1;
                    try {
                        btnId = Integer.parseInt(btnText.toString().replace("embeddedButton:",""));
                    } catch(Exception ignored) {}
                    if(btnId != -1) {
                        if(btnId == ViewIds.rateLaterButton) {
                            // "Later" sets the prompt counter to -5 and resets the response.
                            // "Never" and "No" record -1; "Yes" records 1.
                            AppState.ratePromptCounter = -5;
                            AppState.rateResponse = 0;
                        }
                        else if(btnId == ViewIds.rateNeverButton || btnId == ViewIds.rateNoButton) {
                            AppState.rateResponse = -1;
                        }
                        else if(btnId == ViewIds.rateYesButton) {
                            AppState.rateResponse = 1;
                        }
                        // The prompt time is saved for every answer. The review is requested only
                        // after the answer has been persisted.
                        AppState.ratePromptTime = System.currentTimeMillis();
                        AppActions.saveRatingState(this);

                        if(btnId ==  ViewIds.rateYesButton) {
                            requestReview();
                        }
                    }
                }
            }
            else if(id == 374) {
                if(btnText.toString().equals("postUsingIPLocation")) {
                    Intent iPostAd = new Intent(this,PostAnAd_cPro.class);
                    iPostAd.putExtra("ip_location",true);
                    iPostAd.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing posting screen instead of
                    // stacking a second one. The result comes back under request code 9003.
                    startActivityForResult(iPostAd,9003);
                }
            }
            else if(id == 81) {
                AppState.categoryPromptDismissed = true;
                updateLocationText();
                AppActions.saveSearchSettings(this);
                AppState.hideExtraRow = false;
                restoreScrollPositions();
                reloadListings();
            }
            else if(id == 93) {
                showAlertScreen("");
            }
            else if(id == 333) {
                recordSession(true);
                if(btnText.toString().equals("embeddedButton:"+ViewIds.locationSettingsButton)) {
                    Intent myIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    startActivity(myIntent);
                }
            }
            else if(id == 53) {
                handlePromptFollowUp();
            }
            else if(id == 23) {
                showConfirmDialog(24,"Thank you!","We are super happy you enjoy cPro. Would you have a few seconds to review the app? 5-stars would be huge!","Rate it","Not now");
            }
            else if(id == 24) {
                handleContactAction(4);
            }
            else if(id == 25) {
                handleContactAction(2);
            }
            else if(id == 28) {
                openWallet(true);
            }
            else if(id == 717) {
                // Clears the dialog reference before showing any follow-up message.
                if(alertDialog2 != null) {
                    alertDialog2.F1();
                    alertDialog2 = null;
                }
                String msg = "" + btnText;
                // Button text of the form "msg:<text>" carries a message to show; other text only
                // closes the dialog.
                if(msg.contains("msg:")) {
                    msg = msg.replace("msg:","");
                    showAlertDialog(1,"",msg,true,false);
                }
            }
            else if(id == 515) {
                if(alertDialog != null) {
                    alertDialog.F1();
                    alertDialog = null;
                }
            }
            else if(id == 373) {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 104);
            }
            else if(id == 2001) {
                if(btnText.toString().startsWith("embeddedButton:")) {
                    int value = -1;
                    try {
                        value = Integer.parseInt(btnText.toString().replace("embeddedButton:",""));
                    } catch(Exception ignored) {}
                    if(value == ViewIds.alertsButton) {
                        showAlertScreen("");
                    }
                    else if(value == ViewIds.loadButton) {
                        startLoading();
                    }
                }
            }
            else if(id == 63) {
                if(btnText.toString().startsWith("embeddedButton:")) {
                    int value = -1;
                    try {
                        value = Integer.parseInt(btnText.toString().replace("embeddedButton:",""));
                    } catch(Exception ignored) {}
                    if(value == ViewIds.emailButton) {
                        shareViaSmsOrEmail(1);
                    }
                    else if(value == ViewIds.textButton) {
                        shareViaSmsOrEmail(0);
                    }
                }
            }
            else if(id == 64) {
                if(btnText.toString().startsWith("embeddedButton:")) {
                    int value = -1;
                    try {
                        value = Integer.parseInt(btnText.toString().replace("embeddedButton:",""));
                    } catch(Exception ignored) {}
                    if(value == ViewIds.emailButton2) {
                        shareViaSmsOrEmail(1);
                    }
                    else if(value == ViewIds.textButton2) {
                        shareViaSmsOrEmail(0);
                    }
                }
            }
            else if(id == 62) {
                if(btnText.toString().startsWith("embeddedButton:")) {
                    int value = -1;
                    try {
                        value = Integer.parseInt(btnText.toString().replace("embeddedButton:",""));
                    } catch(Exception ignored) {}
                    if(value == ViewIds.createNotifierButton) {
                        // Only active notifiers count toward the limit. With a limit of 5 and 5
                        // active, creation is refused, even if inactive ones exist.
                        int count = 0;
                        for(int i = 0;i < AppState.notifiers.size();i++) {
                            if(AppState.notifiers.get(i).active)
                                count++;
                        }
                        if(count >= notifierLimit) {
                            showAlertDialog(1,"","To ensure the stability of service, the number of notifiers is limited to "+notifierLimit+" per user. " +
                                    "Please delete a notifier you no longer use to create a new notifier.",true,false);
                            return;
                        }
                        saveSearchRecord(true);
                    }
                    else if(value == ViewIds.skipNotifierButton) {
                        saveSearchRecord(false);
                    }
                }
            }
            else if(id == 4444) {
                if(btnText.toString().startsWith("embeddedButton:")) {
                    int value = -1;
                    try {
                        value = Integer.parseInt(btnText.toString().replace("embeddedButton:",""));
                    } catch(Exception ignored) {}
                    if(value > 0) {
                        onCategorySelected(value);
                    }
                }
            }
            else if(id == 99199) {
                MainScreen_Integrated.this.finish();
            }
            else if(id == 99009) {
                if(btnText.toString().startsWith("embeddedButton:")) {
                    int value = -1;
                    try {
                        value = Integer.parseInt(btnText.toString().replace("embeddedButton:",""));
                    } catch(Exception ignored) {}
                    if(value == ViewIds.storeButton) {
                        try {
                            // Opens the store app through its market scheme. If no app handles it,
                            // the same listing opens in a browser.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cpro.app")));
                        } catch(ActivityNotFoundException anfe) {
                            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=cpro.app"));
                            startActivity(browser);
                        }
                    }
                }
            }
        }
        else if(isMainBtn && tag.startsWith("alert:")) {
            try {
                id = Integer.parseInt(tag.split(":")[1]);
            } catch(Exception ignored) {}
            if(id<0)
                return;

            if(id == 6) {
                AppState.shareText = "";
            }
            else if(id == 81) {
                // The main button of alert 81 resets both the current and the saved category to
                // "All For Sale" ("sss"). It also resets the filter state to "0:0:0:0" before
                // reloading.
                AppState.searchSettings.currentCategory.name = "All For Sale";
                AppState.searchSettings.currentCategory.code = "sss";
                AppState.searchSettings.savedCategory.name = "All For Sale";
                AppState.searchSettings.savedCategory.code = "sss";
                updateLocationText();
                AppActions.saveSearchSettings(this);
                AppActions.saveFilterState(this,"0:0:0:0");
                AppState.hideExtraRow = false;
                restoreScrollPositions();
                reloadListings();
            }
            else if(id == 24) {
                handleContactAction(3);
            }
            else if(id == 25) {
                handleContactAction(1);
            }
            else if(id == 23) {
                showConfirmDialog(25,"Improvement suggestion?","We are sorry your experience with cPro is not that positive. Would you like to share your thoughts with us?","Email support","Not now");
            }
        }
    }

    public class ExtraListAdapter extends RecyclerView.Adapter<GridItemHolder> {
        @Override
        public void onBindViewHolder(GridItemHolder holder, int position) {
            holder.L(false);
            bindLocationRow(position,holder);
        }

        @Override
        public GridItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = getLayoutInflater().inflate(LayoutIds.extraListItem,parent,false);
            final GridItemHolder holder = new GridItemHolder(v);
            v.setTag(holder);
            // The position is read from the holder at click time, not captured at creation, so the
            // click follows later rebinds.
            v.setOnClickListener(new ClickListener() {
                @Override
                public void onItemClick(View clicked) {
                    int position = ((GridItemHolder) v.getTag()).m();
                    selectItem(position);
                }

                @Override
                public void onItemLongClick(View view) {}
            });

            return holder;
        }

        @Override
        public int getItemCount() {
            int count = MainScreen_Integrated.this.getListingCount();
            // Adds one trailing row beyond the listings unless hideExtraRow is set. For example,
            // 20 listings give 21 rows.
            return !AppState.hideExtraRow ? count+1 : count;
        }
    }

    private class ConfigLoadTask2 extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            AppState.loadConfig(MainScreen_Integrated.this);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {}
    }

    /**
     * Waits 50 ms off the UI thread, then refreshes the visible cards on the UI thread.
     */
    private class DelayedRefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            try {
                Thread.sleep(50);
            } catch (Exception ignored) {}
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            refreshVisibleCards();
        }
    }

    private class AdImageTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
            ProgressBar progressBar = findViewById(ViewIds.profileImageProgress);
            if(progressBar!=null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(Void... params) {
            Bitmap bitmap = null;
            // Epoch seconds truncated to int. Only the last four digits are used, e.g. 1712345678
            // gives "5678" and 42 gives "0042".
            int timeParams = (int) (System.currentTimeMillis() / 1000);
            // The account id is parsed with a fallback of 0, bounded to 0..Integer.MAX_VALUE.
            int x = AppState.parseIntInRange(AppState.userAccount.id,0,0,Integer.MAX_VALUE);
            String y = String.format("%04d", timeParams % 10000);
            String thumbUrl = "https://"+AppState.imageHostFor(x)+"/ff/"+x+"/"+y;

            // 90 dp converted to pixels for the device's density.
            int ld = AppState.dpToPx(90);
            bitmap = AppState.downloadBitmap(thumbUrl, ld, ld);

            final Bitmap finalBitmap = bitmap;
            // Views may only be touched on the UI thread. The destroyed check inside skips the
            // update if the activity closed during the download.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!destroyed)
                        setProfileImage(finalBitmap);
                }
            });
            return "";
        }

        @Override
        public void onPostExecute(String result) {}
    }
}
