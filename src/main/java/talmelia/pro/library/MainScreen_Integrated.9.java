package talmelia.pro.library;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.d_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import talmelia.pro.library.account.ApiClient;
import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.commons.ActivityCallbacks;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.ListingInfo;
import talmelia.pro.library.model.Listing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MainScreen_Integrated extends d_2
    implements View.OnClickListener, LocationListener, ActivityCallbacks, com.google.android.gms.maps.e_2 {

  private c_2 googleMap;


  boolean busy = false;
  HashMap<String, Integer> bitmapPositions;

  String currentQuery;
  Toast toast;
  private long lastRequestTime = 0;
  private int requestId;
  private int selectedIndex = -1;
  private boolean adsEnabled = false;
  private com.google.android.gms.ads.a0.a_2 interstitialAd = null;

  private enum ImageState {
    NEEDED, LOADING, AVAILABLE, FAILED
  }


  private enum LoadState {
    SEARCHING, LOADING_MORE, SERVER_FAILURE, NO_RESULTS, FINISHED
  }
  private enum ViewMode {
    LIST_VIEW, GRID_VIEW, MAP_VIEW
  }


  ListResultsAdapter resultsAdapter;
  RelativeLayout contentLayout2;
  private SwipeRefreshLayout swipeRefresh;
  RecyclerView recyclerView;
  HashMap<Integer, ImageState> imageStates = new HashMap<>();
  HashMap<Integer, View> imageViews = new HashMap<>();
  int cardsPerRow;
  int columnCount = 1;
  private HashMap<Integer, Boolean> expandedStates = new HashMap<>();

  LinkedHashMap<Integer, Bitmap> userImages;

  double latitude;
  double longitude;
  double accuracy;
  double longitudeSpan;
  private HashMap<Integer, Boolean> completedPages = new HashMap<>();
  private ArrayList<Integer> pendingPages = new ArrayList<>();
  private boolean isLoading;
  LinkedHashMap<String, Bitmap> bitmapCache;
  private boolean resetFilters;
  private long lastFetchTime;
  private int itemLimit;
  private boolean hasItemLimit;
  private int cacheLimit;
  int cachedCount;
  int resetState;
  int footerHeight;
  int headerHeight;
  TranslateAnimation slideAnimation;


  enum PanelVisibility { SHOW,HIDE }


  public void showListState(LoadState loadState) {
    switch (loadState) {
    case SERVER_FAILURE:
      findViewById(ViewIds.qb).setVisibility(View.VISIBLE);
      findViewById(ViewIds.e6).setVisibility(View.VISIBLE);
      ((TextView) findViewById(ViewIds.e6)).setText("\uf188");
      findViewById(ViewIds.l6).setVisibility(View.GONE);
      ((TextView) findViewById(ViewIds.k6))
          .setText("Oops... The server is not responding. "
              + "Please try again in 5-10 minutes...");
      ((TextView) findViewById(ViewIds.k6)).setTextColor(Color
          .parseColor("#ff0000"));
      break;
    case NO_RESULTS:
      findViewById(ViewIds.qb).setVisibility(View.VISIBLE);
      findViewById(ViewIds.e6).setVisibility(View.VISIBLE);
      ((TextView) findViewById(ViewIds.e6)).setText("\uf6ad");
      findViewById(ViewIds.l6).setVisibility(View.GONE);
      ((TextView) findViewById(ViewIds.k6))
          .setText("no matches...\n\nthe filtering or keywords "
              + "might be too restrictive.");
      ((TextView) findViewById(ViewIds.k6)).setTextColor(Color
          .parseColor("#888888"));
      break;
    case SEARCHING:
      findViewById(ViewIds.qb).setVisibility(View.VISIBLE);
      findViewById(ViewIds.e6).setVisibility(View.GONE);
      findViewById(ViewIds.l6).setVisibility(View.VISIBLE);
      ((TextView) findViewById(ViewIds.k6))
          .setText("searching...");
      ((TextView) findViewById(ViewIds.k6)).setTextColor(Color
          .parseColor("#888888"));
      break;
    case LOADING_MORE:
      findViewById(ViewIds.qb).setVisibility(View.GONE);
      ((TextView) findViewById(ViewIds.k6)).setText("");
      ((TextView) findViewById(ViewIds.k6)).setTextColor(Color
          .parseColor("#888888"));
      findViewById(ViewIds.nb).setVisibility(View.VISIBLE);
      // LOADING_MORE returns early to keep the footer indicator visible; every other state hides
      // it below.
      return;
    default:
      findViewById(ViewIds.qb).setVisibility(View.GONE);
      ((TextView) findViewById(ViewIds.k6)).setText("");
      ((TextView) findViewById(ViewIds.k6)).setTextColor(Color
          .parseColor("#888888"));
    }
    findViewById(ViewIds.nb).setVisibility(View.GONE);
  }

  private ArrayList<AsyncTask<?, ?, ?>> runningTasks;


  public void resetSearch() {
    // resetState holds RESET only while tasks are cancelled and the request id is replaced; it is
    // back to 0 before the lists are cleared.
    resetState = RESET;
    cancelRunningTasks();
    // A new id makes fetchListings drop the results of any task still running for the old search.
    resetRequestId();
    resetState = 0;

    synchronized (listings) {
      listings.clear();
      hasMorePages = false;
    }
    if (recyclerView != null && resultsAdapter != null) {
      // listings was cleared just above, so the count passed here is always 0.
      resultsAdapter.q(0, listings.size() + (hasMorePages ? 1 : 0));
    }
    firstCount = 0;
    gridCount = 0;
    displayedCount = 0;
    cachedCount = 0;

    fallbackMode = false;
    eventPending = false;
    if (recyclerView != null && resultsAdapter != null) {
      resultsAdapter.l();
    }
    synchronized (imageViews) {
      imageViews.clear();
    }
    synchronized (imageStates) {
      imageStates.clear();
    }


    isLoading = false;

    if (viewMode == ViewMode.MAP_VIEW) refreshMapIfReady();
    clearBitmapCache();
    expandedStates.clear();
    completedPages.clear();
    pendingPages.clear();
  }


  private boolean fallbackMode;

  public void resetRequestId() {
    // The id lies in the range 0 to 999999999.
    requestId = (int) (Math.random() * 1000000000);

  }


  long lastMapToggleTime;

  boolean filtersChanged2;

  public class SpacingDecoration extends RecyclerView.o {
    private int spacing;
    public SpacingDecoration(int spacing) {
      this.spacing = spacing;
    }
    @Override
    public void g(Rect outRect, View view, RecyclerView parent,
        RecyclerView.b0 state) {
      // Only the right edge gets spacing; other offsets stay unchanged.
      outRect.right = spacing;
    }
  }


  ListingInfo currentCategory;

  ViewMode viewMode;

  public String formatDuration(int dur) {
    String ret = "";
    // Examples: 45 gives "45s", 3725 gives "1h 2m", 90061 gives "1d 1h". Negative input stays in
    // the seconds branch.
    if (dur < 60) {
      ret = dur + "s";
    } else if (dur < 3600) {
      int mins = dur / 60;
      int secs = dur - mins * 60;
      ret = mins + "m " + secs + "s";
    } else if (dur < 3600 * 24) {
      int hours = dur / 3600;
      int mins = (dur - hours * 3600) / 60;
      ret = hours + "h " + mins + "m";
    } else if (dur < 3600 * 24 * 365) {
      int days = dur / (3600 * 24);
      int hours = (dur - days * 24 * 3600) / (3600);
      ret = days + "d " + hours + "h";
    } else {
      ret = "over 1 year";
    }
    return ret;
  }



  private static final int RESET = 11;


  boolean hasMorePages;

  int firstCount ;
  int gridCount ;
  int displayedCount ;

  public String fetchListings(int id) {
    HashMap<String, String> params = currentCategory.getParams();
    if (eventPending) {
      // Follow-up requests are throttled to one every 5 seconds.
      long now = System.currentTimeMillis();
      // Follow-up pages wait out the rest of a 5000 ms window; for example, if the last fetch was
      // 2000 ms ago, this sleeps 3000 ms. lastFetchTime records the time before the sleep.
      long timeToWait = 5000 - (now - lastFetchTime);
      if (timeToWait > 0) {
        try {
          TimeUnit.MILLISECONDS.sleep(timeToWait);
        } catch (Exception ignored) {
        }
      }
      lastFetchTime = now;
      params.put("s", "" + (fallbackMode ? gridCount : firstCount));
    }

    if (AppState.genderSelf != null
        && AppState.genderOther != null
        && !"".equals(AppState.genderSelf) && !"".equals(AppState.genderOther)) {
      if ("ppp".equals(AppState.currentSearch.options.key)) {
        params.put("dp", "1");
      }
      params.put("gender_self", AppState.genderSelf);
      params.put("gender_other", AppState.genderOther);
    }
    AppState.applyAuth(params, this);
    // The counts were read into the "s" offset above; they are zeroed before the request runs.
    firstCount = 0;
    gridCount = 0;
    if (!fallbackMode) {
      String result = "";
      result =
          ApiClient.request("POST", AppState.searchUrl, params, false);
      // A reset or new search replaces requestId, so the result of a superseded request is dropped
      // here and the current lists are left untouched.
      if (id != requestId) return "";
      extractCount(result, false);
    }
    // A multi-word query without matches is sent again as a second request.
    if (!fallbackMode
        && (firstCount == 0 && !"".equals(currentCategory.query))
        && currentCategory.query.split(" ").length >= 2) {
      // Once set, fallbackMode stays on until resetSearch, so later pages skip the first request
      // and go straight to the "los" request.
      fallbackMode = true;
    }
    if (fallbackMode) {
      ArrayList<String> gridPostings = new ArrayList<>();
      for (String gridPosting : extraPostings) {
        // Kept postings plus current listings never go past itemLimit when a limit is set; with
        // itemLimit 50 and 45 listings, at most 5 are kept.
        if (!hasItemLimit || gridPostings.size() + listings.size() < itemLimit) {
          gridPostings.add(gridPosting);
        }
      }
      extraPostings.clear();
      eventPending = false;
      String result = "";
      // This is measured before the second request, so it counts only postings already held.
      displayedCount = gridPostings.size() + listings.size();
      params.put("los", "1");
      AppState.applyAuth(params, this);
      result =
          ApiClient.request("POST", AppState.searchUrl, params, false);
      if (id != requestId) return "";
      extractCount(result, true);
      // New postings from the second request go after the kept ones, and the merged list replaces
      // extraPostings.
      for (String gridPosting : extraPostings) {
        gridPostings.add(gridPosting);
      }
      extraPostings.clear();
      for (String gridPosting : gridPostings) {
        extraPostings.add(gridPosting);
      }
    }
    return "";
  }

  public void clearBitmapCache() {
    synchronized (bitmapCache) {
      bitmapCache.clear();
      bitmapPositions.clear();
      System.gc();
    }
    // Clearing the cache also resets each listing's image flags so its image is requested again.
    for (int i = 0; i < listings.size(); i++) {
      Listing listing = listings.get(i);
      if (listing != null) {
        listing.imageLoaded = false;
        listing.imageRequested = false;
      }
    }
  }


  private void zoomToBounds(double centerLat, double centerLng, double lngSpan, double latSpan, boolean zoomIn, boolean enhance) {
    // Any coordinate or span at or below -900000 leaves the map and the stored location unchanged.
    if (!(centerLng > -900000 && centerLat > -900000 && latSpan > -900000 && lngSpan > -900000)) {
      return;
    }

    // Unless enhanced, spans below 0.4 degrees are widened; both spans are capped at 179 degrees.
    final double nosw = !enhance ? latSpan < 0.4 ? 0.4 : latSpan : latSpan;
    final double eows = !enhance ? lngSpan < 0.4 ? 0.4 : lngSpan : lngSpan;

    final double n = nosw > 179 ? 179 : nosw;
    final double e = eows > 179 ? 179 : eows;

    LatLng southwest = new LatLng(centerLat - n / 2, centerLng - e / 2);
    LatLng northeast = new LatLng(centerLat + n / 2, centerLng + e / 2);
    LatLngBounds bounds =
        new LatLngBounds(southwest, northeast);
    try {
      if (zoomIn) {
        // Failures from the camera call are ignored, but the location fields and showBounds are
        // still updated.
        googleMap.b(com.google.android.gms.maps.b_2.a(bounds, 0));
      } else {
        googleMap.f(com.google.android.gms.maps.b_2.a(bounds, 0));
      }
    } catch (Exception ignored) {
    }
    latitude = centerLat;
    longitude = centerLng;
    // accuracy holds the clamped latitude span, not the span that was passed in.
    accuracy = n;
    longitudeSpan = e;
    AppActions.showBounds(this, bounds);
  }

  @Override protected void F() {
    super.F();
    AppState.bind(this);
  }

  // Drops the marker in from just above its position with a bounce.
  public void bounceMarker(final com.google.android.gms.maps.model.c_2 marker) {
    final Handler handler = new Handler();
    final long start = SystemClock.uptimeMillis();
    com.google.android.gms.maps.f_2 projection = googleMap.d();
    final LatLng target = marker.a();
    Point point = projection.b(target);
    // The drop starts 25 screen pixels above the marker's current position.
    point.offset(0, -25);
    final LatLng startPosition = projection.a(point);
    final Interpolator interpolator = new BounceInterpolator();
    handler.post(new Runnable() {
      @Override public void run() {
        long elapsed = SystemClock.uptimeMillis() - start;
        // The bounce lasts 1000 ms; at 500 ms elapsed the interpolator gets 0.5. Frames are posted
        // every 16 ms until the interpolation reaches 1.
        float interpolation = interpolator.getInterpolation(elapsed / 1000.0f);
        double progress = interpolation;
        double remaining = 1.0f - interpolation;
        double lng = target.e * progress + startPosition.e * remaining;
        double lat = target.d * progress + remaining * startPosition.d;
        marker.e(new LatLng(lat, lng));
        if (progress < 1.0) {
          handler.postDelayed(this, 16);
        }
      }
    });
  }



  private void showAlert(int postId, String msg, int layoutId, boolean finishOnDismiss, boolean cancelable) {
    AppState.lastDialogTime = AppState.currentTime();
    AlertDialogFragment frag = AlertDialogFragment.newInstance(msg, layoutId, finishOnDismiss, cancelable);
    // Only alert 374 reports back to this activity.
    if (postId == 374) {
      frag.listener = this;
    }
    try {
      // Failures while showing the dialog are ignored; the dialog time is already recorded.
      frag.show(A().a(), "alert:" + postId);
    } catch (Exception ignored) {
    }
  }

  private void openProfile() {
    Intent intent = new Intent(this, MyProfile_cPro.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivityForResult(intent, 9024);
  }

  final void openPlayStore() {
    String packageName = getPackageName();
    try {
      startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=" + packageName)));
    } catch (android.content.ActivityNotFoundException anfe) {
      // Used when no app handles market: links.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google" +
          ".com/store/apps/details?id=" + packageName)));
    }
  }

  private void showConfirmDialog(int postId, String title, String msg, String positiveText, String negativeText) {
    AppState.lastDialogTime = AppState.currentTime();
    try {
      AlertDialogFragment frag = AlertDialogFragment.newConfirmInstance(title, msg, positiveText, negativeText);
      frag.show(A().a(), "alert:" + postId);
    } catch (Exception ignored) {
    }
  }

  private void openStories() {
    Intent intent = new Intent(this, MyStories.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivityForResult(intent, 9038);
  }

  public void requestLocationPermission() {
    // Runtime checks apply from API 23. A non-zero check result counts as not granted.
    if (Build.VERSION.SDK_INT >= 23
        && (androidx.core.content.a_2.a(this, "android.permission.ACCESS_FINE_LOCATION") != 0
        || androidx.core.content.a_2.a(this, "android.permission.ACCESS_COARSE_LOCATION") != 0)) {
      // The explanation alert 373 appears only when both permissions report true here. Otherwise
      // loading starts at once.
      if (androidx.core.app.a_2.r(this, "android.permission.ACCESS_FINE_LOCATION")
          && androidx.core.app.a_2.r(this, "android.permission.ACCESS_COARSE_LOCATION")) {
        showAlert(373, "",LayoutIds.G, false, false);
      } else {
        startInitialLoad();
      }
    } else {
      startInitialLoad();
    }
  }

  public String applySettingsSummary() {
    SettingsFragment settingsFragment = (SettingsFragment) A().e("settingsFragment");
    String summary = "";
    if (settingsFragment != null) {
      String current = settingsFragment.getSummary(AppState.currentSearch);
      // A pending reset makes this call store and apply an empty summary. The flag clears after
      // one call.
      if (!resetFilters) {
        summary = current;
      }
      if (!AppState.useSavedSearch) {
        String areaKey = AppState.currentSearch.area.key;
        // An empty area key is saved under "sss".
        String key = areaKey.isEmpty() ? "sss" : areaKey;
        AppState.savedSettings.put(key, summary);
        AppActions.saveSettings(this);
        AppActions.saveFilters(this);
        AppActions.saveSearch(this, AppState.currentSearch);
      } else {
        currentQuery = summary;
        currentCategory.filters = summary;
      }
    }
    resetFilters = false;
    return summary;
  }


  public void reloadListings() {

    // Without premium, the "ppp" area shows a warning and skips the search.
    if (!AppState.isPremium && AppState.currentSearch.area.key.equals("ppp")) {
      showAdultWarning();
      return;
    }
    lastMapToggleTime = AppState.currentTime();
    contentLayout2.setVisibility(AppState.useSavedSearch ? View.VISIBLE : View.GONE);
    if (viewMode == ViewMode.MAP_VIEW && googleMap != null) {
      resetLocationState();
      googleMap.c();
    }
    showListState(LoadState.SEARCHING);
    swipeRefresh.setRefreshing(false);

    selectedIndex = 0;
    if (isDatingCategory() || AppState.isLocked) {
      selectedIndex = -1;
    }

    // The assignment is intended: adsEnabled stores the check result, and the ad is tried only
    // when it is true.
    if (adsEnabled = isEventPendingCheck()) {
      maybeShowAd();
    }
    if (AppState.useSavedSearch) {
      currentCategory.setQuery(AppState.selectedFilter);
    } else {
      // An out-of-range selection falls back to the first category, and an empty category list
      // uses defaultLocation.
      if (AppState.selectedCategory >= AppState.categories.size()) {
        AppState.selectedCategory = 0;
      }
      MapPoint category = AppState.categories.size() == 0
              ? defaultLocation()
              : AppState.categories.get(AppState.selectedCategory);
      currentCategory =
              new ListingInfo(category, AppState.baseQuery,
                  AppState.currentSearch, AppState.savedSettings);
    }
    resetSearch();
    updateDatingPrompt();
    updateMapViewState(false);
    setupList(false);

    // The id is read after resetSearch so the new task carries the id that stays current until the
    // next reset.
    int id = requestId;
    PageLoadTask pageLoadTask = new PageLoadTask();
    runningTasks.add(pageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id));
    filtersChanged2 = false;
  }

  public void setViewMode(ViewMode viewMode) {
    AppState.hideKeyboard(this);
    setPanelVisibility(PanelVisibility.HIDE);
    // Map mode needs Play Services. Without them the mode is unchanged, and the single toast is
    // reused across calls.
    if (viewMode == ViewMode.MAP_VIEW && !AppState.hasPlayServices(this)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
      }
      toast.setText("Please install Google Play Services to use Maps");
      toast.show();
      return;
    }
    this.viewMode = viewMode;
    ((Button) findViewById(ViewIds.Td)).setTextColor(this.viewMode == ViewMode.LIST_VIEW
        ? getResources().getColor(ColorIds.c) :
        android.graphics.Color.parseColor("#CCCCCC"));
    ((Button) findViewById(ViewIds.Ud)).setTextColor(this.viewMode == ViewMode.GRID_VIEW
        ? getResources().getColor(ColorIds.c) :
        android.graphics.Color.parseColor("#CCCCCC"));
    ((Button) findViewById(ViewIds.Vd)).setTextColor(this.viewMode == ViewMode.MAP_VIEW
        ? getResources().getColor(ColorIds.c) :
        android.graphics.Color.parseColor("#CCCCCC"));
    int screenWidth = AppState.screenWidth < AppState.screenHeight ? AppState.screenWidth : AppState.screenHeight;
    // In grid mode, columns are the shorter screen side divided by cardsPerRow; for example, 1080
    // / 360 gives 3.
    columnCount = this.viewMode == ViewMode.GRID_VIEW ? screenWidth / cardsPerRow : 1;

    synchronized (imageViews) {
      imageViews.clear();
    }
    synchronized (imageStates) {
      // Every image not already NEEDED is reset to NEEDED so the rebuilt list loads it again.
      // loadAdAt runs only when selectedIndex is 0.
      for (int index : imageStates.keySet()) {
        if (imageStates.get(index) == ImageState.NEEDED) {
          continue;
        }
        imageStates.put(index, ImageState.NEEDED);
        if (selectedIndex == 0) {
          loadAdAt(index);
        }
      }
    }
    setupList(false);
    applyViewMode();


    isLoading = false;
  }

  public void updateTabColors(int selectedIndex) {
    Resources resources = getResources();
    int orangeColor1 = resources.getColor(ColorIds.d);
    int orangeColor2 = getResources().getColor(ColorIds.d);
    int grayColor = Color.parseColor("#000000");
    ((TextView) findViewById(ViewIds.Lb)).setTextColor(selectedIndex == 1 ? orangeColor1 : orangeColor2);
    ((TextView) findViewById(ViewIds.Pb)).setTextColor(selectedIndex == 1 ? orangeColor1 : grayColor);

    ((TextView) findViewById(ViewIds.u3)).setTextColor(selectedIndex == 2 ? orangeColor1 : orangeColor2);
    ((TextView) findViewById(ViewIds.v3)).setTextColor(selectedIndex == 2 ? orangeColor1 : grayColor);

    ((TextView) findViewById(ViewIds.N9)).setTextColor(selectedIndex == 2 ? orangeColor1 : orangeColor2);
    ((TextView) findViewById(ViewIds.Q9)).setTextColor(selectedIndex == 2 ? orangeColor1 : grayColor);


    ((TextView) findViewById(ViewIds.l7)).setTextColor(selectedIndex == 4 ? orangeColor1 : orangeColor2);
    ((TextView) findViewById(ViewIds.m7)).setTextColor(selectedIndex == 4 ? orangeColor1 : grayColor);

    ((TextView) findViewById(ViewIds.f)).setTextColor(selectedIndex == 5 ? orangeColor1 : orangeColor2);
    ((TextView) findViewById(ViewIds.h)).setTextColor(selectedIndex == 5 ? orangeColor1 : grayColor);
  }

  boolean eventPending;
  ArrayList<Listing> listings;
  ArrayList<String> extraPostings;



  // Tells a double tap within 300 ms apart from a single tap.
  public abstract class DebouncedClickListener implements View.OnClickListener {
    private Timer pendingTimer;
    long lastClickTime = 0;
    public abstract void onDoubleClick(View v);

    public abstract void onSingleClick(View v);

    @Override
    public void onClick(final View v) {
      long clickTime = System.currentTimeMillis();
      // A click within 300 ms of the previous one cancels the deferred single tap. lastClickTime
      // moves on every click, so a third fast click also counts as a double tap.
      if (clickTime - lastClickTime < 300L) {

        if (pendingTimer != null) {
          pendingTimer.cancel();
          pendingTimer.purge();
        }
        onDoubleClick(v);
      } else {
        // The Handler is created on the clicking thread, so onSingleClick runs there and not on
        // the Timer thread.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
          @Override public void run() {
            onSingleClick(v);
          }
        };
        TimerTask deferred = new TimerTask() {
          @Override public void run() {
            handler.post(runnable);
          }
        };
        pendingTimer = new Timer();
        pendingTimer.schedule(deferred, 300L);
      }

      lastClickTime = clickTime;
    }
  }

  public class GridAdapter2 extends RecyclerView.h_2<GridItemHolder> {
    @Override
    public int g() {
      int itemCount = 0;
      itemCount += getSubCategoryCount();

      // The extra item comes on top of the subcategory rows.
      itemCount++;

      return itemCount;
    }

    @Override
    public void t(GridItemHolder gridItemHolder, int position) {
      gridItemHolder.setChecked(false);
      bindCategoryRow(position, gridItemHolder);
    }

    @Override
    public GridItemHolder v(ViewGroup parent, int viewType) {
      final View itemView = getLayoutInflater().inflate(LayoutIds.g, parent, false);
      GridItemHolder vh = new GridItemHolder(itemView);
      itemView.setTag(vh);
      itemView.setOnClickListener(new DebouncedClickListener() {
        @Override public void onDoubleClick(View v) {
        }

        @Override public void onSingleClick(View v) {
          // The position is read from the holder at click time, so it follows the current binding
          // of the recycled view.
          int position = ((GridItemHolder) itemView.getTag()).m();
          selectCategory(position);
        }
      });

      return vh;
    }
  }

  private class UpdateCheckTask extends AsyncTask<Void, Void, Void> {
    private boolean upToDate = true;
    @Override
    public Void doInBackground(Void... params) {
      upToDate = AppState.isUpToDate(MainScreen_Integrated.this);
      return null;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onPostExecute(Void param) {
      // Prompt 7 appears only when the check reports the app is not up to date.
      if (!upToDate) {
        showConfirmDialog(7, "",
            "A new version of the app is available. Would you like to update the app now?",
            "UPDATE", "LATER");
      }
    }
  }

  private class ConnectionCheckTask extends AsyncTask<Void, Void, Void> {
    private boolean connected = true;

    @Override
    public Void doInBackground(Void... params) {
      if (!AppState.isUpToDate(MainScreen_Integrated.this)) {
        connected = false;
      } else {
        connected = true;
      }
      return null;
    }

    @Override
    public void onPostExecute(Void param) {
      ((ProgressBar) findViewById(ViewIds.I0)).setVisibility(View.GONE);
      ((Button) findViewById(ViewIds.G0)).setVisibility(connected ? View.GONE
          : View.VISIBLE);
    }
  }
}
