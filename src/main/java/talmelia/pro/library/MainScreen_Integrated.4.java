package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.c_2;

import talmelia.pro.library.commons.ActivityCallbacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MainScreen_Integrated extends FragmentActivity implements View.OnClickListener, LocationListener, ActivityCallbacks, com.google.android.gms.maps.e_2 {
    enum PanelVisibility {SHOW, HIDE}
    enum ImageState {IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE, IMG_FAILED}
    private enum ViewMode {LIST_VIEW, GRID_VIEW, MAP_VIEW}

    private boolean   initialized;
    private String    lastQuery            = "";
    private int       itemLimit;
    private boolean   fallbackMode;
    private boolean   useGridCount;
    private boolean   dataReady            = false;
    private boolean   isLoading;
    private c_2 googleMap;
    ViewMode  viewMode;

    ListingsAdapter listingsAdapter;
    SecondaryListingsAdapter secondaryAdapter;
    TextView headerText;
    TextView statusText;
    TextView detailText;
    RelativeLayout contentLayout;
    RelativeLayout panelLayout;
    RecyclerView recyclerView;
    talmelia.pro.library.commons.SearchResults searchResults;

    LinkedHashMap<String, Bitmap> bitmapCache;
    LinkedHashMap<String, Bitmap> thumbCache;
    ArrayList<talmelia.pro.library.model.Listing> listings;
    HashMap<Integer, ImageState> imageStates;
    ArrayList<String> pendingTitles;
    HashMap<String, Integer> indexByName;
    String     lastCategory;
    LinkedHashMap<Integer,String> sectionTitles;
    ArrayList<String> extraPostings;

    boolean autoRefresh;
    long lastGpsTime;
    boolean isRecreatePending;
    boolean destroyed;
    boolean filtersChanged;
    boolean hasLocation;
    String cachedLocations;


    private BroadcastReceiver connectivityReceiver;

    int selectedMarkerIndex;
    int firstCount;
    int gridCount;
    int displayedCount;
    int scrollPosition;
    boolean interestedLoading;
    long interestedTimestamp;


    private int  imageCacheSize;
    private int  maxHistorySize;

    private int lastPage;

    private void postStory() {
        if (!isRecreatePending && dataReady) {
            if ((talmelia.pro.library.commons.AppState.currentSelection.category.code.equals("ppp")) && !talmelia.pro.library.commons.AppState.datingProfileComplete && !talmelia.pro.library.commons.AppState.hasDatingProfile()) {
                showAlertDialog(93, "", "Please complete your Dating Profile to post a Story.", true, false);
                return;
            }

            Intent intent = new Intent(this, StoryEntry.class);
            intent.setFlags(603979776);

            View view = findViewById(ViewIds.storyTransitionView);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "storyEntryTransition");
            startActivityForResult(intent, 9037, options.toBundle());
        } else {
            new WaitForReadyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void animateOverlay(boolean show, boolean immediate) {
        if (autoRefresh == show) return;
        RelativeLayout overlay = findViewById(ViewIds.overlayLayout);

        if (show) {
            autoRefresh = true;
            overlay.animate().alpha(1.0f).setDuration(500).start();
            if (immediate) return;
            contentLayout.animate().alpha(1.0f).setDuration(500).start();
        } else {
            autoRefresh = false;
            overlay.animate().alpha(0.0f).setDuration(350).start();
            if (immediate) return;
            contentLayout.animate().alpha(0.0f).setDuration(350).start();
        }
    }

    private void showSearchPanel() {
        if (panelLayout.getVisibility() != View.VISIBLE) {
            updateMapViewState(true);
        }
    }

    private int getSubCategoryCount() {
        ArrayList<String> subCategories = getSubCategories();
        return subCategories != null ? subCategories.size() : 0;
    }

    private void requireSignInForStory() {
        if (talmelia.pro.library.commons.AppState.requireSignIn(this, 1718, 1719, "Sign in to your cPro account to share your story.")) {
            postStory();
        }
    }

    final void showKeyboard(EditText editText) {
        ((InputMethodManager) getSystemService("input_method")).showSoftInput(editText, 1);
    }

    private ArrayList<String> getSubCategories() {
        // Get current category selection
        CategoryPair currentPair = talmelia.pro.library.commons.AppState.currentSelection;
        if (currentPair == null || currentPair.category == null || currentPair.subcategory == null ||
                "".equals(currentPair.category.code) || "".equals(talmelia.pro.library.commons.AppState.currentSelection.subcategory.code)) {
            return null;
        }

        String categoryKey = talmelia.pro.library.commons.AppState.currentSelection.category.code;
        if (categoryKey.length() <= 0) {
            return null;
        }

        // Update lastCategory if different
        if (!categoryKey.equals(this.lastCategory)) {
            this.lastCategory = categoryKey;
            this.pendingTitles = new ArrayList<>();

            // Find subcategories with matching prefix
            for (String mapKey : talmelia.pro.library.commons.AppState.subcategoryLists.keySet()) {
                if (mapKey.startsWith(categoryKey + " :: ")) {
                    // Found match - clear and repopulate list
                    this.pendingTitles = new ArrayList<>();

                    // Copy all subcategories to pending list
                    for (String subCategory : talmelia.pro.library.commons.AppState.subcategoryLists.get(mapKey)) {
                        this.pendingTitles.add(subCategory);
                    }
                    // Note: Only the last matching key's list is kept (overwrites previous)
                }
            }
        }
        return this.pendingTitles;
    }

    private void showOverlayWhenIdle() {
        if (autoRefresh) return;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastGpsTime < 3000) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showOverlayWhenIdle();
                        }
                    });
                }
            }, (currentTime - lastGpsTime));
        } else {
            animateOverlay(true, false);
        }
    }

    private void clearSearchText() {
        EditText editText = findViewById(ViewIds.searchField);
        if (editText != null) {
            editText.setText("");
        }
    }

    private void noOp() {
    }
    private void restartActivity(boolean z) {
        if (isRecreatePending) {
            Intent intent = new Intent(this, MainScreen_Integrated.class);
            intent.setFlags(603979776);
            startActivity(intent);
            new DelayedRestartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, z);
            return;
        }
        openWallet(z);
    }

    private void selectCategory(int i) {
        talmelia.pro.library.commons.AppState.hideKeyboard(this);
        setPanelVisibility(PanelVisibility.HIDE);
        int subcategoryCount = getSubCategoryCount();

        if (i != findCurrentIndex() || subcategoryCount <= 0 || i == -1) {
            String str = "";
            if (i < 0 || i >= subcategoryCount) {
                CategoryPair pair = talmelia.pro.library.commons.AppState.currentSelection;
                if (pair != null) {
                    str = pair.category.code;
                }
                this.lastQuery = str;
                Intent intent = new Intent(this, CategorySelector_cpro.class);
                intent.setFlags(603979776);
                startActivityForResult(intent, 9007);
                return;
            }
            String recentSearch = getRecentSearch(i);
            String[] split = recentSearch.split(" :: ");
            if (split.length >= 2) {
                applyLocation(split[0], split[1]);
            }
        }
    }

    private void refreshAdapter() {
        recyclerView.post(new Runnable() {
            public void run() {
                listingsAdapter.l();
            }
        });
        isLoading = false;
        if (viewMode == ViewMode.MAP_VIEW) {
            refreshMapIfReady();
        }
    }

    private void applySearch(boolean b, String msg, String query) {
        talmelia.pro.library.commons.AppState.hideKeyboard(this);
        if (b) {
            this.selectCategory(-1);
        }
        else {
            this.applyLocation(query, talmelia.pro.library.commons.AppState.lookupSubcategoryName(msg, query));
        }
    }

    private void loadVersionInfo() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception exception) {
        }
        ((TextView) findViewById(ViewIds.versionText)).setText("version " + version);
        new ConnectionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ((Button) findViewById(ViewIds.updateButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                scheduleItemOpen(1);
            }
        });
        ((Button) findViewById(ViewIds.versionSecondaryButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                scheduleItemOpen(2);
            }
        });
        ((Button) findViewById(ViewIds.versionTertiaryButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                scheduleItemOpen(3);
            }
        });
    }

    private void onProfileClicked() {
        animateDrawer(false);
        if (talmelia.pro.library.commons.AppState.requireSignIn(this, 1705, 1704, "Sign in to your cPro account to access your profile.")) {
            openProfile();
        }
    }

    private void saveSearch() {
        talmelia.pro.library.commons.AppState.hideKeyboard(this);
        setPanelVisibility(PanelVisibility.HIDE);

        if (!talmelia.pro.library.commons.AppState.savedSearchActive) {
            showAlert(62, "", LayoutIds.saveSearchDialog, false, false);
        } else {
            showAlertDialog(1, "", "This search has already been saved.", true, false);
        }
    }

    private void loadInterestedListings() {
        if (this.destroyed) {
            return;
        }

        long currentTime = System.currentTimeMillis() / 1000L;

        // If data is fresh (less than 120 seconds old), use existing data
        if (currentTime - this.interestedTimestamp < 120L) {
            Intent intent = new Intent("interestedInListingsReady");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return;
        }

        if (this.interestedLoading) {
            return;
        }

        // Start loading new data
        this.interestedLoading = true;
        this.interestedTimestamp = currentTime;

        // Reset interested listing data
        talmelia.pro.library.commons.AppState.interestedSite = "";
        talmelia.pro.library.commons.AppState.interestedSubcategory = "";

        String lastSearchTerm = talmelia.pro.library.commons.AppState.activeSite;
        String defaultSubCategory = talmelia.pro.library.commons.AppState.currentSelection.subcategory.code;

        if (this.cachedLocations.equals("na")) {
            this.cachedLocations = talmelia.pro.library.commons.AppActions.loadRecentSites(this);
        }

        // Parse recent locations
        if (this.cachedLocations.length() > 0) {
            String[] locationArray = this.cachedLocations.split(",");

            if (locationArray.length > 1) {
                // Calculate how many recent locations to use for interested search terms
                // Use all locations if lastSearchTerm is "", otherwise exclude the last location
                int linesToUse = "".equals(lastSearchTerm) ? locationArray.length : locationArray.length - 1;

                // Randomly select one location from the first n locations
                int selectedIndex = (int)(Math.random() * linesToUse);

                // Ensure index is valid
                if (selectedIndex < 0 || selectedIndex >= locationArray.length) {
                    selectedIndex = 0;
                }

                String subCategories = "";
                String selectedLocation = locationArray[selectedIndex];

                // Check if location contains sub-category info
                if (locationArray[selectedIndex].contains("~~")) {
                    String[] parts = locationArray[selectedIndex].split("~~");
                    if (parts.length == 2) {
                        subCategories = parts[1];
                        selectedLocation = parts[0];
                    }
                }

                if ("".equals(selectedLocation)) {
                    subCategories = "";
                }

                // Filter out if it matches the last search term with same sub-category
                if (lastSearchTerm.equals(selectedLocation) &&
                        ("".equals(subCategories) || defaultSubCategory.equals(subCategories))) {
                    subCategories = "";
                    selectedLocation = "";
                }

                // Set the interested search data
                if (!"".equals(selectedLocation)) {
                    talmelia.pro.library.commons.AppState.interestedSite = selectedLocation;
                    talmelia.pro.library.commons.AppState.interestedSubcategory = "".equals(subCategories) ? defaultSubCategory : subCategories;
                }
            }
        }

        // If no location was picked but lastSearchTerm is provided, use the default sub-category
        if ("".equals(talmelia.pro.library.commons.AppState.interestedSite) && !"".equals(lastSearchTerm)) {
            talmelia.pro.library.commons.AppState.interestedSite = "";
            talmelia.pro.library.commons.AppState.interestedSubcategory = defaultSubCategory;
        }

        // If still empty, no search to perform
        if ("".equals(talmelia.pro.library.commons.AppState.interestedSubcategory)) {
            this.interestedLoading = false;
            talmelia.pro.library.commons.AppState.interestedListings = "";
            Intent intent = new Intent("interestedInListingsReady");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            // Execute the search task
            new InterestedSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, talmelia.pro.library.commons.AppState.interestedSite, talmelia.pro.library.commons.AppState.interestedSubcategory);
        }
    }

    private void hideMapOverlay() {
        clearMarkerSelection();
        selectedMarkerIndex = -1;
        final RelativeLayout overlayContainer = findViewById(ViewIds.mapOverlayContainer);
        overlayContainer.animate().alpha(0.0f).setDuration(250L).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                if (!destroyed) {
                    super.onAnimationEnd(animator);
                    overlayContainer.setVisibility(View.GONE);
                    overlayContainer.setAlpha(1.0f);
                    overlayContainer.removeAllViews();
                }
            }
        });
    }

    private void sendDeviceInfo() {
        if (talmelia.pro.library.commons.AppState.account.authToken.length() != 0) {
            talmelia.pro.library.account.AccountInfo accountInfo = talmelia.pro.library.commons.AppState.account;
            if (!"".equals(accountInfo.userId)) {
                String packageName = getPackageName();
                if (talmelia.pro.library.commons.AppState.deviceToken.length() != 0 && packageName.length() != 0) {
                    long currentTimePlaying = talmelia.pro.library.commons.AppState.currentTimeSeconds();
                    if (currentTimePlaying - talmelia.pro.library.commons.AppState.lastDeviceReportTime > 3600) {
                        talmelia.pro.library.commons.AppState.lastDeviceReportTime = currentTimePlaying;
                        talmelia.pro.library.commons.AppActions.saveDeviceReportTime(this);
                        ArrayList<String> dataList = new ArrayList<>();
                        dataList.add("u=" + talmelia.pro.library.commons.AppState.account.userId);
                        dataList.add("d=" + talmelia.pro.library.commons.AppState.deviceToken);
                        dataList.add("a=" + packageName);
                        String joinedString = g.a.a.b.e_2.g(dataList, "~=#:~");
                        String base64Key = talmelia.pro.library.commons.AppState.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false).substring(0, 16);

                        String encryptedString = "";
                        try {
                            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                            IvParameterSpec ivParameterSpec = new IvParameterSpec(talmelia.pro.library.commons.AppState.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8"));
                            cipher.init(1, new SecretKeySpec(base64Key.getBytes("UTF8"), "AES"), ivParameterSpec);
                            encryptedString = talmelia.pro.library.commons.AppState.encodeForUrl(Base64.encodeToString(cipher.doFinal(joinedString.getBytes("UTF8")), 0));
                        } catch (Exception e) {
                            encryptedString = "";
                        }

                        new PostRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, encryptedString);
                    }
                }
            }
        }
    }

    private void scrollListToTop() {
        runOnUiThread(new Runnable() {
            public void run() {
                int[] rangeArray = getVisiblePositionRange();
                int currentPos = rangeArray[0];
                int maxPos = rangeArray[1];
                if (currentPos > 10) {
                    recyclerView.k1(10);
                }
                recyclerView.s1(0);
            }
        });
    }

    private void refreshIfNeeded() {
        if (fallbackMode) {
            toggleSideMenu();
        }
    }

    private void saveRecentLocations() {
        String locationName = talmelia.pro.library.commons.AppState.currentSite;
        String subCategory = talmelia.pro.library.commons.AppState.currentSelection.subcategory.code;
        if (subCategory.length() > 0) {
            locationName = locationName + "~~" + subCategory;
        }

        String existingLocations = talmelia.pro.library.commons.AppActions.loadRecentSites(this);
        int length = existingLocations.length();
        if (length > 0) {
            String[] locationArray = existingLocations.split(",");
            int currentIndex = 0;
            boolean isUnique = true;
            while (true) {
                if (currentIndex >= locationArray.length) {
                    break;
                }
                if (locationArray[currentIndex].contains(talmelia.pro.library.commons.AppState.currentSite)) {
                    isUnique = false;
                    break;
                }
                currentIndex++;
            }
            if (isUnique) {
                locationName = existingLocations + "," + locationName;
            } else {
                locationName = existingLocations;
            }
        }
        ArrayList<String> locationList = new ArrayList<>(Arrays.asList(locationName.split(",")));

        while (locationList.size() > maxHistorySize) {
            locationList.remove(0);
        }

        for (int i = 0; i < locationList.size(); i++) {
            if (!locationList.get(i).contains("~~")) {
                locationList.remove(i);
                i--;
            }
        }

        talmelia.pro.library.commons.AppActions.saveRecentSites(this, g.a.a.b.e_2.g(locationList, ","));
    }

    private int collectNewPostings(String response, boolean skipExisting) {
        firstCount = 0;
        gridCount = 0;
        HashMap existingIds = new HashMap<>();
        if (skipExisting) {
            for (int i = 0; i < listings.size(); i++) {
                existingIds.put(listings.get(i).postingId, "1");
            }
        }
        talmelia.pro.library.account.AccountInfo account = talmelia.pro.library.commons.AppState.account;
        // Postings of the signed-in user are left out
        String ownPostingMarker = account != null && account.userId != null
                ? "posting_id\":\"dt_" + talmelia.pro.library.commons.AppState.account.userId + "\""
                : "posting_id:none";
        String[] parts = response.split("#\\^\\$=-_");
        int added = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("_m:")) {
                if (!useGridCount) {
                    if (firstCount == 0) {
                        firstCount = talmelia.pro.library.commons.AppState.parseIntInRange(part.replace("_m:", ""), 0, 0, Integer.MAX_VALUE);
                    }
                } else if (gridCount == 0) {
                    gridCount = talmelia.pro.library.commons.AppState.parseIntInRange(part.replace("_m:", ""), 0, 0, Integer.MAX_VALUE);
                }
            } else if (part.startsWith("{\"")) {
                String posting = part.replaceAll("^\\{", "").replaceAll("\\}$", "");
                if (!posting.contains("center_id")) {
                    posting = "\"center_id\":\"1\"," + posting;
                }
                Matcher matcher = Pattern.compile("posting_id\":\"([^\"]+?)\"").matcher(posting);
                boolean alreadyListed = false;
                if (matcher.find()) {
                    String postingId = matcher.group(1);
                    alreadyListed = postingId.length() > 0 && existingIds.containsKey(postingId);
                }
                if (!alreadyListed && !posting.contains(ownPostingMarker)) {
                    added++;
                    extraPostings.add(posting);
                }
            }
        }
        return added;
    }

    private void saveSearchRecord(final boolean savePermanent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searchResults.build();
                String query = searchResults.toQueryString();
                if (query.length() > 0) {
                    String locationText = buildLocationLabel();
                    String searchName = uniqueSearchName(locationText, savePermanent);
                    AlertHelper alert = new AlertHelper();
                    alert.query = query;
                    alert.title = searchName;
                    alert.notify = savePermanent;
                    alert.createdAt = System.currentTimeMillis();
                    alert.lastCheckedAt = alert.createdAt;
                    alert.lastNotifiedAt = 0;
                    alert.newCount = 0;
                    alert.unreadCount = 0;
                    alert.lastPostingId = "n/a";
                    alert.note = "";
                    talmelia.pro.library.commons.AppState.savedSearches.add(alert);
                    talmelia.pro.library.commons.AppActions.saveSavedSearches(MainScreen_Integrated.this);
                    LocalBroadcastManager.getInstance(MainScreen_Integrated.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "11"));
                }
                if (savePermanent) {
                    showAlertDialog(1, "", "Search saved with notifications.", true, false);
                } else {
                    showAlertDialog(1, "", "Search saved.", true, false);
                }
            }
        });
    }

    private void applyLocation(String subCategory, String filter) {
        String filterValue = filter;
        talmelia.pro.library.commons.AppState.currentSelection.subcategory.name = filterValue;
        talmelia.pro.library.commons.AppState.currentSelection.subcategory.code = subCategory;
        updateLocationText();
        talmelia.pro.library.commons.AppActions.saveSelection(this);
        EditText searchField = findViewById(ViewIds.searchField);
        searchField.setText("");
        findViewById(ViewIds.clearSearchButton).setVisibility(View.GONE);
        searchField.clearFocus();
        talmelia.pro.library.commons.AppState.savedSearchActive = false;
        restoreScrollPositions();
        reloadListings();
    }

    private void openSavedSearches() {
        resetScreen();
        if (talmelia.pro.library.commons.AppState.savedSearches.size() == 0) {
            showAlertDialog(1, "", "No previously saved searches.", true, false);
        } else {
            Intent intent = new Intent(this, SavedSearches_cPro.class);
            intent.putExtra("notifierInterface", false);
            intent.setFlags(603979776);
            startActivityForResult(intent, 9026);
        }
    }




    private void checkForUpdate() {
        long currentTime = System.currentTimeMillis();
        // Check only if 6 hours have passed (6 * 3600 * 1000 ms)
        if (currentTime - talmelia.pro.library.commons.AppState.lastUpdateCheckTime > 21600000L) {
            talmelia.pro.library.commons.AppState.lastUpdateCheckTime = currentTime; // Update timestamp
            new UpdateCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private int getItemCount() {
        if (talmelia.pro.library.commons.AppState.savedSearchActive) {
            return searchResults.count();
        } else {
            return talmelia.pro.library.commons.AppState.listings.size();
        }
    }

    private class PostRequestTask extends AsyncTask<String, Void, String> {
        public void onPreExecute() {
        }

        public String doInBackground(String... strArr) {
            String str = strArr[0];
            HashMap hashMap = new HashMap();
            hashMap.put("e", str);
            return talmelia.pro.library.account.ApiClient.request("POST", "https://" + talmelia.pro.library.commons.AppState.apiHost + "/a/up_da.x", hashMap, false);
        }

        public void onPostExecute(String str) {
        }
    }

    private class DelayedRestartTask extends AsyncTask<Boolean, Void, Boolean> {
        public Boolean doInBackground(Boolean... boolArr) {
            try {
                Thread.sleep(100); // Delay for 100 ms
            } catch (Exception unused) {
            }
            return boolArr[0];
        }

        public void onPostExecute(Boolean bool) {
            restartActivity(bool);
        }
    }

    private class WaitForReadyTask extends AsyncTask<Void, Void, String> {
        public void onPreExecute() {
        }

        public String doInBackground(Void... voidArr) {
            while (true) {
                if (!isRecreatePending && dataReady) {
                    return "";
                }
                try {
                    Thread.sleep(50);
                } catch (Exception unused) {
                }
            }
        }

        public void onPostExecute(String str) {
            postStory();
        }
    }

    private class ConnectionCheckTask extends AsyncTask<Void, Void, Void> {
        private boolean connected = true;

        public Void doInBackground(Void... voids) {
            this.connected = talmelia.pro.library.commons.AppState.isAppUpToDate(MainScreen_Integrated.this);
            return null;
        }

        public void onPostExecute(Void voidParam) {
            ((ProgressBar) findViewById(ViewIds.updateCheckProgress)).setVisibility(8);
            // Show the update button if the app is not up to date
            ((Button) findViewById(ViewIds.updateButton)).setVisibility(this.connected ? 8 : 0);
        }
    }

    private class UpdateCheckTask extends AsyncTask<Void, Void, Void> {
        private boolean upToDate = true;

        public void onPreExecute() {
        }

        public Void doInBackground(Void... biz) {
            this.upToDate = talmelia.pro.library.commons.AppState.isAppUpToDate(MainScreen_Integrated.this);
            return null;
        }

        public void onPostExecute(Void result) {
            if (!this.upToDate) {
                // Show confirmation dialog to update
                showConfirmDialog(7, "", "A new version of the app is available. Would you like to update the app now?", "UPDATE", "LATER");
            }
        }
    }

}
