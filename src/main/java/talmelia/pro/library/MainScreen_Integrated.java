package talmelia.pro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.c_2;

import talmelia.pro.library.commons.ActivityCallbacks;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.CarouselItem;
import talmelia.pro.library.commons.CommunityItem;
import talmelia.pro.library.commons.HttpUtil;
import talmelia.pro.library.commons.ListingInfo;
import talmelia.pro.library.commons.ListingsCache;
import talmelia.pro.library.commons.LocationHelper;
import talmelia.pro.library.commons.ScreenState;
import talmelia.pro.library.v.Listing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Main activity. It hosts the carousel, the combined community list, the category and location
 * lists, the results views and the map. It also keeps bounded bitmap caches and reacts to app-wide
 * broadcasts.
 */
public class MainScreen_Integrated extends FragmentActivity implements View.OnClickListener, LocationListener,
        ActivityCallbacks, com.google.android.gms.maps.e_2 {

    /**
     * Carousel adapter backed by the shared AppState.carouselItems list. A tap opens the news
     * entry at the clicked position.
     */
    public class ListingAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Holders are never reused across positions, so each bound view keeps its own
            // per-position content. This costs a fresh view for every row that scrolls in.
            holder.setIsRecyclable(false);
            bindCarouselItem(position, holder);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(LayoutIds.carouselItem, parent, false);
            ItemViewHolder vh = new ItemViewHolder(v);
            v.setTag(vh);
            v.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDoubleClick(View view) {}

                @Override
                public void onSingleClick(View view) {
                    // The position is read from the view's tag when the click happens, not
                    // captured when the holder is created, because no position is bound at
                    // creation time.
                    int pos = ((ItemViewHolder) v.getTag()).m();
                    openNews(pos);
                }
            });
            return vh;
        }

        @Override
        public int getItemCount() {
            return AppState.carouselItems.size();
        }
    }

    /**
     * Combined list of section titles and community items, plus one trailing row whenever either
     * is non-empty.
     */
    public class CombinedListAdapter extends RecyclerView.Adapter<CombinedViewHolder> {
        @Override
        public void onBindViewHolder(CombinedViewHolder holder, int position) {
            holder.setIsRecyclable(false);
            bindRow(position, holder);
        }

        @Override
        public CombinedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(LayoutIds.combinedRow, parent, false);
            CombinedViewHolder vh = new CombinedViewHolder(v);
            v.setTag(vh);
            v.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDoubleClick(View view) {}

                @Override
                public void onSingleClick(View view) {
                    int pos = ((CombinedViewHolder) v.getTag()).m();
                    onItemClicked(pos);
                }
            });
            return vh;
        }

        @Override
        public int getItemCount() {
            int count = sectionTitles.size() + communityItems.size();
            // With no titles and no items the list is empty, rather than showing only the extra
            // row.
            if (count == 0) {
                return 0;
            }
            // one extra row besides the titles and items
            return count + 1;
        }
    }

    /**
     * Category list. A tap selects the category at the clicked position.
     */
    public class GridAdapter2 extends RecyclerView.Adapter<CategoryViewHolder> {
        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            holder.setIsRecyclable(false);
            bindCategoryRow(position, holder);
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(LayoutIds.categoryRow, parent, false);
            CategoryViewHolder vh = new CategoryViewHolder(v);
            v.setTag(vh);
            v.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDoubleClick(View view) {}

                @Override
                public void onSingleClick(View view) {
                    CategoryViewHolder holder = (CategoryViewHolder) v.getTag();
                    int pos = holder.m();
                    selectCategory(pos);
                }
            });
            return vh;
        }

        @Override
        public int getItemCount() {
            // There is always one row more than the subcategory count, so even zero subcategories
            // give one row.
            return getSubCategoryCount() + 1;
        }
    }

    /**
     * Location list. Its row count follows the activity's own item count plus an optional extra
     * row.
     */
    public class ExtraListAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            holder.setIsRecyclable(false);
            bindLocationRow(position, holder);
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(LayoutIds.categoryRow, parent, false);
            CategoryViewHolder vh = new CategoryViewHolder(v);
            v.setTag(vh);
            v.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDoubleClick(View view) {}

                @Override
                public void onSingleClick(View view) {
                    CategoryViewHolder holder = (CategoryViewHolder) v.getTag();
                    int pos = holder.m();
                    selectItem(pos);
                }
            });
            return vh;
        }

        @Override
        public int getItemCount() {
            // The outer class is named explicitly, because an unqualified call would recurse into
            // this adapter's own getItemCount.
            int count = MainScreen_Integrated.this.getItemCount();
            // The extra row exists only while AppState.extraRowHidden is false. With 4 items, the
            // count is 5 when shown and 4 when hidden.
            return AppState.extraRowHidden ? count : count + 1;
        }
    }

    /**
     * Fetches a server flag for the current session and stores it in AppState. A reply that is not
     * recognised leaves the stored state untouched.
     */
    private class ConfigFetchTask extends AsyncTask<Void, Void, String> {
        private ConfigFetchTask() {
            new HashMap<>();
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... params) {
            // The session key travels in the query string of an HTTPS GET. This runs on a
            // background thread, so it must not touch views.
            String result = HttpUtil.get("https://" +
                    AppState.serverHost + "/dt/cd.x?s=" + AppState.userInfo.sessionKey);

            // Only responses starting with "pc:0" or "pc:1" change pcEnabled. Any other reply
            // leaves the flag as it was and skips saving settings.
            if (result.startsWith("pc:0")) {
                AppState.pcEnabled = false;
            } else if (result.startsWith("pc:1")) {
                AppState.pcEnabled = true;
            } else {
                return "";
            }

            // Settings are persisted only after pcEnabled has actually been set from the response.
            AppActions.saveSettings(MainScreen_Integrated.this);
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            // The dating prompt is refreshed on every completion, including when the response was
            // not recognised.
            updateDatingPrompt();
        }
    }

    /**
     * Download states used for map marker images.
     */
    enum ImageState2 {
        IMG_NEEDED,
        IMG_DOWNLOADING,
        DOWNLOAD_COMPLETE,
        IMG_FAILED
    }

    private enum ViewMode {
        LIST_VIEW,
        GRID_VIEW,
        MAP_VIEW
    }

    private enum ImageState {
        NEEDED,
        LOADING,
        AVAILABLE,
        FAILED
    }
    LinearLayoutManager locationLayoutManager;
    LinearLayoutManager categoryLayoutManager;
    ResultsAdapter resultsAdapter;
    ExtraListAdapter locationAdapter;
    GridAdapter2 categoryAdapter;
    TextView categoryLabel;
    RelativeLayout menuLayout;
    TextView locationLabel;
    RelativeLayout sideMenuLayout;
    TextView searchLabel;
    RelativeLayout bottomBarLayout;
    TextView sortLabel;
    TextView filterLabel;
    TextView countLabel;
    TextView emptyLabel;
    TextView statusLabel;
    TextView badgeLabel;
    TextView walletLabel;
    RecyclerView combinedRecycler;
    LinearLayoutManager combinedLayoutManager;
    CombinedListAdapter combinedAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    RelativeLayout mainLayout;
    RecyclerView carouselRecycler;
    LinearLayoutManager carouselLayoutManager;
    ListingAdapter carouselAdapter;
    RelativeLayout carouselLayout;
    private c_2 map;
    CardView searchCard;
    ScreenController screenController;
    ListView listView;
    String currentQuery;
    ListResultsAdapter listAdapter;
    RecyclerView resultsRecycler;
    ArrayList<String> listItems;
    RecyclerView locationRecycler;
    RelativeLayout listLayout;
    RecyclerView categoryRecycler;
    StaggeredGridLayoutManager staggeredLayoutManager;
    boolean started = false;
    public LocationManager locationManager = null;
    private String pendingQuery = "";
    private long lastUpdateTime = 0L;
    private boolean updating = false;
    private String lastQuery = "";
    private int selectedIndex = -1;
    private boolean adShown = false;
    private com.google.android.gms.ads.a0.a_2 interstitialAd = null;
    private com.google.android.gms.ads.l adView = null;
    private boolean adLoading = false;
    private long adLoadTime = 0L;
    private boolean adFailed = false;
    HashMap<Integer, ImageState> imageStates = new HashMap<>();
    HashMap<Integer, View> itemViews = new HashMap<>();
    SearchRunner searchRunner = null;
    int currentPage = 1;
    private HashMap<Integer, Boolean> requestedPositions = new HashMap<>();
    private HashMap<Integer, Boolean> visiblePositions = new HashMap<>();
    private ArrayList<Integer> pendingPositions = new ArrayList<>();
    int selectedPosition = -1;
    boolean refreshing = false;
    float scale = 1.0F;
    private boolean mapReady;
    int thumbnailSize;
    int screenWidth;
    int screenHeight;
    Drawable placeholderDrawable;
    boolean firstLaunch;
    long lastRefreshTime;
    boolean backPressed;
    long backPressedTime;
    String statusCode;
    boolean searchActive;
    ArrayList<String> recentQueries;
    String currentCategory;
    private boolean resumed;
    ListingsCache listingsCache;
    LocationHelper locationHelper;
    boolean locationRequested;
    long locationTime;
    long locationInterval;
    boolean showAds;
    int lastVisiblePosition;
    int pageSize;
    ListingInfo listingInfo;
    ArrayList<CommunityItem> communityItems;
    String communityQuery;
    LinkedHashMap<Integer, String> sectionTitles;
    HashMap<String, Integer> carouselImagePositions;
    long animationDuration;
    long fadeDuration;
    ViewMode viewMode;
    private ScreenState screenState;
    private int scrollOffset;
    private boolean scrolling;
    boolean showHeader;
    boolean mapVisible;
    boolean newsVisible;
    boolean communityVisible;
    boolean menuVisible;
    private int maxRetries;
    boolean loadingMore;
    boolean endReached;
    private ArrayList<AsyncTask<?, ?, ?>> runningTasks;
    private int pendingPosition;
    private boolean datingChecked;
    private long datingCheckTime;
    boolean messagesLoaded;
    ArrayList<String> conversationIds;
    ArrayList<Listing> listings;
    private boolean listingsLoading;
    private int listingsPageSize;
    int firstVisible;
    int lastVisible;
    int visibleCount;
    int totalCount;
    int mapPadding;
    final int headerHeight;
    int panelHeight;
    int expandedHeight;
    int panelOffset;
    private ScrollRunnable scrollRunnable;
    int animationOffset;
    int smallMargin;
    int buttonSize;
    int minSwipeDistance;
    private int maxCachedThumbnails;
    private boolean thumbnailsPaused;
    HashMap<String, Integer> thumbnailPositions;
    LinkedHashMap<String, Bitmap> thumbnailCache;
    private int maxCachedCommunityImages;
    HashMap<String, Integer> communityImagePositions;
    LinkedHashMap<String, Bitmap> communityImageCache;
    private int maxCachedCarouselImages;
    LinkedHashMap<String, Bitmap> carouselImageCache;
    HashMap<Integer, ImageState2> markerImageStates;
    LinkedHashMap<Integer, Bitmap> markerImageCache;
    HashMap<String, com.google.android.gms.maps.model.c_2> markers;
    double minLatitude;
    double maxLatitude;
    double minLongitude;
    double maxLongitude;
    HashMap<String, String> markerIds;
    Toast toast;
    private BroadcastReceiver notificationReceiver;
    TranslateAnimation slideAnimation;

    public MainScreen_Integrated() {
        AppState.dpToPx(44.0F);
        mapReady = false;
        thumbnailSize = 160;
        screenWidth = -1;
        screenHeight = -1;
        placeholderDrawable = null;
        firstLaunch = true;
        lastRefreshTime = 0L;
        backPressed = false;
        backPressedTime = 0L;
        statusCode = "na";
        searchActive = false;
        recentQueries = new ArrayList<>();
        currentCategory = "";
        resumed = false;
        listingsCache = null;
        locationHelper = null;
        locationRequested = false;
        locationTime = 0L;
        locationInterval = 5L;
        showAds = true;
        lastVisiblePosition = -1;
        pageSize = 10;
        listingInfo = null;
        communityItems = new ArrayList<>();
        communityQuery = "";
        sectionTitles = new LinkedHashMap<>();
        carouselImagePositions = new HashMap<>();
        animationDuration = 300L;
        fadeDuration = 300L;
        viewMode = ViewMode.LIST_VIEW;
        screenState = null;
        scrollOffset = 0;
        scrolling = false;
        showHeader = true;
        mapVisible = false;
        newsVisible = false;
        communityVisible = false;
        menuVisible = false;
        maxRetries = 10;
        loadingMore = false;
        endReached = false;
        runningTasks = new ArrayList<>();
        pendingPosition = -1;
        datingChecked = false;
        datingCheckTime = 0L;
        messagesLoaded = false;
        conversationIds = new ArrayList<>();
        listings = new ArrayList<>();
        listingsLoading = false;
        listingsPageSize = 10;
        firstVisible = 0;
        lastVisible = 0;
        visibleCount = 0;
        totalCount = 0;
        mapPadding = 300;
        headerHeight = AppState.dpToPx(128.0F);
        // panelHeight is assigned inside this expression. expandedHeight is the pixel sum of the
        // 128 dp header and the 314 dp panel (442 dp), with each part rounded separately by
        // dpToPx.
        expandedHeight = headerHeight + (panelHeight = AppState.dpToPx(314.0F));
        panelOffset = 0;
        scrollRunnable = null;
        animationOffset = 0;
        smallMargin = AppState.dpToPx(5.0F);
        AppState.dpToPx(10.0F);
        buttonSize = AppState.dpToPx(40.0F);
        minSwipeDistance = AppState.dpToPx(100.0F);
        maxCachedThumbnails = 30;
        thumbnailsPaused = false;
        thumbnailPositions = new HashMap<>();
        // evicting a thumbnail marks its listing as needing a new download
        thumbnailCache = new LinkedHashMap<String, Bitmap>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> entry) {
                boolean evict;
                // LinkedHashMap calls this after every put, so the cache settles at exactly
                // maxCachedThumbnails entries. With 30, the 31st insert evicts the oldest entry.
                // The map uses insertion order, so the evicted entry is the oldest insert, not the
                // least recently read.
                if (size() > MainScreen_Integrated.this.maxCachedThumbnails) {
                    evict = true;
                } else {
                    evict = false;
                }
                if (evict) {
                    String key = entry.getKey();
                    int position;
                    if (MainScreen_Integrated.this.thumbnailPositions.containsKey(key)) {
                        position = MainScreen_Integrated.this.thumbnailPositions.get(key).intValue();
                    } else {
                        position = -1;
                    }
                    // The position map can point past the end of listings once the list has
                    // shrunk, so out-of-range or unknown keys (-1) are skipped and only the bitmap
                    // is dropped.
                    if (position >= 0 && position < MainScreen_Integrated.this.listings.size()) {
                        Listing listing = MainScreen_Integrated.this.listings.get(position);
                        // Both flags are cleared only for a listing whose thumbnail was marked
                        // cached. That lets a later bind request the image again, and it leaves a
                        // listing whose download is still in flight alone.
                        if (listing != null && listing.thumbnailCached) {
                            listing.thumbnailCached = false;
                            listing.thumbnailRequested = false;
                        }
                    }
                }
                return evict;
            }
        };
        maxCachedCommunityImages = 15;
        communityImagePositions = new HashMap<>();
        communityImageCache = new LinkedHashMap<String, Bitmap>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> entry) {
                boolean evict;
                if (size() > MainScreen_Integrated.this.maxCachedCommunityImages) {
                    evict = true;
                } else {
                    evict = false;
                }
                if (evict) {
                    String key = entry.getKey();
                    int position;
                    if (MainScreen_Integrated.this.communityImagePositions.containsKey(key)) {
                        position = MainScreen_Integrated.this.communityImagePositions.get(key).intValue();
                    } else {
                        position = -1;
                    }
                    if (position >= 0 && position < MainScreen_Integrated.this.communityItems.size()) {
                        CommunityItem item = MainScreen_Integrated.this.communityItems.get(position);
                        // Only a finished image is reset to IMG_NEEDED. Items still downloading or
                        // marked failed keep their state, so eviction never restarts or retries
                        // them.
                        if (item != null && item.imageState == CommunityItem.ImageState.DOWNLOAD_COMPLETE) {
                            item.imageState = CommunityItem.ImageState.IMG_NEEDED;
                        }
                    }
                }
                return evict;
            }
        };
        maxCachedCarouselImages = 15;
        new HashMap<>();
        carouselImageCache = new LinkedHashMap<String, Bitmap>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> entry) {
                boolean evict;
                if (size() > MainScreen_Integrated.this.maxCachedCarouselImages) {
                    evict = true;
                } else {
                    evict = false;
                }
                if (evict) {
                    String key = entry.getKey();
                    int position;
                    if (MainScreen_Integrated.this.carouselImagePositions.containsKey(key)) {
                        position = MainScreen_Integrated.this.carouselImagePositions.get(key).intValue();
                    } else {
                        position = -1;
                    }
                    if (position >= 0 && position < AppState.carouselItems.size()) {
                        CarouselItem item = AppState.carouselItems.get(position);
                        // Same rule as the community cache: only DOWNLOAD_COMPLETE carousel items
                        // fall back to IMG_NEEDED when their bitmap is evicted.
                        if (item != null && item.imageState == CarouselItem.ImageState.DOWNLOAD_COMPLETE) {
                            item.imageState = CarouselItem.ImageState.IMG_NEEDED;
                        }
                    }
                }
                return evict;
            }
        };
        markerImageStates = new HashMap<>();
        markerImageCache = new LinkedHashMap<Integer, Bitmap>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> entry) {
                boolean evict;
                // Map markers share the thumbnail limit rather than having their own, so this
                // cache also holds at most maxCachedThumbnails bitmaps.
                if (size() > MainScreen_Integrated.this.maxCachedThumbnails) {
                    evict = true;
                } else {
                    evict = false;
                }
                if (evict) {
                    int key = entry.getKey().intValue();
                    // Keys are listing positions, so the marker state map is updated directly
                    // without a bounds check. Only a completed download is marked as needed again.
                    if (MainScreen_Integrated.this.markerImageStates.containsKey(key)
                            && MainScreen_Integrated.this.markerImageStates.get(key) == ImageState2.DOWNLOAD_COMPLETE) {
                        MainScreen_Integrated.this.markerImageStates.put(key, ImageState2.IMG_NEEDED);
                    }
                }
                return evict;
            }
        };
        markers = new HashMap<>();
        minLatitude = 0.0;
        maxLatitude = 0.0;
        minLongitude = 0.0;
        maxLongitude = 0.0;
        markerIds = new HashMap<>();
        toast = null;
        // Dispatches local broadcasts by action to screen operations. All work is delegated to
        // activity methods or background tasks.
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String notificationType = intent.getStringExtra("localNotificationType");
                String notificationParam = intent.getStringExtra("notificationParamStr");
                String action = intent.getAction();
                // A device_id notification with a non-empty parameter is handled before any action
                // check, so it wins over whatever action the intent carries.
                if (notificationType != null && notificationType.equals("device_id") && notificationParam.length() > 0) {
                    MainScreen_Integrated.this.handleDeviceId(notificationParam);
                    return;
                }
                if (action.equals("SyncFavorites")) {
                    MainScreen_Integrated.this.syncFavorites();
                    return;
                }
                if (action.equals("OpenWalletView")) {
                    // Only the exact string "1" opens the coin packs. A missing or different extra
                    // opens the wallet normally.
                    boolean startWithCoinPacks = "1".equals(intent.getStringExtra("startWithCoinPacks"));
                    MainScreen_Integrated.this.openWalletView(startWithCoinPacks);
                    return;
                }
                if (action.equals("OpenNewPosting")) {
                    MainScreen_Integrated.this.openNewPosting();
                    return;
                }
                if (action.equals("OpenMyPostings")) {
                    MainScreen_Integrated.this.openMyPostings();
                    return;
                }
                if (action.equals("RefreshPenguinStatus")) {
                    MainScreen_Integrated.this.refreshPenguinStatus();
                    return;
                }
                if (action.equals("GeoMapDevicePosition")) {
                    MainScreen_Integrated.this.geoMapDevicePosition(notificationParam);
                    return;
                }
                if (action.equals("CheckDevicePosition")) {
                    MainScreen_Integrated.this.checkDevicePosition(true);
                    return;
                }
                if (action.equals("fetchDatingStatus")) {
                    MainScreen_Integrated.this.fetchDatingStatus(true);
                    return;
                }
                if (action.equals("OpenMyDatingProfileWithAlert")) {
                    MainScreen_Integrated.this.openMyDatingProfileWithAlert(intent.getStringExtra("alertMessage"));
                    return;
                }
                if (action.equals("OpenNotificationSettings")) {
                    MainScreen_Integrated.this.openNotificationSettings();
                    return;
                }
                if (action.equals("MainScreenAlert")) {
                    String alertMessage = intent.getStringExtra("alert_message");
                    // An alert broadcast without a message shows nothing, but it still ends
                    // handling here.
                    if (alertMessage != null) {
                        MainScreen_Integrated.this.showAlert(1, "", alertMessage, true, false);
                    }
                    return;
                }
                if (action.equals("ShowLogin")) {
                    MainScreen_Integrated.this.showLogin();
                    return;
                }
                if (action.equals("OpenMessagingInterface")) {
                    Intent messagingIntent = new Intent(MainScreen_Integrated.this, MessagingInterface.class);
                    // Only extras that are present are copied, so the messaging screen sees
                    // exactly the keys the sender supplied.
                    if (intent.getStringExtra("other_user_id") != null) {
                        messagingIntent.putExtra("other_user_id", intent.getStringExtra("other_user_id"));
                    }
                    if (intent.getStringExtra("conversation_id") != null) {
                        messagingIntent.putExtra("conversation_id", intent.getStringExtra("conversation_id"));
                    }
                    if (intent.getStringExtra("posting_title") != null) {
                        messagingIntent.putExtra("posting_title", intent.getStringExtra("posting_title"));
                    }
                    if (intent.getStringExtra("posting_id") != null) {
                        messagingIntent.putExtra("posting_id", intent.getStringExtra("posting_id"));
                    }
                    if (intent.getStringExtra("other_name") != null) {
                        messagingIntent.putExtra("other_name", intent.getStringExtra("other_name"));
                    }
                    if (intent.getStringExtra("other_location") != null) {
                        messagingIntent.putExtra("other_location", intent.getStringExtra("other_location"));
                    }
                    if (intent.getStringExtra("other_gps_on") != null) {
                        messagingIntent.putExtra("other_gps_on", intent.getStringExtra("other_gps_on"));
                    }
                    MainScreen_Integrated.this.startActivity(messagingIntent);
                    return;
                }
                if (action.equals("reuseQuery")) {
                    String query = intent.getStringExtra("query");
                    EditText text = (EditText) MainScreen_Integrated.this.findViewById(ViewIds.searchText);
                    if (text != null) {
                        text.setText(query);
                    }
                    // The search starts even when the search field is not found, in which case it
                    // runs with whatever text the field already had.
                    AppState.startSearch(MainScreen_Integrated.this);
                    return;
                }
                if (action.equals("fetchInterestedIn")) {
                    MainScreen_Integrated.this.fetchInterestedIn();
                    return;
                }
                // This branch and the next few do not return, so the later checks still run. A
                // single intent only reaches one of them, because its action equals just one
                // string.
                if (action.equals("fetchUnreadConversations")) {
                    new FetchUnreadConversationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
                if (action.equals("unreadConversationsUpdated")) {
                    MainScreen_Integrated.this.updateUnreadConversations();
                }
                if (action.equals("markConversationRead")) {
                    String conversationId = intent.getStringExtra("conversationId");
                    // Null or empty conversation ids are ignored, and no network task is started
                    // for them.
                    if (!"".equals(conversationId) && conversationId != null) {
                        new MarkReadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{conversationId});
                    }
                }
                if (action.equals("MessageReceived")) {
                    String components = intent.getStringExtra("msg_components");
                    MainScreen_Integrated.this.onMessageReceived(components);
                    return;
                }
                if (action.equals("newStory")) {
                    MainScreen_Integrated.this.onNewStory(true);
                }
            }
        };
        slideAnimation = null;
    }

    private void showAlert(int alertId, String title, String message, boolean cancelable, boolean closeActivity) {
        // The alert time is recorded before the dialog is shown, so it is updated even if showing
        // fails.
        AppState.alertTime = AppState.currentTime();
        try {
            // The tag is "alert:" plus the id, for example "alert:1". Any exception while showing
            // is ignored, so the call never throws and the alert is simply not displayed.
            AlertDialogFragment.newInstance(title, message, cancelable, closeActivity).M1(A().a(), "alert:" + alertId);
        } catch (Exception e) {}
    }
}
