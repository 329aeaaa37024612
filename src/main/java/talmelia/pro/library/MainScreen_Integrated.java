package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import image.fetch.ImageFetcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import talmelia.pro.library.account.ApiClient;
import talmelia.pro.library.account.BlockedUsers_cPro;
import talmelia.pro.library.account.Messaging;
import talmelia.pro.library.account.MyPostings_cPro;
import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.account.Offers;
import talmelia.pro.library.account.PostAnAd_cPro;
import talmelia.pro.library.account.Wallet;
import talmelia.pro.library.commons.ActivityCallbacks;
import talmelia.pro.library.commons.LayoutAlertDialogFragment;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.CarouselItem;
import talmelia.pro.library.commons.CommunityItem;
import talmelia.pro.library.commons.HttpUtil;
import talmelia.pro.library.commons.ListingInfo;
import talmelia.pro.library.commons.ListingsCache;
import talmelia.pro.library.commons.ScreenState;
import talmelia.pro.library.v.Listing;






/**
 * Main activity. It hosts the carousel, the combined community list, the category and location
 * lists, the results views and the map. It also keeps bounded bitmap caches and reacts to app-wide
 * broadcasts.
 */
public class MainScreen_Integrated extends FragmentActivity implements View.OnClickListener, LocationListener,
        ActivityCallbacks, OnMapReadyCallback {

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
            View v = getLayoutInflater().inflate(R.layout.news_item, parent, false);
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
                    int pos = ((ItemViewHolder) v.getTag()).getBindingAdapterPosition();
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
            View v = getLayoutInflater().inflate(R.layout.combined_row, parent, false);
            CombinedViewHolder vh = new CombinedViewHolder(v);
            v.setTag(vh);
            v.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDoubleClick(View view) {}

                @Override
                public void onSingleClick(View view) {
                    int pos = ((CombinedViewHolder) v.getTag()).getBindingAdapterPosition();
                    onItemClicked(pos);
                }
            });
            return vh;
        }

        @Override
        public int getItemCount() {
            int count = uncheckedUserNames.size() + communityItems.size();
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
    public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            holder.setIsRecyclable(false);
            bindCategoryRow(position, holder);
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.category_row, parent, false);
            CategoryViewHolder vh = new CategoryViewHolder(v);
            v.setTag(vh);
            v.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDoubleClick(View view) {}

                @Override
                public void onSingleClick(View view) {
                    int pos = ((CategoryViewHolder) v.getTag()).getBindingAdapterPosition();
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
     * Fetches a server flag for the current session and stores it in AppState. A reply that is not
     * recognised leaves the stored state untouched.
     */
    private class ConfigFetchTask extends AsyncTask<Void, Void, String> {
        private ConfigFetchTask() {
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
     * Download states of the user-row pictures of the combined list.
     */
    enum UserImageState {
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
    GridAdapter resultsAdapter;
    ExtraListAdapter locationAdapter;
    CategoryAdapter categoryAdapter;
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
    private GoogleMap map;
    CardView searchCard;
    ListView listView;
    String currentQuery;
    ItemAdapter listAdapter;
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
    private String previousCategoryCode = "";
    /**
     * -1 means no selection; ad placeholders are only inserted when this is not -1.
     */
    private int selectedIndex = -1;
    private boolean adsEnabled = false;
    private InterstitialAd interstitialAd = null;
    private AdView adView = null;
    private boolean adLoading = false;
    private long adLoadTime = 0L;
    private boolean adFailed = false;
    /**
     * The keys are adapter positions of ad placeholders. The mere presence of a key marks a row as
     * an ad slot.
     */
    HashMap<Integer, ImageState> adSlotStates = new HashMap<>();
    HashMap<Integer, View> adSlotViews = new HashMap<>();
    int currentPage = 1;
    private HashMap<Integer, Boolean> requestedPositions = new HashMap<>();
    private HashMap<Integer, Boolean> visiblePositions = new HashMap<>();
    private ArrayList<Integer> pendingPositions = new ArrayList<>();
    int selectedPosition = -1;
    boolean refreshing = false;
    float tabBarExpansion = 1.0F;
    private boolean mapReady;
    int thumbnailSize;
    int screenWidth;
    int screenHeight;
    Drawable placeholderDrawable;
    boolean firstLaunch;
    long lastRefreshTime;
    boolean backPressed;
    long backPressedTime;
    String recentSearchesText;
    boolean searchActive;
    ArrayList<String> recentQueries;
    String currentCategory;
    private volatile boolean resumed = false;
    ListingsCache listingsCache;
    LayoutAlertDialogFragment locationHelper;
    boolean locationRequested;
    long locationTime;
    long locationInterval;
    boolean showAds;
    int lastVisiblePosition;
    int pageSize;
    ListingInfo listingInfo;
    ArrayList<CommunityItem> communityItems;
    String storiesResponse;
    /**
     * Insertion order is the row order of the user rows at the top of the combined list.
     */
    LinkedHashMap<Integer, String> uncheckedUserNames;
    /**
     * Image URL to news position. It is rebuilt whenever a news reply gives at least one valid
     * item.
     */
    HashMap<String, Integer> carouselImagePositions;
    long storiesRefreshInterval;
    long newsRefreshInterval;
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
    private List<AsyncTask<?, ?, ?>> runningTasks;
    private int pendingPosition;
    private boolean datingChecked;
    private long datingCheckTime;
    boolean messagesLoaded;
    ArrayList<String> conversationIds;
    ArrayList<Listing> listings;
    ArrayList<String> extraPostings = new ArrayList<>();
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
    int animationOffset;
    int smallMargin;
    int buttonSize;
    int minSwipeDistance;
    private int maxCachedThumbnails;
    private boolean thumbnailsPaused;
    /**
     * Listing id to the adapter position its bitmap was loaded for.
     */
    HashMap<String, Integer> thumbnailPositions;
    /**
     * Keyed by listing id. Guarded by synchronizing on this map, because loadThumbnail can run off
     * the UI thread.
     */
    LinkedHashMap<String, Bitmap> thumbnailCache;
    private int maxCachedCommunityImages;
    HashMap<String, Integer> communityImagePositions;
    /**
     * Story thumbnails keyed by the story id as a string. communityImagePositions maps the same
     * key to the story's index.
     */
    LinkedHashMap<String, Bitmap> communityImageCache;
    private int maxCachedCarouselImages;
    /**
     * News thumbnails keyed by image URL.
     */
    LinkedHashMap<String, Bitmap> carouselImageCache;
    /**
     * Picture state for each user id shown in the user rows.
     */
    HashMap<Integer, UserImageState> userImageStates;
    /**
     * A null value means the fetch finished without a usable picture.
     */
    LinkedHashMap<Integer, Bitmap> userImageCache;
    HashMap<String, Marker> markers;
    HashMap<String, String> highlightedMarkerKeys;
    Toast toast;
    private BroadcastReceiver notificationReceiver;
    TranslateAnimation slideAnimation;

    public MainScreen_Integrated() {
        mapReady = false;
        thumbnailSize = 160;
        screenWidth = -1;
        screenHeight = -1;
        placeholderDrawable = null;
        firstLaunch = true;
        lastRefreshTime = 0L;
        backPressed = false;
        backPressedTime = 0L;
        recentSearchesText = "na";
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
        storiesResponse = "";
        uncheckedUserNames = new LinkedHashMap<>();
        carouselImagePositions = new HashMap<>();
        storiesRefreshInterval = 300L;
        newsRefreshInterval = 300L;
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
        runningTasks = Collections.synchronizedList(new ArrayList<AsyncTask<?, ?, ?>>());
        pendingPosition = -1;
        datingChecked = false;
        datingCheckTime = 0L;
        messagesLoaded = false;
        conversationIds = new ArrayList<>();
        listings = new ArrayList<>();
        extraPostings = new ArrayList<>();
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
        animationOffset = 0;
        smallMargin = AppState.dpToPx(5.0F);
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
                        if (listing != null && listing.imageLoaded) {
                            listing.imageLoaded = false;
                            listing.imageLoading = false;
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
        userImageStates = new HashMap<>();
        userImageCache = new LinkedHashMap<Integer, Bitmap>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> entry) {
                boolean evict;
                // User-row pictures share the thumbnail limit rather than having their own, so
                // this cache also holds at most maxCachedThumbnails bitmaps.
                if (size() > MainScreen_Integrated.this.maxCachedThumbnails) {
                    evict = true;
                } else {
                    evict = false;
                }
                if (evict) {
                    int key = entry.getKey().intValue();
                    // Keys are user ids, so the picture state map is updated directly without a
                    // bounds check. Only a completed download is marked as needed again.
                    if (MainScreen_Integrated.this.userImageStates.containsKey(key)
                            && MainScreen_Integrated.this.userImageStates.get(key) == UserImageState.DOWNLOAD_COMPLETE) {
                        MainScreen_Integrated.this.userImageStates.put(key, UserImageState.IMG_NEEDED);
                    }
                }
                return evict;
            }
        };
        markers = new HashMap<>();
        highlightedMarkerKeys = new HashMap<>();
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
                    MainScreen_Integrated.this.syncUserData(true);
                    return;
                }
                if (action.equals("OpenWalletView")) {
                    // Only the exact string "1" opens the coin packs. A missing or different extra
                    // opens the wallet normally.
                    boolean startWithCoinPacks = "1".equals(intent.getStringExtra("startWithCoinPacks"));
                    MainScreen_Integrated.this.openWalletWhenReady(startWithCoinPacks);
                    return;
                }
                if (action.equals("OpenNewPosting")) {
                    MainScreen_Integrated.this.startPostAdWhenReady();
                    return;
                }
                if (action.equals("OpenMyPostings")) {
                    MainScreen_Integrated.this.openMyPostings();
                    return;
                }
                if (action.equals("RefreshPenguinStatus")) {
                    MainScreen_Integrated.this.refreshUserStatus();
                    return;
                }
                if (action.equals("GeoMapDevicePosition")) {
                    MainScreen_Integrated.this.saveLocation(notificationParam);
                    return;
                }
                if (action.equals("CheckDevicePosition")) {
                    MainScreen_Integrated.this.recordSession(true);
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
                    AppState.showLogin(MainScreen_Integrated.this, 1704, "");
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
                    EditText searchField = MainScreen_Integrated.this.findViewById(R.id.search_field);
                    if (searchField != null) {
                        searchField.setText(query);
                    }
                    // The search starts even when the search field is not found, in which case it
                    // runs with whatever text the field already had.
                    AppState.startSearch(MainScreen_Integrated.this);
                    return;
                }
                if (action.equals("fetchInterestedIn")) {
                    MainScreen_Integrated.this.loadInterestedListings();
                    return;
                }
                // This branch and the next few do not return, so the later checks still run. A
                // single intent only reaches one of them, because its action equals just one
                // string.
                if (action.equals("fetchUnreadConversations")) {
                    new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
                if (action.equals("unreadConversationsUpdated")) {
                    MainScreen_Integrated.this.updateBadge();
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
                    MainScreen_Integrated.this.handleUnreadMessage(intent.getStringExtra("msg_components"));
                    return;
                }
                if (action.equals("newStory")) {
                    MainScreen_Integrated.this.refreshStories(true);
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
            AlertDialogFragment.newInstance(title, message, cancelable, closeActivity).show(getSupportFragmentManager().beginTransaction(), "alert:" + alertId);
        } catch (Exception e) {}
    }

    /**
     * Binds one row of the combined list: user rows first (name and picture), then the stories
     * (thumbnail), then the trailing row. Pictures and thumbnails not loaded yet are fetched here.
     */
    private void bindRow(int position, CombinedViewHolder holder) {
        int storyIndex = position - uncheckedUserNames.size();
        if (position < uncheckedUserNames.size()) {
            // uncheckedUserNames keeps insertion order, so the key at this index is the row's user id.
            int uid = (Integer) uncheckedUserNames.keySet().toArray()[position];
            holder.titleView.setText(uncheckedUserNames.get(uid));
            if (userImageStates.get(uid) == UserImageState.IMG_NEEDED) {
                userImageStates.put(uid, UserImageState.IMG_DOWNLOADING);
                new UserImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uid);
            }
            holder.imageView.setImageBitmap(userImageCache.get(uid));
            holder.progressBar.setVisibility(userImageStates.get(uid) == UserImageState.IMG_DOWNLOADING ? View.VISIBLE : View.GONE);
        } else if (storyIndex < communityItems.size()) {
            CommunityItem item = communityItems.get(storyIndex);
            holder.titleView.setText("");
            if (item.imageState == CommunityItem.ImageState.IMG_NEEDED) {
                item.imageState = CommunityItem.ImageState.IMG_DOWNLOADING;
                new StoryImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, storyIndex);
            }
            // Story thumbnails are cached under the story id.
            holder.imageView.setImageBitmap(communityImageCache.get(item.id));
            holder.progressBar.setVisibility(item.imageState == CommunityItem.ImageState.DOWNLOAD_COMPLETE ? View.GONE : View.VISIBLE);
        } else {
            holder.titleView.setText("");
            holder.imageView.setImageBitmap(null);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A story row opens the stories viewer at that story. A user row and the trailing row open it
     * at the start.
     */
    private void onItemClicked(int position) {
        int storyIndex = position - uncheckedUserNames.size();
        openStories(storyIndex >= 0 && storyIndex < communityItems.size() ? communityItems.get(storyIndex).id : "");
    }

    /**
     * Opens the dating-profile editor. The alert message is handed on only when there is one.
     */
    private void openMyDatingProfileWithAlert(String alertMessage) {
        Intent intent = new Intent(this, DatingProfile.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (alertMessage != null && alertMessage.length() > 0) {
            intent.putExtra("alertMessage", alertMessage);
        }
        startActivityForResult(intent, 9035);
    }

    /**
     * Opens the saved searches in their notifier mode.
     */
    private void openNotificationSettings() {
        Intent intent = new Intent(this, SavedSearches_cPro.class);
        intent.putExtra("notifierInterface", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9026);
    }

    /**
     * Stores and saves a new push token, then sends the device report at once, past its hourly
     * gate.
     */
    private void handleDeviceId(String token) {
        AppState.deviceToken = token;
        AppActions.saveSettings(this);
        AppState.lastDeviceReportTime = 0L;
        sendDeviceInfo();
    }

    /**
     * Fetches the dating flag when forced, or when the last fetch is more than an hour old.
     */
    private void fetchDatingStatus(boolean force) {
        // Signed out, there is no session to ask about.
        if (AppState.userInfo == null || AppState.userInfo.sessionKey.length() == 0) {
            return;
        }
        long now = AppState.currentTime();
        if (force || !datingChecked || now - datingCheckTime > 3600L) {
            datingChecked = true;
            datingCheckTime = now;
            new ConfigFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fetches the user's stars, rank and level now.
     */
    private void refreshUserStatus() {
        new ResultsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    RelativeLayout savedSearchBar;
    CategoryPair savedSearchCategory;


    private long lastScrollTime = 0L;
	
	
	
    LayoutAlertDialogFragment promptDialog;
    int favoriteIndex;
	
    /**
     * Set in onPause and cleared in onResume. WaitForReadyTask polls this field, together with
     * resumed, from a background thread.
     */
    volatile boolean isPaused;
    boolean hasLocationFix;
    private boolean isDatingPromptShowing;
	
	
	
	
	/**
	 * Waits about 50 ms off the UI thread, then retries refreshVisibleCards on the UI thread from
	 * onPostExecute.
	 */
	private class DelayedCardRefreshTask extends AsyncTask<Void, Void, Void> {
		
        @Override
        protected Void doInBackground(Void... params) {
        	try { Thread.sleep( 50 ); } catch (Exception e) {}
            return null;
        }
        
        @Override
        protected void onPostExecute(Void param) {
        	refreshVisibleCards();
        }
    }

	/**
	 * Same 50 ms retry as DelayedCardRefreshTask, but for the combined-list rows.
	 */
	private class DelayedRowRefreshTask extends AsyncTask<Void, Void, Void> {
		
        @Override
        protected Void doInBackground(Void... params) {
            try { Thread.sleep( 50 ); } catch (Exception e) {}
            return null;
        }
        
        @Override
        protected void onPostExecute(Void param) {
        	refreshVisibleRows();
        }
    }

    
    private void toggleSideMenu() {
    
        RelativeLayout overlay = findViewById( R.id.side_menu_overlay );
        menuVisible = !menuVisible;

        // 5 highlights the menu tab while the menu is open; -1 clears the highlight.
        updateTabColors( menuVisible ? 5 : -1 );
        
        // load values into menu list
    	listItems = new ArrayList<String>();
    	if ( menuVisible ) {

    		// Sign-in
    		if ( AppState.userInfo == null || AppState.userInfo.userId.length() == 0 ) {
    			listItems.add("Login :: " + R.drawable.ic_login);
    			listItems.add("Sign up :: " + R.drawable.ic_sign_up);
    		}
    		// Sign-out
    		else {
    			listItems.add("My Profile :: fa:\uf007");
    			listItems.add("My Postings :: fa:\uf303");
    			listItems.add("My Stories :: fa:\uf56b");
    			listItems.add("Following :: fa:\uf4fc");
    			listItems.add("Followers :: fa:\uf0c0");
    			listItems.add("Wallet :: fa:\uf555");
    			
    			if (AppState.offersEnabled) {
    				listItems.add("Offers :: " + R.drawable.ic_offers);
    			}
    			
    			listItems.add("Settings :: fa:\uf013");
    			listItems.add("Sign out :: " + R.drawable.ic_sign_out);
    		}
    	}
    	listAdapter.notifyDataSetChanged();


    	if ( menuVisible ) {
	    	// Alpha is set to 0 before the overlay becomes visible, so it fades in instead of
	    	// flashing at full opacity.
	    	overlay.setAlpha(0.0f);
	    	overlay.setVisibility(View.VISIBLE);
	    	
	        overlay.animate().alpha(1.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	                super.onAnimationEnd(animation);
	            }
	        });
	    	
	    	// The list slides up 300 px while the overlay fades in. Both take 250 ms.
	    	listView.setTranslationY(300);
            listView.animate().translationY(0).setDuration(250);

    	} else {
		    overlay.animate().alpha(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
		           @Override
		           public void onAnimationEnd(Animator animation) {
		               super.onAnimationEnd(animation);
		               // The overlay is hidden first and its alpha is then restored, so the next
		               // open starts from a fully hidden view.
		               overlay.setVisibility(View.GONE);
		               overlay.setAlpha(1.0f); // reset for next time
		           }
		       });
    	}
    }

	
    private void updateDatingPrompt() {
    	// The prompt shows only when it isn't disabled, the user lacks dating access, and a dating
    	// category is selected.
    	isDatingPromptShowing = (!AppState.datingPromptDisabled && !AppState.hasDatingAccess() && isDatingCategory());
    	RelativeLayout promptlayout = findViewById(R.id.dating_prompt_layout);
    	if ( !isDatingPromptShowing ) {
    		promptlayout.setVisibility(View.GONE);
    	}else {
    		promptlayout.setVisibility(View.VISIBLE);
    		// Both user id and session token must be non-empty to count as signed in. That choice
    		// decides which of the two buttons is shown.
    		boolean haveCredentials = (AppState.userInfo.userId.length() != 0 && AppState.userInfo.authKey.length() != 0);
    		String message = (haveCredentials ? "Please complete your Dating Profile to see all dating listings."
    				: "Please sign in and complete your Dating Profile to see all dating listings.");
    		((TextView) findViewById(R.id.dating_prompt_text)).setText(message);
    		findViewById(R.id.dating_sign_in_button).setVisibility((haveCredentials ? View.GONE : View.VISIBLE));
    		findViewById(R.id.dating_complete_button).setVisibility((haveCredentials ? View.VISIBLE : View.GONE));
    	}
    }
    
    private void showAlertDialog(int alertId, int layoutId) {
    	promptDialog = LayoutAlertDialogFragment.newInstance(layoutId);
    	promptDialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + alertId);
    }
    
	
	private void updateLocationText() {
		// update location
		locationLabel.setText( AppState.formatCategoryName( AppState.currentSearch.subcategory.name ) );
		
	}

    
    private void refreshMapIfReady() {
        if ( map == null ) {
            return;
        }

    	placeListingMarkers();
    	updateProgressVisibility();
    }
	
	private void requestLocation() {

        if ( locationManager == null ) {
            locationManager = ( LocationManager ) getSystemService( Context.LOCATION_SERVICE );
        }

        try {
	        // Try to get a location quickly (optional)
            Location lastKnown = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
            // The cached GPS fix is used only until some fix has been obtained.
            if ( lastKnown != null && !hasLocationFix ) {
                saveLocation(lastKnown.getLatitude() + "," + lastKnown.getLongitude());
            }

            // Actively request fresh GPS updates
            if ( locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                // A minimum time and distance of 0 request every update the provider delivers.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
        } catch ( Exception e ) {
        	// Any failure, for example a SecurityException when location permission is missing,
        	// is passed over (noOp).
        	noOp();
        }
	}

	private String buildLocationLabel() {

		String selectedLocationName = getLocationName(AppState.savedSearchActive ? AppState.searchSelectedIndex : AppState.selectedIndex);
		int locationCount = getLocationCount();
		// A count of 3 gives " +2 more". A count of 0 or 1 adds nothing.
		String moreSuffix = locationCount > 1 ? " +" + (locationCount - 1) + " more" : "";

		String queryAndLocation = AppState.searchQuery.length() > 0
				? AppState.searchQuery + " in " + getChannelOrCategoryTitle()
				: getChannelOrCategoryTitle();

		// For example, query "bike" with two more items gives "bike in <location> (<title> +2
		// more)".
		return queryAndLocation + " (" + selectedLocationName + moreSuffix + ")";
	}
	
	private void updateRankIcon() {
		
		// The views are updated inside runOnUiThread, so this method can be called from any
		// thread.
		runOnUiThread(new Runnable() {
			
			// These should typically be done on the UI thread
			@Override
		    public void run() {

				ImageView imageView = findViewById( R.id.rank_icon );
				TextView labelView  = findViewById( R.id.rank_label );

		        // Ranks 1 to 5 have their own icon. Any other value, including 0, shows novice.
		        int rank = AppState.userRank;
		        String label;
		        if      ( rank == 1 ) { imageView.setImageDrawable( ResourcesCompat.getDrawable( getResources(), R.drawable.rank_master, null ) ); label = "master"; }
		        else if ( rank == 2 ) { imageView.setImageDrawable( ResourcesCompat.getDrawable( getResources(), R.drawable.rank_expert, null ) ); label = "expert"; }
		        else if ( rank == 3 ) { imageView.setImageDrawable( ResourcesCompat.getDrawable( getResources(), R.drawable.rank_wizard, null ) ); label = "wizard"; }
		        else if ( rank == 4 ) { imageView.setImageDrawable( ResourcesCompat.getDrawable( getResources(), R.drawable.rank_knight, null ) ); label = "knight"; }
		        else if ( rank == 5 ) { imageView.setImageDrawable( ResourcesCompat.getDrawable( getResources(), R.drawable.rank_royalty, null ) ); label = "royalty"; }
		        else                  { imageView.setImageDrawable( ResourcesCompat.getDrawable( getResources(), R.drawable.rank_novice, null ) ); label = "novice"; }
		        labelView.setText(label);			

		    } 
		});
	    
	}
    
	private void openPendingUrl() {

        // An empty string means nothing is pending.
        if ( !"".equals( AppState.pendingUrl ) ) {
        	Intent launchNext;
        	int requestCode;
        	
        	// Account-deletion links open in the web view. Any other URL becomes a one-item
        	// listing list opened at index 0.
        	if ( AppState.pendingUrl.contains( "delete_account" ) ) {
        		launchNext = new Intent( MainScreen_Integrated.this, FullWebView.class );
                launchNext.putExtra( "url", AppState.pendingUrl );
                requestCode = 9032;
        	} else {
        		
                AppState.listingUrls = new ArrayList<String>( Arrays.asList( new String[] { AppState.pendingUrl } ) );
                launchNext = new Intent( MainScreen_Integrated.this, CProListingDisplay.class );
                launchNext.putExtra( "iListing", 0 );
                launchNext.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                requestCode = 9011;
        	}
        	
            startActivityForResult( launchNext, requestCode );
            
        }
        // The URL is cleared whether or not it was launched, so each pending URL opens at most
        // once.
        AppState.pendingUrl = "";
        
	}
	
	private void refreshVisibleCards() {
		
		// Refreshes are deferred while a recreate is pending. The retry task checks the flag
		// again, so this repeats every 50 ms until the flag clears.
		if ( isPaused ) {
            new DelayedCardRefreshTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        	return;
        }

		ItemViewHolder viewHolder;
        int firstVis = carouselLayoutManager.findFirstVisibleItemPosition();
        int lastVis  = carouselLayoutManager.findLastVisibleItemPosition();
        
    	if (firstVis < 0 || lastVis < 0) return;
        // Child i is taken to be adapter position firstVis + i. Positions at or past the end of
        // carouselItems are skipped.
        for ( int i = 0; i <= ( lastVis - firstVis ); i++ ) {
            int adapterPos = firstVis + i;
            if ( adapterPos >= AppState.carouselItems.size() ) continue;
            
        	viewHolder = ( ItemViewHolder ) carouselRecycler.getChildAt(i).getTag();
            bindCarouselItem( adapterPos, viewHolder );
        }
	}


	private String buildPairFromItem(ListingInfo listingInfo) {
						
		savedSearchCategory = new CategoryPair();
		savedSearchCategory.category = new CategorySelection( AppState.getCategoryName( listingInfo.categoryCode ), listingInfo.categoryCode );
		savedSearchCategory.subcategory = new CategorySelection( "none", listingInfo.subcategoryCode );
		return listingInfo.searchText;
		
	}
	
	private void handleRatingChoice( int choice ) {

		try {
			boolean actionSuccess = true;
			// 1 and 2 (after the email chooser) record a response of -1. 3 resets the counter to
			// -5 with response 0. Only 4 records 1 and leads to requestReview.
			switch ( choice ) {// button pressed
			
				case 1:
					AppState.ratingResponse = -1;
					actionSuccess = false;
					break;
				case 2:
					Intent emailIntent = new Intent( Intent.ACTION_SENDTO, Uri.fromParts( "mailto", "", null ) );
		        	emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[] { "support@appmaker.example" } );
		        	emailIntent.putExtra( Intent.EXTRA_SUBJECT, "cPro Improvement Suggestion" );
		        	emailIntent.putExtra( Intent.EXTRA_TEXT, "\n\n[please specify the details of the problem that you have experienced]\n" );
		        	
		        	try {
			        	startActivity( Intent.createChooser( emailIntent, "Send email..." ) );
		        	} catch ( ActivityNotFoundException e ) {
				        if ( toast == null ) toast = Toast.makeText( MainScreen_Integrated.this, "", Toast.LENGTH_SHORT );
				        toast.setText( "Email is not supported on this device" );
				        toast.show();
		        	}
					AppState.ratingResponse = -1;
					actionSuccess = false;
					break;
				case 3:
					AppState.ratingCounter = -5;
					AppState.ratingResponse = 0;
					actionSuccess = false;
					break;
				case 4:
					AppState.ratingResponse = 1;
					break;
				default:
					actionSuccess = false;
					break;
			}
			// The prompt time is stored and saved for every choice, including unknown ones.
			AppState.ratingPromptTime = System.currentTimeMillis();
			AppActions.saveRatingState(this);
			if ( actionSuccess ) {
				requestReview();
			}
		} catch ( Exception exception ) {
		}
	}

	private void refreshVisibleRows() {

		if ( isPaused ) {
			new DelayedRowRefreshTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
			return;
		}

		int firstVis = combinedLayoutManager.findFirstVisibleItemPosition();
		int lastVis  = combinedLayoutManager.findLastVisibleItemPosition();

		if (firstVis < 0 || lastVis < 0) return;
		for ( int i = 0; i <= ( lastVis - firstVis ); i++ ) {
			int adapterPos = firstVis + i;
			// Valid rows are items + headers + 1. For example, 10 items and 3 headers allow
			// positions 0 to 13.
			if ( adapterPos >= communityItems.size() + uncheckedUserNames.size() + 1 ) continue;

			bindRow( adapterPos, ( CombinedViewHolder ) combinedRecycler.getChildAt(i).getTag() );
		}
	}

	private void toggleFavorite(int index) {
		// Out-of-range indexes and null entries are ignored.
		if ( index < 0 || index >= listings.size() ) return;

		Listing listing = listings.get(index);
		if ( listing == null ) return;

		// The current state is read before the sign-in check and then flipped below.
		boolean wasFavorite = AppState.isFavorite( listing.id );

		// find the visible row showing this listing, if any
		GridHolder matchingHolder = null;
		int[] range = getVisiblePositionRange();
		int first = range[0];
		int last = range[1];
		// If no rows are visible, last < first and the search is skipped.
		if ( last >= first ) {
			for ( int i = first; i <= last; i++ ) {
				if ( i >= 0 && i < listings.size() ) {
					View childAt = resultsRecycler.getChildAt( i - first );
					if ( childAt != null ) {
						GridHolder tag = ( GridHolder ) childAt.getTag();
						if ( tag != null && tag.listingId.equals( listing.id ) ) {
							matchingHolder = tag;
						}
					}
				}
			}
		}

		// The index is stored even when the sign-in check below returns early.
		favoriteIndex = index;
		if ( !AppState.requireSignIn( this, 1730, 1731, "Sign in to your cPro account to use favorites." ) ) return;

		if ( !wasFavorite ) {
			String entry = buildFavoriteEntry( index );
			// An empty entry or an empty listing id leaves favorites unchanged and nothing is
			// saved.
			if ( entry.length() == 0 || listing.id.length() == 0 ) return;
			AppState.favorites.put( listing.id, entry );
			// Pending changes are keyed by listing id, so a later UPDATE or DELETE replaces an
			// earlier one for the same listing. Access is done under the map's own lock.
			synchronized ( AppState.pendingFavoriteChanges ) {
				AppState.pendingFavoriteChanges.put( listing.id, "UPDATE:" + entry );
			}
		} else {
			AppState.favorites.remove( listing.id );
			synchronized ( AppState.pendingFavoriteChanges ) {
				AppState.pendingFavoriteChanges.put( listing.id, "DELETE:" + listing.id );
			}
		}
		AppActions.saveFavorites( this );
		if ( matchingHolder != null ) {
			updateFavoriteButton( matchingHolder, listing.id );
		}
		updateFavoritesBadge();
		LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( "recordEvent" ).putExtra( "eventType", "6" ) );
	}

	private void syncUserData(boolean force) {
		if ( AppState.userInfo.userId.length() != 0 && AppState.userInfo.authKey.length() != 0 ) {
			if ( !AppState.syncEnabled ) return;

			// Time is in seconds, which matches the 3600 s window below.
			long now = System.currentTimeMillis() / 1000L;
			// at most once an hour unless forced
			if ( force || now - AppState.lastSyncTime > 3600L ) {
				// The timestamp is updated before the task starts, so calls within the next hour
				// start no second sync, even if this one fails.
				AppState.lastSyncTime = now;
				new SyncUpdatesTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
			}
		}
	}

	private void openNews(int index) {
		Intent launchNext = new Intent( MainScreen_Integrated.this, News.class );
		launchNext.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		CarouselItem newsItem;
		// If the index is out of range, News opens without a starting title.
		if ( index >= 0 && index < AppState.carouselItems.size() ) {
			newsItem = AppState.carouselItems.get( index );
		} else {
			newsItem = null;
		}
		if ( newsItem != null ) {
			launchNext.putExtra( "startingNewsTitle", newsItem.title );
		}
		// Request code 9046, with the news card as the shared element named "newsTransition".
		startActivityForResult( launchNext, 9046,
				ActivityOptionsCompat.makeSceneTransitionAnimation( this, findViewById( R.id.news_card ), "newsTransition" ).toBundle() );
	}

	private void hideKeyboard() {
		View currentFocus = getCurrentFocus();
		// If no view has focus, there is no window token and nothing to hide.
		if ( currentFocus != null ) {
			( ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE ) )
					.hideSoftInputFromWindow( currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
		}
	}

	private void onSideMenuItemSelected(String item) {
		// The menu is closed first, which also empties its item list.
		toggleSideMenu();
		// Items are matched by substring in this order, so labels must stay distinct enough. "Sign
		// out" is checked first.
		if ( item.contains( "Sign out" ) ) {
			AppState.signOut( this, false );
			updateDatingPrompt();
			showAlert( 1, "", "You have signed out from your cPro account.", true, false );
			return;
		}
		if ( item.contains( "Login" ) ) {
			AppState.showLogin( this, 1704, "" );
			return;
		}
		if ( item.contains( "Sign up" ) ) {
			AppState.showSignUp( this, 1705, "" );
			return;
		}
		if ( item.contains( "My Postings" ) ) {
			openMyPostings();
			return;
		}
		if ( item.startsWith( "Profile" ) || item.startsWith( "My Profile" ) ) {
			openProfile();
			return;
		}
		if ( item.contains( "Dating Profile" ) ) {
			openMyDatingProfileWithAlert( "" );
			return;
		}
		if ( item.contains( "Stories" ) ) {
			openStories();
			return;
		}
		if ( item.contains( "Following" ) ) {
			openFollowing();
			return;
		}
		if ( item.contains( "Followers" ) ) {
			openFollowers();
			return;
		}
		if ( item.contains( "Offers" ) ) {
			openOffers();
			return;
		}
		if ( item.contains( "Wallet" ) ) {
			openWallet( false );
			return;
		}
		if ( item.contains( "Settings" ) ) {
			openSettings();
			return;
		}
		if ( item.contains( "User blocking" ) ) {
			openBlockedUsers();
			return;
		}
		if ( item.contains( "Messages" ) ) {
			openMessaging();
		}
	}

	
    private int countNonAdListings() {
		// Each key in adSlotStates is subtracted from the listing count. For example, 20 listings
		// and 3 keys give 17.
		return listings.size() - adSlotStates.keySet().size();
	}
    
	private void setProfileImage(Bitmap thumb) {
		// side menu
	    ImageView profileImageView = findViewById(R.id.profile_image);
	    TextView fallbackTextView = findViewById(R.id.profile_initials);
		ProgressBar progressBar = findViewById( R.id.profile_progress );
	    
	    // This returns quietly when the layout lacks any of the side-menu profile views.
	    if (profileImageView == null || fallbackTextView == null || progressBar == null) {
	        return;
	    }

    	// A null bitmap shows the initials instead of the image.
    	if ( thumb == null ) {
    		String name = AppState.userInfo.getDisplayName();
    		fallbackTextView.setText(name.isEmpty() ? "" : name.substring(0, 1).toUpperCase());
    		fallbackTextView.setVisibility(View.VISIBLE);
    		profileImageView.setImageBitmap( null );
    		profileImageView.setVisibility( View.GONE );
    	}else {
    		profileImageView.setVisibility(View.VISIBLE);
    		profileImageView.setImageBitmap( thumb );
    		fallbackTextView.setVisibility(View.GONE);
    	}

		// The spinner is hidden in both cases.
		progressBar.setVisibility( View.GONE );
        
	}
	
    private void animateTabBarExpansion(float target, boolean animate) {
    	// The target is clamped to the range 0 to 1.
    	if(target < 0) target = 0;
    	if(target > 1) target = 1;
    	
    	// The change is animated only when asked and when it is at least 0.02. Smaller changes are
    	// applied directly.
    	boolean shouldAnimate = ( animate && Math.abs( target - tabBarExpansion ) >= 0.02f );
      	if ( !shouldAnimate ) {
    		setTabBarExpansion( target );  
    	}else {
	    	// animate it
	        ValueAnimator anim = ValueAnimator.ofFloat( tabBarExpansion, target ).setDuration(500);
	        anim.addUpdateListener(animation -> onSlideUpdate( animation ));
	        AnimatorSet set = new AnimatorSet();
	        set.setInterpolator(new AccelerateDecelerateInterpolator());
	        set.play(anim);
	        set.start();
    	}
    	// tabBarExpansion jumps to the target at once, so a call made mid-animation starts from
    	// this target, not from the on-screen value.
    	tabBarExpansion = target;
    }
    
    
    private void toggleSettingsPanel() {
    
        RelativeLayout settingsPanel = findViewById( R.id.settings_panel );
        if ( settingsPanel == null ) return;
    
    	// Popups are dismissed before the panel changes state.
    	AppState.dismissPopups(MainScreen_Integrated.this); 
    	
        // The panel toggles according to whether it is currently visible.
        boolean currentlyVisible = ( settingsPanel.getVisibility() == View.VISIBLE );
        setPanelVisibility( currentlyVisible ? PanelVisibility.HIDE : PanelVisibility.SHOW );
    }
    
    
    private void openOffers() {
    	dismissOpenPopups();
    	Intent launchNext;
    	launchNext = new Intent( MainScreen_Integrated.this, Offers.class );
    	launchNext.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
    	startActivityForResult( launchNext, 9033 );
    }

	/**
	 * The favourite record of listings[index]: the posting as the search reply gave it, so that
	 * new Listing(entry) rebuilds it; "" for a listing built from nothing.
	 */
	private String buildFavoriteEntry(int index) {
		return listings.get(index).raw;
	}

	/**
	 * Shows the number of favourites on the favourites badge, which is hidden while there are none.
	 */
	private void updateFavoritesBadge() {
		badgeLabel = findViewById( R.id.favorites_badge );
		badgeLabel.setText( String.valueOf( AppState.favorites.size() ) );
		badgeLabel.setVisibility( AppState.favorites.size() > 0 ? View.VISIBLE : View.GONE );
	}

	/**
	 * Dismisses open popups before another screen is picked from a menu.
	 */
	private void dismissOpenPopups() {
		AppState.dismissPopups( MainScreen_Integrated.this );
	}

	/**
	 * Opens the settings screen. An OK result (9014) restarts this screen.
	 */
	private void openSettings() {
		Intent launchNext = new Intent( MainScreen_Integrated.this, Settings.class );
		launchNext.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		startActivityForResult( launchNext, 9014 );
	}



    boolean busy = false;
    private boolean idleExpandPending = false;
    double centerLatitude;
    double longitudeSpan;
    private String settingsSnapshot = "";

    long lastCameraMoveTime;
    private boolean isLoadingInitial;
    private int pageNumber;
    double latitudeSpan;
    boolean destroyed;
    boolean mapLayoutActive;
    boolean searchHistoryHidden;
    boolean filtersChanged;
    LayoutAlertDialogFragment infoDialog;
    long lastMapToggleTime;
    boolean filtersChanged2;




    CardView unreadBadge;
    private boolean fallbackMode;
    int fallbackNextOffset;
    int primaryNextOffset;


    RelativeLayout scrollingHeader;
    RelativeLayout headerExtras;

    private ImagePrefetcher imagePrefetcher;
    int currentHeaderHeight;
    int displayedCount;
    long mapToggleGraceSeconds = 5;

    enum PanelVisibility {
        SHOW, HIDE
    }

    private class WaitForLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... vv) {
            // Polls every 50 ms on a pool thread so the UI thread never blocks while a recreate is
            // pending or data is still loading.
            while (isPaused || !resumed) {
                try {
                    Thread.sleep(50l);
                } catch (Exception e) {
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Goes back through the guard rather than acting directly, so if the flags changed
            // again after the loop ended, another wait task is started.
            openStoriesWhenReady();
        }
    }


    private void openStoriesWhenReady() {
        if (isPaused || !resumed) {
            new WaitForLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            return;
        }

        onItemClicked(uncheckedUserNames.size());
    }

    private void maybeShowRatingPrompt() {
        if (!AppState.initialized) {
            return;
        }
        if (AppState.isDialogShowing(this, "alert:")) {
            return;
        }

        long now = AppState.currentTime();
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

            // After the fourth counted launch (ratingCounter 4 or more), the counter resets to 0 and
            // the prefs are saved before the dialog opens, so the question is not asked again on
            // the next check.
            if (AppState.ratingResponse == 0 && AppState.ratingCounter >= 4) {
                AppState.ratingCounter = 0;
                AppState.ratingPromptShownAt = System.currentTimeMillis();
                AppState.ratingPromptTime = System.currentTimeMillis();
                AppActions.saveRatingState(this);

                int appName = R.string.app_name;
                showConfirmDialog(23, "Enjoying " + getString(appName) + "?",
                        "We are working hard on making sure you are happy with " + getString(appName)
                                + ". Do you like the app?", "I like it!", "Not really.");
            }
        }
    }

    private void updateFavoriteButton(GridHolder holder, String postingId) {
        if (holder != null && holder.actionButton != null) {
            Button button;
            String color;
            if (AppState.isFavorite(postingId)) {
                holder.actionButton.setTypeface(AppState.favoriteTypeface);
                button = holder.actionButton;
                color = "#ff0000";
            } else {
                holder.actionButton.setTypeface(AppState.defaultTypeface);
                button = holder.actionButton;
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

        if (staggeredLayoutManager != null) {
            try {
                int[] firstPositions = staggeredLayoutManager.findFirstVisibleItemPositions(null);
                int[] lastPositions = staggeredLayoutManager.findLastVisibleItemPositions(null);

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
        syncUserData(false);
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
        thumbnailsPaused = false;

        // The adapter is touched only on the main thread. Off the main thread, the call is posted
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resultsAdapter.notifyItemChanged(position);
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    resultsAdapter.notifyItemChanged(position);
                }
            });
        }
    }

    private void restoreScrollPositions() {

        if (scrollingHeader == null) {
            return;
        }

        locationAdapter.notifyDataSetChanged();

        runOnUiThread(new Runnable() {
            public void run() {
                int first = locationLayoutManager.findFirstCompletelyVisibleItemPosition();
                int last = locationLayoutManager.findLastCompletelyVisibleItemPosition();

                int selected = AppState.savedSearchActive ? AppState.searchSelectedIndex : AppState.selectedIndex;

                // Scrolls only when the selected row lies outside the visible span, from first up
                // to but not including last, so a row already on screen does not jump.
                if (selected >= 0 && (selected < first || selected >= last)) {
                    try {
                        locationRecycler.smoothScrollToPosition(selected);
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        categoryAdapter.notifyDataSetChanged();

        runOnUiThread(new Runnable() {
            public void run() {
                int first = categoryLayoutManager.findFirstCompletelyVisibleItemPosition();
                int last = categoryLayoutManager.findLastCompletelyVisibleItemPosition();

                int selectedSubcategory = findSelectedSubcategoryIndex();

                if (selectedSubcategory >= 0 && (selectedSubcategory < first || selectedSubcategory >= last)) {
                    try {
                        categoryRecycler.smoothScrollToPosition(selectedSubcategory);
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        CategoryPair selectedCategory = AppState.currentSearch;

        String shortLabel = AppActions.formatCategoryLabel(selectedCategory.subcategory.name, selectedCategory.category.name);

        // In search mode the label comes from the search's own category pair instead of the
        // globally selected one.
        if (AppState.savedSearchActive) {
            shortLabel = AppActions.formatCategoryLabel(savedSearchCategory.subcategory.name, savedSearchCategory.category.name);
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, leading whitespace is stripped from the label.
            shortLabel = shortLabel.replaceAll("^\\s+", "");
        }

        ((TextView) findViewById(R.id.category_label)).setText(shortLabel);
    }

    private String getLocationName(int position) {

        MapPoint option;

        if (AppState.savedSearchActive) {
            option = listingInfo.get(position);
        } else {
            // Only the non-search path checks bounds, and only against the upper end.
            if (position >= AppState.savedLocations.size()) {
                return "";
            }
            option = AppState.savedLocations.get(position);
        }

        return option.name;
    }

    private String getListingImageUrl(int position) {
        // Out-of-range positions and null entries both give "".
        if (position >= listings.size()) return "";

        Listing listing = listings.get(position);
        if (listing == null) {
            return "";
        }

        return listing.imageUrl;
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

        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("recordEvent").putExtra("eventType", "2"));

        String sub = AppState.lookupSubcategoryName(listingInfo.categoryCode, listingInfo.subcategoryCode);

        // If the subcategory is "sss" or has no name, the label falls back to "Cars & Trucks". A
        // non-empty search query replaces the label entirely.
        if ("sss".equals(listingInfo.subcategoryCode) || "".equals(sub)) {
            sub = "Cars & Trucks";
        }

        String queryText = sub;

        if (listingInfo.searchText.length() > 0) {
            queryText = listingInfo.searchText;
        }

        collectListingUrls(0, listings.size());
        Intent intent = new Intent(this, CProListingDisplay.class);
        // The index passed on counts only non-ad entries up to this position, so it can be smaller
        // than the position in listings.
        intent.putExtra("iListing", countNonAdUpTo(position));
        intent.putExtra("cat_subcat", listingInfo.categoryCode + "::" + listingInfo.subcategoryCode);
        intent.putExtra("searchQuery", queryText);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 9011);

    }

    private void expandTabBarWhenIdle() {

        long now = AppState.currentTime();
        long secondsSinceScroll = (now - lastScrollTime);

        // Allows one refresh per 5 seconds. For example, 2 s after the last request, the retry is
        // scheduled 3 s later, and it is never sooner than 1 s. This method does not update
        // lastScrollTime.
        if (secondsSinceScroll > 4) {
            idleExpandPending = false;
            expandTabBar();
        } else {
            long timeLeftInSeconds = 5 - secondsSinceScroll;
            if (timeLeftInSeconds < 1) {
                timeLeftInSeconds = 1;
            }

            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {
                public void run() {
                    expandTabBarWhenIdle();
                }
            }, timeLeftInSeconds * 1000l);
        }
    }

    final void setPanelVisibility(final PanelVisibility visibility) {

        final RelativeLayout settingsPanel = findViewById(R.id.settings_panel);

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
            CategoryPair sel = AppState.currentSearch;
            String key = sel.category.code.isEmpty() ? "sss" : sel.category.code;
            settingsSnapshot = AppState.savedSettings.containsKey(key) ? AppState.savedSettings.get(key) : "";
        } else {
            String currentSettings = applySettingsSummary();
            isDirty = !(settingsSnapshot.equals(currentSettings));
        }

        final boolean settingsChanged = isDirty;

        runOnUiThread(new Runnable() {
            public void run() {
                View background = findViewById(R.id.search_field);
                Resources resources = getResources();

                int drawable = visibility == PanelVisibility.SHOW ? R.drawable.search_bg_active : R.drawable.search_bg;
                background.setBackground(ResourcesCompat.getDrawable(resources, drawable, null));

                restoreScrollPositions();

                // Any existing settings fragment is removed before a new one is added, so at most
                // one fragment with this tag is attached.
                SettingsFragment existingFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("settingsFragment");
                if (existingFragment != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out);

                    transaction.remove(existingFragment);
                    transaction.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();

                    findViewById(R.id.settings_panel).setVisibility(View.GONE);
                }

                ((Button) findViewById(R.id.settings_toggle_button)).setText(visibility == PanelVisibility.SHOW ? "\uf0c8" : "\uf1de");

                if (visibility == PanelVisibility.SHOW) {

                    findViewById(R.id.settings_panel).setVisibility(View.VISIBLE);

                    final SettingsFragment newFragment = new SettingsFragment();

                    if (AppState.savedSearchActive) {
                        newFragment.searchMode = true;
                        newFragment.savedSearchSummary = currentQuery;
                        newFragment.savedSearchPair = savedSearchCategory;
                    }
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    transaction.add(R.id.settings_container, newFragment, "settingsFragment");
                    transaction.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();

                }
                else if (settingsChanged) {
                    applySearchText();
                }

            }
        });
    }

    private void initMapFragment() {
        findViewById(R.id.map_layout).setVisibility(View.VISIBLE);
        FragmentManager manager = getSupportFragmentManager();
        // Map view holds one map: a map already added stays.
        if (manager.findFragmentByTag("mapFragment") != null) return;
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.map_fragment_container, mapFragment, "mapFragment");
        // The transaction is committed before the map callback is registered on the fragment.
        transaction.commit();

        MapsInitializer.initialize(this);
        mapFragment.getMapAsync(this);

        updateProgressVisibility();

        ((RelativeLayout) findViewById(R.id.map_load_more)).
                setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startLoadMore();
            }
        });
    }

    private void expandTabBar() {
        animateTabBarExpansion(1f, true);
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
        showAlert(2001, "", R.layout.dialog_info, false, false);
    }

    private void openStories(String startingStoryId) {
        Intent intent = new Intent(this, Stories.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("startingStoryId", startingStoryId);
        intent.putExtra("currentStoryServerResponse", storiesResponse);
        startActivityForResult(intent, 9039,
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                        MainScreen_Integrated.this,
                        findViewById(R.id.stories_section),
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
        if (infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }
        infoDialog = LayoutAlertDialogFragment.newInstance(R.layout.dialog_717);
        // The tag starts with "alert:", the prefix maybeShowRatingPrompt checks before showing the
        // rating question.
        infoDialog.show(getSupportFragmentManager().beginTransaction(), "alert:" + 717);
    }

    private void toggleSearchHistory(final boolean makeVisible) {

        // searchHistoryHidden holds the inverse of the history's visibility. The method acts only when
        // the requested state differs from the current one.
        if (makeVisible == searchHistoryHidden) {

            searchHistoryHidden = !makeVisible;

            View background = findViewById(R.id.search_field);
            Resources resources = getResources();
            int drawable = makeVisible ? R.drawable.search_bg_active : R.drawable.search_bg;
            background.setBackground(ResourcesCompat.getDrawable(resources, drawable, null));

            if (!makeVisible) {
                findViewById(R.id.search_field).clearFocus();
            }

            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        SearchHistoryFragment existingFragment =
                                (SearchHistoryFragment) getSupportFragmentManager().findFragmentByTag("searchHistoryFragmentTag");
                        if (existingFragment != null) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(android.R.anim.fade_in,
                                    android.R.anim.fade_out);

                            transaction.remove(existingFragment);
                            transaction.commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();

                            findViewById(R.id.search_history_container).setVisibility(View.GONE);
                        }

                        if (makeVisible) {

                            SearchHistoryFragment newFragment = new SearchHistoryFragment();

                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(
                                    android.R.anim.fade_in,
                                    android.R.anim.fade_out
                            );
                            transaction.add(
                                    R.id.search_history_container,
                                    newFragment,
                                    "searchHistoryFragmentTag"
                            );
                            transaction.commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();

                            findViewById(R.id.search_history_container).setVisibility(View.VISIBLE);

                            // refresh is called after the commit and after the container is made
                            // visible.
                            newFragment.refresh();
                        }

                    }
                });
            } catch (Exception ignored) {
            }

        }
    }

    private void openMyPostingsWhenReady() {
        // While a recreate is pending, this brings this activity to the top and checks again every
        // 100 ms. It opens postings only once the flag clears.
        if (isPaused) {
            Intent intent = new Intent(this, MainScreen_Integrated.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            new DelayedUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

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
        protected void onPostExecute(String result) {
            openMyPostingsWhenReady();
        }

    }

    private void startPostAdWhenReady() {
        // Same wait-and-retry loop as openMyPostingsWhenReady, ending in startPostAd.
        if (isPaused) {
            Intent intent = new Intent(this, MainScreen_Integrated.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            new DelayedRefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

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
        protected void onPostExecute(String result) {
            startPostAdWhenReady();
        }

    }

    private void updateMapViewState(boolean skipGracePeriod) {

        boolean wasFetching = mapLayoutActive;

        long currentTime = AppState.currentTime();

        mapLayoutActive = (viewMode == ViewMode.MAP_VIEW);

        long timeSinceMapToggle = (currentTime - lastMapToggleTime);

        if (skipGracePeriod) {
            // Animating forces the elapsed time past mapToggleGraceSeconds, so no delayed re-check is
            // scheduled.
            timeSinceMapToggle = mapToggleGraceSeconds + 1l;
        }

        // Outside map view, fetching stays on until mapToggleGraceSeconds seconds have passed since the last
        // map toggle. The re-check runs 500 ms after that point. For example, with a toggle 2 s
        // ago and mapToggleGraceSeconds 5, it runs after 3 × 1000 + 500 = 3500 ms.
        if (!filtersChanged2 && viewMode != ViewMode.MAP_VIEW
                && timeSinceMapToggle < mapToggleGraceSeconds) {
            mapLayoutActive = true;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    updateMapViewState(false);
                }
            }, (mapToggleGraceSeconds - timeSinceMapToggle) * 1000l + 500l);
        }

        headerExtras.setVisibility(mapLayoutActive ? View.GONE : View.VISIBLE);

        // The bottom inset is added to the header height only while not fetching.
        currentHeaderHeight = headerHeight + (mapLayoutActive ? 0 : panelHeight);

        // When fetching ends outside map view, the list is rebuilt and scrolled back to the lowest
        // position that was visible before the rebuild.
        if (viewMode != ViewMode.MAP_VIEW && wasFetching && !mapLayoutActive) {
            int[] visibleRange = getVisiblePositionRange();
            setupList(true);
            resultsRecycler.scrollToPosition(visibleRange[0]);
        }
    }

    /**
     * Which counter decides whether more items exist depends on fallbackMode.
     */
    private boolean hasMoreItems(){
        if (fallbackMode){
            return fallbackNextOffset>0;
        } else {
            return primaryNextOffset>0;
        }
    }

    private String getSubcategoryEntry(int index) {
        ArrayList<String> entries = getSubCategories();
        // A null list or an index past the end gives "".
        if (entries != null && index < entries.size()) {
            return entries.get(index);
        } else {
            return "";
        }
    }

    private int findSelectedSubcategoryIndex() {

        // With no selected subcategory, the prefix becomes " :: ", so only entries starting that
        // way can match.
        String subcategoryCode=(AppState.currentSearch!=null&&AppState.currentSearch.subcategory!=null)?AppState.currentSearch.subcategory.code:"";

        ArrayList<String> entries=getSubCategories();
        if (entries==null) return -1;

        for (int i=0;i<entries.size();++i){
            String entry=entries.get(i);
            // The first entry whose text starts with the subcategory code followed by " :: " wins.
            // With no match, the result is -1, which restoreScrollPositions treats as "do not
            // scroll".
            if (entry.startsWith(subcategoryCode+" :: "))
                return i;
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
        final CardView tab3Badge = findViewById(R.id.tab3_badge_card);
        // The card starts invisible at zero scale and grows to 1.75× while fading in over 500 ms.
        tab3Badge.setAlpha(0f);
        tab3Badge.setScaleX(0f);
        tab3Badge.setScaleY(0f);
        tab3Badge.setVisibility(View.VISIBLE);

        tab3Badge.animate()
                .scaleX(1.75f)
                .scaleY(1.75f)
                .alpha(1f)
                .setDuration(500)
                .setListener(new CardAnimationListener(this, tab3Badge));
    }

    /**
     * Hands CProListingDisplay the URLs of the non-ad listings in [from, to), so that
     * countNonAdUpTo(position) indexes into AppState.listingUrls.
     */
    private void collectListingUrls(int from, int to) {
        AppState.listingUrls = new ArrayList<String>();
        for (int i = from; i < to; i++) {
            if (!listings.get(i).id.startsWith("ad_")) {
                AppState.listingUrls.add(listings.get(i).url);
            }
        }
    }

    /**
     * The map's "load more" row: the spinner replaces its text while the next page loads.
     */
    private void startLoadMore() {
        findViewById(R.id.map_load_more_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.map_load_more_text).setVisibility(View.GONE);
        loadNextPage(requestId);
    }

    /**
     * Fetches the stars, rank and level again for another account, or once they are more than an
     * hour old.
     */
    private void fetchAccountIfStale() {
        // Signed out, there is no status to fetch.
        if (AppState.userInfo == null || AppState.userInfo.userId.length() == 0) {
            return;
        }
        if (!AppState.userInfo.userId.equals(AppState.statusUserId)
                || AppState.currentTime() - AppState.statusCheckedAt > 3600L) {
            refreshUserStatus();
        }
    }

    private boolean initialized;
    private int itemLimit;

    TextView tabLabel4;

    ArrayList<String> cachedSubcategories;
    String lastCategory;

    boolean mapControlsShown;



    int selectedMarkerIndex;
    int listScrollState;
    boolean interestedLoading;
    long interestedTimestamp;


    /**
     * Length of the recent-searches list kept by saveRecentSearch.
     */
    private int maxHistorySize = 10;

    private void postStory() {
        if (!isPaused && resumed) {
            if ((AppState.currentSearch.category.code.equals("ppp")) && !AppState.datingPromptDisabled && !AppState.hasDatingAccess()) {
                showAlert(93, "", "Please complete your Dating Profile to post a Story.", true, false);
                return;
            }

            Intent intent = new Intent(this, StoryEntry.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            View view = findViewById(R.id.story_entry_transition);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "storyEntryTransition");
            startActivityForResult(intent, 9037, options.toBundle());
        } else {
            new WaitForReadyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void animateOverlay(boolean show, boolean overlayOnly) {
        if (mapControlsShown == show) return;
        RelativeLayout overlay = findViewById(R.id.map_controls_overlay);

        if (show) {
            mapControlsShown = true;
            overlay.animate().alpha(1.0f).setDuration(500).start();
            if (overlayOnly) return;
            scrollingHeader.animate().alpha(1.0f).setDuration(500).start();
        } else {
            mapControlsShown = false;
            overlay.animate().alpha(0.0f).setDuration(350).start();
            if (overlayOnly) return;
            scrollingHeader.animate().alpha(0.0f).setDuration(350).start();
        }
    }

    private void showSearchPanel() {
        if (headerExtras.getVisibility() != View.VISIBLE) {
            updateMapViewState(true);
        }
    }

    private int getSubCategoryCount() {
        ArrayList<String> subCategories = getSubCategories();
        return subCategories != null ? subCategories.size() : 0;
    }

    private void requireSignInForStory() {
        if (AppState.requireSignIn(this, 1718, 1719, "Sign in to your cPro account to share your story.")) {
            postStory();
        }
    }

    final void showKeyboard(EditText editText) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private ArrayList<String> getSubCategories() {
        // Get current category selection
        CategoryPair currentPair = AppState.currentSearch;
        if (currentPair == null || currentPair.category == null || currentPair.subcategory == null ||
                "".equals(currentPair.category.code) || "".equals(AppState.currentSearch.subcategory.code)) {
            return null;
        }

        String categoryKey = AppState.currentSearch.category.code;
        if (categoryKey.length() <= 0) {
            return null;
        }

        // Update lastCategory if different
        if (!categoryKey.equals(this.lastCategory)) {
            this.lastCategory = categoryKey;
            this.cachedSubcategories = new ArrayList<>();

            // Find subcategories with matching prefix
            for (String mapKey : AppState.subcategoryLists.keySet()) {
                if (mapKey.startsWith(categoryKey + " :: ")) {
                    // Found match - clear and repopulate list
                    this.cachedSubcategories = new ArrayList<>();

                    // Copy all subcategories to pending list
                    for (String subCategory : AppState.subcategoryLists.get(mapKey)) {
                        this.cachedSubcategories.add(subCategory);
                    }
                    // Note: Only the last matching key's list is kept (overwrites previous)
                }
            }
        }
        return this.cachedSubcategories;
    }

    private void showOverlayWhenIdle() {
        if (mapControlsShown) return;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastCameraMoveTime < 3000) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showOverlayWhenIdle();
                        }
                    });
                }
            }, 3000 - (currentTime - lastCameraMoveTime));
        } else {
            animateOverlay(true, false);
        }
    }

    private void clearSearchText() {
        EditText editText = findViewById(R.id.search_field);
        if (editText != null) {
            editText.setText("");
        }
    }

    private void noOp() {
    }
    private void openWalletWhenReady(boolean startWithCoinPacks) {
        if (isPaused) {
            Intent intent = new Intent(this, MainScreen_Integrated.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            new DelayedRestartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startWithCoinPacks);
            return;
        }
        openWallet(startWithCoinPacks);
    }

    private void selectCategory(int index) {
        AppState.hideKeyboard(this);
        setPanelVisibility(PanelVisibility.HIDE);
        int subcategoryCount = getSubCategoryCount();

        if (index != findSelectedSubcategoryIndex() || subcategoryCount <= 0 || index == -1) {
            String categoryCode = "";
            if (index < 0 || index >= subcategoryCount) {
                CategoryPair pair = AppState.currentSearch;
                if (pair != null) {
                    categoryCode = pair.category.code;
                }
                this.previousCategoryCode = categoryCode;
                Intent intent = new Intent(this, CategorySelector_cpro.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 9007);
                return;
            }
            String recentSearch = getSubcategoryEntry(index);
            String[] split = recentSearch.split(" :: ");
            if (split.length >= 2) {
                applySubcategory(split[0], split[1]);
            }
        }
    }

    private void refreshAdapter() {
        resultsRecycler.post(new Runnable() {
            public void run() {
                resultsAdapter.notifyDataSetChanged();
            }
        });
        thumbnailsPaused = false;
        if (viewMode == ViewMode.MAP_VIEW) {
            refreshMapIfReady();
        }
    }

    private void applySearch(boolean isCategory, String categoryCode, String subcategoryCode) {
        AppState.hideKeyboard(this);
        if (isCategory) {
            this.selectCategory(-1);
        }
        else {
            this.applySubcategory(subcategoryCode, AppState.lookupSubcategoryName(categoryCode, subcategoryCode));
        }
    }

    private void loadVersionInfo() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception exception) {
        }
        ((TextView) findViewById(R.id.version_text)).setText("version " + version);
        new ConnectionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        findViewById(R.id.update_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                scheduleDrawerButton(1);
            }
        });
        findViewById(R.id.version_button_2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                scheduleDrawerButton(2);
            }
        });
        findViewById(R.id.version_button_3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                scheduleDrawerButton(3);
            }
        });
    }

    private void onProfileClicked() {
        animateDrawer(false);
        if (AppState.requireSignIn(this, 1705, 1704, "Sign in to your cPro account to access your profile.")) {
            openProfile();
        }
    }

    private void saveSearch() {
        AppState.hideKeyboard(this);
        setPanelVisibility(PanelVisibility.HIDE);

        if (!AppState.savedSearchActive) {
            showAlert(62, "", R.layout.dialog_save_search, false, false);
        } else {
            showAlert(1, "", "This search has already been saved.", true, false);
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
        AppState.interestedSite = "";
        AppState.interestedSubcategory = "";

        String lastSearchTerm = AppState.searchQuery;
        String defaultSubCategory = AppState.currentSearch.subcategory.code;

        if (this.recentSearchesText.equals("na")) {
            this.recentSearchesText = AppActions.loadRecentSearches(this);
        }

        // Parse recent locations
        if (this.recentSearchesText.length() > 0) {
            String[] recentSearches = this.recentSearchesText.split(",");

            if (recentSearches.length > 1) {
                // Calculate how many recent locations to use for interested search terms
                // Use all locations if lastSearchTerm is "", otherwise exclude the last location
                int linesToUse = "".equals(lastSearchTerm) ? recentSearches.length : recentSearches.length - 1;

                // Randomly select one location from the first n locations
                int selectedIndex = (int)(Math.random() * linesToUse);

                // Ensure index is valid
                if (selectedIndex < 0 || selectedIndex >= recentSearches.length) {
                    selectedIndex = 0;
                }

                String pickedSubcategory = "";
                String pickedQuery = recentSearches[selectedIndex];

                // Check if location contains sub-category info
                if (recentSearches[selectedIndex].contains("~~")) {
                    String[] parts = recentSearches[selectedIndex].split("~~");
                    if (parts.length == 2) {
                        pickedSubcategory = parts[1];
                        pickedQuery = parts[0];
                    }
                }

                if ("".equals(pickedQuery)) {
                    pickedSubcategory = "";
                }

                // Filter out if it matches the last search term with same sub-category
                if (lastSearchTerm.equals(pickedQuery) &&
                        ("".equals(pickedSubcategory) || defaultSubCategory.equals(pickedSubcategory))) {
                    pickedSubcategory = "";
                    pickedQuery = "";
                }

                // Set the interested search data
                if (!"".equals(pickedQuery)) {
                    AppState.interestedSite = pickedQuery;
                    AppState.interestedSubcategory = "".equals(pickedSubcategory) ? defaultSubCategory : pickedSubcategory;
                }
            }
        }

        // If no location was picked but lastSearchTerm is provided, use the default sub-category
        if ("".equals(AppState.interestedSite) && !"".equals(lastSearchTerm)) {
            AppState.interestedSite = "";
            AppState.interestedSubcategory = defaultSubCategory;
        }

        // If still empty, no search to perform
        if ("".equals(AppState.interestedSubcategory)) {
            this.interestedLoading = false;
            AppState.interestedListings = "";
            Intent intent = new Intent("interestedInListingsReady");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            // Execute the search task
            new InterestedSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppState.interestedSite, AppState.interestedSubcategory);
        }
    }

    private void hideMapOverlay() {
        clearMarkerSelection();
        selectedMarkerIndex = -1;
        final RelativeLayout overlayContainer = findViewById(R.id.marker_details);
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
        if (AppState.userInfo.authKey.length() != 0) {
            talmelia.pro.library.account.AccountInfo accountInfo = AppState.userInfo;
            if (!"".equals(accountInfo.userId)) {
                String packageName = getPackageName();
                if (AppState.deviceToken.length() != 0 && packageName.length() != 0) {
                    long now = AppState.currentTime();
                    if (now - AppState.lastDeviceReportTime > 3600) {
                        AppState.lastDeviceReportTime = now;
                        AppActions.saveDeviceReportTime(this);
                        ArrayList<String> dataList = new ArrayList<>();
                        dataList.add("u=" + AppState.userInfo.userId);
                        dataList.add("d=" + AppState.deviceToken);
                        dataList.add("a=" + packageName);
                        String joinedString = StringUtils.join(dataList, "~=#:~");
                        String aesKey = AppState.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false).substring(0, 16);

                        String encryptedString = "";
                        try {
                            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                            IvParameterSpec ivParameterSpec = new IvParameterSpec(AppState.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8"));
                            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes("UTF8"), "AES"), ivParameterSpec);
                            encryptedString = AppState.encodeForUrl(Base64.encodeToString(cipher.doFinal(joinedString.getBytes("UTF8")), Base64.DEFAULT));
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
                if (getVisiblePositionRange()[0] > 10) {
                    resultsRecycler.scrollToPosition(10);
                }
                resultsRecycler.smoothScrollToPosition(0);
            }
        });
    }

    private void closeSideMenuIfOpen() {
        if (menuVisible) {
            toggleSideMenu();
        }
    }

    private void saveRecentSearch() {
        String entry = AppState.searchQuery;
        String subCategory = AppState.currentSearch.subcategory.code;
        if (subCategory.length() > 0) {
            entry = entry + "~~" + subCategory;
        }

        String existingEntries = AppActions.loadRecentSearches(this);
        int length = existingEntries.length();
        if (length > 0) {
            String[] entries = existingEntries.split(",");
            int currentIndex = 0;
            boolean isUnique = true;
            while (true) {
                if (currentIndex >= entries.length) {
                    break;
                }
                if (entries[currentIndex].startsWith(AppState.searchQuery + "~~")) {
                    isUnique = false;
                    break;
                }
                currentIndex++;
            }
            if (isUnique) {
                entry = existingEntries + "," + entry;
            } else {
                entry = existingEntries;
            }
        }
        ArrayList<String> entryList = new ArrayList<>(Arrays.asList(entry.split(",")));

        while (entryList.size() > maxHistorySize) {
            entryList.remove(0);
        }

        for (int i = 0; i < entryList.size(); i++) {
            if (!entryList.get(i).contains("~~")) {
                entryList.remove(i);
                i--;
            }
        }

        AppActions.saveRecentSearches(this, StringUtils.join(entryList, ","));
    }

    private int collectNewPostings(String response, boolean skipExisting, List<String> keptPostings) {
        primaryNextOffset = 0;
        fallbackNextOffset = 0;
        HashMap existingIds = new HashMap<>();
        Pattern postingIdPattern = Pattern.compile("posting_id\":\"([^\"]+?)\"");
        if (skipExisting) {
            for (int i = 0; i < listings.size(); i++) {
                existingIds.put(listings.get(i).id, "1");
            }
            // The postings kept from the first request are listed too.
            for (String kept : keptPostings) {
                Matcher keptId = postingIdPattern.matcher(kept);
                if (keptId.find()) existingIds.put(keptId.group(1), "1");
            }
        }
        talmelia.pro.library.account.AccountInfo account = AppState.userInfo;
        // Postings of the signed-in user are left out
        String ownPostingMarker = account != null && account.userId != null
                ? "posting_id\":\"dt_" + AppState.userInfo.userId + "\""
                : "posting_id:none";
        String[] parts = response.split("#\\^\\$=-_");
        int added = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("_m:")) {
                if (!fallbackMode) {
                    if (primaryNextOffset == 0) {
                        primaryNextOffset = AppState.parseIntInRange(part.replace("_m:", ""), 0, 0, Integer.MAX_VALUE);
                    }
                } else if (fallbackNextOffset == 0) {
                    fallbackNextOffset = AppState.parseIntInRange(part.replace("_m:", ""), 0, 0, Integer.MAX_VALUE);
                }
            } else if (part.startsWith("{\"")) {
                String posting = part.replaceAll("^\\{", "").replaceAll("\\}$", "");
                if (!posting.contains("center_id")) {
                    posting = "\"center_id\":\"1\"," + posting;
                }
                Matcher matcher = postingIdPattern.matcher(posting);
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
                listingInfo.prepare();
                String query = listingInfo.toQueryString();
                if (query.length() > 0) {
                    String searchName = uniqueSearchName(buildLocationLabel(), savePermanent);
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
                    AppState.savedSearches.add(alert);
                    AppActions.saveSavedSearches(MainScreen_Integrated.this);
                    LocalBroadcastManager.getInstance(MainScreen_Integrated.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "11"));
                }
                if (savePermanent) {
                    showAlert(1, "", "Search saved with notifications.", true, false);
                } else {
                    showAlert(1, "", "Search saved.", true, false);
                }
            }
        });
    }

    private void applySubcategory(String subcategoryCode, String subcategoryName) {
        AppState.currentSearch.subcategory.name = subcategoryName;
        AppState.currentSearch.subcategory.code = subcategoryCode;
        updateLocationText();
        AppActions.saveSelection(this);
        EditText searchField = findViewById(R.id.search_field);
        searchField.setText("");
        findViewById(R.id.clear_search_button).setVisibility(View.GONE);
        searchField.clearFocus();
        AppState.savedSearchActive = false;
        restoreScrollPositions();
        reloadListings();
    }

    private void openSavedSearches() {
        resetScreen();
        if (AppState.savedSearches.size() == 0) {
            showAlert(1, "", "No previously saved searches.", true, false);
        } else {
            Intent intent = new Intent(this, SavedSearches_cPro.class);
            intent.putExtra("notifierInterface", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 9026);
        }
    }




    private void checkForUpdate() {
        long currentTime = System.currentTimeMillis();
        // Check only if 6 hours have passed (6 * 3600 * 1000 ms)
        if (currentTime - AppState.lastUpdateCheckTime > 21600000L) {
            AppState.lastUpdateCheckTime = currentTime; // Update timestamp
            new UpdateCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private int getLocationCount() {
        if (AppState.savedSearchActive) {
            return listingInfo.size();
        } else {
            return AppState.savedLocations.size();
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
            openWalletWhenReady(bool);
        }
    }

    private class WaitForReadyTask extends AsyncTask<Void, Void, String> {
        public void onPreExecute() {
        }

        public String doInBackground(Void... voidArr) {
            while (true) {
                if (!isPaused && resumed) {
                    return "";
                }
                try {
                    Thread.sleep(50);
                } catch (Exception unused) {
                }
            }
        }

        public void onPostExecute(String result) {
            postStory();
        }
    }

    private class ConnectionCheckTask extends AsyncTask<Void, Void, Void> {
        private boolean upToDate = true;

        public Void doInBackground(Void... voids) {
            this.upToDate = AppState.isAppUpToDate(MainScreen_Integrated.this);
            return null;
        }

        public void onPostExecute(Void voidParam) {
            findViewById(R.id.update_check_progress).setVisibility(View.GONE);
            // Show the update button if the app is not up to date
            findViewById(R.id.update_button).setVisibility(this.upToDate ? View.GONE : View.VISIBLE);
        }
    }

    private class UpdateCheckTask extends AsyncTask<Void, Void, Void> {
        private boolean upToDate = true;

        public void onPreExecute() {
        }

        public Void doInBackground(Void... voids) {
            this.upToDate = AppState.isAppUpToDate(MainScreen_Integrated.this);
            return null;
        }

        public void onPostExecute(Void result) {
            if (!this.upToDate) {
                // Show confirmation dialog to update
                showConfirmDialog(7, "", "A new version of the app is available. Would you like to update the app now?", "UPDATE", "LATER");
            }
        }
    }

    TextView tabLabel1; // first tab label
    TextView tabLabel2; // second tab label
    RelativeLayout stickyHeader; // header shown once the list is scrolled
    TextView tabLabel3; // third tab label
    TextView tabLabel5; // fifth tab label
    TextView tabCaption1; // first tab caption, fades when collapsing
    TextView tabCaption2; // second tab caption
    TextView tabCaption4; // fourth tab caption
    TextView tabCaption5; // fifth tab caption
    RelativeLayout tabBar; // tab bar container
    int columnCount = 1; // number of columns in grid
    int activeImageLoads;
    double centerLongitude;

	// open listing at given position
	private void openPosting(int position) {
		if (listings == null) {
			return;
		}
		if (position < 0 || position >= listings.size()) {
			return;
		}
		// get the listing from dataset
		Listing listing = listings.get(position);
		if (listing == null || listing.url.length() == 0) {
			return;
		}
		boolean isCached = isCached(listing.url);
		// open listing in detail view
		AppActions.openPosting(
				listing.url, this, isCached, true);
		// notify adapter of the change
		resultsAdapter.notifyItemChanged(position);
	}

	// refresh listings if stale or forced
	private void refreshNews(boolean isForced) {
		// get current time
		long now = AppState.currentTime();
		if (isForced || now - AppState.lastListingsFetch > newsRefreshInterval) {
			new NewsTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// handle scroll events for header and search visibility
	private void onListScrolled(RecyclerView recyclerView, int dx,
			int dy) {
		// reset loading flag
		thumbnailsPaused = false;
		// get vertical scroll offset
		int vScrolled = recyclerView.computeVerticalScrollOffset();
		// get first visible positions
		int[] firstVisibleItems = staggeredLayoutManager
				.findFirstVisibleItemPositions(null);
		// calculate scroll offset for header
		int scrollOffset = currentHeaderHeight - vScrolled;
		// check if at top of scrollable area
		boolean headerInView = scrollOffset > 0
				&& (firstVisibleItems.length <= 0 || firstVisibleItems[0] <= 0);
		if (headerInView) {
			scrollingHeader
					.setVisibility(View.VISIBLE);
			stickyHeader
					.setVisibility(View.GONE);
			if (viewMode != ViewMode.MAP_VIEW) {
				// get layout params for container
				RelativeLayout.LayoutParams headerParams = ((RelativeLayout.LayoutParams) scrollingHeader
						.getLayoutParams());
				// move header up with the scrolled content
				headerParams.setMargins(0,
						-1 * vScrolled, 0, 0);
				scrollingHeader
						.setLayoutParams((headerParams));
			}
		} else {
			scrollingHeader
					.setVisibility(View.GONE);
			stickyHeader
					.setVisibility(View.VISIBLE);
		}
		// check if scrolling up
		if (dy < 0) {
			// display search panel with animation
			showSearchPanel();
		}
		float targetExpansion = 1.0f;
		if (dy < 0) {
			// make overlay fully visible when scrolling up
			animateTabBarExpansion(1.0f, true);
		} else {
			// check if past the fade threshold
			if (vScrolled > minSwipeDistance) {
				// reduce alpha based on scroll distance
				float faded = tabBarExpansion
						+ (dy * -1.0f)
								/ ((float) minSwipeDistance);
				if (faded < 0) {
					faded = (0f);
				}
				if (!(faded > 1)) {
					targetExpansion = faded;
				}
			}
			// update overlay alpha
			animateTabBarExpansion(targetExpansion, false);
		}
		// get first and last visible positions
		int[] range = getVisiblePositionRange();
		int rangeFirst = range[0];
		int rangeLast = range[1];
		// load images for nearby items above/below
		if (rangeLast >= rangeFirst) {
			int preloadBefore = columnCount
					* 3;
			int preloadStart = rangeFirst - preloadBefore;
			int preloadAfter = columnCount
					* 3;
			int preloadEnd = rangeLast + preloadAfter;
			for (int i = preloadStart; i <= preloadEnd; i++) {
				if (adSlotStates.containsKey(i)
						&& adSlotStates.get(i) == ImageState.NEEDED
						&& selectedIndex == 0) {
					loadAdAt(i);
				}
			}
		}
		lastScrollTime = AppState.currentTime();
		if (!idleExpandPending) {
			idleExpandPending = true;
			new Handler(Looper.getMainLooper())
					.postDelayed(new Runnable() {
						@Override
						public void run() {
							expandTabBarWhenIdle();
						}
					}, 5000);
		}
	}

	// load an inline ad into the ad slot at the given position: the ad view is kept in
	// adSlotViews and placed into its row when the row binds
	private void loadAdAt(final int position) {
		adSlotStates.put(position, ImageState.LOADING);
		try {
			AdView adSlotView = new AdView(this);
			adSlotViews.put(position, adSlotView);
			adSlotStates.put(position, ImageState.AVAILABLE);
			notifyListingChanged(position);
		} catch (Exception e) {
			adSlotStates.put(position, ImageState.FAILED);
		}
	}

	// record user session for analytics
	private void recordSession(boolean isForced) {
		// get current time in seconds
		int now = (int) (System.currentTimeMillis() / 1000L);
		// record at most once per 15 minutes unless forced
		if (isForced || AppState.lastSessionTime < (now - (15 * 60))) {
			// update last session time
			AppState.lastSessionTime = now;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppState.recordStat(
							MainScreen_Integrated.this,
							3, 111);
					AppState.recordStat(
							MainScreen_Integrated.this,
							4, 111);
				}
			});
		}
		// request location updates
		requestLocation();
	}

	// refresh account data if valid and stale
	private void refreshProfileImage() {
		// check if account is valid
		if (AppState.userInfo == null
				|| AppState.userInfo.authKey.length() == 0
				|| AppState.userInfo.status != 1) {
			// clear profile image if invalid
			setProfileImage(null);
			return;
		}
		// get current time
		long now = AppState.currentTime();
		// check if account data is stale
		if (now - AppState.lastAccountCheck > 60) {
			// update last check time
			AppState.lastAccountCheck = now;
			new AdImageTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// apply user's search text to filter listings
	final void applySearchText() {
		// hide the search panel
		setPanelVisibility(PanelVisibility.HIDE);
		animateCardIn();
		AppState.hideKeyboard(this);
		// initialize search query variable
		AppState.searchQuery = "";
		// get search input field
		EditText inputSearch = findViewById(R.id.search_field);
		// check if search box has text input
		if (!inputSearch.getText().toString().equals("")) {
			// get search text and replace separator characters
			AppState.searchQuery = inputSearch.getText()
					.toString()
					.replace(((char) 166) + "", "|");
			AppState.searchQuery = AppState.searchQuery.replace("\\",
					"|");
			// check if search query is not empty
			if (!""
					.equals(AppState.searchQuery)) {
				saveRecentSearch();
			}
		}
		// check if user entered promo activation code
		if (AppState.searchQuery.startsWith("promo:")) {
			String promoPrefix = "promo:" + AppState.getDeviceCode();
			if (AppState.searchQuery.startsWith(promoPrefix)) {
				// enable premium features from promo code
				AppState.premiumEnabled = true;
				AppActions.savePremium(this);
				// clear search box
				inputSearch.setText("");
				hideKeyboard();
				// check if toast already exists
				if (toast == null) {
					toast = Toast.makeText(
							MainScreen_Integrated.this, "",
							Toast.LENGTH_SHORT);
				}
				// show premium activation toast
				toast.setText("" + "Premium Features activated");
				toast.show();
				return;
			}
		}
		// title falls back to the search category name for short queries
		AppState.searchTitle = (AppState.searchQuery.length() < 2)
				? AppState.currentSearch.subcategory.name
				: AppState.searchQuery;
		// send broadcast to record search event
		Intent intent = new Intent(
				"recordEvent").putExtra(
						"eventType", "0");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		AppState.savedSearchActive = false;
		restoreScrollPositions();
		// reload listings with new query
		reloadListings();
	}

	// fetch config if missing or older than two days
	private void fetchConfig() {
		AppActions.loadConfigState(this);
		// get current time in seconds
		int now = (int) (System
				.currentTimeMillis() / 1000L);
		int delta = now - AppState.lastConfigFetch;
		// check if config needs refresh
		if (AppState.cachedUserAgent == null
				|| AppState.cachedUserAgent.length() == 0
				|| AppState.cachedCrSetting.length() == 0
				|| delta > (2 * 24 * 60 * 60)) {
			// update last check time
			AppState.lastConfigFetch = now;
			AppActions.saveConfigTime(this);
			new ConfigLoadTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// check if current category is dating section
	private boolean isDatingCategory() {
		return "ppp".equals(getCategoryCode());
	}

	// refresh stories and read counts if stale or forced
	private void refreshStories(boolean isForced) {
		// get current time
		long now = AppState.currentTime();
		if (isForced || now - AppState.lastStoriesFetch > storiesRefreshInterval) {
			new StoriesTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
			// read status needs a logged-in account
			if (!"".equals(AppState.userInfo.authKey)
					&& !"".equals(AppState.userInfo.userId)) {
				new ReadCheckTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	// get display title for the current channel or search
	private String getChannelOrCategoryTitle() {
		String title;
		// check if using a saved channel
		if (AppState.savedSearchActive) {
			title = AppState.formatChannelTitle(
					listingInfo.categoryCode,
					listingInfo.title);
		} else {
			title = AppState.currentSearch.subcategory.name;
		}
		return title;
	}

	// check if currently displaying map view
	private boolean isMapMode() {
		if (selectedIndex == -1) {
			return false;
		} else // return true if view mode is map
		{
			return viewMode == ViewMode.MAP_VIEW;
		}
	}

	// refresh if older than 30 minutes
	private void refreshUnreadIfStale() {
		// get current time
		long now = AppState.currentTime();
		if (now - AppState.lastUnreadFetch > (30 * 60)) {
			new InitTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// get category code for current selection
	private String getCategoryCode() {
		String code;
		// check if using a saved channel
		if (AppState.savedSearchActive) {
			if (listingInfo != null) {
				code = listingInfo.categoryCode;
			} else {
				code = "sss";
			}
		} else if (AppState.currentSearch != null
				&& AppState.currentSearch.category != null) {
			// use dropdown category code
			code = AppState.currentSearch.category.code;
		} else {
			code = "sss";
		}
		// ensure valid non-empty code returned
		if (code == null || "".equals(code)) {
			code = "sss";
		}
		return code;
	}

	// start the hourly background check for a logged-in account
	private void fetchCategoriesIfStale() {
		// check if account is valid
		if (AppState.userInfo.authKey.length() == 0
				|| AppState.userInfo.sessionKey.length() == 0) {
			return;
		}
		if (!AppState.syncEnabled) {
			return;
		}
		// get current time
		long now = (System.currentTimeMillis());
		now = (now / 1000);
		// check if stale (1 hour)
		if (now - AppState.lastSyncCheck > (60 * 60 * 1)) {
			// update last check time
			AppState.lastSyncCheck = now;
			new ServerTimeTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// handle main category tab selection
	private void onCategorySelected(int tabId) {
		// check which category tab was selected
		if (tabId == R.id.tabForSale) {
			AppState.currentSearch.category.name = "All For Sale";
			AppState.currentSearch.category.code = "sss";
		} else if (tabId == R.id.tabDating) {
			AppState.currentSearch.category.name = "All Dating";
			AppState.currentSearch.category.code = "ppp";
		} else if (tabId == R.id.tabJobs) {
			AppState.currentSearch.category.name = "All Jobs";
			AppState.currentSearch.category.code = "jjj";
		} else if (tabId == R.id.tabHousing) {
			AppState.currentSearch.category.name = "All Housing";
			AppState.currentSearch.category.code = "hhh";
		} else if (tabId == R.id.tabCommunity) {
			AppState.currentSearch.category.name = "All Community";
			AppState.currentSearch.category.code = "ccc";
		} else if (tabId == R.id.tabServices) {
			AppState.currentSearch.category.name = "All Services";
			AppState.currentSearch.category.code = "bbb";
		} else {
			// unknown category
			return;
		}
		// search category follows the selected category
		AppState.currentSearch.subcategory.name = AppState.currentSearch.category.name;
		AppState.currentSearch.subcategory.code = AppState.currentSearch.category.code;
		// dating uses its own search category
		if ("ppp".equals(AppState.currentSearch.category.code)) {
			AppState.currentSearch.subcategory.name = "Dating Search";
			AppState.currentSearch.subcategory.code = "dtp";
		}
		updateLocationText();
		AppActions.saveSelection(this);
		AppState.savedSearchActive = false;
		restoreScrollPositions();
		reloadListings();
	}

	// ask the user to confirm entering the dating section
	private void showDatingWarning() {
		showConfirmDialog(81, "",
				"By proceeding you confirm that you are at least 18 years old and understand dating might contain content of an adult nature that some users might find offensive.\n\nThis section is for dating only. Absolutely no prostitution related postings allowed.\n\nPlease flag all offensive postings.",
				"PROCEED", "CANCEL");
	}

	// shrink the tab bar between 60dp (expansion 1) and 36dp (expansion 0)
	private void setTabBarExpansion(float expansion) {
		int height = AppState.dpToPx(60.0F);
		int collapsedHeight = AppState.dpToPx(36.0F);
		if (!(expansion > 0.99F)) {
			if (expansion < 0.01F) {
				height = collapsedHeight;
			} else {
				height -= (int) ((height - collapsedHeight) * (1.0F - expansion));
			}
		}
		tabBar.getLayoutParams().height = height;
		tabBar.requestLayout();
		float collapse = 1.0F - expansion;
		int captionMargin = AppState.dpToPx(expansion * 7.0F - collapse * 25.0F);
		int labelMargin = AppState.dpToPx(25.0F * expansion + collapse * 7.0F);
		TextView caption = null;
		TextView label = null;
		for (int i = 0; i < 5; i++) {
			if (i == 0) {
				label = tabLabel1;
				caption = tabCaption1;
			} else if (i == 1) {
				label = tabLabel2;
				caption = tabCaption2;
			} else if (i == 2) {
				label = tabLabel3;
				caption = locationLabel;
			} else if (i == 3) {
				label = tabLabel4;
				caption = tabCaption4;
			} else if (i == 4) {
				label = tabLabel5;
				caption = tabCaption5;
			}
			if (caption != null) {
				caption.setAlpha(expansion);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) caption.getLayoutParams();
				layoutParams.setMargins(0, 0, 0, captionMargin);
				caption.setLayoutParams(layoutParams);
				caption.requestLayout();
			}
			if (label != null) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
				layoutParams.setMargins(0, 0, 0, labelMargin);
				label.setLayoutParams(layoutParams);
				label.requestLayout();
			}
		}
	}

	// reset cached data when the account changed and sync once a day
	private void syncAccountIfChanged() {
		if (AppState.userInfo.authKey.length() != 0
				&& AppState.userInfo.sessionKey.length() != 0) {
			if (AppState.cachedUserId.length() == 0
					|| !AppState.userInfo.userId.equals(AppState.cachedUserId)) {
				AppActions.clearCache();
				AppActions.saveSettings(this);
			}
			long now = System.currentTimeMillis() / 1000L;
			if (now - AppState.lastAccountSync > 86400L) {
				AppState.lastAccountSync = now;
				new AccountSyncTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	// daily sync of the signed-in account once its cached data has been reset: the account's
	// server state is read again (queued favourite changes, read times of the stories, unread
	// conversations, stars and rank)
	private class AccountSyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		public Void doInBackground(Void... voids) {
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			new SyncUpdatesTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
			new ReadCheckTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
			new InitTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
			new ResultsTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

    /**
     * Appended to the package name to form the broadcast action sent from initViews.
     */
    private static final String ACTION_ACTIVATE_SEARCH_AGENTS = ".ACTIVATE_SEARCH_AGENTS";

    RelativeLayout overlayLayout;
    boolean openAlertsOnStart = false;
    private boolean hasItemLimit;

    /**
     * Item decoration that adds a fixed gap in pixels.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Only the right edge gets spacing. In these horizontal lists every item, including
            // the last, is followed by a gap, and the first sits flush with the start.
            outRect.right = spacing;
        }
    }

    /**
     * Looks up the screen's views and wires their listeners and typefaces. It then sends the
     * search agent broadcast and loads the first listings.
     */
    private void initViews() {
        // mainScreenShown is cleared first, before any listener or list is set up.
        AppState.mainScreenShown = false;
        findViewById(R.id.tab3_button).setOnClickListener(this);
        findViewById(R.id.tab4_button).setOnClickListener(this);
        findViewById(R.id.tab2_button).setOnClickListener(this);
        findViewById(R.id.tab5_button).setOnClickListener(this);
        findViewById(R.id.tab1_button).setOnClickListener(this);
        tabLabel1 = findViewById(R.id.tab1_label);
        tabCaption1 = findViewById(R.id.tab1_caption);
        tabLabel2 = findViewById(R.id.tab2_label);
        tabCaption2 = findViewById(R.id.tab2_caption);
        tabLabel3 = findViewById(R.id.tab3_label);
        locationLabel = findViewById(R.id.tab3_caption);
        tabLabel4 = findViewById(R.id.tab4_label);
        tabCaption4 = findViewById(R.id.tab4_caption);
        tabLabel5 = findViewById(R.id.tab5_label);
        tabCaption5 = findViewById(R.id.tab5_caption);
        View sideMenuToggle = findViewById(R.id.side_menu_toggle);
        sideMenuToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSideMenu();
            }
        });
        listView = findViewById(R.id.side_menu_list);
        listAdapter = new ItemAdapter();
        listView.setAdapter(listAdapter);
        unreadBadge = findViewById(R.id.unread_badge);
        headerExtras = findViewById(R.id.header_extras);
        TextView glyphLabel = findViewById(R.id.icon_glyph_qc);
        glyphLabel.setTypeface(AppState.typeface);
        glyphLabel = findViewById(R.id.icon_glyph_bc);
        glyphLabel.setTypeface(AppState.typeface);

        tabLabel1.setTypeface(AppState.typeface);
        tabLabel4.setTypeface(AppState.altTypeface);
        tabLabel5.setTypeface(AppState.altTypeface);
        tabLabel2.setTypeface(AppState.altTypeface);
        tabLabel3.setTypeface(AppState.typeface);
        glyphLabel = findViewById(R.id.icon_glyph_z4);
        glyphLabel.setTypeface(AppState.typeface);

        Button postStoryButton = findViewById(R.id.post_story_button);
        postStoryButton.setTypeface(AppState.typeface);

        glyphLabel = findViewById(R.id.icon_glyph_m4);
        glyphLabel.setTypeface(AppState.typeface);
        glyphLabel = findViewById(R.id.icon_glyph_o8);
        glyphLabel.setTypeface(AppState.typeface);

        glyphLabel = findViewById(R.id.list_state_icon);
        glyphLabel.setTypeface(AppState.typeface);
        glyphLabel = findViewById(R.id.icon_glyph_a5);
        glyphLabel.setTypeface(AppState.typeface);

        glyphLabel = findViewById(R.id.icon_glyph_s1);
        glyphLabel.setTypeface(AppState.typeface);
        glyphLabel = findViewById(R.id.category_section_label);
        glyphLabel.setTypeface(AppState.typeface);
        glyphLabel = findViewById(R.id.settings_label);
        glyphLabel.setTypeface(AppState.typeface);

        View clickableView = findViewById(R.id.location_add_button);
        clickableView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLocation(-1);
            }
        });
        clickableView = findViewById(R.id.settings_toggle_3);
        clickableView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSettingsPanel();
            }
        });
        clickableView = findViewById(R.id.settings_toggle_2);
        clickableView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSettingsPanel();
            }
        });
        clickableView = findViewById(R.id.category_change_button);
        clickableView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategory(-1);
            }
        });
        // The category label opens the category tabs (alert 4444).
        findViewById(R.id.category_label).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(4444, "", R.layout.dialog_category_picker, true, false);
            }
        });
        Button button = findViewById(R.id.scroll_top_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollListToTop();
            }
        });
        button = findViewById(R.id.saved_search_close_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the search resets the list scroll, empties the box, hides the clear
                // button and drops focus. Only then is the search flag turned off, scroll
                // positions restored and listings reloaded.
                resultsRecycler.scrollTo(0, 0);
                EditText search = findViewById(R.id.search_field);
                search.setText("");
                findViewById(R.id.clear_search_button).setVisibility(View.GONE);
                search.clearFocus();
                AppState.savedSearchActive = false;
                restoreScrollPositions();
                reloadListings();
            }
        });
        glyphLabel = findViewById(R.id.icon_glyph_m2);
        glyphLabel.setTypeface(AppState.typeface);
        button = findViewById(R.id.dating_sign_in_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });
        button = findViewById(R.id.sign_up_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.showSignUp(MainScreen_Integrated.this, 1705, "");
            }
        });
        button = findViewById(R.id.dating_complete_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyDatingProfileWithAlert("");
            }
        });
        button = findViewById(R.id.info_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoAlert();
            }
        });
        button = findViewById(R.id.view_mode_list);
        button.setTypeface(AppState.typeface);
        button = findViewById(R.id.view_mode_grid);
        button.setTypeface(AppState.typeface);
        button = findViewById(R.id.view_mode_map);
        button.setTypeface(AppState.typeface);
        // The three view mode buttons got their typeface above and get their mode here: list,
        // grid and map.
        button = findViewById(R.id.view_mode_list);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode(ViewMode.LIST_VIEW);
            }
        });
        button = findViewById(R.id.view_mode_grid);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode(ViewMode.GRID_VIEW);
            }
        });
        button = findViewById(R.id.view_mode_map);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode(ViewMode.MAP_VIEW);
            }
        });
        setupSearchBox();
        EditText searchField = findViewById(R.id.search_field);
        searchField.setTypeface(AppState.inputTypeface);
        button = findViewById(R.id.clear_search_button);
        button.setTypeface(AppState.typeface);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchText();
            }
        });
        button = findViewById(R.id.save_search_button);
        button.setTypeface(AppState.altTypeface);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSearch();
            }
        });
        button = findViewById(R.id.settings_toggle_button);
        button.setTypeface(AppState.typeface);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSettingsPanel();
            }
        });
        // The refresh spinner alternates between R.color.accent and white.
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent,
                android.R.color.white,
                R.color.accent,
                android.R.color.white);
        swipeRefreshLayout.setOnRefreshListener(new
                                                  SwipeRefreshLayout.OnRefreshListener() {
                                                      @Override
                                                      public void onRefresh() {
                                                          // A pull to refresh runs reloadListings,
                                                          // refreshStories(true) and
                                                          // refreshNews(false), in that order.
                                                          reloadListings();
                                                          refreshStories(true);
                                                          refreshNews(false);
                                                      }
                                                  });
        // stickyHeader is the compact header that onListScrolled shows once the list has scrolled
        // past the scrolling header.
        stickyHeader = findViewById(R.id.sticky_header);
        // savedSearchBar is the saved-search bar that reloadListings shows only while a saved
        // search is active.
        savedSearchBar = findViewById(R.id.saved_search_bar);
        searchCard = findViewById(R.id.stories_card);
        resultsRecycler = findViewById(R.id.results_recycler);
        tabBar = findViewById(R.id.tab_bar);
        scrollingHeader = findViewById(R.id.scrolling_header);
        resultsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                // listScrollState holds the latest scroll state passed in here, not a position in
                // the list.
                listScrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onListScrolled(recyclerView, dx, dy);
            }
        });
        locationRecycler = findViewById(R.id.location_recycler);
        locationLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        locationRecycler.setLayoutManager(locationLayoutManager);
        locationAdapter = new ExtraListAdapter();
        locationRecycler.setAdapter(locationAdapter);
        categoryRecycler = findViewById(R.id.category_recycler);
        categoryLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        categoryRecycler.setLayoutManager(categoryLayoutManager);
        categoryAdapter = new CategoryAdapter();
        categoryRecycler.setAdapter(categoryAdapter);
        combinedRecycler = findViewById(R.id.stories_recycler);
        combinedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        combinedRecycler.setLayoutManager(combinedLayoutManager);
        combinedAdapter = new CombinedListAdapter();
        combinedRecycler.setAdapter(combinedAdapter);
        // The 4 dp gap is converted to pixels first, because item offsets are measured in pixels.
        combinedRecycler.addItemDecoration(new SpacingDecoration(AppState.dpToPx(4.0F)));
        carouselRecycler = findViewById(R.id.news_recycler);
        carouselLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        carouselRecycler.setLayoutManager(carouselLayoutManager);
        carouselAdapter = new ListingAdapter();
        carouselRecycler.setAdapter(carouselAdapter);
        carouselRecycler.addItemDecoration(new SpacingDecoration(AppState.dpToPx(4.0F)));
        setupList(false);
        overlayLayout = findViewById(R.id.drawer_overlay);
        overlayLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animateDrawer(false);
            }
        });

        // The overlay starts hidden. A tap on it calls animateDrawer(false), the counterpart of
        // the menu button's animateDrawer(true) below.
        overlayLayout.setVisibility(View.INVISIBLE);
        Button drawerOpenButton = findViewById(R.id.drawer_open_button);
        drawerOpenButton.setTypeface(AppState.typeface);
        View drawerOpenView = findViewById(R.id.drawer_open_button);
        drawerOpenView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animateDrawer(true);
            }
        });
        loadVersionInfo();
        placeholderDrawable = getResources().getDrawable(R.drawable.placeholder);
        updateTabColors(-1);
        // The broadcast action is the package name followed by the suffix, so a package
        // org.sample.app sends org.sample.app.ACTIVATE_SEARCH_AGENTS. Receivers have to match that
        // full string.
        Intent intent = new Intent();
        intent.setAction(this.getPackageName() + ACTION_ACTIVATE_SEARCH_AGENTS);
        this.sendBroadcast(intent);
        // The default location, region and category are set before the search flag is cleared and
        // the listings are reloaded.
        listingInfo = new ListingInfo(defaultLocation(), "", AppState.currentSearch, AppState.savedSettings);
        AppState.savedSearchActive = false;
        restoreScrollPositions();
        reloadListings();
        // openAlertsOnStart is cleared before openSavedSearches runs, so setting the flag once
        // opens saved searches only once.
        if (openAlertsOnStart) {
            openAlertsOnStart = false;
            openSavedSearches();
        }
        findViewById(R.id.profile_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProfileClicked();
            }
        });
        button = findViewById(R.id.post_story_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireSignInForStory();
            }
        });
    }

    /**
     * Builds a map marker at the given position with the icon from R.drawable.just_listing_temp. map
     * has to be set before this is called.
     */
    private Marker createMarker(LatLng latLng,
                                int listingIndex, boolean bounce) {
        MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inMutable = true;
        Bitmap originalBitmap = BitmapFactory.decodeResource(
                getResources(), R.drawable.just_listing_temp, opts);

        // If the resource fails to decode, the marker keeps the map's default icon. The decoded
        // bitmap is recycled once its descriptor has been built.
        if (null != originalBitmap) {
            options.icon(BitmapDescriptorFactory.fromBitmap(originalBitmap));
            originalBitmap.recycle();
        }
        Marker marker = map.addMarker(options);
        // Only markers created with bounce set are animated.
        if (bounce) {
            bounceMarker(marker);
        }
        return marker;
    }

    private void updateProfileTitle() {
        // This label stays when there is no account, when the user id is null or empty, or when
        // the display name or the derived name is empty.
        String welcome = "My Profile";

        if (AppState.userInfo != null) {
            if (null != AppState.userInfo.userId &&
                    !"".equals(AppState.userInfo.userId) &&
                    !"".equals(AppState.userInfo.getDisplayName())) {
                String displayName = WordUtils.capitalize(AppState.userInfo.getDisplayName());
                if (!"".equals(displayName)) {
                    welcome = displayName;
                }
            }
        }

        TextView profileTitle = findViewById(R.id.profile_title);
        profileTitle.setText(welcome);
    }

    private void resetFilterState() {
        AppState.currentSearchMode = AppState.defaultSearchMode;
        AppState.currentSearchMode = AppState.resetSearchMode;
    }

    private void showSelectedImage() {
        // A negative or out of range selectedMarkerIndex leaves the screen unchanged.
        if (selectedMarkerIndex >= 0 && selectedMarkerIndex < listings.size()) {
            Listing listing = listings.get(selectedMarkerIndex);
            RelativeLayout itemView = findViewById(R.id.marker_details);
            itemView.setVisibility(View.VISIBLE);

            if (itemView.getVisibility() == View.VISIBLE) {
                View itemContent = itemView.findViewWithTag("item_view");
                if (null != itemContent) {
                    String listingId = listing.id;
                    // The image is shown only when the listing id is already in thumbnailCache;
                    // nothing is fetched here. The overlay is hidden only in that case.
                    if (thumbnailCache.containsKey(listingId)) {
                        ((ImageView) itemView.findViewById(R.id.itemImage))
                                .setImageBitmap(thumbnailCache.get(listingId));
                        hideTranslateOverlay();
                    }
                }
            }
        }
    }

    // Places a marker at a small random offset from the given point and widens the map area when it falls outside.
    private void addRandomMarker(int id, double baseLatitude, double baseLongitude) {
        // The offset radius is 0.05 times a factor in [0.2, 0.5), so each marker lands between
        // 0.01 and just under 0.025 degrees from the given point, at a uniformly random bearing.
        double newRadius = 0.05 * (0.2 + Math.random() * 0.3);
        double angle = Math.random() * 360;
        double newLatitude = baseLatitude + newRadius * Math.cos(Math.toRadians(angle));
        double newLongitude = baseLongitude + newRadius * Math.sin(Math.toRadians(angle));
        LatLng randomLatLng = new LatLng(newLatitude, newLongitude);
        String markerKey = "" + id;
        // A marker is created only once per id. Later calls for the same id still run the bounds
        // check below.
        if (!markers.containsKey(markerKey)) {
            Marker marker = createMarker(randomLatLng, id, true);
            marker.setTag("" + id);

            if (null != marker) {
                markers.put(markerKey, marker);
            }
        }

        double latDiff = Math.abs(newLatitude - centerLatitude);
        double lonDiff = Math.abs(newLongitude - centerLongitude);

        // The span needed to show the marker is twice its distance from the centre plus 15
        // percent. For example, a 0.02 degree latitude offset gives 0.02 * 1.15 * 2 = 0.046.
        double latitudeBuffer = latDiff * 1.15 * 2;
        double longitudeBuffer = lonDiff * 1.15 * 2;

        // The view is only ever widened here. Each span is raised to at least the current one, so
        // a marker already inside the area leaves the map where it is.
        if (latitudeBuffer > latitudeSpan ||
                longitudeBuffer > longitudeSpan) {

            latitudeBuffer = latitudeBuffer > latitudeSpan ? latitudeBuffer : latitudeSpan;

            longitudeBuffer = longitudeBuffer > longitudeSpan ? longitudeBuffer : longitudeSpan;

            zoomToBounds(centerLatitude,
                    centerLongitude,
                    longitudeBuffer,
                    latitudeBuffer, true, false);
        }
    }

    private void updateProgressVisibility() {
        // The map_load_more row is visible only while hasMorePages is true.
        if (hasMorePages) {
            RelativeLayout loadMoreRow = findViewById(R.id.map_load_more);
            loadMoreRow.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout loadMoreRow = findViewById(R.id.map_load_more);
            loadMoreRow.setVisibility(View.GONE);
        }

        // On every call the text is shown and the progress bar hidden, whatever hasMorePages is.
        TextView progressText = findViewById(R.id.map_load_more_text);
        progressText.setVisibility(View.VISIBLE);
        ProgressBar loadMoreProgress = findViewById(R.id.map_load_more_progress);
        loadMoreProgress.setVisibility(View.INVISIBLE);
    }












    int maxPrice = -1;

    /**
     * Generation counter for thumbnail loads. A fetch that finishes under an older value is
     * dropped in loadThumbnail.
     */
    private int requestId;

	// results indices of the two inline banner rows
    int bannerIndex1;
    int bannerIndex2;
    int cardWidth;






	/** Row of the category and location lists */
	public class CategoryViewHolder extends RecyclerView.ViewHolder {
		TextView titleText;
		RelativeLayout selectionIndicator;
		TextView actionIcon;

		public CategoryViewHolder(View view) {
			super(view);
			titleText = (TextView) view.findViewById(R.id.row_title);
			selectionIndicator = (RelativeLayout) view.findViewById(R.id.row_indicator);
			(actionIcon = (TextView) view.findViewById(R.id.row_action_icon)).setTypeface(AppState.typeface);
		}
	}

	private void bindThumbnail(String listingId, ImageView imageView, boolean available) {
		if (imageView == null) {
			return;
		}

		ViewParent cursor = imageView.getParent();
		View parent;
		do {
			parent = (View) cursor;
			if (parent.getId() == R.id.listingRoot || parent == null) {
				break;
			}
			cursor = parent.getParent();
		} while (true);

		if (parent == null) {
			return;
		}

		RelativeLayout listingLayout = (RelativeLayout) parent;

		TextView noImageText = listingLayout.findViewById(R.id.noImageText);
		noImageText.setTypeface(AppState.typeface);

		RelativeLayout loadingLayout = listingLayout.findViewById(R.id.loadingLayout);
		TextView imageCountText = listingLayout.findViewById(R.id.imageCountText);

		if (viewMode == ViewMode.GRID_VIEW) {
			imageCountText.setBackgroundColor(ContextCompat.getColor(this, R.color.grid_count_bg));
			imageCountText.setTextColor(ContextCompat.getColor(this, R.color.grid_count_text));
		}

		if (available) {
			if (!"".equals(listingId) && thumbnailCache.containsKey(listingId)) {
				ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

				if (viewMode == ViewMode.GRID_VIEW) {
					int width = thumbnailCache.get(listingId).getWidth();
					int height = thumbnailCache.get(listingId).getHeight();
					if (height < 1 || width < 1) {
						layoutParams.height = 0;
						layoutParams.width = 0;
					} else {
						layoutParams.width = cardWidth;
						layoutParams.height =
								(int) (1f * layoutParams.width * height / width);
					}
				} else {
					layoutParams.height = AppState.dpToPx(120f);
					layoutParams.width = AppState.dpToPx(145f);
				}

				imageView.setLayoutParams(layoutParams);
				imageView.setImageBitmap(thumbnailCache.get(listingId));
				imageView.setVisibility(View.VISIBLE);
				noImageText.setVisibility(View.GONE);

				if (viewMode == ViewMode.GRID_VIEW) {
					imageCountText.setBackground(ResourcesCompat.getDrawable(
							getResources(), R.drawable.grid_badge_bg, null));
					imageCountText.setTextColor(ContextCompat.getColor(this, R.color.grid_count_text_loaded));
				}
			} else {
				imageView.setVisibility(View.GONE);
				noImageText.setVisibility(View.VISIBLE);
			}
			loadingLayout.setVisibility(View.GONE);
		} else {
			loadingLayout.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			noImageText.setVisibility(View.GONE);
		}

		return;

	}

	private void placeListingMarkers() {
		if (map == null)
			return;
		for (int m = 0; m < listings.size(); m++) {
			Listing l = listings.get(m);
			if (l.id.startsWith("ad_"))
				continue;
			if (Math.abs(l.latitude) > 0.01 || Math.abs(l.longitude) > 0.01) {
				addRandomMarker(m, l.latitude, l.longitude);
			} else if (l.location.length() > 0 && !l.geocodeRequested) {
				l.geocodeRequested = true;
				try {
					new GeocodeTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, m);
				} catch (final Exception e) {
				}
			}
		}
	}

	private void showPromptDialog() {
		showAlertDialog(515, R.layout.dialog_prompt);

		return;
	}

	private void resetScreen() {

		AppState.dismissPopups(this);
        closeSideMenuIfOpen();
        updateTabColors(-1);

		animateDrawer(false);

		setPanelVisibility(PanelVisibility.HIDE);
		AppActions.saveState(this);
	}

	private boolean isCached(String listingUrl) {
		if (AppState.savedListings.containsKey(listingUrl)) {
			return true;
		}

		return false;
	}

	private void bindCategoryRow(int position, CategoryViewHolder holder) {
		if (position < getSubCategoryCount()) {
			int currentIndex = findSelectedSubcategoryIndex();
			String searchText = getSubcategoryEntry(position);
			String [] parts = searchText.split(" :: ");
			String label = parts.length>=2 ? parts[1] : "";
			int max = 26;
			if (label.length() > max)
				label = label.substring(0, max-3) + "...";
			holder.titleText.setText(label);
			// highlight the currently active category
			holder.titleText.setTextColor(ContextCompat.getColor(
					this, position == currentIndex ? R.color.row_title_selected : R.color.row_title_normal));
			holder.selectionIndicator.setVisibility(position == currentIndex ? View.VISIBLE : View.INVISIBLE);
			holder.actionIcon.setVisibility(View.GONE);
		} else {
			holder.titleText.setText("change category");
			holder.titleText.setTextColor(ContextCompat.getColor(
					this, R.color.accentText));
			holder.selectionIndicator.setVisibility(View.INVISIBLE);
			holder.actionIcon.setText("");
			holder.actionIcon.setVisibility(View.VISIBLE);
		}
	}

	private void resetLocationState() {
		markers.clear();
		highlightedMarkerKeys.clear();

		if (!AppState.savedSearchActive) {
			if (AppState.selectedIndex < AppState.savedLocations.size()) {
				centerLatitude = AppState.savedLocations.get(
						AppState.selectedIndex).latitude;
				centerLongitude = AppState.savedLocations.get(
						AppState.selectedIndex).longitude;
			}
		} else {
			if (AppState.searchSelectedIndex < listingInfo.size()) {
				centerLatitude = listingInfo.get(
						AppState.searchSelectedIndex).latitude;
				centerLongitude = listingInfo.get(
						AppState.searchSelectedIndex).longitude;
			}
		}

		latitudeSpan = 0.0;
		longitudeSpan = 0.0;

	}

	private void onSlideUpdate(ValueAnimator animation) {
		float fraction = (Float) animation.getAnimatedValue();
		setTabBarExpansion(fraction);
	}

	private void bindListingRow(int position,
								final GridHolder holder) {
		if (position < listings.size()) {
			Listing listing = listings.get(position);
			boolean isAd = (holder.listingId = listing.id).startsWith("ad_");

			// row setup

			holder.thumbnail.setImageBitmap(null);
			holder.badgeLayout.setVisibility(isAd ? View.GONE : View.VISIBLE);
			if (AppState.hideListingTags) {
				holder.tagText.setVisibility(View.INVISIBLE);
			}
			holder.favoriteLayout.setVisibility(View.GONE);
			int resultIndex = countNonAdUpTo(position);
			holder.priceText.setTypeface(AppState.typeface);

			if (position < columnCount) {
				// first row sits below the header
				holder.photoLayout.setVisibility(View.VISIBLE);
				holder.photoLayout.getLayoutParams().height = currentHeaderHeight + smallMargin;
				holder.priceText.setVisibility(View.GONE);

			} else if (position / columnCount == resultIndexToPosition(bannerIndex1) / columnCount) {
				holder.photoLayout.setVisibility(View.VISIBLE);
				holder.photoLayout.getLayoutParams().height = expandedHeight;

				if (resultIndex != bannerIndex1) {
					holder.priceText.setVisibility(View.GONE);

				} else {
					holder.priceText.setVisibility(View.VISIBLE);
					holder.priceText.setText("");

				}

			} else if (position / columnCount == resultIndexToPosition(bannerIndex2) / columnCount) {
				holder.photoLayout.setVisibility(View.VISIBLE);
				holder.photoLayout.getLayoutParams().height = expandedHeight;

				if (resultIndex != bannerIndex2) {
					holder.priceText.setVisibility(View.GONE);

				} else {
					holder.priceText.setVisibility(View.VISIBLE);
					holder.priceText.setText(
							"sss".equals(getCategoryCode()) ? "" : "");

				}

			} else {
				holder.photoLayout.setVisibility(View.VISIBLE);
				holder.photoLayout.getLayoutParams().height = 0;
				holder.priceText.setVisibility(View.GONE);
			}

			if (isAd) {
				holder.overlayLayout.setVisibility(View.VISIBLE);
				holder.cardLayout.setVisibility(View.GONE);
				holder.selectorLayout.removeAllViews();

				// re-parent the cached view into this row
				if (adSlotStates.get(position) == ImageState.AVAILABLE) {
					View page = adSlotViews.get(position);
					if (page != null && page.getParent() != null) {
						((RelativeLayout) page.getParent()).removeView(page);
					}

					page = adSlotViews.get(position);
					if (page != null) {
						holder.selectorLayout.addView(page);
					}
					holder.selectorLayout.setBackgroundColor(
							ContextCompat.getColor(this, R.color.ad_row_bg));
				}
			} else {
				holder.cardLayout.setVisibility(View.VISIBLE);
				holder.overlayLayout.setVisibility(View.GONE);
				holder.selectorLayout.removeAllViews();
			}

			updateFavoriteButton(holder, listing.id);

			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleFavorite(position);
				}
			});

			// update card visibility based on favorite status

			boolean isFav =
				AppState.savedListings.containsKey(listing.url);
			requestedPositions.put(position, isFav);

			refreshRowVisibility(position);

			if (isFav) {
				if (visiblePositions.containsKey(position) 
						&& visiblePositions.get(position)) {
					holder.cardLayout.setVisibility(View.GONE);
				} else {
					holder.cardLayout.setVisibility(View.INVISIBLE);
				}
				holder.footerLayout.setVisibility(View.VISIBLE);
			} else {  // collapsed
				holder.cardLayout.setVisibility(isAd ? View.GONE : View.VISIBLE);
				holder.footerLayout.setVisibility(View.GONE);
			}

			holder.imageLayout.setBackground(ResourcesCompat.getDrawable(
				getResources(), R.drawable.listing_image_bg, null));

			String mainColor = String.format("", 
				0xFFFFFF & ContextCompat.getColor(this, R.color.accentText));
			if (holder.sizeText != null) {
				holder.sizeText.setTextColor(ContextCompat.getColor(this, R.color.accentText));
			}

			String darkColor = "";

			if (AppState.visitedListings.containsKey(listing.url)) {
				mainColor = String.format("", 
						0xFFFFFF & ContextCompat.getColor(this, R.color.visitedText));
				if (holder.sizeText != null) {
					holder.sizeText.setTextColor(ContextCompat.getColor(this, R.color.visitedText));
				}
			}

			String bodySnippet = truncateTitle(listing.body);
			String escapedName =
				StringEscapeUtils.escapeHtml4(listing.title).replace("\\", "");
			Spanned nameLine =
				AppState.fromHtml(
				"<b><font color="+mainColor+">"+escapedName+"</font></b>"
				+ "<br><font color="+darkColor+">"+bodySnippet+"</font>");

			if (AppState.savedSearchActive && maxPrice > 0 && !isAd) {
				if (listing.priceAmount > maxPrice) {
					listing.flagged = true;
				}
			}

			if (!isAd) {
				bindThumbnail(listing.id, holder.thumbnail, listing.imageLoaded);
			}

			holder.countText.setText(
					AppState.fromHtml(escapedName));
			holder.locationText.setText(nameLine);
			holder.locationText.setVisibility(
					holder.viewMode == ViewMode.LIST_VIEW && !isAd
							? View.VISIBLE : View.INVISIBLE);
			holder.dateText.setVisibility(
					holder.viewMode == ViewMode.GRID_VIEW ? View.VISIBLE : View.INVISIBLE);
			holder.distanceText.setVisibility(
					!isAd ? View.VISIBLE : View.INVISIBLE);

			if (holder.viewMode == ViewMode.GRID_VIEW && holder.sizeText != null) {
				holder.sizeText.setText(
						AppState.fromHtml(escapedName));
			}

			String price = listing.price.toString().trim();
			String age = "";

			if (price.length() > 0) {
				String currency = isDatingCategory() ? "" : "$";
				if (isDatingCategory()) {
					int parsedAge = AppState.parseIntInRange(price, 0, 0, 100);
					if (parsedAge > 99) {
						parsedAge = 0;
					}
					if (parsedAge >= 18) {
						age = parsedAge + "";
					} else {
						age = "";
					}
					if (holder.viewMode == ViewMode.LIST_VIEW) {
						price = "";
					}
				} else {
					price = "<font color='#ffffff'>" + currency + price.substring(0,
						Math.min(25, price.length())) + "</font>";
				}
			}

			holder.nameText.setText(AppState.fromHtml(price));
			if (price.length() == 0 && holder.viewMode == ViewMode.LIST_VIEW) {
				holder.nameText.setVisibility(View.GONE);
			} else {
				holder.nameText.setVisibility(View.VISIBLE);
			}
			holder.dateText.setText("");
			holder.iconView.setVisibility(listing.flagged 
					? View.VISIBLE : View.GONE);

			String postedText = listing.date;

			if (!"".equals(age)
					&& holder.viewMode == ViewMode.LIST_VIEW) {
				postedText = age + ("".equals(
					listing.date) ? "" : "" + listing.date);
			}

			if (holder.viewMode == ViewMode.LIST_VIEW
					&& !"".equals(listing.area)) {
				postedText +=
					("".equals(postedText) ? 
						"" : "") + listing.area;
			}

			holder.distanceText.setText(listing.location);

		} else {
			holder.photoLayout.setVisibility(View.GONE);
			holder.cardLayout.setVisibility(View.GONE);
			holder.favoriteLayout.setVisibility(View.VISIBLE);

			// Trigger next page load when we reach the end
			if (!loadingMore && !listingsLoading) {
				loadingMore = true;
				loadNextPage(requestId);
			}
		}
	}

	private void bindLocationRow(int position, 
								CategoryViewHolder holder) {
		if (position < getLocationCount()) {

			int selected;
			if (AppState.savedSearchActive) {
				selected = AppState.searchSelectedIndex;
			} else {
				selected = AppState.selectedIndex;
			}

			// get label for this row
			MapPoint row = null;
			if (!AppState.savedSearchActive) {
				if (selected < AppState.savedLocations.size()) {
					row = AppState.savedLocations.get(position);
				}
			} else {
				row = listingInfo.get(position);
			}

			String label;
			if (row != null) {
				label = row.name;
			} else {
				label = "...";
			}

			int max = 26;
			if (label.length() > max)
				label = label.substring(0, max-3) + "...";

			holder.titleText.setText(label);

			holder.titleText.setTextColor(ContextCompat.getColor(
					this, position == selected ? R.color.row_title_selected : R.color.row_title_normal));
			holder.selectionIndicator.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
		} else {
			holder.titleText.setText("+ add location");
			holder.titleText.setTextColor(ContextCompat.getColor(
					this, R.color.accentText));
			holder.selectionIndicator.setVisibility(View.INVISIBLE);
		}

		holder.actionIcon.setVisibility(View.GONE);

	}

	private void openLogin() {
		AppState.showLogin(this, 1704, "");
		return;
	}

	private void removeMapFragment() {
		findViewById(R.id.map_layout).setVisibility(View.GONE);
		FragmentManager fm = getSupportFragmentManager();
		SupportMapFragment fragment = 
				(SupportMapFragment) fm.findFragmentByTag("mapFragment");
		if (fragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.remove(fragment);
			transaction.commit();
		}
		resetLocationState();
		map = null;
	}

	private void launchReviewFlow(ReviewManager manager,
								  Task request) {
		if (request.isSuccessful()) {
			manager.launchReviewFlow(
					this, (ReviewInfo) request.getResult()).addOnCompleteListener(result -> {});
		}
		return;
	}

	private void bindCarouselItem(int position, ItemViewHolder holder) {
		if (position < AppState.carouselItems.size()) {
			holder.badgeLayout.setVisibility(View.VISIBLE);
			holder.container.setVisibility(View.VISIBLE);
			holder.card.setVisibility(View.VISIBLE);

			CarouselItem item =
				AppState.carouselItems.get(position);

			holder.titleView.setText(item.title);
			holder.subtitleView.setText(item.subtitle);

			boolean emptyUrl = "".equals(item.imageUrl);

			if (CarouselItem.ImageState.DOWNLOAD_COMPLETE == item.imageState
					&& carouselImageCache.containsKey(item.imageUrl)) {
				holder.imageView.setImageBitmap(carouselImageCache.get(item.imageUrl));
				holder.imageView.setVisibility(View.VISIBLE);
				holder.bodyView.setVisibility(View.GONE);
			} else if (emptyUrl) {
				item.imageState = CarouselItem.ImageState.DOWNLOAD_COMPLETE;
				holder.bodyView.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.GONE);
			} else if (CarouselItem.ImageState.IMG_NEEDED == item.imageState) {
				holder.imageView.setVisibility(View.INVISIBLE);
				item.imageState = CarouselItem.ImageState.IMG_DOWNLOADING;
				holder.bodyView.setVisibility(View.VISIBLE);
				new NewsImageTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, item.imageUrl);
			}

			holder.progressBar.setVisibility(CarouselItem.ImageState.DOWNLOAD_COMPLETE == item.imageState
				? View.GONE : View.VISIBLE);

			if (CarouselItem.ImageState.DOWNLOAD_COMPLETE == item.imageState) {
				boolean noImage = true;
				if (carouselImageCache.containsKey(item.imageUrl)
					&& carouselImageCache.get(item.imageUrl) != null) {
					noImage = false;
				}

				final ViewGroup.LayoutParams layoutParams =
						holder.imageView.getLayoutParams();

				// collapse the image area when there is no bitmap
				if (noImage) {
					layoutParams.width = AppState.dpToPx(0);
					holder.bodyView.setVisibility(View.GONE);
				}
				else {
					layoutParams.width = AppState.dpToPx(100);
					holder.bodyView.setVisibility(View.VISIBLE);
				}
			}
		}
	}





    int targetCardWidthDp;

    private void selectLocation(int index) {
        AppState.hideKeyboard(this);
        setPanelVisibility(PanelVisibility.HIDE);
        int count = getLocationCount();
        // Picking the already selected entry is a no-op, unless there are no options or the index
        // is -1. savedSearchActive decides which selection slot is compared and written.
        if ((index == ((AppState.savedSearchActive ? AppState.searchSelectedIndex : AppState.selectedIndex))) && (count > 0) && index != -1) return;

        if (index >= 0 && index < count) {
            if (!AppState.savedSearchActive) {
                AppState.selectedIndex = index;
            } else {
                AppState.searchSelectedIndex = index;
            }
            restoreScrollPositions();
            reloadListings();
        } else {
            // Any out-of-range index, including -1, falls through to the city selector.
            openCitySelector();
        }
    }


    boolean geocoding;

    private void setupSearchBox() {
        final EditText searchInput = findViewById(R.id.search_field);
        searchInput.setText(AppState.searchQuery);

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_UP)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findViewById(R.id.search_field).getWindowToken(), 0);
                    // filtersChanged is cleared before applySearchText runs. The keyboard is
                    // hidden on ENTER key-up only, so the key-down does not trigger it twice.
                    filtersChanged = false;
                    applySearchText();
                    return true;
                }return false;
            }
        });
        final RelativeLayout root = findViewById(R.id.main_content);
        searchInput.setOnFocusChangeListener(new SearchFocusListener(this, searchInput));
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String newText = s.toString();
                // The stored search text never contains the broken bar or a backslash; both become
                // "|".
                newText = newText.replace("\u00a6", "|").replace("\\", "|");
                AppState.searchQuery = newText;
                findViewById(R.id.clear_search_button).setVisibility(
                        AppState.searchQuery.length() > 0 ? View.VISIBLE : View.GONE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        root.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        root.getWindowVisibleDisplayFrame(r);
                        int screenHeight = root.getRootView().getHeight();
                        // The keypad height is estimated as the root height minus the visible
                        // frame. Anything over 200px is treated as an open keyboard.
                        int keypadHeight = screenHeight - (r.bottom - r.top);

                        if (keypadHeight > 200) {
                            // History is shown only while the search box has focus, and it is
                            // hidden whenever the keyboard closes.
                            if (!searchInput.hasFocus()) return;
                            toggleSearchHistory(true);
                        } else {
                            toggleSearchHistory(false);
                        }
                    }
                });
    }

    private void updateBadge() {
        // Posted to the UI thread so it can be called from background tasks. INVISIBLE keeps the
        // badge's layout space.
        runOnUiThread(new Runnable() {
            public void run() {
                unreadBadge.setVisibility(
                        AppState.unreadConversations.size() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    private void setupList(boolean restoringScrollPos) {
        if (!restoringScrollPos) updateMapViewState(false);

        staggeredLayoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);

        resultsRecycler.setLayoutManager(staggeredLayoutManager);
        resultsAdapter = new GridAdapter();
        resultsRecycler.setAdapter(resultsAdapter);
        resultsRecycler.setItemViewCacheSize(0);
        // Side padding is applied only in multi-column mode.
        resultsRecycler.setPadding(columnCount > 1 ? smallMargin : 0, 0,
                columnCount > 1 ? smallMargin : 0, 0);

        scrollListToTop();
        // A zero scroll is simulated so visibility work runs for the first screen without user
        // scrolling.
        onListScrolled(resultsRecycler, 0, 0);

        // Categories dtp, dtc and dtj are titled PROFILES, and all others LISTINGS.
        String title = (!AppState.currentSearch.subcategory.code.equals("dtp")
                && !AppState.currentSearch.subcategory.code.equals("dtc")
                && !AppState.currentSearch.subcategory.code.equals("dtj"))
                ? "LISTINGS"
                : "PROFILES";
        ((TextView) findViewById(R.id.results_title)).setText(title);
    }

    private void openItem(int position) {
        if (position >= 0 && position < listings.size())
            selectListing(position);



    }

    private void startLoading() {
        RelativeLayout overlay = findViewById(R.id.loading_overlay);
        if (overlay != null) overlay.setVisibility(View.VISIBLE);
        // The thread pool lets this run alongside other AsyncTasks instead of queuing behind them.
        new LoadingTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Recomputes whether each affected row has all its items expanded and
    // refreshes the list when a row's state changes.
    private void refreshRowVisibility(int resultIndex) {
        // Queued indexes are drained in order, so a row is rechecked for every index added here.
        // For example, with columnCount 3 and index 7 the row is page 2, covering positions 6 to
        // 8, with the end clipped to the last listing.
        pendingPositions.add(resultIndex);
        // Guards the division by columnCount below.
        if (columnCount < 1) return;
        boolean needsUpdate = false;
        while (!pendingPositions.isEmpty()) {
            int index = pendingPositions.remove(0);
            int row = index / columnCount;
            // -1 means the index has no recorded state, 0 means its row was fully expanded, and 1
            // means it was not.
            int oldState = visiblePositions.containsKey(index)
                    ? (visiblePositions.get(index) ? 0 : 1)
                    : -1;
            int start = row * columnCount;
            int end = start + columnCount - 1;
            if (end >= listings.size()) end = listings.size() - 1;
            // A row clipped to nothing (start past the last listing) never counts as visible.
            boolean visible = start <= end;
            for (int i = start; i <= end && visible; i++)
                visible = requestedPositions.containsKey(i) && requestedPositions.get(i);
            for (int i = start; i <= end; i++) visiblePositions.put(i, visible);
            // A refresh is needed only when a row's state flips: it becomes fully expanded, or it
            // stops being fully expanded. An unchanged row causes no refresh.
            needsUpdate |= (oldState == -1 || oldState == 1) && visible;
            needsUpdate |= (oldState == 0 && !visible);
        }
        if (needsUpdate) refreshAdapter();
    }


    private MapPoint defaultLocation() {
        return new MapPoint(40.7128, -74.0060, "New York");
    }

    // LOW-LEVEL MAP FUNCTIONS
    private void showMarkerDetails(Marker marker) {
        // The marker tag is parsed as a listing index. Unparsable or negative tags give -1 and are
        // rejected.
        int index = AppState.parseIntInRange(marker.getTag().toString(), -1, -1, Integer.MAX_VALUE);
        if (index < 0 || index >= listings.size()) return;

        // Earlier highlights are reset before this marker is highlighted, so at most one shown
        // marker carries the highlight icon from here.
        clearMarkerSelection();
        marker.setIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.temp_listing));
        highlightedMarkerKeys.put(index + "", "1");
        selectedMarkerIndex = index;
        Listing current = listings.get(index);

        RelativeLayout container = findViewById(R.id.marker_details);
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        container.setAlpha(1f);
        View view = getLayoutInflater().inflate(
                R.layout.listing_item, null, false);
        view.setTag("item_view");
        container.addView(view);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openItem(index);
            }
        });
        container.findViewById(R.id.itemTopBar)
                .setVisibility(View.GONE);
        container.findViewById(R.id.itemActionBar).setVisibility(View.GONE);
        container.findViewById(R.id.itemExtras)
                .setVisibility(View.GONE);
        container.findViewById(R.id.itemMarkerIcon)
                .setVisibility(View.GONE);

        String priceHtml = current.price.toString().trim();
        // The price is cut to 25 characters before wrapping, and an empty price hides the field.
        if (priceHtml.length() > 0)
            priceHtml = "<font color='#aaaaaa'>$"
                    + priceHtml.substring(0, Math.min(25, priceHtml.length()))
                    + "</font>";

        ((TextView) container.findViewById(R.id.itemPrice))
                .setText(AppState.fromHtml(priceHtml));

        if (priceHtml.length() == 0) container.findViewById(R.id.itemPrice).setVisibility(View.GONE);
        else container.findViewById(R.id.itemPrice).setVisibility(View.VISIBLE);
        ((TextView) container.findViewById(R.id.itemDetails))
                .setText("");
        ((TextView) container.findViewById(R.id.itemLocation))
                .setText(current.location);
        String titleText = "<b><font color=#ba0000>"
                + StringEscapeUtils.escapeHtml4(current.title).replace("\\", "")
                + "</font></b><br>" + current.body;
        ((TextView) container.findViewById(R.id.itemTitle))
                .setText(AppState.fromHtml(titleText));

        if (placeholderDrawable == null)
            placeholderDrawable = getResources().getDrawable(
                    R.drawable.placeholder);

        ((ImageView) container.findViewById(R.id.itemImage))
                .setImageDrawable(placeholderDrawable);

        String cacheKey = current.id;
        // Images are cached by listing id. Otherwise a download starts only once per listing: the
        // imageLoading and imageLoaded flags stop repeats.
        if (thumbnailCache.containsKey(cacheKey)) {
            ((ImageView) container.findViewById(R.id.itemImage))
                    .setImageBitmap(thumbnailCache.get(cacheKey));

        } else if (current.imageUrl.length() > 0
                && (!current.imageLoading && !current.imageLoaded)) {
            current.imageLoading = true;
            startShimmerAnimation();
            activeImageLoads++;
            runningTasks.add(new ImageLoadTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, index, requestId));
        }
        hideTranslateOverlay();
    }

    /**
     * The counterpart of hideTranslateOverlay: shows the mask over the marker details and keeps a
     * shimmer sliding across the panel until hideTranslateOverlay cancels it.
     */
    private void startShimmerAnimation() {
        RelativeLayout container = findViewById(R.id.marker_details);
        RelativeLayout mask = container.findViewById(R.id.marker_details_mask);
        RelativeLayout overlay = container.findViewById(R.id.marker_details_panel);
        if (mask != null && overlay != null) {
            mask.setVisibility(View.VISIBLE);
            slideAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, -1.0F, Animation.RELATIVE_TO_PARENT, 1.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
            slideAnimation.setDuration(1000);
            slideAnimation.setRepeatCount(Animation.INFINITE);
            overlay.startAnimation(slideAnimation);
        }
    }


    private void handleUnreadMessage(String messageComponents) {
        // Needs at least five fields: field 1 is the conversation id and field 4 the recipient.
        // Only messages addressed to the signed-in user are counted.
        String[] parts = messageComponents.split(AppState.fieldSeparator);
        if (parts.length < 5) return;
        String id = parts[1];
        String recipient = parts[4];
        if (!"".equals(id) && recipient.equals(AppState.userInfo.userId)) {
            AppState.unreadConversations.put(id, 1);

            Intent intent = new Intent("unreadConversationsUpdated");

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void openBlockedUsers() {
        Intent intent = new Intent(this, BlockedUsers_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9028);
    }

    /**
     * targetCardWidthDp must be nonzero and no larger than the shorter screen side, or the integer
     * divisions below divide by zero.
     */
    private void computeCardWidth() {
        int cardSpacing = 5;
        int width = ((AppState.screenWidth < AppState.screenHeight) ? AppState.screenWidth
                : AppState.screenHeight)
                / (((AppState.screenWidth < AppState.screenHeight) ? AppState.screenWidth
                : AppState.screenHeight)
                / targetCardWidthDp)
                - cardSpacing * 3;
        cardWidth = AppState.dpToPx(width);

        // Whatever the arithmetic gives, the card is never narrower than 145dp.
        int minWidth = AppState.dpToPx(145.0F);
        if (cardWidth <= minWidth) cardWidth = minWidth;
    }

    /**
     * The drawer close animation takes 250ms, so the 300ms delay lets it finish before the item
     * opens.
     */
    private void scheduleDrawerButton(final int button) {
        final int delayMillis = 300;
        animateDrawer(false);
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedItemOpen(this, button), delayMillis);
    }

    /**
     * Performs drawer item n once the drawer has closed: 1 is the update button, 2 and 3 are the
     * secondary and tertiary version buttons.
     */
    static class DelayedItemOpen implements Runnable {
        private final MainScreen_Integrated activity;
        private final int button;

        DelayedItemOpen(MainScreen_Integrated activity, int button) {
            this.activity = activity;
            this.button = button;
        }

        @Override
        public void run() {
            if (button == 1) activity.openPlayStore();
            else if (button == 2) activity.requestReview();
            else if (button == 3) activity.shareViaChooser();
        }
    }

    /**
     * Focus listener of the search box: gaining focus expands the header and shows the search
     * panel, losing it hides the search history.
     */
    static class SearchFocusListener implements View.OnFocusChangeListener {
        private final MainScreen_Integrated activity;
        private final EditText searchInput;

        SearchFocusListener(MainScreen_Integrated activity, EditText searchInput) {
            this.activity = activity;
            this.searchInput = searchInput;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                activity.expandTabBar();
                activity.showSearchPanel();
            } else {
                activity.toggleSearchHistory(false);
            }
        }
    }

    /**
     * Both events are broadcast before the review flow is requested, whatever its outcome.
     */
    private void requestReview() {
        LocalBroadcastManager
                .getInstance(this)
                .sendBroadcast(new Intent("recordEvent").putExtra("eventType", "19"));
        LocalBroadcastManager
                .getInstance(this)
                .sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode",
                        "app"));
        final ReviewManager manager = ReviewManagerFactory.create(this);
        manager.requestReviewFlow().addOnCompleteListener(task -> launchReviewFlow(manager, task));
    }

    /**
     * Repeats until no saved search has the name, bumping a trailing " #n" each pass. For example,
     * "Rent" becomes "Rent #1", and a taken "Rent #2" becomes "Rent #3". An empty name starts from
     * the "#1" default for its kind.
     */
    private String uniqueSearchName(String roughName, boolean isSearchNoti) {
        String name = roughName.length() == 0
                ? isSearchNoti ? "Notifier #1" : "Saved search #1"
                : roughName;
        int n = AppState.savedSearches.size();
        boolean uniqueFound = false;
        while (!uniqueFound) {
            uniqueFound = true;
            for (int i = 0; i < n; i++) {
                if (name.equals(AppState.savedSearches.get(i).title)) uniqueFound = false;
            }
            if (!uniqueFound) {
                Pattern pattern = Pattern.compile(" #(\\d+)$");
                Matcher matcher = pattern.matcher(name);
                if (matcher.find()) {
                    int value = Integer.parseInt(matcher.group(1));
                    name = matcher.replaceAll(" #" + (value + 1));
                } else name = name + " #1";
            }
        }
        return name;
    }

    /**
     * Keys are copied to an array first because entries are removed from highlightedMarkerKeys inside the
     * loop. Keys with no marker in markers stay in highlightedMarkerKeys.
     */
    private void clearMarkerSelection() {
        Set<String> keySet = highlightedMarkerKeys.keySet();
        String[] keys = keySet.toArray(new String[keySet.size()]);
        for (String key : keys)
            if (markers.containsKey(key)) {
                markers.get(key).setIcon(
                        BitmapDescriptorFactory
                                .fromResource(R.drawable.just_listing_temp));
                highlightedMarkerKeys.remove(key);
            }
    }
    /**
     * Opening slides the main content right by 65% of the overlay width. fillAfter keeps it there
     * after the animation.
     */
    private void animateDrawer(final boolean open) {
        AppState.hideKeyboard(this);
        setPanelVisibility(PanelVisibility.HIDE);
        if (open) {
            expandTabBar();

        }
        if (open) showSearchPanel();

        final int width = overlayLayout.getWidth();

        final int slideDistance = (int) (width * 0.65);

        float toX = open ? slideDistance : 0;
        TranslateAnimation anim = new TranslateAnimation(0, toX, 0, 0);
        anim.setDuration(250);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                overlayLayout.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
                RelativeLayout accountLayout = findViewById(R.id.account_panel);
                if (!open) {
                    ViewGroup.MarginLayoutParams accountParams = (ViewGroup.MarginLayoutParams) accountLayout.getLayoutParams();
                    // The margin is reset when closing starts, and the panel is hidden when
                    // closing ends.
                    accountParams.setMargins(0, 0, 0, 0);
                    accountLayout.setLayoutParams(accountParams);
                } else {
                    accountLayout.setVisibility(View.INVISIBLE);
                }
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                RelativeLayout accountLayout = findViewById(R.id.account_panel);
                if (open) {
                    ViewGroup.MarginLayoutParams accountParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.account_panel).getLayoutParams();
                    // The right margin leaves the account panel exactly the uncovered 65%. For
                    // example, width 1000 gives a 650 shift and a 350 margin.
                    accountParams.setMargins(0, 0, width - slideDistance, 0);
                    findViewById(R.id.account_panel).setLayoutParams(accountParams);
                    accountLayout.setVisibility(View.VISIBLE);
                } else {
                    accountLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        findViewById(R.id.main_content).startAnimation(anim);

        // The account is refreshed only when the drawer opens.
        if (open)
            refreshProfileImage();
    }

    /**
     * Returns the zero-based index among non-ad listings, or -1 if none up to index. For [ad_x, A,
     * B], index 2 gives 1. Index must be below listings.size().
     */
    private int countNonAdUpTo(int index) {
        int cnt = -1;
        for (int i = 0; i <= index; i++) {
            if (!listings.get(i).id.startsWith("ad_")) cnt++;
        }
        return cnt;
    }

    private void openWallet(boolean fromButton) {
        dismissOpenPopups();
        Intent i = new Intent(this, Wallet.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (fromButton) i.putExtra("startWithCoinPacks", 1);
        startActivityForResult(i, 9029);
    }

    private void sendMessageWhenReady(final String reply) {
        // Empty replies are dropped. Otherwise this retries every second, with no limit, until
        // messaging is ready.
        if (reply.length() == 0) return;
        if (!AppState.messagingReady) {
            final int delayMillis = 1000;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendMessageWhenReady(reply);
                }
            }, delayMillis);
        } else AppState.sendMessage(reply, this);

    }

    private void openMessaging() {
        Intent intent = new Intent(this, Messaging.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9034);
    }

    // Maps an index among non-ad results to its position in the listings.
    private int resultIndexToPosition(int resultIndex) {
        if (resultIndex < 0) return 0;
        int index = -1;
        int position = -1;
        while (index < resultIndex) {
            position++;
            if (position >= listings.size()) return position;
            if (!listings.get(position).id.startsWith("ad_")) index++;
        }
        return position;
    }

    /**
     * Expects "lat,lng". Any other number of parts is ignored, though hasLocationFix is still set.
     * Unparsable parts become 0.0.
     */
    private void saveLocation(String coordsText) {
        hasLocationFix = true;
        final String[] coords = coordsText.split(",");
        if (coords.length == 2) {
            double newLat = AppState.parseDouble(coords[0], 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
            double newLng = AppState.parseDouble(coords[1], 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);

            // Coordinates within 0.01 of zero on both axes get a distance of 100000, which forces
            // a fresh lookup below.
            double distDiff = Math.abs(newLat) > 0.01 || Math.abs(newLng) > 0.01
                    ? AppState.distanceBetween(
                    AppState.gpsLatitude, AppState.gpsLongitude, newLat, newLng)
                    : 100000.0;

            AppState.gpsLatitude = newLat;
            AppState.gpsLongitude = newLng;
            AppState.locationSource = 1;
            // A lookup runs when there is no place name yet or the move exceeds 5 in
            // AppState.distance units. The geocoding flag keeps a second lookup from starting
            // while one is in progress.
            if (("".equals(AppState.gpsCityName) || distDiff > 5.0) && !geocoding) {
                new LocationLookupTask()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else AppActions.onLocationUpdated(this);

        }
    }

    private void openMyPostings() {
        Intent intent = new Intent(this, MyPostings_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9023);
    }






    private enum LoadState {
        SEARCHING, LOADING_MORE, SERVER_FAILURE, NO_RESULTS, FINISHED
    }



    private boolean resetFilters;
    private long lastFetchTime;
    int cachedCount;
    int resetState;



    public void showListState(LoadState loadState) {
        switch (loadState) {
        case SERVER_FAILURE:
            findViewById(R.id.list_state_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.list_state_icon).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.list_state_icon)).setText("\uf188");
            findViewById(R.id.list_state_progress).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.list_state_text))
                    .setText("Oops... The server is not responding. "
                            + "Please try again in 5-10 minutes...");
            ((TextView) findViewById(R.id.list_state_text)).setTextColor(Color
                    .parseColor("#ff0000"));
            break;
        case NO_RESULTS:
            findViewById(R.id.list_state_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.list_state_icon).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.list_state_icon)).setText("\uf6ad");
            findViewById(R.id.list_state_progress).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.list_state_text))
                    .setText("no matches...\n\nthe filtering or keywords "
                            + "might be too restrictive.");
            ((TextView) findViewById(R.id.list_state_text)).setTextColor(Color
                    .parseColor("#888888"));
            break;
        case SEARCHING:
            findViewById(R.id.list_state_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.list_state_icon).setVisibility(View.GONE);
            findViewById(R.id.list_state_progress).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.list_state_text))
                    .setText("searching...");
            ((TextView) findViewById(R.id.list_state_text)).setTextColor(Color
                    .parseColor("#888888"));
            break;
        case LOADING_MORE:
            findViewById(R.id.list_state_layout).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.list_state_text)).setText("");
            ((TextView) findViewById(R.id.list_state_text)).setTextColor(Color
                    .parseColor("#888888"));
            findViewById(R.id.load_more_footer).setVisibility(View.VISIBLE);
            // LOADING_MORE returns early to keep the footer indicator visible; every other state hides
            // it below.
            return;
        default:
            findViewById(R.id.list_state_layout).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.list_state_text)).setText("");
            ((TextView) findViewById(R.id.list_state_text)).setTextColor(Color
                    .parseColor("#888888"));
        }
        findViewById(R.id.load_more_footer).setVisibility(View.GONE);
    }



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
            extraPostings.clear();
            hasMorePages = false;
        }
        if (resultsRecycler != null && resultsAdapter != null) {
            // listings was cleared just above, so the count passed here is always 0.
            resultsAdapter.notifyItemRangeRemoved(0, listings.size() + (hasMorePages ? 1 : 0));
        }
        primaryNextOffset = 0;
        fallbackNextOffset = 0;
        displayedCount = 0;
        cachedCount = 0;

        fallbackMode = false;
        loadingMore = false;
        if (resultsRecycler != null && resultsAdapter != null) {
            resultsAdapter.notifyDataSetChanged();
        }
        synchronized (adSlotViews) {
            adSlotViews.clear();
        }
        synchronized (adSlotStates) {
            adSlotStates.clear();
        }


        thumbnailsPaused = false;

        if (viewMode == ViewMode.MAP_VIEW) refreshMapIfReady();
        clearBitmapCache();
        requestedPositions.clear();
        visiblePositions.clear();
        pendingPositions.clear();
    }



    public void resetRequestId() {
        // The id lies in the range 0 to 999999999.
        requestId = (int) (Math.random() * 1000000000);

    }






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


    /**
     * Appended as "+" to the result count when further pages can still be fetched.
     */
    boolean hasMorePages;


    public String fetchListings(int id) {
        HashMap<String, String> params = listingInfo.getParams();
        if (loadingMore) {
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
            params.put("s", "" + (fallbackMode ? fallbackNextOffset : primaryNextOffset));
        }

        if (AppState.genderSelf != null
                && AppState.genderOther != null
                && !"".equals(AppState.genderSelf) && !"".equals(AppState.genderOther)) {
            if ("ppp".equals(AppState.currentSearch.category.code)) {
                params.put("dp", "1");
            }
            params.put("gender_self", AppState.genderSelf);
            params.put("gender_other", AppState.genderOther);
        }
        AppState.addCommonParams(params, this);
        // The counts were read into the "s" offset above; they are zeroed before the request runs.
        primaryNextOffset = 0;
        fallbackNextOffset = 0;
        if (!fallbackMode) {
            String result = "";
            result =
                    ApiClient.request("POST", AppState.searchUrl, params, false);
            // A reset or new search replaces requestId, so the result of a superseded request is dropped
            // here and the current lists are left untouched.
            synchronized (listings) {
                if (id != requestId) return "";
                // ApiClient hands back "" when the request fails; a working server always answers "_m:".
                serverFailed = "".equals(result);
                collectNewPostings(result, false, extraPostings);
            }
        }
        // A multi-word query without matches is sent again as a second request.
        if (!fallbackMode
                && (primaryNextOffset == 0 && !"".equals(listingInfo.searchText))
                && listingInfo.searchText.split(" ").length >= 2) {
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
            loadingMore = false;
            String result = "";
            // This is measured before the second request, so it counts only postings already held.
            displayedCount = gridPostings.size() + listings.size();
            params.put("los", "1");
            AppState.addCommonParams(params, this);
            result =
                    ApiClient.request("POST", AppState.searchUrl, params, false);
            synchronized (listings) {
                if (id != requestId) return "";
                serverFailed = "".equals(result);
                collectNewPostings(result, true, gridPostings);
            }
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
        synchronized (thumbnailCache) {
            thumbnailCache.clear();
            thumbnailPositions.clear();
            System.gc();
        }
        // Clearing the cache also resets each listing's image flags so its image is requested again.
        for (int i = 0; i < listings.size(); i++) {
            Listing listing = listings.get(i);
            if (listing != null) {
                listing.imageLoaded = false;
                listing.imageLoading = false;
            }
        }
    }


    private void zoomToBounds(double centerLat, double centerLng, double lngSpan, double latSpan, boolean animate, boolean allowSmallSpans) {
        // Any coordinate or span at or below -900000 leaves the map and the stored location unchanged.
        if (!(centerLng > -900000 && centerLat > -900000 && latSpan > -900000 && lngSpan > -900000)) {
            return;
        }

        // Unless enhanced, spans below 0.4 degrees are widened; both spans are capped at 179 degrees.
        final double widenedLatSpan = !allowSmallSpans ? latSpan < 0.4 ? 0.4 : latSpan : latSpan;
        final double widenedLngSpan = !allowSmallSpans ? lngSpan < 0.4 ? 0.4 : lngSpan : lngSpan;

        final double clampedLatSpan = widenedLatSpan > 179 ? 179 : widenedLatSpan;
        final double clampedLngSpan = widenedLngSpan > 179 ? 179 : widenedLngSpan;

        LatLng southwest = new LatLng(centerLat - clampedLatSpan / 2, centerLng - clampedLngSpan / 2);
        LatLng northeast = new LatLng(centerLat + clampedLatSpan / 2, centerLng + clampedLngSpan / 2);
        LatLngBounds bounds =
                new LatLngBounds(southwest, northeast);
        try {
            if (animate) {
                // Failures from the camera call are ignored, but the location fields and setVisibleBounds are
                // still updated.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
            }
        } catch (Exception ignored) {
        }
        centerLatitude = centerLat;
        centerLongitude = centerLng;
        // latitudeSpan holds the clamped latitude span, not the span that was passed in.
        latitudeSpan = clampedLatSpan;
        longitudeSpan = clampedLngSpan;
        AppActions.setVisibleBounds(this, bounds);
    }

    @Override protected void onResumeFragments() {
        super.onResumeFragments();
        AppState.bind(this);
    }

    // Drops the marker in from just above its position with a bounce.
    public void bounceMarker(final Marker marker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection projection = map.getProjection();
        final LatLng target = marker.getPosition();
        Point point = projection.toScreenLocation(target);
        // The drop starts 25 screen pixels above the marker's current position.
        point.offset(0, -25);
        final LatLng startPosition = projection.fromScreenLocation(point);
        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // The bounce lasts 1000 ms; at 500 ms elapsed the interpolator gets 0.5. Frames are posted
                // every 16 ms until the interpolation reaches 1.
                float interpolation = interpolator.getInterpolation(elapsed / 1000.0f);
                double progress = interpolation;
                double remaining = 1.0f - interpolation;
                double lng = target.longitude * progress + startPosition.longitude * remaining;
                double lat = target.latitude * progress + remaining * startPosition.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (progress < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }



    private void showAlert(int alertId, String msg, int layoutId, boolean cancelable, boolean closeActivity) {
        AppState.alertTime = AppState.currentTime();
        AlertDialogFragment frag = AlertDialogFragment.newInstance(msg, layoutId, cancelable, closeActivity);
        // Only alert 374 reports back to this activity.
        if (alertId == 374) {
            frag.listener = this;
        }
        try {
            // Failures while showing the dialog are ignored; the dialog time is already recorded.
            frag.show(getSupportFragmentManager().beginTransaction(), "alert:" + alertId);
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
        } catch (ActivityNotFoundException anfe) {
            // Used when no app handles market: links.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google" +
                    ".com/store/apps/details?id=" + packageName)));
        }
    }

    private void showConfirmDialog(int alertId, String title, String msg, String positiveText, String negativeText) {
        AppState.alertTime = AppState.currentTime();
        try {
            AlertDialogFragment frag = AlertDialogFragment.newConfirmInstance(title, msg, positiveText, negativeText);
            frag.show(getSupportFragmentManager().beginTransaction(), "alert:" + alertId);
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {
            // The explanation alert 373 appears only when both permissions report true here. Otherwise
            // loading starts at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_COARSE_LOCATION")) {
                showAlert(373, "",R.layout.dialog_location_permission, false, false);
            } else {
                requestLocation();
            }
        } else {
            requestLocation();
        }
    }

    public String applySettingsSummary() {
        SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("settingsFragment");
        String summary = "";
        if (settingsFragment != null) {
            String current = settingsFragment.getSummary(AppState.currentSearch);
            // A pending reset makes this call store and apply an empty summary. The flag clears after
            // one call.
            if (!resetFilters) {
                summary = current;
            }
            if (!AppState.savedSearchActive) {
                String areaKey = AppState.currentSearch.category.code;
                // An empty area key is saved under "sss".
                String key = areaKey.isEmpty() ? "sss" : areaKey;
                AppState.savedSettings.put(key, summary);
                AppActions.saveSettings(this);
                AppActions.saveFilters(this);
                AppActions.saveSelection(this);
            } else {
                currentQuery = summary;
                listingInfo.filters = summary;
            }
        }
        resetFilters = false;
        return summary;
    }


    public void reloadListings() {

        // Without premium, the "ppp" area shows a warning and skips the search.
        if (!AppState.adultContentAllowed && AppState.currentSearch.category.code.equals("ppp")) {
            showDatingWarning();
            return;
        }
        lastMapToggleTime = AppState.currentTime();
        savedSearchBar.setVisibility(AppState.savedSearchActive ? View.VISIBLE : View.GONE);
        if (viewMode == ViewMode.MAP_VIEW && map != null) {
            resetLocationState();
            map.clear();
        }
        showListState(LoadState.SEARCHING);
        swipeRefreshLayout.setRefreshing(false);

        selectedIndex = 0;
        if (isDatingCategory() || AppState.isLocked) {
            selectedIndex = -1;
        }

        // The assignment is intended: adsEnabled stores the check result, and the ad is tried only
        // when it is true.
        if (adsEnabled = isEventPendingCheck()) {
            loadInterstitialAd();
        }
        if (AppState.savedSearchActive) {
            listingInfo.setQuery(AppState.searchQuery);
        } else {
            // An out-of-range selection falls back to the first category, and an empty category list
            // uses defaultLocation.
            if (AppState.selectedIndex >= AppState.savedLocations.size()) {
                AppState.selectedIndex = 0;
            }
            MapPoint location = AppState.savedLocations.size() == 0
                            ? defaultLocation()
                            : AppState.savedLocations.get(AppState.selectedIndex);
            listingInfo =
                            new ListingInfo(location, AppState.searchQuery,
                                    AppState.currentSearch, AppState.savedSettings);
        }
        resetSearch();
        updateDatingPrompt();
        updateMapViewState(false);
        setupList(false);

        // The id is read after resetSearch so the new task carries the id that stays current until the
        // next reset.
        int id = requestId;
        runningTasks.add(new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id));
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
        ((Button) findViewById(R.id.view_mode_list)).setTextColor(this.viewMode == ViewMode.LIST_VIEW
                ? getResources().getColor(R.color.accent_selected) :
                android.graphics.Color.parseColor("#CCCCCC"));
        ((Button) findViewById(R.id.view_mode_grid)).setTextColor(this.viewMode == ViewMode.GRID_VIEW
                ? getResources().getColor(R.color.accent_selected) :
                android.graphics.Color.parseColor("#CCCCCC"));
        ((Button) findViewById(R.id.view_mode_map)).setTextColor(this.viewMode == ViewMode.MAP_VIEW
                ? getResources().getColor(R.color.accent_selected) :
                android.graphics.Color.parseColor("#CCCCCC"));
        int shorterSide = AppState.screenWidth < AppState.screenHeight ? AppState.screenWidth : AppState.screenHeight;
        // In grid mode, columns are the shorter screen side divided by targetCardWidthDp; for example, 1080
        // / 360 gives 3.
        columnCount = this.viewMode == ViewMode.GRID_VIEW ? shorterSide / targetCardWidthDp : 1;

        synchronized (adSlotViews) {
            adSlotViews.clear();
        }
        synchronized (adSlotStates) {
            // Every image not already NEEDED is reset to NEEDED so the rebuilt list loads it again.
            // loadAdAt runs only when selectedIndex is 0.
            for (int index : adSlotStates.keySet()) {
                if (adSlotStates.get(index) == ImageState.NEEDED) {
                    continue;
                }
                adSlotStates.put(index, ImageState.NEEDED);
                if (selectedIndex == 0) {
                    loadAdAt(index);
                }
            }
        }
        setupList(false);
        applyViewMode();


        thumbnailsPaused = false;
    }

    public void updateTabColors(int selectedTab) {
        int selectedColor = getResources().getColor(R.color.accent);
        int labelColor = getResources().getColor(R.color.accent);
        int captionColor = Color.parseColor("#000000");
        ((TextView) findViewById(R.id.tab1_label)).setTextColor(selectedTab == 1 ? selectedColor : labelColor);
        ((TextView) findViewById(R.id.tab1_caption)).setTextColor(selectedTab == 1 ? selectedColor : captionColor);

        ((TextView) findViewById(R.id.tab2_label)).setTextColor(selectedTab == 2 ? selectedColor : labelColor);
        ((TextView) findViewById(R.id.tab2_caption)).setTextColor(selectedTab == 2 ? selectedColor : captionColor);

        ((TextView) findViewById(R.id.tab3_label)).setTextColor(selectedTab == 3 ? selectedColor : labelColor);
        ((TextView) findViewById(R.id.tab3_caption)).setTextColor(selectedTab == 3 ? selectedColor : captionColor);


        ((TextView) findViewById(R.id.tab4_label)).setTextColor(selectedTab == 4 ? selectedColor : labelColor);
        ((TextView) findViewById(R.id.tab4_caption)).setTextColor(selectedTab == 4 ? selectedColor : captionColor);

        ((TextView) findViewById(R.id.tab5_label)).setTextColor(selectedTab == 5 ? selectedColor : labelColor);
        ((TextView) findViewById(R.id.tab5_caption)).setTextColor(selectedTab == 5 ? selectedColor : captionColor);
    }


    // Interstitials apply unless premium features are on or a one-day pass is running. Without
    // them, PageLoadTask places inline ad rows instead.
    private boolean isEventPendingCheck() {
        return !AppState.premiumEnabled && AppState.passExpiry <= AppState.currentTime();
    }

    // Requests an interstitial into interstitialAd; selectListing shows it on a later listing view.
    // adLoadTime holds the request time in seconds. Closing the ad opens the listing whose tap
    // showed it.
    public void loadInterstitialAd() {
        adLoadTime = AppState.currentTime();
        InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id),
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                                openListing(pendingListingIndex);
                            }
                        });
                    }
                });
    }

    // The map fragment exists only in map view.
    private void applyViewMode() {
        if (viewMode == ViewMode.MAP_VIEW) {
            initMapFragment();
        } else {
            removeMapFragment();
        }
        updateMapViewState(false);
    }
    AlertHelper openedSavedSearch = null;
    int lastSearchCheck = -1;
    int pendingListingIndex;
    // Seconds the header extras stay hidden after a reload (updateMapViewState).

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
        AppState.shareMessage = "";
        String emailLinksText = "Android: " + AppState.androidAppLink(this) + "\n" + "iPhone: " + AppState.iphoneAppLink;
        String smsLinksText = "Android: " + AppState.androidSmsLink(this) + "\n" + "iPhone: " + AppState.iphoneSmsLink;
        // Mode 1 is email and mode 0 is SMS; any other mode does nothing. AppState.shareMessage is
        // cleared in every case.
        if (mode == 1) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "" });
            intent.putExtra(Intent.EXTRA_SUBJECT, "cPro app");
            intent.putExtra(Intent.EXTRA_TEXT, "\n" +
                    "cPro is awesome. Easy selling and buying. Renting and dating. " +
                    "Posting in less than a minute. Get the app:\n" + emailLinksText + "\n\n");
            try {
                // The events are sent before startActivity. They are still sent when no app can
                // handle the intent and the toast is shown.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "16"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "shr"));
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
                    "Posting in less than a minute. Get the app:\n" + smsLinksText + "\n\n");
            intent.setType("vnd.android-dir/mms-sms");
            try {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "15"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "shr"));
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
        String androidLink = AppState.androidAppLink(this);
        String share = "Android: " + androidLink + "\n" + "\n" + "iPhone: " + AppState.iphoneAppLink;
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
        builder.setType("text/plain");
        String shareText = "\n" + "cPro is awesome for selling and buying used stuff. " +
                "Posting in less than a minute.\n\nGet the app:\n\n" + share;
        builder.setText(shareText);
        builder.setSubject("cPro app");
        builder.setChooserTitle("cPro app");
        Intent shareIntent = builder.createChooserIntent();
        // Nothing starts and no events are recorded when no app accepts text/plain. Here the
        // events are sent only after the activity starts.
        if (shareIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(shareIntent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "15"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "16"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "shr"));
        }
    }

    public void requestRefresh() {
        initialized = true;
        toggleSettingsPanel();
    }

    public void loadNextPage(int pageRequestId) {
        if (busy)
            return;

        // This re-polls every 100 ms until listScrollState returns to 0. It does not queue a new
        // request.
        if (listScrollState != 0) {
            new Handler().postDelayed(() -> loadNextPage(pageRequestId), 100L);
            return;
        }
        // The retry below reuses the same pageRequestId. If requestId moves on while we wait for scrolling to
        // stop, the delayed call is dropped here rather than loading a page for an old query.
        if (pageRequestId != requestId) return; // Ignore stale requests

        loadingMore = true;
        // The loading-more state is shown only in map view.
        if (viewMode == ViewMode.MAP_VIEW)
            showListState(LoadState.LOADING_MORE);

        // The task is kept in runningTasks so cancelRunningTasks can stop it. The thread pool lets
        // it run alongside other tasks instead of waiting on AsyncTask's serial executor.
        runningTasks.add(new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{requestId}));
    }

    public void toggleFiltersPanel() {
        toggleSettingsPanel();
    }

    public void selectListing(int index) {
        // An index outside listings is ignored, so nothing opens and no view is counted.
        if (index < 0 || index >= listings.size())
            return;
        pendingListingIndex = index;
        if (adsEnabled) {
            // When selectedIndex is 0 and nothing is held yet, loadInterstitialAd runs instead of
            // counting the view, and the listing still opens below.
            if (selectedIndex == 0 && interstitialAd == null) {
                loadInterstitialAd();
            } else {
                AppState.listingViewCount++;
                AppActions.saveAdState(this);
                // An ad slot comes up on every fifth counted view whose remainder is 2, so on
                // views 2, 7, 12 and so on. On other views the count is only saved.
                if (AppState.listingViewCount % 5 == 2) {
                    long now = AppState.currentTime();
                    // This block first checks for the case where selectedIndex is 0, no
                    // interstitial is held, and more than 120 seconds (60 * 2) have passed since
                    // adLoadTime. That case goes to the else branch, which fetches a new one.
                    if (selectedIndex != 0 || interstitialAd != null ||
                            now - adLoadTime <= 60 * 2) {
                        // Here selectedIndex is 0, an interstitial is held, and more than 120
                        // seconds have passed since the last one. In that case show(this) is called
                        // and the listing is not opened. Every other case undoes the count, so the
                        // very next view gets the ad slot again.
                        if (selectedIndex != 0 || interstitialAd == null ||
                                now - AppState.lastInterstitialTime <= 60 * 2) {
                            AppState.listingViewCount--;
                            AppActions.saveAdState(this);
                        } else {
                            if (selectedIndex == 0)
                                interstitialAd.show(this);
                            AppState.lastInterstitialTime = now;
                            AppActions.saveAdState(this);
                            // This return skips openListing, so the tap that triggers the
                            // interstitial does not open the listing.
                            return;
                        }
                    } else {
                        interstitialAd = null;
                        loadInterstitialAd();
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
        this.map = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Enable MyLocation Layer of Google Map
        try {
            // Without location permission this throws SecurityException. The map then works
            // without the my-location layer.
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException ex) {
            // Location permission not granted
        }
        googleMap.setTrafficEnabled(true);
        // The camera starts on the current city, or on the saved search's category position when a
        // saved search is active. Only the upper bound of each index is checked.
        if (!AppState.savedSearchActive) {
            if (AppState.selectedIndex < AppState.savedLocations.size())
                zoomToBounds(AppState.savedLocations.get(AppState.selectedIndex).latitude, AppState.savedLocations.get(AppState.selectedIndex).longitude, 0.5, 0.5, false, false);
        } else {
            if (AppState.searchSelectedIndex < listingInfo.size())
                zoomToBounds(listingInfo.get(AppState.searchSelectedIndex).latitude, listingInfo.get(AppState.searchSelectedIndex).longitude, 0.5, 0.5, false, false);
        }
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // Camera moves started by the app's own animations are ignored, so a programmatic
                // zoom does not hide the overlay or update lastCameraMoveTime.
                if (reason != GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                    lastCameraMoveTime = System.currentTimeMillis();
                    hideMapOverlay();
                    animateOverlay(false, false);
                }
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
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
        // This runs after map has been assigned so the refresh can use it.
        refreshMapIfReady();
    }

    public void hideTranslateOverlay() {
        RelativeLayout container = findViewById(R.id.marker_details);
        RelativeLayout mask = container.findViewById(R.id.marker_details_mask);
        RelativeLayout overlay = container.findViewById(R.id.marker_details_panel);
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
                    showAlert(1, "", "Welcome back to cPro, " + AppState.userInfo.getDisplayName() + ".", true, false);
                    updateDatingPrompt();
                    return;
                } else if (loginResult.equals("1717") || loginResult.equals("1716")) {
                    showAlert(10, "", "Welcome back to cPro, " + AppState.userInfo.getDisplayName() + ".", true, false);
                    return;
                } else if (loginResult.equals("1719") || loginResult.equals("1718")) {
                    showAlert(11, "", "Welcome back to cPro, " + AppState.userInfo.getDisplayName() + ".", true, false);
                    return;
                } else if (loginResult.equals("1720")) {
                    showAlert(12, "", "Welcome back to cPro, " + AppState.userInfo.getDisplayName() + ".", true, false);
                    return;
                } else if (loginResult.equals("1731") || loginResult.equals("1730")) {
                    showAlert(13, "", "Welcome back to cPro, " + AppState.userInfo.getDisplayName() + ".", true, false);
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
            // previousCategoryCode.
            if (AppState.currentSearch != null && !previousCategoryCode.equals(AppState.currentSearch.category.code)) {
                ((EditText) (findViewById(R.id.search_field))).setText("");
            }
            // The "ppp" category without adult permission stops here, before savedSearchActive is
            // reset and before any reload.
            if (!AppState.adultContentAllowed && AppState.currentSearch.category.code.equals("ppp")) {
                showDatingWarning();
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
                    openedSavedSearch = AppState.savedSearches.get(index);
                    listingInfo = new ListingInfo(openedSavedSearch.query);
                    AppState.searchSelectedIndex = 0;
                    listingInfo.setCurrentIndex(0);
                    savedSearchBar.setVisibility(AppState.savedSearchActive ? View.VISIBLE : View.GONE);
                    EditText editText = findViewById(R.id.search_field);
                    editText.setText(listingInfo.searchText);
                    findViewById(R.id.clear_search_button).setVisibility(View.GONE);
                    editText.clearFocus();
                    currentQuery = buildPairFromItem(listingInfo);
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
            showAlert(7, "", "A new version of the app is available. Please update the app.", true, false);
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
                    openStoriesWhenReady();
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
                String needRelogin = bundle.getString("needRelogin");
                if (needRelogin != null && needRelogin.equals("1")) {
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
                            resultsRecycler.smoothScrollToPosition(target);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tab1_button) {
            resetScreen();
            // With no favorites, a dialog is shown instead of opening the favorites screen.
            if (AppState.favorites.size() == 0) {
                showAlert(0, "", "Favorites are empty...", true, false);
            } else {
                Intent intent = new Intent(this, Favorites_cPro.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 9045);
            }
        } else if (view.getId() == R.id.tab3_button) {
            toggleSearch();
        } else if (view.getId() == R.id.tab5_button) {
            AppState.hideKeyboard(this);
            setPanelVisibility(PanelVisibility.HIDE);
            toggleSideMenu();
        } else if (view.getId() == R.id.tab4_button) {
            resetScreen();
            // pageNumber is reset to 0 before a new posting starts, as in the 9023 redirect.
            pageNumber = 0;
            startPostAd();
        } else if (view.getId() == R.id.tab2_button) {
            resetScreen();
            // 1716 and 1717 are among the return codes handled for request 9022 above, where they
            // lead to dialog 10.
            if (!AppState.requireSignIn(this, 1716, 1717,
                    "Sign in to your cPro account to access your messages."))
                return;
            openMessaging();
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
        setContentView(R.layout.main_screen);
        setLoadingVisible(false);
        // The saved state is loaded before the first view and search read it.
        AppState.initialize(getApplicationContext());
        initViews();
        (imagePrefetcher = new ImagePrefetcher()).stopped = false;
        new Thread(imagePrefetcher).start();
        requestLocationPermission();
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
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, filter);
        AppState.sessionTracker.start(this);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "10"));
        applyViewMode();
        // The card sizes come from the screen size that initialize reads.
        initLists();
        // A city lookup starts in the background only when no cities are known after initialize.
        if (AppState.savedLocations.size() == 0) {
            new IpLocationLookupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Location[0]);
        }
        syncUserData(false);
        refreshUnreadIfStale();
        // This runs on the thread pool, so it does not wait behind the city lookup started above.
        new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        checkForUpdate();
    }

    // Shows or hides the full-screen loading overlay.
    private void setLoadingVisible(boolean visible) {
        findViewById(R.id.loading_overlay).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Sizes the result cards and registers with a listings cache (onDestroy unregisters).
    // targetCardWidthDp is the target card width in dp: the grid fits the shorter screen side divided
    // by it, and computeCardWidth sizes the cards from it.
    private void initLists() {
        targetCardWidthDp = 160;
        computeCardWidth();
        listingsCache = new ListingsCache();
        listingsCache.register(this);
    }

    // The search tab: opens the search box with the header expanded and the keyboard up, or
    // closes it when it already has the focus.
    private void toggleSearch() {
        EditText searchField = findViewById(R.id.search_field);
        if (searchField.hasFocus()) {
            searchField.clearFocus();
            AppState.hideKeyboard(this);
            return;
        }
        expandTabBar();
        showSearchPanel();
        searchField.requestFocus();
        showKeyboard(searchField);
    }

    // Starts a new posting. Signing in comes back here through 9022 (1701/1702). Without a
    // location fix, alert 374 waits for one (dismissAlertAndPost) while GeoLookupTask offers
    // posting from the IP location.
    public void startPostAd() {
        if (!AppState.requireSignIn(this, 1701, 1702, ""))
            return;
        if (!hasLocationFix) {
            showAlert(374, "", R.layout.dialog_post_location, true, false);
            new GeoLookupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        Intent intent = new Intent(this, PostAnAd_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9003);
    }

    /**
     * At most this many active notifiers per user (alert 62).
     */
    private int notifierLimit = 5;







    boolean serverFailed = false;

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
        if(AppState.sessionTracker != null) {
            // Drops the references the shared state and the filter hold to this activity, so they
            // cannot call into it after it is destroyed.
            AppState.sessionTracker.clearIfCurrent(this);
        }
        if(listingsCache != null) {
            listingsCache.unregister(this);
            listingsCache = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        // Ends the thumbnail prefetch thread started in onCreate.
        imagePrefetcher.stop();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes one layer per press in this order: side menu, drawer overlay, popup panel.
        // Only when none is open does it ask to exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(menuVisible){
                toggleSideMenu();
                return true;
            }

            if(overlayLayout.getVisibility() == View.VISIBLE) {
                animateDrawer(false);
                return true;
            }

            RelativeLayout popupPanel = findViewById(R.id.popup_panel);
            if(popupPanel != null && popupPanel.getVisibility() == View.VISIBLE) {
                popupPanel.setVisibility(View.GONE);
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

        if(extras != null) {
            // A search query takes precedence and returns early. The category change and the
            // data-URI action are then not checked.
            if(extras.containsKey("query")) {
                String searchQuery = extras.getString("query");
                EditText searchEditText = findViewById(R.id.search_field);
                searchEditText.setText(searchQuery);
                findViewById(R.id.search_history_container).setVisibility(View.GONE);
                searchEditText.clearFocus();
                AppState.hideKeyboard(this);
                applySearchText();
                return;

            }
        }

        if(extras != null) {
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

        String intentData = intent.getData()!=null ? intent.getData().toString() : "";
        if(intentData.equals("startAlertsView")){
            openSavedSearches();
        }
    }

    @Override
    public void onPause() {
        // These flags hold WaitForReadyTask back until the activity is fully resumed again.
        isPaused = true;
        resumed = false;
        thumbnailsPaused = true;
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
            loadInterstitialAd();
        }

        refreshIfStale();
        animateCardIn();
        // Set last, after the resume work, so a waiting WaitForReadyTask posts only once the
        // screen has been set up.
        resumed = true;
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
                requestLocation();
        }
        else if(requestCode == 111) {
            if(granted) {
                AppState.extraRowHidden = false;
                restoreScrollPositions();
                reloadListings();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        thumbnailsPaused = false;

        // Rebinds all rows, because data may have changed while the activity was paused.
        if(resultsRecycler != null && resultsAdapter != null) {
            resultsAdapter.notifyDataSetChanged();
        }
        if(viewMode == ViewMode.MAP_VIEW) {
            refreshMapIfReady();
        }

        openPendingUrl();

        refreshUnreadIfStale();
        refreshStories(false);
        refreshNews(false);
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

    public void loadThumbnail(int position, int taskRequestId) {
        // Positions past the end are ignored; the list can shrink while a fetch is queued.
        if(position >= listings.size()) return;

        Listing listing = listings.get(position);
        String imgUrl = getListingImageUrl(position);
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
        Bitmap fitBitmap = ImageFetcher.fetchScaled(imgUrl, this, cardWidth * 2, cardWidth * 2, false);

        // Drops the result if a newer load generation started, or the position now holds a
        // different listing.
        if(taskRequestId != this.requestId || position >= listings.size() ||
                !listings.get(position).id.equals(expectedId)) {
            return;
        }

        // A missing bitmap, or one under 10 px on a side, counts as a failed load. Any cached
        // bitmap for this id is removed.
        if(fitBitmap == null || fitBitmap.getWidth() < 10 || fitBitmap.getHeight() < 10) {
            listing.imageLoading = false;
            listing.imageLoaded = true;
            synchronized(thumbnailCache) {
                thumbnailCache.remove(expectedId);
            }
            return;
        }

        // After destruction nothing is cached, so shouldRecycle stays true and the bitmap is
        // recycled below.
        if(!destroyed) {
            try {
                synchronized(thumbnailCache) {
                    shouldRecycle = true;
                    thumbnailCache.put(expectedId, fitBitmap);
                    thumbnailPositions.put(expectedId, position);
                    // keep the bitmap alive only if the cache actually holds it
                    if(thumbnailCache.get(expectedId) == fitBitmap) shouldRecycle = false;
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
        thumbnailsPaused = false;
        if(viewMode == ViewMode.MAP_VIEW) {
            refreshMapIfReady();
        }
        // A server failure is reported even when some listings are present.
        showListState(serverFailed ? LoadState.SERVER_FAILURE : listings.size() == 0 ? LoadState.NO_RESULTS : LoadState.FINISHED);
        new StringBuilder().append("").append(countNonAdListings()).append(hasMorePages ? "+" : "").toString();
        swipeRefreshLayout.setRefreshing(false);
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
                toggleFavorite(favoriteIndex);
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
                        if(btnId == R.id.rateLaterButton) {
                            // "Later" sets the prompt counter to -5 and resets the response.
                            // "Never" and "No" record -1; "Yes" records 1.
                            AppState.ratingCounter = -5;
                            AppState.ratingResponse = 0;
                        }
                        else if(btnId == R.id.rateNeverButton || btnId == R.id.rateNoButton) {
                            AppState.ratingResponse = -1;
                        }
                        else if(btnId == R.id.rateYesButton) {
                            AppState.ratingResponse = 1;
                        }
                        // The prompt time is saved for every answer. The review is requested only
                        // after the answer has been persisted.
                        AppState.ratingPromptTime = System.currentTimeMillis();
                        AppActions.saveRatingState(this);

                        if(btnId ==  R.id.rateYesButton) {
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
                AppState.adultContentAllowed = true;
                updateLocationText();
                AppActions.saveSelection(this);
                AppState.extraRowHidden = false;
                restoreScrollPositions();
                reloadListings();
            }
            else if(id == 93) {
                openMyDatingProfileWithAlert("");
            }
            else if(id == 333) {
                recordSession(true);
                if(btnText.toString().equals("embeddedButton:"+R.id.locationSettingsButton)) {
                    startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                }
            }
            else if(id == 23) {
                showConfirmDialog(24,"Thank you!","We are super happy you enjoy cPro. Would you have a few seconds to review the app? 5-stars would be huge!","Rate it","Not now");
            }
            else if(id == 24) {
                handleRatingChoice(4);
            }
            else if(id == 25) {
                handleRatingChoice(2);
            }
            else if(id == 28) {
                openWallet(true);
            }
            else if(id == 717) {
                // Clears the dialog reference before showing any follow-up message.
                if(infoDialog != null) {
                    infoDialog.dismiss();
                    infoDialog = null;
                }
                String msg = "" + btnText;
                // Button text of the form "msg:<text>" carries a message to show; other text only
                // closes the dialog.
                if(msg.contains("msg:")) {
                    msg = msg.replace("msg:","");
                    showAlert(1,"",msg,true,false);
                }
            }
            else if(id == 515) {
                if(promptDialog != null) {
                    promptDialog.dismiss();
                    promptDialog = null;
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
                    if(value == R.id.alertsButton) {
                        openMyDatingProfileWithAlert("");
                    }
                    else if(value == R.id.loadButton) {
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
                    if(value == R.id.emailButton) {
                        shareViaSmsOrEmail(1);
                    }
                    else if(value == R.id.textButton) {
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
                    if(value == R.id.emailButton2) {
                        shareViaSmsOrEmail(1);
                    }
                    else if(value == R.id.textButton2) {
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
                    if(value == R.id.createNotifierButton) {
                        // Only active notifiers count toward the limit. With a limit of 5 and 5
                        // active, creation is refused, even if inactive ones exist.
                        int count = 0;
                        for(int i = 0;i < AppState.savedSearches.size();i++) {
                            if(AppState.savedSearches.get(i).notify)
                                count++;
                        }
                        if(count >= notifierLimit) {
                            showAlert(1,"","To ensure the stability of service, the number of notifiers is limited to "+notifierLimit+" per user. " +
                                    "Please delete a notifier you no longer use to create a new notifier.",true,false);
                            return;
                        }
                        saveSearchRecord(true);
                    }
                    else if(value == R.id.skipNotifierButton) {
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
                    if(value == R.id.storeButton) {
                        try {
                            // Opens the store app through its market scheme. If no app handles it,
                            // the same listing opens in a browser.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cpro.app")));
                        } catch(ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=cpro.app")));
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
                AppState.shareMessage = "";
            }
            else if(id == 81) {
                // The main button of alert 81 resets both the current and the saved category to
                // "All For Sale" ("sss"). It also resets the filter state to "0:0:0:0" before
                // reloading.
                AppState.currentSearch.category.name = "All For Sale";
                AppState.currentSearch.category.code = "sss";
                AppState.currentSearch.subcategory.name = "All For Sale";
                AppState.currentSearch.subcategory.code = "sss";
                updateLocationText();
                AppActions.saveSelection(this);
                AppActions.saveFilterState(this,"0:0:0:0");
                AppState.extraRowHidden = false;
                restoreScrollPositions();
                reloadListings();
            }
            else if(id == 24) {
                handleRatingChoice(3);
            }
            else if(id == 25) {
                handleRatingChoice(1);
            }
            else if(id == 23) {
                showConfirmDialog(25,"Improvement suggestion?","We are sorry your experience with cPro is not that positive. Would you like to share your thoughts with us?","Email support","Not now");
            }
        }
    }

    private class AdImageTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
            ProgressBar progressBar = findViewById(R.id.profile_progress);
            if(progressBar!=null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(Void... params) {
            // Epoch seconds truncated to int. Only the last four digits are used, e.g. 1712345678
            // gives "5678" and 42 gives "0042".
            int nowSeconds = (int) (System.currentTimeMillis() / 1000);
            // The account id is parsed with a fallback of 0, bounded to 0..Integer.MAX_VALUE.
            int userId = AppState.parseIntInRange(AppState.userInfo.userId,0,0,Integer.MAX_VALUE);
            String timeSuffix = String.format("%04d", nowSeconds % 10000);
            String thumbUrl = "https://"+AppState.imageHostFor(userId)+"/ff/"+userId+"/"+timeSuffix;

            // 90 dp converted to pixels for the device's density.
            int sizePx = AppState.dpToPx(90);
            final Bitmap bitmap = ImageFetcher.fetch(thumbUrl, MainScreen_Integrated.this, sizePx, sizePx);

            // Views may only be touched on the UI thread. The destroyed check inside skips the
            // update if the activity closed during the download.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!destroyed)
                        setProfileImage(bitmap);
                }
            });
            return "";
        }

        @Override
        public void onPostExecute(String result) {}
    }

    // A location fix has arrived: if alert 374 is still waiting for one, it closes and the
    // posting continues with the fix.
    private void dismissAlertAndPost() {
        AlertDialogFragment alert = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("alert:374");
        if(alert != null) {
            alert.dismiss();
            startPostAd();
        }
    }

    // The daily account sync (syncAccountIfChanged), once someone is signed in.
    private void refreshIfStale() {
        if(AppState.userInfo != null) {
            syncAccountIfChanged();
        }
    }




    private class ReadCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... v) {
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("u", AppState.userInfo.userId );
            String response = ApiClient.request("POST",
                        "https://" + AppState.apiHost + "/st/rlc.x",
                        postParams, false)
                    .trim();
            // Only a reply with this prefix replaces the stored times. Entries look like
            // "12=1700::15=1800", which gives {12=1700, 15=1800}.
            if ( response.startsWith("last_checked:")) {
                AppState.lastCheckedTimes.clear();
                String[]entryParts;
                response = response.replaceFirst("last_checked:","");
                String[]entries = response.split("::");
                for(int jj=0;jj<entries.length;jj++ )  {
                    entryParts = entries[jj].split("=");
                    if ( entryParts.length == 2) {
                        int id = AppState.parseIntInRange(entryParts[0], 0, 0, Integer.MAX_VALUE);
                        long checkedTime = AppState.parseLongInRange(entryParts[1], 0, 0, Long.MAX_VALUE);
                        // Only entries with a positive id and a positive time are stored. The
                        // times are saved again after each stored entry.
                        if ((id > 0) && (checkedTime > 0)) {
                            AppState.lastCheckedTimes.put(id, checkedTime);
                            AppActions.saveLastChecked(MainScreen_Integrated.this);
                        }
                    }
                }
            }
            return(response);
        }

        @Override
        public void onPostExecute(String result)
        {
        }
    }
    /**
     * The load time is recorded before the request is sent, on the UI thread.
     */
    private class NewsTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
            AppState.lastListingsFetch = AppState.currentTime();
        }
        @Override
        public String doInBackground(Void... v) {
            HashMap<String, String> postParams = new HashMap<>();
            if (!"".equals(AppState.userInfo.userId) && !"".equals(AppState.userInfo.authKey) )         {
                postParams.put("u",AppState.userInfo.userId);
            }
            postParams.put("s","1");
            postParams.put("d","0");
            return ApiClient.request("POST",
                    "https://" + AppState.newsHost + "/nw/news.x?t="+(AppState.currentTime()%1000),
                    postParams, false);
        }
        @Override
        public void onPostExecute(String result)
        {
            findViewById(R.id.news_progress).setVisibility(View.GONE);
            // The reply is made of blocks separated by "==". Each block holds "key:value" lines,
            // and unknown keys are ignored. Only items that pass isValid are kept.
            String[] messageBlocks = result.split("==");
            ArrayList<CarouselItem> newsItems = new ArrayList<CarouselItem>();
            for (String block : messageBlocks)      {
                CarouselItem newsItem = new CarouselItem();
                String[]lines = block.split("\n");
                for(int jj=0;jj<lines.length;jj++ )     {
                    if ( lines[jj].startsWith("title:") )       {
                        newsItem.title = lines[jj].replaceFirst("title:","");
                    } else if ( lines[jj].startsWith("source:") )       {
                        newsItem.subtitle = lines[jj].replaceFirst("source:","");
                    } else if ( lines[jj].startsWith("image:") )       {
                        newsItem.imageUrl = lines[jj].replaceFirst("image:","");
                    } else if ( lines[jj].startsWith("url:") )       {
                        newsItem.url = lines[jj].replaceFirst("url:","");
                    }
                }
                if (newsItem.isValid()) {
                    newsItems.add(new CarouselItem(newsItem));
                }
            }
            // If no valid item was parsed, the previous items and carouselImagePositions are kept, so
            // an empty or failed reply leaves the carousel as it was.
            if (newsItems.size()>0) {
                AppState.carouselItems.clear();
                carouselImagePositions.clear();
                for(CarouselItem ni : newsItems) {
                    AppState.carouselItems.add(new CarouselItem(ni));
                    int pos = AppState.carouselItems.size() - 1;
                    String imgUrl = "";
                    if (!"".equals(AppState.carouselItems.get(pos).imageUrl)) {
                        imgUrl = AppState.carouselItems.get(pos).imageUrl;
                    }
                    // Maps the image URL to the carousel position so NewsImageTask, which only
                    // knows the URL, can find its row. With duplicate URLs, including "" for items
                    // with no image, the last position wins.
                    carouselImagePositions.put(imgUrl,pos);
                }
            }
            if (carouselAdapter != null)             {
                carouselAdapter.notifyDataSetChanged();
            }

            refreshVisibleCards();
            TextView newsHeaderText = findViewById(R.id.news_header_text) ;
            newsHeaderText.setTypeface(AppState.typeface);

            RelativeLayout newsEmptyView = findViewById(R.id.news_empty);
            if (AppState.carouselItems.size() == 0) {
                newsEmptyView.setVisibility(View.VISIBLE);
            } else {
                newsEmptyView.setVisibility(View.GONE);
            }
        }
    }
    private class StoriesTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
            AppState.lastStoriesFetch = AppState.currentTime();
        }
        @Override
        public String doInBackground(Void... v) {
            HashMap<String, String> postParams = new HashMap<>();
            if (!"".equals(AppState.userInfo.userId) && !"".equals(AppState.userInfo.authKey) )         {
                postParams.put("u",AppState.userInfo.userId);
            }
            postParams.put("in_dating", ((AppState.currentSearch.category.code.equals("ppp")) ? "1" : "0") );
            postParams.put("n","25");
            return ApiClient.request("POST",
                    "https://" + AppState.apiHost + "/st/ls.x",
                    postParams, false);
        }
        @Override
        public void onPostExecute(String result)
        {
            findViewById(R.id.stories_progress).setVisibility(View.GONE);
            String[] lines = null;
            // User rows are cleared on every reply, even one with no unchecked_users line. The
            // stories list is replaced only when a stories line is present.
            uncheckedUserNames.clear();
            lines = result.split("\n");
            for (String line : lines) {
                if ( line.startsWith("stories:")) {
                    String item = line.replaceFirst("stories:", "").trim();
                    // The cache keys and communityImagePositions positions refer to the old list, so
                    // they are dropped along with it.
                    communityItems.clear();
                    communityImageCache.clear();
                    communityImagePositions.clear();
                    storiesResponse = item;
                    communityItems = AppState.parseStories(item);
                } else if (line.startsWith("unchecked_users:")) {
                    String[]uncheckedUsers;
                    String item = line.replaceFirst("unchecked_users:","").trim();
                    // Entries are "uid:name" separated by commas. An entry without exactly one
                    // colon, or with a non-positive uid, is skipped.
                    uncheckedUsers = item.split(",");
                    for(String user : uncheckedUsers)  {
                        String[] parts = user.split(":");
                        if (parts.length==2) {
                            int uid = AppState.parseIntInRange(parts[0],0,0,Integer.MAX_VALUE);
                            String name = AppState.decodeText(parts[1]);
                            if ( uid>0)             {
                                uncheckedUserNames.put(uid, name);
                                // Each listed user is marked as needing a picture, even if one was
                                // loaded before.
                                userImageStates.put(uid, UserImageState.IMG_NEEDED);
                            }
                        }
                    }
                }
            }

            if ( combinedAdapter != null)             {
                combinedAdapter.notifyDataSetChanged();
            }
            refreshVisibleRows();
            TextView storiesHeaderText = findViewById(R.id.stories_header_text) ;
            storiesHeaderText.setTypeface(AppState.typeface);

            RelativeLayout storiesEmptyView = findViewById(R.id.stories_empty);

            // The placeholder is shown only when there are neither stories nor user rows.
            if ((communityItems.size() == 0) && (uncheckedUserNames.size() == 0)) {
                storiesEmptyView.setVisibility(View.VISIBLE);
            } else {
                storiesEmptyView.setVisibility(View.GONE);
            }
        }

    }
    private class PostRequestTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... params) {
            // This code runs on a background thread
            String encryptedData = params[0]; // The data to send in the request
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("e", encryptedData);
            return ApiClient.request("POST", "https://"+AppState.apiHost+"/a/up_da.x", postParams, false);
        }

        @Override
        public void onPostExecute(String result) {
        }
    }
    /**
     * Fetches a story thumbnail, caches it under the story id, and rebinds the row if it is
     * visible.
     */
    private class StoryImageTask extends AsyncTask<Integer, Void, String>   {
        int storyIndex;
        private String storyId = "";

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public String doInBackground(Integer... params)
        {
            storyIndex = params[0];
            String host = "";
            // If the list has shrunk, storyId and host stay empty and the result is not stored,
            // because the later index check fails too.
            if (storyIndex < communityItems.size()) {
                CommunityItem item = communityItems.get(storyIndex);
                storyId = item.id;
                // hostInfo must split into exactly two parts on ':'. Otherwise host stays empty.
                String[] hostParts = item.hostInfo.split(":");
                if (hostParts.length == 2) {
                    host = hostParts[1];
                }
            }
            String photoUrl = "http://" + host + "/si/" + storyId+"/s/1" ;
            int targetWidth = AppState.dpToPx(100);
            int targetHeight = AppState.dpToPx(80);
            Bitmap storyImage = ImageFetcher.fetchScaled(photoUrl, MainScreen_Integrated.this, targetWidth, targetHeight, false);
            if (storyIndex < communityItems.size()) {
                CommunityItem cItem = communityItems.get(storyIndex);
                // The list can be replaced by a new stories load while the fetch runs. The id
                // check stops an image from being stored or marked against a different story that
                // now sits at the same index.
                if (storyId.equals(cItem.id))                 {
                    boolean shouldRecycle = false;
                    String cacheKey = "" + storyId;
                    // An image under 10 px on either side counts as a failed fetch, and its cache
                    // entry is removed.
                    if ((storyImage != null) && (storyImage.getWidth() >= 10) && (storyImage.getHeight() >= 10)) {
                        synchronized (communityImageCache) {
                            communityImageCache.put(cacheKey, storyImage);
                            communityImagePositions.put(cacheKey, storyIndex);
                            // After the put, the cache is read back. If it no longer returns this
                            // bitmap, the cache does not hold it, and only then is it recycled. A
                            // bitmap still in the cache must stay usable for later binds.
                            if ( communityImageCache.get(cacheKey)!=storyImage) {
                                shouldRecycle = true;
                            }
                        }
                        if ( (shouldRecycle) && (storyImage!=null)) {
                            // not held by the cache, free it
                            storyImage.recycle();
                        }

                    } else {
                        communityImageCache.remove(cacheKey);
                    }
                    // The story is marked complete whether or not an image was stored.
                    cItem.imageState = CommunityItem.ImageState.DOWNLOAD_COMPLETE;
                }
            }
            return "";
        }

        @Override
        public void onPostExecute(String result)
        {
            // Nothing touches views once the activity is destroyed.
            if (destroyed) return;
            if (storyIndex < communityItems.size()) {
                CommunityItem cItem = communityItems.get(storyIndex);
                if ( storyId.equals(cItem.id)) {
                    // In the combined list, the user rows from uncheckedUserNames come first and the
                    // stories follow. With 3 user rows, storyIndex 2 is at position 5.
                    int position = storyIndex + uncheckedUserNames.size();
                    int firstVisiblePosition = combinedLayoutManager.findFirstVisibleItemPosition();
                    int lastVisiblePosition = combinedLayoutManager.findLastVisibleItemPosition();

                    // Only a row that is on screen is rebound. Its child index is counted from the
                    // first visible row, so with first visible 4 and position 6 the view is child
                    // 2.
                    if ( (lastVisiblePosition >= firstVisiblePosition) && (position >= firstVisiblePosition) && (position <= lastVisiblePosition )) {
                        // Each row's holder is kept as the view's tag.
                        View itemView = combinedRecycler.getChildAt(position - firstVisiblePosition);
                        CombinedViewHolder holder = (CombinedViewHolder) itemView.getTag();
                        bindRow(position, holder);
                    }
                }
            }
        }

    }
    /**
     * The image URL is used for the fetch, as the cache key and as the carouselImagePositions key.
     */
    private class NewsImageTask extends AsyncTask<String, Void, String>     {
        private String newsKey = "";

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... params) {
            newsKey = params[0];
            int targetWidth = AppState.dpToPx(100);
            int targetHeight = AppState.dpToPx(80);
            boolean shouldRecycle = false ;
            Bitmap newsImage = ImageFetcher.fetchScaled(newsKey, MainScreen_Integrated.this, targetWidth, targetHeight, false);
            if ((newsImage != null) && (newsImage.getWidth() >= 10) && (newsImage.getHeight() >= 10)) {
                // The put and the read-back run under the cache's lock, so a put from another task
                // cannot come between them.
                synchronized (carouselImageCache) {
                    carouselImageCache.put(newsKey, newsImage);
                    if (carouselImageCache.get(newsKey)!=newsImage) {
                        shouldRecycle = true;
                    }
                }
                if ( (shouldRecycle) && (newsImage!=null)) {
                    // not held by the cache, free it
                    newsImage.recycle();
                }
            } else {
                carouselImageCache.remove(newsKey);
            }
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            if (destroyed) return;
            int position = -1;
            if (carouselImagePositions.containsKey(newsKey)) {
                position = carouselImagePositions.get(newsKey);
            }
            // The bounds check covers a news list that was replaced while the image was loading.
            if ( (position >= 0) && (position <  AppState.carouselItems.size() ))    {
                AppState.carouselItems.get(position).imageState = (CarouselItem.ImageState.DOWNLOAD_COMPLETE);
                int firstVisible = carouselLayoutManager.findFirstVisibleItemPosition();
                int lastVisible = carouselLayoutManager.findLastVisibleItemPosition();
                if ( (lastVisible >= firstVisible) && (position >= firstVisible) && (position <= lastVisible )) {
                    int positionOffset = position - firstVisible;
                    View itemView = carouselRecycler.getChildAt( positionOffset);
                    ItemViewHolder viewHolder = (ItemViewHolder) itemView.getTag();
                    bindCarouselItem(position, viewHolder);
                }
            }
        }
    }
    /**
     * Fetches a 160x160 picture for a user row and rebinds the visible row for that user.
     */
    private class UserImageTask extends AsyncTask<Integer, Void, String>     {
        private Bitmap bitmap = null;
        int userId;

        @Override
        public void onPreExecute()        {
            userImageStates.put(userId, UserImageState.IMG_DOWNLOADING);
        }
        @Override
        public String doInBackground(Integer...params)        {
            userId = params[0];
            // Gives the last four digits of the id, zero-padded. 123456 gives "3456" and 7 gives
            // "0007".
            String idSuffix = String.format("%04d", userId % 10000);
            String hostName = AppState.imageHostFor(userId);
            String photoUrl = "https://" + hostName + "/ff/" + userId + "/" + idSuffix;
            bitmap = ImageFetcher.fetch(photoUrl, MainScreen_Integrated.this, 160, 160);
            return "";
        }
        @Override
        public void onPostExecute(String result)  {
            if (destroyed) return;
            // Here images of 10 px or smaller on either side are rejected. They are stored as
            // null, which still records that the fetch finished.
            if ((bitmap != null) && (bitmap.getWidth()>10) && (bitmap.getHeight()>10)) {
                userImageCache.put(userId, bitmap);
            } else {
                userImageCache.put(userId, null);
            }
            userImageStates.put(userId, UserImageState.DOWNLOAD_COMPLETE);
            // A bitmap rejected as too small is stored as null, so it differs from the stored
            // value here and is freed. A null fetch result compares equal and is skipped.
            if ( userImageCache.get(userId)!=bitmap) {
                bitmap.recycle();
            }
            int firstVisibleP = combinedLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleP = combinedLayoutManager.findLastVisibleItemPosition();
            for (int ii=firstVisibleP ; ii <= lastVisibleP ; ii++) {
                // uncheckedUserNames keeps insertion order, so the key at index ii is the user id of
                // the row at position ii. Positions past its size are story rows.
                if ((ii < uncheckedUserNames.size()) &&
                        (((Integer) uncheckedUserNames.keySet().toArray()[ii]) == userId)) {
                    View itemView = combinedRecycler.getChildAt(ii - firstVisibleP);
                    CombinedViewHolder holder = (CombinedViewHolder) itemView.getTag();
                    bindRow(ii, holder);
                }
            }
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView bodyView;
        TextView subtitleView;
        RelativeLayout container ;
        ImageView imageView;
        CardView card;
        RelativeLayout badgeLayout ;
        ProgressBar progressBar;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.news_title);
            subtitleView = (TextView) itemView.findViewById(R.id.news_subtitle);
            bodyView = (TextView) itemView.findViewById(R.id.news_body);
            imageView = (ImageView) itemView.findViewById(R.id.news_image);
            progressBar = (ProgressBar) itemView.findViewById(R.id.news_progress);
            container = (RelativeLayout)itemView.findViewById(R.id.news_container);
            card = itemView.findViewById(R.id.news_card);
            RelativeLayout cardLayout = itemView.findViewById(R.id.news_card_layout);
            badgeLayout = itemView.findViewById(R.id.news_badge);
            if (bodyView != null) {
                bodyView.setTypeface(AppState.typeface);
            }
        }
    }

    public class CombinedViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView timeView;
        TextView priceView;
        TextView locationView;
        RelativeLayout contentLayout;
        ProgressBar progressBar;
        ImageView imageView, overlayImage ;
        RelativeLayout badgeLayout, favoriteLayout;
        RelativeLayout footerLayout;
        RelativeLayout overlayLayout;
        CardView card ;

        public CombinedViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.story_title);
            priceView = itemView.findViewById(R.id.story_price);
            timeView = itemView.findViewById(R.id.story_time);
            subtitleView = itemView.findViewById(R.id.story_subtitle);
            imageView = itemView.findViewById(R.id.story_image);
            progressBar =itemView.findViewById(R.id.story_progress);
            locationView = itemView.findViewById(R.id.story_location);
            TextView textView = itemView.findViewById(R.id.story_label);
            contentLayout = itemView.findViewById(R.id.story_content);
            card = itemView.findViewById(R.id.story_card);
            badgeLayout = itemView.findViewById(R.id.story_badge);
            RelativeLayout layout = itemView.findViewById(R.id.story_card_layout);
            footerLayout = itemView.findViewById(R.id.story_footer);
            overlayLayout = itemView.findViewById(R.id.story_overlay);
            overlayImage  = itemView.findViewById(R.id.story_overlay_image);
            favoriteLayout = itemView.findViewById(R.id.story_favorite);
            if (timeView != null) {
                timeView.setTypeface(AppState.typeface);
            }
            if (priceView != null) {
                priceView.setTypeface(AppState.typeface);
            }
        }
    }





	private class ServerTimeTask extends AsyncTask<Void, Void, Void> {
		private int serverTimeOffset = 0;

		@Override
		public Void doInBackground(Void... voids) {
			serverTimeOffset = 0;

			/* Check whether user still has paid time left */
			String checkUrl = "https://"+ AppState.passHost +"/dt/r1d.x?u="+ AppState.userInfo.userId +"&k="+ AppState.userInfo.authKey;
			String response = HttpUtil.get(checkUrl);
			if (response.startsWith("t:")) {
				int passSeconds = AppState.parseIntInRange(response.replaceFirst("^t:",""),0,0,31536000);
				serverTimeOffset = passSeconds;
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (destroyed) return;

			AppState.passExpiry = AppState.currentTime() + serverTimeOffset;
			AppState.passCheckedAt = AppState.currentTime();
			if (serverTimeOffset <= 0) AppState.passExpiry = 0;
			AppActions.saveSettings(MainScreen_Integrated.this);
			updateDatingPrompt();
		}

		@Override
		public void onPreExecute() {
		}
	}

	private class LoadingTask extends AsyncTask<Void, Void, String> {
		private boolean hasPass = false;
		private int additionalCoinsNeeded;
		private int coinBalance;
		private int passSeconds;

		@Override
		public String doInBackground(Void... voids) {
			hasPass = false;
			passSeconds = 0;
			additionalCoinsNeeded = 0;
			coinBalance = 0;
			String errorResponse = "error:Server is not responding. Please try again in 10-15 minutes.";
			String httpResponse;

			/* Check whether user still has paid time left */
			String checkUrl = "https://"+ AppState.passHost +"/dt/r1d.x?u="+ AppState.userInfo.userId +"&k="+ AppState.userInfo.authKey;
			String response = HttpUtil.get(checkUrl);
			if (response.startsWith("t:")) {
				passSeconds = AppState.parseIntInRange(response.replaceFirst("^t:",""),0,0,31536000);
				httpResponse = "";
			} else {
				httpResponse = errorResponse;
			}
			if (passSeconds >= 1) {
				hasPass = true;
			} else {
				/* No time left: buy a one-day pass with coins */
				String keyString = AppState.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=",false);
				keyString = keyString.substring(0, 16);

				String plain_txt = AppState.userInfo.userId +"~"+ AppState.userInfo.authKey +"~"+ (15*60);

				try {
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					IvParameterSpec ivSpec = new IvParameterSpec( AppState.decodeString("c31kdCIpIygpIH5jcH92dA==",false).getBytes("UTF8") );
					SecretKeySpec key = new SecretKeySpec(keyString.getBytes("UTF8"), "AES");
					cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

					byte[] encrypted = cipher.doFinal( plain_txt.getBytes("UTF8") );
					String encryptedStr = Base64.encodeToString(encrypted, 0);
					encryptedStr = AppState.encodeForUrl(encryptedStr);

					String urlPath = "https://"+ AppState.passHost +"/c/onedaypass.php";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("e", encryptedStr);

					response = ApiClient.request("POST", urlPath, params, false);
					response = response.trim();

					if (response.startsWith("delta_b:")) {
						additionalCoinsNeeded = AppState.parseIntInRange(response.replaceFirst("^delta_b:",""),0, 0, 100000);
						httpResponse = response;
					} else if (response.startsWith("b:") && (response.split(" ").length == 2)) {
						String oldBalance = response.split(" ")[0];
						coinBalance = AppState.parseIntInRange(oldBalance.replaceFirst("^b:",""),0,0,100000000);
						String timeSeconds = response.split(" ")[1];
						passSeconds = AppState.parseIntInRange(timeSeconds.replaceFirst("^delta_t:",""),0,0,31536000);
						httpResponse = response;
					} else {
						httpResponse = errorResponse;
					}
				} catch (Exception e) {}
			}

			try {Thread.sleep(500); } catch(Exception e) {}

			return httpResponse;
		}

		@Override
		public void onPostExecute(String httpResponse) {
			if (destroyed) return;

			RelativeLayout spinner = (RelativeLayout) findViewById(R.id.loading_overlay) ;
			if (spinner != null) spinner.setVisibility(View.GONE);

			if (httpResponse.startsWith("error:")) {
				AppState.passExpiry = 0;
				AppState.passCheckedAt = AppState.currentTime();
				AppActions.saveSettings(MainScreen_Integrated.this);

				httpResponse = httpResponse.replace("error:","");
				showAlert(1,"",httpResponse,true,false);
				return;
			}

			if (additionalCoinsNeeded > 0) {
				AppState.passExpiry = 0;
				AppState.passCheckedAt = AppState.currentTime();
				AppActions.saveSettings(MainScreen_Integrated.this);

				showConfirmDialog(28,"Insufficient funds","You need " + additionalCoinsNeeded +" additional cPro Coins to purchase the one-day pass.","Open Wallet","");
				return;
			}

			if (hasPass && (passSeconds > 0)) {
				AppState.passExpiry = AppState.currentTime() + passSeconds;
				AppState.passCheckedAt = AppState.currentTime();
				AppActions.saveSettings(MainScreen_Integrated.this);
				updateDatingPrompt();
				reloadListings();

				String timeLeft = formatDuration(passSeconds);
				showAlert(1,"","Your previously purchased 1-day pass has been restored. You still have " + timeLeft + " left in your pass.",true,false);
				return;
			} else if (passSeconds > 0) {
				AppState.passExpiry = AppState.currentTime() + passSeconds;
				AppState.passCheckedAt = AppState.currentTime();
				AppActions.saveSettings(MainScreen_Integrated.this);
				updateDatingPrompt();
				reloadListings();

				showAlert(1,"","Thank you for purchasing a 1-day pass. Your new balance is " + coinBalance +" cPro Coins.",true,false);
				return;
			}

			AppState.passExpiry = 0;
			AppState.passCheckedAt = AppState.currentTime();
			AppActions.saveSettings(MainScreen_Integrated.this);
			updateDatingPrompt();

			/* Display error dialog */
			showAlert(1,"","Server is not responding. Please try again in 10-15 minutes.",true,false);
			return;
		}

		@Override
		public void onPreExecute() {
		}
	}


	public class ExtraListAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

		@Override
		public int getItemCount() {
			int count = MainScreen_Integrated.this.getLocationCount();
			if(!AppState.extraRowHidden) count++;

			return count;
		}

		@Override
		public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View row = getLayoutInflater().inflate(R.layout.category_row, parent, false);
			final CategoryViewHolder holder = new CategoryViewHolder(row);
			row.setTag(holder);

			row.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onDoubleClick(View view) {

				}

				@Override
				public void onSingleClick(View view) {
					selectLocation(((CategoryViewHolder) row.getTag()).getBindingAdapterPosition());
				}
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(CategoryViewHolder holder, int position) {
			holder.setIsRecyclable(false);
			bindLocationRow(position, holder);
		}
	}

	private class InitTask extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
			AppState.lastUnreadFetch = AppState.currentTime();
		}

		@Override
		public String doInBackground(Void... params) {
			if (!"".equals(AppState.userInfo.userId)) {
				HashMap<String, String> mapParams = new HashMap<String, String>();
				mapParams.put("u", AppState.userInfo.userId);
				return ApiClient.request("POST", "https://" + AppState.messagingHost + "/msg/get_unread.x", mapParams, false);
			} else {
				return "";
			}
		}

		@Override
		public void onPostExecute(String httpResponse) {
			AppState.unreadConversations.clear();
			if (httpResponse.contains(":")) {
				String[] unreadConversations = httpResponse.trim().split("::");
				for (String convoLine : unreadConversations) {
					String convoId = StringUtils.substringBefore(convoLine, ":");
					if (!"".equals(convoId) && convoId.length() > 2) {
						AppState.unreadConversations.put(convoId, 1);
					}
				}
			}
			Intent i = new Intent("unreadConversationsUpdated");
			LocalBroadcastManager.getInstance(MainScreen_Integrated.this).sendBroadcast(i);
		}
	}

	private class InterestedSearchTask extends AsyncTask<String, Void, String> {
		@Override public void onPreExecute() {

		}
		@Override public String doInBackground(String... params) {
			String query = params[0];
			String category = params[1];
			HashMap<String, String> queryParams = listingInfo.getParams();
			if (queryParams.containsKey("los")) queryParams.remove("los");
			queryParams.put("s", "0");
			queryParams.put("q", query);
			queryParams.put("c", category);
			AppState.addCommonParams(queryParams, MainScreen_Integrated.this);
			return ApiClient.request("POST", AppState.searchUrl, queryParams, false);
		}
		@Override public void onPostExecute(String httpResponse) {
			if (destroyed) return;
			if (!httpResponse.contains("posting_id")) httpResponse = "";
			AppState.interestedListings = httpResponse;

			interestedLoading = false;
			interestedTimestamp = (System.currentTimeMillis()/1000);


			Intent i = new Intent("interestedInListingsReady");
			LocalBroadcastManager.getInstance(MainScreen_Integrated.this).sendBroadcast(i);
		}
	}

	private class GeocodeTask extends AsyncTask<Integer, Void, String> {
		private double latitude = 0;
		private double longitude = 0;
		private int itemIndex;
		@Override public void onPreExecute() {
		}

		@Override public String doInBackground(Integer... params) {
			itemIndex = params[0];

			if ((itemIndex < 0) || (itemIndex >= listings.size())) return "";

			String result = HttpUtil.get(("http://maps.googleapis.com/maps/api/geocode/xml?address="+ Uri.encode(listings.get(itemIndex).location)  +"&sensor=false").replace(" ", "+"));

			String patternString = ".+?<location.+?<lat>([^<]+?)<.+?<lng>([^<]+?)<";
			Pattern pattern = Pattern.compile(patternString);
			Matcher matcher = pattern.matcher(result);

			if(matcher.find()) {
				latitude = AppState.parseDouble(matcher.group(1),0,-Double.MAX_VALUE,Double.MAX_VALUE);
				longitude = AppState.parseDouble(matcher.group(2),0,-Double.MAX_VALUE,Double.MAX_VALUE);
			}

			return "";
		}

		@Override public void onPostExecute(String httpResponse) {
			if ((itemIndex < 0) || (itemIndex >= listings.size()))  {
				return;
			}
			if (( Math.abs(latitude) > 0.01 ) || (Math.abs(longitude) > 0.01 )) {
				listings.get(itemIndex).latitude = latitude;
				listings.get(itemIndex).longitude = longitude;
				// As in placeListingMarkers: markers go on the map only while it is shown.
				if (map != null) addRandomMarker(itemIndex,latitude,longitude);
			}
		}
	}

	private class ImageLoadTask extends AsyncTask<Integer, Void, Void> {
		private String itemId = "";
		private int requestId = -1;

		@Override
		public Void doInBackground(Integer... params) {
			// Download the bitmap
			int imgIndex = params[0];
			requestId = params[1];

			if (isCancelled()) return null;
			if (imgIndex < listings.size()) {
				Listing listing = listings.get(imgIndex);
				if ((listing != null) && (!"".equals(listing.id))) {
					itemId = listing.id;
					loadThumbnail(imgIndex, requestId);
				}
			}

			return null;
		}


		@Override
		public void onPostExecute(Void result) {
			runningTasks.remove(this);
			activeImageLoads--;
			if (activeImageLoads < 0) activeImageLoads = 0;

			// Only if this is still the current request, update the UI
			if (requestId == MainScreen_Integrated.this.requestId) {
				// Get the visible range first
				int[] r = getVisiblePositionRange();
				int start = r[0];
				int end = r[1];
				if(end < start) return;

				// Only bind thumbnails for the cells that are visible
				for (int pos = start; pos <= end; pos++) {
					if (pos < 0 || pos >= listings.size()) continue;
					android.view.View child = resultsRecycler.getChildAt(pos - start);
					if (child != null) {
						GridHolder holder = (GridHolder) child.getTag();
						if (holder != null && holder.listingId.equals(itemId)) {
							bindThumbnail(itemId, holder.thumbnail, true);
						}
						if(selectedMarkerIndex == pos) {
							showSelectedImage();
						}
					}
				}
			}
		}

	}









    boolean isCompact = false;









    public class GridAdapter extends RecyclerView.Adapter<GridHolder> {

        @Override
        public GridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = getLayoutInflater();

            // The layout is fixed when the holder is created. After viewMode changes, only newly
            // created holders use the other layout.
            int layoutId = (viewMode == ViewMode.GRID_VIEW)
                    ? R.layout.listing_grid_row
                    : R.layout.listing_list_row;

            final View row = inflater.inflate(layoutId, parent, false);

            GridHolder vh = new GridHolder(row);
            row.setTag(vh);

            row.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    int pos = ((GridHolder) row.getTag()).getBindingAdapterPosition();

                    // Ad slot positions are kept in adSlotStates, so clicks on them are ignored.
                    // The bounds check also ignores the footer row added when hasMorePages is
                    // true.
                    if (adSlotStates.containsKey(pos)) return;
                    if (pos < 0 || pos >= listings.size()) return;

                    selectListing(pos);
                }

                @Override
                public void onDoubleClick(View v) {
                    int pos = ((GridHolder) row.getTag()).getBindingAdapterPosition();

                    // Same guards as a single click: ad slots and the footer row do not open a
                    // listing.
                    if (adSlotStates.containsKey(pos)) return;
                    if (pos < 0 || pos >= listings.size()) return;

                    openPosting(pos);
                }
            });

            return vh;
        }

        @Override
        public void onBindViewHolder(final GridHolder holder, final int position) {
            holder.setIsRecyclable(false);
            bindListingRow(position, holder);
        }

        @Override
        public int getItemCount() {
            // One extra row is added while hasMorePages is true; it sits past the last listing.
            return listings.size() + (hasMorePages ? 1 : 0);
        }
    }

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

        /** Id of the listing bound to this row. */
        String listingId;

        public GridHolder(View v) {
            super(v);

            cardLayout = (RelativeLayout) v.findViewById(R.id.cardLayout);

            // image block
            imageLayout = (RelativeLayout) v.findViewById(R.id.imageLayout);
            photoLayout = (RelativeLayout) v.findViewById(R.id.photoLayout);

            priceText = (TextView) v.findViewById(R.id.priceText);
            favoriteLayout = (RelativeLayout) v.findViewById(R.id.favoriteLayout);
            badgeLayout = (RelativeLayout) v.findViewById(R.id.badgeLayout);
            thumbnail = (ImageView) v.findViewById(R.id.thumbnail);

            actionButton = (Button) v.findViewById(R.id.actionButton);
            actionButton.setTypeface(AppState.defaultTypeface);

            // text block
            nameText = (TextView) v.findViewById(R.id.nameText);
            dateText = (TextView) v.findViewById(R.id.dateText);
            distanceText = (TextView) v.findViewById(R.id.distanceText);
            locationText = (TextView) v.findViewById(R.id.locationText);

            // footer
            iconView = (ImageView) v.findViewById(R.id.iconView);
            footerLayout = (RelativeLayout) v.findViewById(R.id.footerLayout);
            countText = (TextView) v.findViewById(R.id.countText);
            sizeText = (TextView) v.findViewById(R.id.sizeText);
            tagText = (TextView) v.findViewById(R.id.tagText);

            // overlays
            selectorLayout = (RelativeLayout) v.findViewById(R.id.selectorLayout);
            overlayLayout = (RelativeLayout) v.findViewById(R.id.overlayLayout);
            RelativeLayout overlayWrapper = v.findViewById(R.id.overlayWrapper);

            listingId = "";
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
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(runnable);
                        // The timer's thread ends once its one task has run.
                        timer.cancel();
                    }
                };

                // Each deferred single click gets its own Timer, and only the latest one is kept
                // for cancelling.
                pendingTimer = timer;
                pendingTimer.schedule(task, DEBOUNCE_DELAY);
            }

            // This is updated on both paths, so a third quick click after a double click also
            // counts as a double click.
            lastClickTime = currentTime;
        }
    }

    public class ImagePrefetcher implements Runnable {
        public volatile boolean stopped = false;

        /** Ends the loop after its current pass; called from onDestroy. */
        public void stop() {
            stopped = true;
        }

        @Override
        public void run() {
            // The loop runs until stopped is set. It polls every 500 ms when idle and every 100 ms
            // after queueing loads.
            while (!stopped) {
                // Delay between loop iterations to reduce CPU/network usage
                int delayMs = 500;

                // Skip work if loading or no adapter/data
                if (thumbnailsPaused
                        || resultsAdapter == null
                        || resultsAdapter.getItemCount() <= 0
                        || listings == null) {
                    safeSleep(delayMs);
                    continue;
                }

                // thumbnailsPaused is set here but reset to false only on the path that queues loads.
                thumbnailsPaused = true;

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
                            maxCachedThumbnails = Math.max(
                                    maxCachedThumbnails,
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
                            if (activeImageLoads >= 10) {
                                continue;
                            }

                            activeImageLoads++;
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
                        thumbnailsPaused = false;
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

        int taskRequestId = -1;

        /**
         * listingsLoading is true while a page request is in flight and is reset in onPostExecute.
         */
        @Override
        public void onPreExecute() {
            listingsLoading = true;
            isCompact = false;
        }

        @Override
        public String doInBackground(Integer... params) {
            taskRequestId = params[0];
            listingInfo.prepare();
            return fetchListings(taskRequestId);
        }

        @Override
        public void onPostExecute(String result) {
            runningTasks.remove(this);

            // Ignore stale results
            if (taskRequestId != requestId) {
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
                        resultsAdapter.notifyItemInserted(listings.size() - 1);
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
                        if (!adSlotStates.containsKey(i)) {
                            listings.add(i, new Listing(adPostingJson));
                            resultsAdapter.notifyItemInserted(i);
                            adSlotStates.put(i, ImageState.NEEDED);

                            // First ad: delayed load
                            if (adSlotStates.keySet().size() == 1) {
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
            if (loadingMore == false) {
                LocalBroadcastManager
                        .getInstance(MainScreen_Integrated.this)
                        .sendBroadcast(new Intent("recordEvent")
                                .putExtra("eventType", "0"));
            }

            loadingMore = false;
            listingsLoading = false;

            // Track if more pages exist and update adapter if we had a tail item
            boolean hadMorePages = hasMorePages;
            boolean hasMore = hasMoreItems();
            hasMorePages = hasMore;
            boolean removeFooterRow = hadMorePages && !hasMore;

            if (removeFooterRow) {
                resultsAdapter.notifyItemRemoved(listings.size());
            }

            onSearchFinished();
        }
    }

    private class MarkReadTask extends AsyncTask<String, Void, Void> {

        @Override
        public Void doInBackground(String... params) {
            // Nothing is sent when there is no user id.
            if (!"".equals(AppState.userInfo.userId)) {
                String conversationId = params[0];

                HashMap<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("u", AppState.userInfo.userId);
                requestParams.put("c", conversationId);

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

                for (String name : AppState.cityCoordinates.keySet()) {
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

                        double cityDistance = AppState.distanceBetween(
                                cityLat, cityLon, AppState.gpsLatitude, AppState.gpsLongitude);
                        if (cityDistance < bestDist) {
                            bestDist = cityDistance;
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
                sendBroadcast(new Intent("GPSCityNamed"));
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
                    "https://" + AppState.serverHost +
                            "/s/xr.x?u=" + AppState.userInfo.userId;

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
                            ? AppState.parseIntInRange(map.get("r"), 0, 0, Integer.MAX_VALUE)
                            : 0;

            AppState.userLevel =
                    (map.containsKey("l") && !"".equals(map.get("l")))
                            ? map.get("l")
                            : "";

            // Cache markers
            AppState.statusUserId = AppState.userInfo.userId;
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

    private class OnlineCheckTask extends AsyncTask<Void, Void, Void> {

        /**
         * This defaults to connected, so the retry button stays hidden unless the check reports
         * offline.
         */
        private boolean upToDate = true;

        @Override
        public Void doInBackground(Void... params) {
            // The online check runs on the background thread; the view changes happen in
            // onPostExecute on the main thread.
            upToDate = AppState.isAppUpToDate(MainScreen_Integrated.this);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            ProgressBar spinner =
                    (ProgressBar) findViewById(R.id.update_check_progress);

            Button updateButton =
                    (Button) findViewById(R.id.update_button);

            spinner.setVisibility(View.GONE);
            updateButton.setVisibility(upToDate ? View.GONE : View.VISIBLE);
        }
    }










    // Resolves an approximate location from the device's IP address and stores it
    // as the first saved location when none exists yet.
    private class IpLocationLookupTask extends
            AsyncTask<Location, Void, String> {
        double latitude = 0;
        double longitude = 0;

        @Override
        public String doInBackground(Location... params) {
            String result = "";
            String[] array = StringUtils.split(
                    HttpUtil.fetchLines(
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
                String city = array[5].replace("\"", "");
                String zip = array[6];
                latitude = AppState.parseDouble(
                        array[7], 0.0, -180.0, 180.0);
                longitude = AppState.parseDouble(
                        array[8], 0.0, -180.0, 180.0);
                // US places are labelled with field 5 and the region code (field 3). Other
                // countries use field 5 and the country name (field 1).
                result = "US".equalsIgnoreCase(countryCode) ? (city
                        + ", " + regionCode)
                        : (city + ", " + countryName);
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
                AppActions.saveLocations(MainScreen_Integrated.this);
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
            String[] array = StringUtils.split(
                    HttpUtil.fetchLines(
                            "http://pro.ip-api.com/csv?key=YOUR_IP_API_KEY",
                            "Mozilla/5.0 (Linux; Android 5.0.2; Android SDK built for x86 Build/LSY66K) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0 Mobile Safari/537.36",
                            "\n"), ",");
            if (array.length >= 9 && "success".equalsIgnoreCase(array[0])) {
                String countryName = array[1].replace("\"", "");
                String countryCode = array[2].replace("\"", "");
                String regionCode = array[3].replace("\"", "");
                String regionName = array[4].replace("\"", "");
                String city = array[5].replace("\"", "");
                AppState.ipLatitude = AppState.parseDouble(
                        array[7], 0, -180.0, 180.0);
                AppState.ipLongitude = AppState.parseDouble(
                        array[8], 0, -180.0, 180.0);
                AppState.ipLocationName = "US".equalsIgnoreCase(countryCode) ? (city
                        + ", " + regionCode)
                        : (city + ", " + countryName);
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
                AlertDialogFragment alert = (AlertDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag("alert:374");
                // The alert may already be dismissed, or its view gone, by the time the lookup
                // finishes. In that case nothing is shown.
                if (alert != null && alert.getView() != null) {
                    TextView hintView = (TextView) alert.getView()
                            .findViewById(R.id.postLocationHint);
                    Button button = (Button) alert.getView()
                            .findViewById(R.id.postLocationButton);
                    if (hintView != null && button != null) {
                        hintView.setVisibility(View.VISIBLE);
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
            return HttpUtil.get("https://" + AppState.configHost + "/dx/Z.txt");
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
                            String[] keyValue = line.split(":\\*\\*\\*:");
                            // A value that itself contains ":***:" splits into more than two parts
                            // and is dropped. For example, "a:***:b" stores a=b, but
                            // "a:***:b:***:c" stores nothing.
                            if (keyValue.length == 2) {
                                AppState.remoteConfig.put(
                                        keyValue[0], keyValue[1]);
                            }
                        }
                    }
                }

                // Both stores are saved even when the reply had no "UA:" line or no pairs, so the
                // values already held in memory are written back.
                AppActions.saveUserAgent(MainScreen_Integrated.this);
                AppActions.saveRemoteConfig(MainScreen_Integrated.this);
            }
        }
    }

    public class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Until the menu is marked open the list shows no rows, even if listItems already holds
            // entries.
            return menuVisible ? listItems.size() : 0;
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
            bindMenuRow(pos, view);
            return view;
        }

        // Entries have the form "title :: icon", where the icon is either "fa:<glyph>" or a drawable id.
        private void bindMenuRow(int pos, View view) {
            ImageView iconView = (ImageView) view
                    .findViewById(R.id.menu_icon);
            TextView titleView = (TextView) view
                    .findViewById(R.id.menu_title);
            TextView iconTextView = (TextView) view
                    .findViewById(R.id.menu_icon_text);

            if (iconTextView != null) {
                iconTextView.setTypeface(AppState.typeface);
            }

            if (pos < listItems.size()) {

                String[] fields = listItems.get(pos).split(" :: ");
                titleView.setText(fields[0]);
                if (fields.length == 2) {
                    // An "fa:" value is a glyph drawn as text in the icon typeface. For example,
                    // "Search :: fa:X" shows the text X in place of an image.
                    if (fields[1].startsWith("fa:")) {
                        iconView.setVisibility(View.INVISIBLE);
                        iconTextView.setVisibility(View.VISIBLE);
                        iconTextView.setText(fields[1]
                                .replace("fa:", ""));
                        iconTextView.setTextColor(getResources()
                                .getColor(R.color.menuIconColor));
                    } else {
                        iconView.setVisibility(View.VISIBLE);
                        iconTextView.setVisibility(View.INVISIBLE);
                        // A value that is not a valid non-negative int falls back to 0 as the
                        // drawable id.
                        int drawableId = AppState.parseIntInRange(fields[1],
                                0, 0, Integer.MAX_VALUE);
                        iconView.setImageDrawable(ResourcesCompat
                                .getDrawable(getResources(), drawableId, null));
                        iconView.setColorFilter(getResources()
                                .getColor(R.color.menuIconColor));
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
                            .findViewById(R.id.menu_title);
                    onSideMenuItemSelected(titleView.getText().toString());
                }
            });

        }

        private View inflateRow(int pos, ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.menu_row,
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
            ArrayList<String> changeEntries = new ArrayList<String>();
            HashMap<String, String> sentChanges = new HashMap<String, String>();
            // The pending map is read only while holding its own lock, because other threads add
            // to it while this task runs in the background.
            synchronized (AppState.pendingFavoriteChanges) {
                for (String key : AppState.pendingFavoriteChanges
                        .keySet()) {
                    sentChanges.put(key,
                            AppState.pendingFavoriteChanges.get(key));
                    String value = AppState.pendingFavoriteChanges
                            .get(key);
                    // An entry is sent only for values prefixed "UPDATE:" or "DELETE:": "UPDATE:abc"
                    // goes out as "x:abc" and "DELETE:abc" as "d:abc". Other values are never sent,
                    // but they still leave the pending map on success.
                    if (value.startsWith("UPDATE:")) {
                        changeEntries.add("x:"
                                + value.replaceAll("^" + "UPDATE" + ":", ""));
                    } else if (value.startsWith("DELETE:")) {
                        changeEntries.add("d:"
                                + value.replaceAll("^" + "DELETE" + ":", ""));
                    }
                }
            }
            String joinedChanges = StringUtils.join(changeEntries, "_:#_");
            HashMap<String, String> requestParams = new HashMap<String, String>();
            String url = "https://" + AppState.apiHost
                    + "/a/f.x";
            requestParams.put("u",
                    AppState.userInfo.userId);
            requestParams.put("k",
                    AppState.userInfo.authKey);
            requestParams.put("a", joinedChanges);

            String response = ApiClient.request("POST", url, requestParams, false);
            // Local state changes only when the server reply starts with "ok". On any other reply
            // the pending map is left as it was, so the same changes are sent again by the next
            // run.
            if (response.startsWith("ok")) {
                synchronized (AppState.pendingFavoriteChanges) {
                    // The loop works over a copy of the key set, so the map itself can be changed
                    // right after the loop.
                    ArrayList<String> keys = new ArrayList<String>(
                            AppState.pendingFavoriteChanges.keySet());
                    for (String key : keys) {
                        String value = AppState.pendingFavoriteChanges
                                .get(key);
                        if (value.startsWith("UPDATE:")) {
                            value = value.replaceAll("^" + "UPDATE" + ":", "");
                            AppState.favorites
                                    .put(key,
                                            value);
                        } else if (value.startsWith("DELETE:")) {
                            AppState.favorites
                                    .remove(key);
                        }
                    }
                    // Only the changes that were sent are removed; one queued while the request was
                    // in flight stays for the next run. Removing and saving happen inside the same
                    // lock, so no reader sees synced items updated while the sent changes are queued.
                    for (String key : sentChanges.keySet()) {
                        if (sentChanges.get(key).equals(AppState.pendingFavoriteChanges.get(key))) {
                            AppState.pendingFavoriteChanges.remove(key);
                        }
                    }
                    AppActions.saveFavorites(MainScreen_Integrated.this);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
        }
    }


}
