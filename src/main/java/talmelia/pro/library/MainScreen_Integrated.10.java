package talmelia.pro.library;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.HttpUtil;
import talmelia.pro.library.commons.ListingInfo;
import talmelia.pro.library.commons.ListingsCache;
import talmelia.pro.library.commons.ServiceListener;
import talmelia.pro.library.model.Listing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MainScreen_Integrated extends FragmentActivity implements View.OnClickListener, LocationListener,
        ServiceListener, OnMapReadyCallback {
    RelativeLayout contentLayout2;
    TextView cityName;
    ListingAdapter interestAdapter;
    private GoogleMap googleMap;
    String currentQuery;
    RecyclerView recyclerView;
    boolean openAlertsOnStart = false;
    private String lastQuery = "";
    private int selectedIndex = -1;
    private boolean adsEnabled = false;
    private com.google.android.gms.ads.a0.a_2 interstitialAd = null;
    private long lastAdTime = 0L;
    AlertHelper helper = null;
    int lastSearchCheck = -1;
    int currentAdIndex;
    long lastGpsTime;
    private boolean initialized;
    boolean refreshPending;
    ListingInfo currentCategory;
    LinkedHashMap<Integer, String> sectionTitles;
    ViewMode viewMode;
    private ListingsCache currentFilter;
    private int pageNumber;
    private boolean dataReady;
    boolean eventPending;
    private ArrayList<AsyncTask<?, ?, ?>> runningTasks;
    private int requestId;
    boolean hasNewStories;
    ArrayList<Listing> listings;
    private boolean busy;
    int cachedCount;
    int displayedCount;
    int fetchedThisPage;
    private ImagePrefetcher locationPoller;
    int scrollPosition;
    int headerHeight;
    int categoryIndex;
    private int lastPage;
    HashMap<String, String> requestParams;
    Toast toast;
    private BroadcastReceiver connectivityReceiver;
    TranslateAnimation slideAnimation;

    public class ListingAdapter extends RecyclerView.Adapter<ListItemHolder> {
        @Override
        public void onBindViewHolder(ListItemHolder holder, int position) {
            // Bound rows are kept out of the recycle pool, so a holder is never reused for a
            // different position.
            holder.setIsRecyclable(false);
            MainScreen_Integrated.this.bindCarouselItem(position, holder);
        }

        @Override
        public ListItemHolder onCreateViewHolder(ViewGroup group, int viewType) {
            View itemView = MainScreen_Integrated.this.getLayoutInflater().inflate(LayoutIds.carouselItem, group, false);
            ListItemHolder holder = new ListItemHolder(itemView);
            itemView.setTag(holder);
            itemView.setOnClickListener(new ClickHandler() {
                @Override
                public void onDoubleClick(View view) {}

                @Override
                public void onSingleClick(View view) {
                    // The position is read through the view's tag at click time rather than
                    // captured when the holder is created.
                    int position = ((ListItemHolder) itemView.getTag()).m();
                    MainScreen_Integrated.this.openCarouselItem(position);
                }
            });
            return holder;
        }

        @Override
        public int getItemCount() {
            // The count comes from the shared AppState.carouselItems list. RecyclerView expects a
            // notify call on this adapter after that list changes.
            return AppState.carouselItems.size();
        }
    }

    public class CategoryAdapter extends RecyclerView.Adapter<GridItemHolder> {
        @Override
        public void onBindViewHolder(GridItemHolder holder, int position) {
            holder.setIsRecyclable(false);
            MainScreen_Integrated.this.bindCategoryRow(position, holder);
        }

        @Override
        public GridItemHolder onCreateViewHolder(ViewGroup group, int viewType) {
            View itemView = MainScreen_Integrated.this.getLayoutInflater().inflate(LayoutIds.categoryItem, group, false);
            GridItemHolder holder = new GridItemHolder(itemView);
            itemView.setTag(holder);
            itemView.setOnClickListener(new ClickHandler() {
                @Override
                public void onDoubleClick(View view) {}

                @Override
                public void onSingleClick(View view) {
                    int position = ((GridItemHolder) itemView.getTag()).m();
                    MainScreen_Integrated.this.selectCategory(position);
                }
            });
            return holder;
        }

        @Override
        public int getItemCount() {
            // one extra row in front of the categories
            return MainScreen_Integrated.this.categoryCount() + 1;
        }
    }

    private class ConfigFetchTask extends AsyncTask<Void, Void, String> {
        private ConfigFetchTask() {
            new HashMap<>();
        }

        @Override
        public String doInBackground(Void... v) {
            String url = "https://" + AppState.serverHost + "/dt/cd.x?s=" + (AppState.account.session);
            String result = HttpUtil.get(url);
            // Only replies starting with "pc:0" or "pc:1" change pcEnabled and save settings. Any
            // other reply leaves both untouched.
            if (result.startsWith("pc:0")) {
                AppState.pcEnabled = false;
            } else if (result.startsWith("pc:1")) {
                AppState.pcEnabled = true;
            } else {
                return "";
            }
            AppActions.saveSettings(MainScreen_Integrated.this);
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            // This runs whatever the reply was, including when the flag was not updated.
            updateDatingPrompt();
        }

        @Override
        public void onPreExecute() {
        }
    }

    private enum ViewMode {
        LIST_VIEW,
        GRID_VIEW,
        MAP_VIEW
    }

    private enum LoadState {
        SEARCHING,
        LOADING_MORE,
        SERVER_FAILURE,
        NO_RESULTS,
        FINISHED
    }

    enum PanelVisibility {
        SHOW,
        HIDE
    }

    public void recordSessionPing() {
        AppActions.loadSessionStats(this);
        long now = System.currentTimeMillis();
        // A new session is counted only after more than 5 minutes (300,000 ms) without a ping.
        // Stats are loaded first, so the comparison uses the stored time.
        if (now - AppState.lastSessionPing > 5 * 60 * 1000) {
            AppState.sessionCount++;
            AppState.lastSessionPing = now;
            AppActions.saveSessionStats(this);
        }
    }

    public void openCitySelector() {
        Intent i = new Intent(this, CitySelector_cPro.class);
        // The result for 9002 is handled in onActivityResult for any resultCode.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(i, 9002);
    }

    public void shareViaSmsOrEmail(int mode) {
        String previousShareMessage = AppState.shareMessage;
        AppState.shareMessage = "";
        String shareAndroidText = "Android: " + AppState.androidAppLink(this) + "\n" + "iPhone: " + AppState.iphoneAppLink;
        String shareAdsAndroidText = "Android: " + AppState.androidSmsLink(this) + "\n" + "iPhone: " + AppState.iphoneSmsLink;
        // Mode 1 is email and mode 0 is SMS; any other mode does nothing. AppState.shareMessage is
        // cleared in every case.
        if (mode == 1) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "" });
            intent.putExtra(Intent.EXTRA_SUBJECT, "cPro app");
            intent.putExtra(Intent.EXTRA_TEXT, "\n" +
                    "cPro is awesome. Easy selling and buying. Renting and dating. " +
                    "Posting in less than a minute. Get the app:\n" + shareAndroidText + "\n\n");
            try {
                // The events are sent before startActivity. They are still sent when no app can
                // handle the intent and the toast is shown.
                b.q.a.a_2.b(this).d(new Intent("recordEvent").putExtra("eventType", "16"));
                b.q.a.a_2.b(this).d(new Intent("recordCoinAction").putExtra("actionCode", "shr"));
                startActivity(Intent.createChooser(intent, "Send email..."));
            } catch (ActivityNotFoundException ex) {
                // A single Toast is created lazily and reused, so repeated failures replace its
                // text instead of stacking toasts.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                toast.setText("Email is not supported on this device");
                toast.show();
            }
        } else if (mode == 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("sms_body", "cPro is awesome. Easy selling and buying. Renting and dating. " +
                    "Posting in less than a minute. Get the app:\n" + shareAdsAndroidText + "\n\n");
            intent.setType("vnd.android-dir/mms-sms");
            try {
                b.q.a.a_2.b(this).d(new Intent("recordEvent").putExtra("eventType", "15"));
                b.q.a.a_2.b(this).d(new Intent("recordCoinAction").putExtra("actionCode", "shr"));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                toast.setText("Texting is not supported on this device");
                toast.show();
            }
        }
    }

    public void shareViaChooser() {
        String androidVersion = AppState.androidAppLink(this);
        String share = "Android: " + androidVersion + "\n" + "\n" + "iPhone: " + AppState.iphoneAppLink;
        androidx.core.app.n sb;
        sb = androidx.core.app.n.c(this);
        sb.i("text/plain");
        String shareText = "\n" + "cPro is awesome for selling and buying used stuff. " +
                "Posting in less than a minute.\n\nGet the app:\n\n" + share;
        sb.h(shareText);
        sb.g("cPro app");
        sb.f("cPro app");
        Intent shareIntent = sb.b();
        // Nothing starts and no events are recorded when no app accepts text/plain. Here the
        // events are sent only after the activity starts.
        if (shareIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(shareIntent);
            b.q.a.a_2.b(this).d(new Intent("recordEvent").putExtra("eventType", "15"));
            b.q.a.a_2.b(this).d(new Intent("recordEvent").putExtra("eventType", "16"));
            b.q.a.a_2.b(this).d(new Intent("recordCoinAction").putExtra("actionCode", "shr"));
        }
    }

    public void requestRefresh() {
        initialized = true;
        toggleOverlay();
    }

    public void loadNextPage(int s) {
        if (busy)
            return;

        // This re-polls every 100 ms until scrollPosition returns to 0. It does not queue a new
        // request.
        if (scrollPosition != 0) {
            new Handler().postDelayed(() -> loadNextPage(s), 100L);
            return;
        }
        // The retry below reuses the same s. If requestId moves on while we wait for scrolling to
        // stop, the delayed call is dropped here rather than loading a page for an old query.
        if (s != requestId) return; // Ignore stale requests

        eventPending = true;
        // The loading-more state is shown only in map view.
        if (viewMode == ViewMode.MAP_VIEW)
            showListState(LoadState.LOADING_MORE);

        // The task is kept in runningTasks so cancelRunningTasks can stop it. The thread pool lets
        // it run alongside other tasks instead of waiting on AsyncTask's serial executor.
        runningTasks.add(new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{requestId}));
    }

    public void refreshListings2() {
        toggleOverlay();
    }

    public void selectListing(int index) {
        // An index outside listings is ignored, so nothing opens and no view is counted.
        if (index < 0 || index >= listings.size())
            return;
        currentAdIndex = index;
        if (adsEnabled) {
            // When selectedIndex is 0 and nothing is held yet, maybeShowAd runs instead of
            // counting the view, and the listing still opens below.
            if (selectedIndex == 0 && interstitialAd == null) {
                maybeShowAd();
            } else {
                AppState.listingViewCount++;
                AppActions.saveAdState(this);
                // An ad slot comes up on every fifth counted view whose remainder is 2, so on
                // views 2, 7, 12 and so on. On other views the count is only saved.
                if (AppState.listingViewCount % 5 == 2) {
                    long t1 = AppState.nowSeconds();
                    // This block first checks for the case where selectedIndex is 0, no
                    // interstitial is held, and more than 120 seconds (60 * 2) have passed since
                    // lastAdTime. That case goes to the else branch, which fetches a new one.
                    if (selectedIndex != 0 || interstitialAd != null ||
                            t1 - lastAdTime <= 60 * 2) {
                        // Here selectedIndex is 0, an interstitial is held, and more than 120
                        // seconds have passed since the last one. In that case d(this) is called
                        // and the listing is not opened. Every other case undoes the count, so the
                        // very next view gets the ad slot again.
                        if (selectedIndex != 0 || interstitialAd == null ||
                                t1 - AppState.lastInterstitialTime <= 60 * 2) {
                            AppState.listingViewCount--;
                            AppActions.saveAdState(this);
                        } else {
                            if (selectedIndex == 0)
                                interstitialAd.d(this);
                            AppState.lastInterstitialTime = t1;
                            AppActions.saveAdState(this);
                            // This return skips openListing, so the tap that triggers the
                            // interstitial does not open the listing.
                            return;
                        }
                    } else {
                        interstitialAd = null;
                        showInterstitialAd();
                    }
                }
            }
        }
        openListing(index);
    }

    public void cancelRunningTasks() {
        while (runningTasks.size() > 0) {
            // Tasks are taken from the front and cancelled with interruption, until the list is
            // empty.
            AsyncTask item = runningTasks.get(0);
            if (item != null) {
                item.cancel(true);
                runningTasks.remove(item);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Enable MyLocation Layer of Google Map
        try {
            // Without location permission this throws SecurityException. The map then works
            // without the my-location layer.
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException ex) {
            // Location permission not granted
        }
        googleMap.m(true);
        // The camera starts on the current city, or on the saved search's category position when a
        // saved search is active. Only the upper bound of each index is checked.
        if (!AppState.savedSearchActive) {
            if (AppState.currentCityIndex < AppState.cities.size())
                zoomToBounds(AppState.cities.get(AppState.currentCityIndex).latitude, AppState.cities.get(AppState.currentCityIndex).longitude, 0.5, 0.5, false, false);
        } else {
            if (AppState.categoryPosition < currentCategory.size())
                zoomToBounds(currentCategory.get(AppState.categoryPosition).latitude, currentCategory.get(AppState.categoryPosition).longitude, 0.5, 0.5, false, false);
        }
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                // Camera moves started by the app's own animations are ignored, so a programmatic
                // zoom does not hide the overlay or update lastGpsTime.
                if (i != GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                    lastGpsTime = System.currentTimeMillis();
                    hideMapOverlay();
                    animateOverlay(false, false);
                }
            }
        });
        googleMap.i(new GoogleMap.a_2() {
            @Override
            public void a() {
                showOverlayWhenIdle();
            }
        });
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                showMarkerDetails(marker);
                // Returning true consumes the click, so the map's default marker behaviour of
                // moving the camera and opening the info window does not happen.
                return true;
            }
        });
        // This runs after googleMap has been assigned so the refresh can use it.
        refreshMapIfReady();
    }

    public void hideTranslateOverlay() {
        RelativeLayout container = (RelativeLayout) findViewById(ViewIds.overlayContainer);
        RelativeLayout mask = (RelativeLayout) container.findViewById(ViewIds.overlayMask);
        RelativeLayout overlay = (RelativeLayout) container.findViewById(ViewIds.overlayPanel);
        // If either the mask or the panel is missing, nothing changes. The running slide is
        // cancelled and its reference dropped before the mask is hidden.
        if (mask != null && overlay != null) {
            if (slideAnimation != null) {
                slideAnimation.cancel();
                slideAnimation = null;
            }
            overlay.clearAnimation();
            mask.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int pos = -1;

        if (requestCode == 9022 && resultCode == Activity.RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String loginResult = bundle.getString("return_code");
                // Return codes are checked in pairs against the dialog id each one opens. A code
                // that matches none falls through to the request checks below.
                if (loginResult.equals("1701") || loginResult.equals("1702") || loginResult.equals("1703")) {
                    startPostAd();
                    return;
                } else if (loginResult.equals("1704") || loginResult.equals("1705")) {
                    showAlertDialog(1, "", "Welcome back to cPro, " + AppState.account.displayName() + ".", true, false);
                    updateDatingPrompt();
                    return;
                } else if (loginResult.equals("1717") || loginResult.equals("1716")) {
                    showAlertDialog(10, "", "Welcome back to cPro, " + AppState.account.displayName() + ".", true, false);
                    return;
                } else if (loginResult.equals("1719") || loginResult.equals("1718")) {
                    showAlertDialog(11, "", "Welcome back to cPro, " + AppState.account.displayName() + ".", true, false);
                    return;
                } else if (loginResult.equals("1720")) {
                    showAlertDialog(12, "", "Welcome back to cPro, " + AppState.account.displayName() + ".", true, false);
                    return;
                } else if (loginResult.equals("1731") || loginResult.equals("1730")) {
                    showAlertDialog(13, "", "Welcome back to cPro, " + AppState.account.displayName() + ".", true, false);
                    return;
                }
            }
        }
        // This runs for any resultCode, so even a cancelled city selection clears the saved search
        // and reloads.
        if (requestCode == 9002) {
            AppState.savedSearchActive = false;
            restoreScrollPositions();
            reloadListings();
            return;
        }
        if (requestCode == 9003 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null && bundle.getString("openCitySelector") != null
                    && bundle.getString("openCitySelector").equals("yes")) {
                openCitySelector();
                return;
            }
        }
        if (requestCode == 9007 && resultCode == Activity.RESULT_OK) {
            // The search text is cleared only when the chosen category code differs from
            // lastQuery.
            if (AppState.selectedCategory != null && !lastQuery.equals(AppState.selectedCategory.category.code)) {
                ((EditText) (findViewById(ViewIds.searchField))).setText("");
            }
            // The "ppp" category without adult permission stops here, before savedSearchActive is
            // reset and before any reload.
            if (!AppState.adultContentAllowed && AppState.selectedCategory.category.code.equals("ppp")) {
                showAdultWarning();
                return;
            }
            AppState.savedSearchActive = false;
            restoreScrollPositions();
            reloadListings();
        }
        if (requestCode == 9026 && resultCode == Activity.RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null && bundle.containsKey("savedSearch") && bundle.containsKey("searchLastChecked")) {
                int index = bundle.getInt("savedSearch");
                // The milliseconds are stored as seconds in an int. For example, 1,700,000,000,000
                // ms becomes 1,700,000,000 s.
                lastSearchCheck = (int) (bundle.getLong("searchLastChecked") / 1000);
                // An index outside savedSearches leaves the screen unchanged, although
                // lastSearchCheck has already been updated.
                if (index >= 0 && index < AppState.savedSearches.size()) {
                    helper = AppState.savedSearches.get(index);
                    currentCategory = new ListingInfo(helper.query);
                    AppState.categoryPosition = 0;
                    currentCategory.setCurrentIndex(0);
                    contentLayout2.setVisibility(AppState.savedSearchActive ? View.VISIBLE : View.GONE);
                    EditText editText = (EditText) findViewById(ViewIds.searchField);
                    editText.setText(currentCategory.searchText);
                    findViewById(ViewIds.clearSearchButton).setVisibility(View.GONE);
                    editText.clearFocus();
                    currentQuery = buildPairFromItem(currentCategory);
                    setPanelVisibility(PanelVisibility.HIDE);
                    // This must be set before reloadListings so the reload runs in saved-search
                    // mode.
                    AppState.savedSearchActive = true;
                    restoreScrollPositions();
                    reloadListings();
                }
            }
        }
        if (requestCode == 9014 && resultCode == Activity.RESULT_OK) {
            // CLEAR_TOP with SINGLE_TOP brings the existing instance of this screen back to the
            // front, finishing anything above it, instead of stacking a second copy.
            Intent intent = new Intent(this, MainScreen_Integrated.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        if (requestCode == 9015 && resultCode == Activity.RESULT_OK) {
            showAlertDialog(7, "", "A new version of the app is available. Please update the app.", true, false);
        }
        if (requestCode == 9023 && resultCode == Activity.RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String responseText = bundle.getString("redirectToNewPosting");
                if (responseText != null && responseText.equals("1")) {
                    pageNumber = 0;
                    startPostAd();
                    return;
                }
                responseText = bundle.getString("needRelogin");
                if (responseText != null && responseText.equals("1")) {
                    AppState.showLogin(this, 1704, "");
                    return;
                }
            }
        }
        if (requestCode == 9038 && resultCode == Activity.RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String responseText = bundle.getString("redirectToStoryEntry");
                if (responseText != null && responseText.equals("1")) {
                    postStory();
                    return;
                }
                responseText = bundle.getString("redirectToAllStories");
                if (responseText != null && responseText.equals("1")) {
                    waitForLoadThenUpdate();
                    return;
                }
                responseText = bundle.getString("needRelogin");
                if (responseText != null && responseText.equals("1")) {
                    AppState.showLogin(this, 1720, "");
                    return;
                }
            }
        }
        if ((requestCode == 9024 || requestCode == 9035) && resultCode == Activity.RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String loginResult2 = bundle.getString("needRelogin");
                if (loginResult2 != null && loginResult2.equals("1")) {
                    AppState.showLogin(this, 1706, "");
                    return;
                }
            }
        }
        // Both 9024 and 9029 consume pendingAction here, and it is reset to -1 even when it is
        // neither 1 nor 2, so it never fires on a later result. For 9024, the needRelogin check
        // above returns before this point and leaves pendingAction untouched.
        if (requestCode == 9024 || requestCode == 9029) {
            int action = AppState.pendingAction;
            AppState.pendingAction = -1;
            if (action > 0) {
                if (action == 1) {
                    requestReview();
                    return;
                } else if (action == 2) {
                    shareViaChooser();
                    return;
                }
            }
        }
        // This request is matched on the custom result code 9991, not RESULT_OK.
        if (requestCode == 9034 && resultCode == 9991) {
            openBlockedUsers();
            return;
        }
        if (requestCode == 9011 && resultCode == Activity.RESULT_OK && viewMode != ViewMode.MAP_VIEW && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String scrollTarget;
                if (bundle.containsKey("listingId")) {
                    scrollTarget = bundle.getString("listingId");
                } else {
                    scrollTarget = "";
                }
                if (!"".equals(scrollTarget)) {
                    // When several listings share the id, the last match wins. With no match, pos
                    // stays -1 and the bounds check below skips the scroll.
                    for (int i = 0, max = listings.size(); i < max; i++) {
                        if (scrollTarget.equals(listings.get(i).id))
                            pos = i;
                    }
                    final int target = pos;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (target < 0 || target >= listings.size())
                                return;
                            recyclerView.s1(target);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.favoritesButton) {
            closeMenus();
            // With no favorites, a dialog is shown instead of opening the favorites screen.
            if (AppState.favorites.size() == 0) {
                showAlertDialog(0, "", "Favorites are empty...", true, false);
            } else {
                Intent intent = new Intent(this, Favorites_cPro.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 9045);
            }
        } else if (view.getId() == ViewIds.searchButton) {
            toggleSearch();
        } else if (view.getId() == ViewIds.menuButton) {
            AppState.hideKeyboard(this);
            setPanelVisibility(PanelVisibility.HIDE);
            openMenu();
        } else if (view.getId() == ViewIds.newPostingButton) {
            closeMenus();
            // pageNumber is reset to 0 before a new posting starts, as in the 9023 redirect.
            pageNumber = 0;
            startPostAd();
        } else if (view.getId() == ViewIds.messagesButton) {
            closeMenus();
            // 1716 and 1717 are among the return codes handled for request 9022 above, where they
            // lead to dialog 10.
            if (!AppState.requireLogin(this, 1716, 1717,
                    "Sign in to your cPro account to access your messages."))
                return;
            openMessages();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only intent data equal to "startAlertsView" sets openAlertsOnStart.
        if ((getIntent().getData() != null ? getIntent().getData().toString() : "").equals("startAlertsView")) {
            openAlertsOnStart = true;
        }
        setContentView(LayoutIds.mainScreen);
        setLoadingVisible(false);
        initViews();
        (locationPoller = new ImagePrefetcher()).stopped = false;
        new Thread(locationPoller).start();
        initLocation();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cProServiceResponse");
        filter.addAction("SyncFavorites");
        filter.addAction("OpenWalletView");
        filter.addAction("OpenNewPosting");
        filter.addAction("OpenMyPostings");
        filter.addAction("RefreshPenguinStatus");
        filter.addAction("GeoMapDevicePosition");
        filter.addAction("CheckDevicePosition");
        filter.addAction("OpenMessagingInterface");
        filter.addAction("reuseQuery");
        filter.addAction("fetchDatingStatus");
        filter.addAction("OpenMyDatingProfileWithAlert");
        filter.addAction("ShowLogin");
        filter.addAction("fetchInterestedIn");
        filter.addAction("fetchUnreadConversations");
        filter.addAction("unreadConversationsUpdated");
        filter.addAction("markConversationRead");
        filter.addAction("MessageReceived");
        filter.addAction("OpenNotificationSettings");
        filter.addAction("MainScreenAlert");
        filter.addAction("newStory");
        filter.addAction("categoryChangeRequestFromListing");
        b.q.a.a_2.b(this).c(connectivityReceiver, filter);
        AppState.sessionTracker.start(this);
        b.q.a.a_2.b(this).d(new Intent("recordEvent").putExtra("eventType", "10"));
        initLists();
        initMap();
        AppState.initialize(getApplicationContext());
        // A city lookup starts in the background only when no cities are known after initialize.
        if (AppState.cities.size() == 0) {
            new LocationLookupTask2().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Location[0]);
        }
        refreshAccountData(false);
        refreshUnreadCount(false);
        // This runs on the thread pool, so it does not wait behind the city lookup started above.
        new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        checkForUpdates();
    }
}
