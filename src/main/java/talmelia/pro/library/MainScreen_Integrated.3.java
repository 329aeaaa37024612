package talmelia.pro.library;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.c_2;

import talmelia.pro.library.commons.ActivityCallbacks;
import talmelia.pro.library.commons.AlertDialogFragment2;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.HttpUtil;
import talmelia.pro.library.commons.ListingInfo;
import talmelia.pro.library.commons.LocationHelper;
import talmelia.pro.library.model.Listing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainScreen_Integrated extends FragmentActivity
        implements View.OnClickListener, LocationListener, ActivityCallbacks, com.google.android.gms.maps.e_2 {

    ListingInfo listingInfo;

    String currentQuery;
    ArrayList<Listing> listings;
    HashMap<String, Integer> bitmapPositions;
    boolean busy = false;
    private long lastRequestTime = 0;
    private boolean flagDone = false;
    double latitude;
    double longitude3;
    boolean isRecreatePending;
    private String settingsSnapshot = "";
    private boolean dataReady = false;
    private HashMap<Integer, Boolean> expandedStates = new HashMap<>();
    private HashMap<Integer, Boolean> completedPages = new HashMap<>();
    int selectedIndex = -1;
    private boolean isLoading;

    ListView listView;
    long lastGpsTime;
    boolean errorPending;
    private boolean isLoadingInitial;
    private int pageNumber;
    CategoryPair adapter;
    double accuracy;
    boolean destroyed;
    boolean fetchingInProgress;
    boolean isRefreshing;
    boolean hasLocation;
    boolean filtersChanged;
    AlertDialogFragment2 alertDialog;
    LocationHelper alertDialog2;
    long lastMapToggleTime;
    boolean filtersChanged2;

    String currentLocationLabel;

    LinkedHashMap<Integer, String> sectionTitles;

    ViewMode viewMode;

    GridAdapter resultsAdapter;
    StaggeredGridLayoutManager gridLayoutManager2;
    GridAdapter2 bottomListAdapter;
    LinearLayoutManager bottomLayoutManager;
    ExtraListAdapter categoryAdapter;
    LinearLayoutManager firstLayoutManager;
    RecyclerView recyclerView;
    RelativeLayout mapLayout;
    CardView cardView;
    RecyclerView topRecycler;
    RecyclerView bottomRecycler;
    private boolean fallbackMode;
    int gridCount;
    int firstCount;

    private c_2 googleMap;

    RelativeLayout contentLayout;
    LinearLayoutManager gridLayoutManager;
    RelativeLayout emptyStateLayout;

    private ImagePrefetcher locationPoller;
    private boolean dataReady2;
    final int baseOffset;
    int headerHeight;
    int expandedHeight;
    int activeListing;
    int toggleAreaY;
    int bottomInset;
    int displayedCount;
    long lastGeoTime;
    HashMap<String, String> changedFilterLabels;

    enum PanelVisibility {
        SHOW, HIDE
    }

    private enum SearchStatus {
        SEARCHING,
        LOADING_MORE,
        SERVER_FAILURE,
        NO_RESULTS,
        FINISHED
    }

    public abstract class DebouncedClickListener implements View.OnClickListener {

        private Timer pendingTimer;
        long lastClickTime = 0l;

        public abstract void onDoubleClick(View v);

        public abstract void onSingleClick(View v);

        @Override
        public void onClick(final View v) {
            long clickTime = System.currentTimeMillis();

            // Two clicks less than 300 ms apart count as a double click and cancel the single
            // click still waiting. lastClickTime is updated on every click, so each further click
            // within 300 ms of the last also counts as a double click.
            if (clickTime - lastClickTime < 300l) {
                if (pendingTimer != null) {
                    pendingTimer.cancel();
                    pendingTimer.purge();
                }
                onDoubleClick(v);
            } else {
                // The handler is bound to the thread that received the click, so onSingleClick
                // runs there and not on the Timer's thread.
                final Handler handler = new Handler();
                final Runnable mRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onSingleClick(v);
                    }
                };

                TimerTask timerTask2 = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        handler.post(mRunnable);
                    }
                };

                pendingTimer = new Timer();
                // The single click fires only once the 300 ms double-click window has passed
                // without a second click.
                pendingTimer.schedule(timerTask2, 300l);
            }

            lastClickTime = clickTime;
        }

    }

    private class WaitForLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... vv) {
            // Polls every 50 ms on a pool thread so the UI thread never blocks while a recreate is
            // pending or data is still loading.
            while (isRecreatePending || !dataReady) {
                try {
                    Thread.sleep(50l);
                } catch (Exception e) {
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String message2) {
            // Goes back through the guard rather than acting directly, so if the flags changed
            // again after the loop ended, another wait task is started.
            waitForLoadThenUpdate();
        }
    }


    private void waitForLoadThenUpdate() {
        if (isRecreatePending || !dataReady) {
            WaitForLoadTask task = new WaitForLoadTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            return;
        }

        onItemClicked(sectionTitles.size());
    }

    private void maybeShowRatingPrompt() {
        if (!AppState.initialized) {
            return;
        }
        if (AppState.isDialogShowing(this, "alert:")) {
            return;
        }

        long now = AppState.nowSeconds();
        // checked at most once a minute
        if (now > AppState.lastRatingCheckTime + 60l) {
            AppState.lastRatingCheckTime = now;

            // A pending prompt takes precedence and ends the check, so the rating question waits
            // at least another minute.
            if (AppState.pendingPrompt) {
                AppState.lastRatingCheckTime = now;
                AppState.pendingPrompt = false;
                AppActions.showPendingPrompt(this);
                return;
            }

            // After the fourth counted launch (launchCount 4 or more), the counter resets to 0 and
            // the prefs are saved before the dialog opens, so the question is not asked again on
            // the next check.
            if (AppState.ratingState == 0 && AppState.launchCount >= 4) {
                AppState.launchCount = 0;
                AppState.ratingPromptShownAt = System.currentTimeMillis();
                AppState.ratingPromptUpdatedAt = System.currentTimeMillis();
                AppActions.saveRatingPrefs(this);

                int appName = R.string.b;
                showQuestionAlert(23, "Enjoying " + getString(appName) + "?",
                        "We are working hard on making sure you are happy with " + getString(appName)
                                + ". Do you like the app?", "I like it!", "Not really.");
            }
        }
    }

    private void updateFavoriteButton(GridViewHolder holder, String postingId) {
        if (holder != null && holder.favoriteButton != null) {
            Button button;
            String color;
            if (AppState.isFavorite(postingId)) {
                holder.favoriteButton.setTypeface(AppState.favoriteTypeface);
                button = holder.favoriteButton;
                color = "#ff0000";
            } else {
                holder.favoriteButton.setTypeface(AppState.defaultTypeface);
                button = holder.favoriteButton;
                color = "#ffffff";
            }
            button.setTextColor(Color.parseColor(color));
        }
    }

    /**
     * Returns {0, -1} when nothing can be read or the layout manager throws. Otherwise it returns
     * the lowest and highest position found among all spans' first and last positions. For
     * example, first {3, 4} and last {8, 9} give {3, 9}.
     */
    private int[] getVisiblePositionRange() {
        int[] gridRange = new int[]{0, -1};

        if (gridLayoutManager2 != null) {
            try {
                int[] firstPositions = gridLayoutManager2.q2(null);
                int[] lastPositions = gridLayoutManager2.s2(null);

                int minPosition = Integer.MAX_VALUE;
                int maxPosition = -1;

                for (int i = 0; i < firstPositions.length; i++) {
                    if (firstPositions[i] < minPosition) minPosition = firstPositions[i];
                    if (firstPositions[i] > maxPosition) maxPosition = firstPositions[i];
                }
                for (int i = 0; i < lastPositions.length; i++) {
                    if (lastPositions[i] < minPosition) minPosition = lastPositions[i];
                    if (lastPositions[i] > maxPosition) maxPosition = lastPositions[i];
                }

                // If min stays above max, no position was read and the default empty range is
                // kept.
                if (minPosition <= maxPosition) {
                    gridRange[0] = minPosition;
                    gridRange[1] = maxPosition;
                }
            } catch (Exception ignored) {
            }
        }

        return gridRange;
    }

    /**
     * Retries every 100 ms until AppState is initialized. The startup calls below run only once it
     * is.
     */
    private void initWhenReady() {

        if (!AppState.initialized) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            initWhenReady();
                        }
                    });
                }
            }, 100l);
            return;
        }

        recordSession(false);
        refreshAccountData(false);
        fetchCategoriesIfStale();

        updateRankIcon();
        fetchAccountIfStale();
        recordSessionPing();
        maybeShowRatingPrompt();
        fetchConfig();

        checkForUpdate();
        AppState.finishStartup(this);
    }

    private void notifyListingChanged(final int position) {
        if (destroyed) return;
        isLoading = false;

        // The adapter is touched only on the main thread. Off the main thread, the call is posted
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resultsAdapter.m(position);
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    resultsAdapter.m(position);
                }
            });
        }
    }

    private void restoreScrollPositions() {

        if (contentLayout == null) {
            return;
        }

        categoryAdapter.l();

        runOnUiThread(new Runnable() {
            public void run() {
                int first = firstLayoutManager.f2();
                int last = firstLayoutManager.k2();

                int selected = AppState.searchMode ? AppState.searchSelectedIndex : AppState.selectedIndex;

                // Scrolls only when the selected row lies outside the visible span, from first up
                // to but not including last, so a row already on screen does not jump.
                if (selected >= 0 && (selected < first || selected >= last)) {
                    try {
                        topRecycler.s1(selected);
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        bottomListAdapter.l();

        runOnUiThread(new Runnable() {
            public void run() {
                int first = bottomLayoutManager.f2();
                int last = bottomLayoutManager.k2();

                int scrolledTo = findCurrentIndex();

                if (scrolledTo >= 0 && (scrolledTo < first || scrolledTo >= last)) {
                    try {
                        bottomRecycler.s1(scrolledTo);
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        CategoryPair selectedCategory = AppState.selectedCategory;

        String shortLabel = AppActions.formatCategoryLabel(selectedCategory.subcategory.name, selectedCategory.category.name);

        // In search mode the label comes from the search's own category pair instead of the
        // globally selected one.
        if (AppState.searchMode) {
            shortLabel = AppActions.formatCategoryLabel(adapter.subcategory.name, adapter.category.name);
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, leading whitespace is stripped from the label.
            shortLabel = shortLabel.replaceAll("^\\s+", "");
        }

        ((TextView) findViewById(R.id.C3)).setText(shortLabel);
    }

    private String getItemTitle(int position) {

        MapPoint option;

        if (AppState.searchMode) {
            option = listingInfo.getOption(position);
        } else {
            // Only the non-search path checks bounds, and only against the upper end.
            if (position >= AppState.categoryOptions.size()) {
                return "";
            }
            option = AppState.categoryOptions.get(position);
        }

        return option.title;
    }

    private String getItemKey(int position) {
        // Out-of-range positions and null entries both give "".
        if (position >= listings.size()) return "";

        Listing listing = listings.get(position);
        if (listing == null) {
            return "";
        }

        return listing.key;
    }

    private void openListing(int position) {

        if (position < 0 || position >= listings.size()) {
            return;
        }

        Listing listing = listings.get(position);

        // Entries whose id starts with "ad_" do not open a listing.
        if (listing.id.startsWith("ad_")) {
            return;
        }

        b.q.a.a_2.b(this)
                .d(new Intent("recordEvent").putExtra("eventType", "2"));

        String sub = AppState.subcategoryName(listingInfo.category, listingInfo.subcategory);

        // If the subcategory is "sss" or has no name, the label falls back to "Cars & Trucks". A
        // non-empty search query replaces the label entirely.
        if ("sss".equals(listingInfo.subcategory) || "".equals(sub)) {
            sub = "Cars & Trucks";
        }

        String queryText = sub;

        if (listingInfo.query.length() > 0) {
            queryText = listingInfo.query;
        }

        collectVisibleIds(0, listings.size());
        Intent intent = new Intent(this, CProListingDisplay.class);
        // The index passed on counts only non-ad entries up to this position, so it can be smaller
        // than the position in listings.
        intent.putExtra("iListing", countNonAdUpTo(position));
        intent.putExtra("cat_subcat", listingInfo.category + "::" + listingInfo.subcategory);
        intent.putExtra("searchQuery", queryText);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 9011);

    }

    private void throttledRefresh() {

        long now = AppState.nowSeconds();
        long additionalSeconds = (now - lastRequestTime);

        // Allows one refresh per 5 seconds. For example, 2 s after the last request, the retry is
        // scheduled 3 s later, and it is never sooner than 1 s. This method does not update
        // lastRequestTime.
        if (additionalSeconds > 4) {
            flagDone = false;
            expandHeader();
        } else {
            long timeLeftInSeconds = 5 - additionalSeconds;
            if (timeLeftInSeconds < 1) {
                timeLeftInSeconds = 1;
            }

            Handler handler = new Handler(Looper.getMainLooper());

            Runnable myRunRunnable = new Runnable() {
                public void run() {
                    throttledRefresh();
                }
            };

            handler.postDelayed(myRunRunnable, timeLeftInSeconds * 1000l);
        }
    }

    final void setPanelVisibility(final PanelVisibility visibility) {

        final RelativeLayout settingsPanel = (RelativeLayout) findViewById(R.id.y3);

        if (settingsPanel == null) {
            return;
        }

        // A request for the state the panel is already in does nothing.
        if (settingsPanel.getVisibility() == View.VISIBLE && visibility == PanelVisibility.SHOW) {
            return;
        }
        if (settingsPanel.getVisibility() != View.VISIBLE && visibility == PanelVisibility.HIDE) {
            return;
        }

        boolean isDirty = false;

        // On show, the category's saved settings are snapshotted. On hide, they are compared with
        // the current settings, and only a change triggers applySearchText.
        if (visibility == PanelVisibility.SHOW) {
            CategoryPair sel = AppState.selectedCategory;
            String key = sel.category.name;
            settingsSnapshot = AppState.savedSettings.containsKey(key) ? AppState.savedSettings.get(key) : "";
        } else {
            String thisSettings = saveSettings();
            isDirty = !(settingsSnapshot.equals(thisSettings));
        }

        final boolean useDropAnimation = isDirty;

        runOnUiThread(new Runnable() {
            public void run() {
                View background = findViewById(R.id.cd);
                Resources resources = getResources();

                int drawable = visibility == PanelVisibility.SHOW ? R.drawable.P : R.drawable.O;
                background.setBackground(androidx.core.content.c.f_2.a(resources, drawable, null));

                restoreScrollPositions();

                // Any existing settings fragment is removed before a new one is added, so at most
                // one fragment with this tag is attached.
                SettingsFragment fragment3 = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("settingsFragment");
                if (fragment3 != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().a();
                    transaction.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out);

                    transaction.h(fragment3);
                    transaction.f();
                    getSupportFragmentManager().c();

                    findViewById(R.id.y3).setVisibility(View.GONE);
                }

                ((Button) findViewById(R.id.x3)).setText(visibility == PanelVisibility.SHOW ? "\uf0c8" : "\uf1de");

                if (visibility == PanelVisibility.SHOW) {

                    findViewById(R.id.y3).setVisibility(View.VISIBLE);

                    final SettingsFragment fragment2 = new SettingsFragment();

                    if (AppState.searchMode) {
                        fragment2.searchMode = true;
                        fragment2.query = currentQuery;
                        fragment2.category = adapter;
                    }
                    FragmentTransaction transaction = getSupportFragmentManager().a();
                    transaction.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    transaction.b(R.id.B3, fragment2, "settingsFragment");
                    transaction.f();
                    getSupportFragmentManager().c();

                }
                else if (useDropAnimation) {
                    applySearchText();
                }

            }
        });
    }

    private void initMapFragment() {
        ((RelativeLayout) findViewById(R.id.V6)).setVisibility(View.VISIBLE);
        FragmentManager manager = getSupportFragmentManager();
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();

        FragmentTransaction transaction = manager.a();
        transaction.b(R.id.U6, mapFragment, "mapFragment");
        // The transaction is committed before the map callback is registered on the fragment.
        transaction.e();

        com.google.android.gms.maps.d_2.a(this);
        mapFragment.F1(this);

        updateProgressVisibility();

        ((RelativeLayout) findViewById(R.id.Z5)).
                setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startLoadMore();
            }
        });
    }

    private void expandHeader() {
        setOverlayAlpha(1f, true);
    }

    private void openFollowing() {
        Intent intent = new Intent(this, Following.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9038);
    }

    private void openFollowers() {
        Intent intent = new Intent(this, Followers.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9038);
    }

    private void showInfoAlert() {
        showAlert(2001, "", R.layout.h0, false, false);
    }

    private void openStories(String startingStoryId) {
        Intent intent = new Intent(this, Stories.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("startingStoryId", startingStoryId);
        intent.putExtra("currentStoryServerResponse", currentLocationLabel);
        startActivityForResult(intent, 9039,
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                        MainScreen_Integrated.this,
                        findViewById(R.id.vc),
                        "allStoriesTransition"
                ).toBundle());
    }

    private String truncateTitle(String title
                                         ) {
        // Titles over 37 characters are cut to 37 and given "..." (40 in all). A title of exactly
        // 37 characters is kept as is.
        if (title.length() > 37) {
            return title.substring(0, 37) + "...";
        }
        return title;
    }

    private void showAlertDialog() {
        // The previous dialog is dismissed before the new one is shown, so only one is open at a
        // time.
        if (alertDialog != null) {
            alertDialog.F1();
            alertDialog = null;
        }
        alertDialog2 = LocationHelper.newInstance(R.layout.Y);
        // The tag starts with "alert:", the prefix maybeShowRatingPrompt checks before showing the
        // rating question.
        alertDialog2.M1(getSupportFragmentManager().a(), "alert:" + 717);
    }

    private void toggleSearchHistory(final boolean makeVisible) {

        // isRefreshing holds the inverse of the history's visibility. The method acts only when
        // the requested state differs from the current one.
        if (makeVisible == isRefreshing) {

            isRefreshing = !makeVisible;

            View background = findViewById(R.id.cd);
            Resources resources = getResources();
            int drawable = makeVisible ? R.drawable.P : R.drawable.O;
            background.setBackground(androidx.core.content.c.f_2.a(resources, drawable, null));

            if (!makeVisible) {
                findViewById(R.id.cd).clearFocus();
            }

            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        SearchHistoryFragment fragment3 =
                                (SearchHistoryFragment) getSupportFragmentManager().findFragmentByTag("searchHistoryFragmentTag");
                        if (fragment3 != null) {
                            FragmentTransaction transaction = getSupportFragmentManager().a();
                            transaction.setCustomAnimations(android.R.anim.fade_in,
                                    android.R.anim.fade_out);

                            transaction.h(fragment3);
                            transaction.f();
                            getSupportFragmentManager().c();

                            findViewById(R.id.Kb).setVisibility(View.GONE);
                        }

                        if (makeVisible) {

                            SearchHistoryFragment fragment2 = new SearchHistoryFragment();

                            FragmentTransaction transaction = getSupportFragmentManager().a();
                            transaction.setCustomAnimations(
                                    android.R.anim.fade_in,
                                    android.R.anim.fade_out
                            );
                            transaction.b(
                                    R.id.Kb,
                                    fragment2,
                                    "searchHistoryFragmentTag"
                            );
                            transaction.f();
                            getSupportFragmentManager().c();

                            findViewById(R.id.Kb).setVisibility(View.VISIBLE);

                            // refresh is called after the commit and after the container is made
                            // visible.
                            fragment2.refresh();
                        }

                    }
                });
            } catch (Exception ignored) {
            }

        }
    }

    private void restartOrContinue() {
        // While a recreate is pending, this brings this activity to the top and checks again every
        // 100 ms. It opens postings only once the flag clears.
        if (isRecreatePending) {
            Intent intent = new Intent(this, MainScreen_Integrated.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            DelayedUpdateTask task = new DelayedUpdateTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

        } else {
            openMyPostings();
        }
    }

    private class DelayedUpdateTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... vv) {
            try {
                Thread.sleep(100l);
            } catch (Exception e) {
            }
            return vv[0];
        }

        @Override
        protected void onPostExecute(String message2) {
            restartOrContinue();
        }

    }

    private void restartOrNext() {
        // Same wait-and-retry loop as restartOrContinue, ending in startPostAd.
        if (isRecreatePending) {
            Intent intent = new Intent(this, MainScreen_Integrated.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            DelayedRefreshTask task = new DelayedRefreshTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

        } else {
            startPostAd();
        }
    }

    private class DelayedRefreshTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... vv) {
            try {
                Thread.sleep(100l);
            } catch (Exception e) {
            }
            return vv[0];
        }

        @Override
        protected void onPostExecute(String message2) {
            restartOrNext();
        }

    }

    private void updateMapViewState(boolean animate) {

        boolean wasFetching = fetchingInProgress;

        long currentTime = AppState.nowSeconds();

        fetchingInProgress = (viewMode == ViewMode.MAP_VIEW);

        long timeSinceMapToggle = (currentTime - lastMapToggleTime);

        if (animate) {
            // Animating forces the elapsed time past lastGeoTime, so no delayed re-check is
            // scheduled.
            timeSinceMapToggle = lastGeoTime + 1l;
        }

        // Outside map view, fetching stays on until lastGeoTime seconds have passed since the last
        // map toggle. The re-check runs 500 ms after that point. For example, with a toggle 2 s
        // ago and lastGeoTime 5, it runs after 3 × 1000 + 500 = 3500 ms.
        if (!filtersChanged2 && viewMode != ViewMode.MAP_VIEW
                && timeSinceMapToggle < lastGeoTime) {
            fetchingInProgress = true;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    updateMapViewState(false);
                }
            }, (lastGeoTime - timeSinceMapToggle) * 1000l + 500l);
        }

        emptyStateLayout.setVisibility(fetchingInProgress ? View.GONE : View.VISIBLE);

        // The bottom inset is added to the header height only while not fetching.
        headerHeight = baseOffset + (fetchingInProgress ? 0 : bottomInset);

        // When fetching ends outside map view, the list is rebuilt and scrolled back to the lowest
        // position that was visible before the rebuild.
        if (viewMode != ViewMode.MAP_VIEW && wasFetching && !fetchingInProgress) {
            int[] visibleRange = getVisiblePositionRange();
            setupList(true);
            recyclerView.k1(visibleRange[0]);
        }
    }

    private class ConfigFetchTask extends AsyncTask<Void, Void, String> {
        private ConfigFetchTask() {
            new HashMap<>();
        }

        @Override
        protected String doInBackground(Void... vv) {
            String configResponse = HttpUtil.get("https://" + AppState.serverHost
                    + "/dt/cd.x?s=" + AppState.session.id);

            boolean datingMode;

            // Only responses starting with "pc:0" or "pc:1" change the flag. Any other response
            // leaves it and the saved flags untouched, but onPostExecute still runs.
            if (configResponse.startsWith("pc:0")) {
                datingMode = false;
            } else if (configResponse.startsWith("pc:1")) {
                datingMode = true;
            } else {
                return "";
            }

            AppState.datingEnabled = datingMode;
            AppActions.saveConfigFlags(MainScreen_Integrated.this);
            return "";
        }

        @Override
        protected void onPostExecute(String message2) {
            updateDatingPrompt();
        }

        @Override
        protected void onPreExecute() {
        }
    }

    private enum ViewMode {
        LIST_VIEW,
        GRID_VIEW,
        MAP_VIEW
    }

    /**
     * Which counter decides whether more items exist depends on fallbackMode.
     */
    private boolean hasMoreItems(){
        if (fallbackMode){
            return gridCount>0;
        } else {
            return firstCount>0;
        }
    }

    private String getRecentSearch(int index) {
        ArrayList<String> entries = getSubCategories();
        // A null list or an index past the end gives "".
        if (entries != null && index < entries.size()) {
            return entries.get(index);
        } else {
            return "";
        }
    }

    private int findCurrentIndex() {

        // With no selected subcategory, the prefix becomes " :: ", so only entries starting that
        // way can match.
        String cat=(AppState.selectedCategory!=null&&AppState.selectedCategory.subcategory!=null)?AppState.selectedCategory.subcategory.name:"";

        ArrayList<String> sCategories=getSubCategories();
        if (sCategories==null) return -1;

        for (int temp=0;temp<sCategories.size();++temp){
            String sCat=sCategories.get(temp);
            // The first entry whose text starts with the subcategory name followed by " :: " wins.
            // With no match, the result is -1, which restoreScrollPositions treats as "do not
            // scroll".
            if (sCat.startsWith(cat+" :: "))
                return temp;
        }

        return -1;
    }

    private class CardAnimationListener implements Animator.AnimatorListener {
        public CardAnimationListener(MainScreen_Integrated context
        , CardView view) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    private void animateCardIn() {
        final CardView cardView = (CardView) findViewById(R.id.K9);
        // The card starts invisible at zero scale and grows to 1.75× while fading in over 500 ms.
        cardView.setAlpha(0f);
        cardView.setScaleX(0f);
        cardView.setScaleY(0f);
        cardView.setVisibility(View.VISIBLE);

        cardView.animate()
                .scaleX(1.75f)
                .scaleY(1.75f)
                .alpha(1f)
                .setDuration(500)
                .setListener(new CardAnimationListener(this, cardView));
    }

}
