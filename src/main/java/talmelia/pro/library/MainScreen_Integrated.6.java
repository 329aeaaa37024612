package talmelia.pro.library;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import talmelia.pro.library.commons.ActivityCallbacks;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.ListingInfo;
import talmelia.pro.library.commons.ListingsCache;
import talmelia.pro.library.listing.Listing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Main screen activity. It is its own click and location listener and gets the map through
 * onMapReady.
 */
public class MainScreen_Integrated extends FragmentActivity implements
        OnClickListener,
        LocationListener,
        ActivityCallbacks,
        OnMapReadyCallback {

    /**
     * Appended to the package name to form the broadcast action sent from initViews.
     */
    private static final String ACTION_ACTIVATE_SEARCH_AGENTS = ".ACTIVATE_SEARCH_AGENTS";

    LinearLayoutManager firstLayoutManager;
    LinearLayoutManager bottomLayoutManager;
    ExtraListAdapter categoryAdapter;
    GridAdapter2 bottomListAdapter;
    TextView countView;
    RelativeLayout footerLayout;
    TextView countView2;
    RelativeLayout contentLayout;
    TextView dateView;
    RelativeLayout contentLayout2s;
    TextView headerText;
    TextView countText;
    TextView footerText;
    TextView headerSubtitleTwo;
    TextView headerSubtitleThree;
    TextView errorText;
    TextView footerText2;
    RecyclerView gridRecycler;
    LinearLayoutManager linearLayoutManager;
    CombinedListAdapter combinedAdapter;
    private SwipeRefreshLayout swipeRefresh;
    RelativeLayout headerLayout;
    RecyclerView cardRecycler;
    LinearLayoutManager gridLayoutManager;
    ListingAdapter interestAdapter;
    RelativeLayout emptyStateLayout;
    private GoogleMap googleMap;
    CardView cardView;
    ListView listView;
    ItemAdapter listAdapter;
    RecyclerView recyclerView;
    RecyclerView topRecycler;
    RelativeLayout overlayLayout;
    RecyclerView bottomRecycler;
    boolean busy = false;
    private boolean flagDone = false;
    private String pendingMessage = "";
    private boolean adsEnabled = false;
    private com.google.android.gms.ads.a0.a_2 interstitialAd = null;
    int categoryIndex = -1;
    int selectedIndex2;
    Drawable placeholderDrawable;
    long hideDelay;
    long lastMapToggleTime;
    int headerHeight;
    ListingInfo currentCategory;
    String displayText;
    LinkedHashMap<Integer, String> sectionTitles;
    long interestedTimestamp;
    ViewMode viewMode;
    private ListingsCache currentFilter;
    boolean hasLocation;
    ArrayList<Listing> listings;
    private boolean hasItemLimit;
    int pageIndex;
    int pageCount;
    int scrollPosition;
    private int imageCacheSize;
    LinkedHashMap<String, Bitmap> bitmapCache;
    private int notifierLimit;
    HashMap<String, Integer> indexByName;
    LinkedHashMap<String, Bitmap> bitmapCache2;
    private int lastPage;
    LinkedHashMap<Integer, Bitmap> userImages;
    HashMap<String, Marker> markerMap;
    double latitude;
    HashMap<String, String> filterLabels;

    /**
     * Holds the views of one carousel item. They are looked up once, when the holder is created.
     */
    public class GridItemHolder extends RecyclerView.ViewHolder {
        RelativeLayout layoutTwo, badgeLayout;
        ImageView imageTwo;
        ProgressBar progressBar;
        TextView titleView, priceView, dateView;
        CardView card;

        public GridItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.S7);
            priceView = itemView.findViewById(ViewIds.L7);
            dateView = itemView.findViewById(ViewIds.m8);
            imageTwo = itemView.findViewById(ViewIds.O7);
            progressBar = itemView.findViewById(ViewIds.P7);
            layoutTwo = itemView.findViewById(ViewIds.T7);
            card = itemView.findViewById(ViewIds.J7);
            RelativeLayout layout = itemView.findViewById(ViewIds.Ub);
            badgeLayout = itemView.findViewById(ViewIds.K7);
            // The item layout may lack this view, so its typeface is set only when the view is
            // found.
            if (null != dateView) {
                dateView.setTypeface(AppState.mainTypeface);
            }
        }
    }

    /**
     * Feeds cardRecycler from AppState.carouselItems. A click passes the clicked position to
     * openNews.
     */
    public class ListingAdapter extends RecyclerView.Adapter<GridItemHolder> {

        @Override
        public void onBindViewHolder(GridItemHolder holder, int position) {
            // This holder is never handed back for reuse, so each bind works on a view that no
            // other position has used.
            holder.setIsRecyclable(false);
            bindCarouselItem(position, holder);
        }

        @Override
        public GridItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(
                    LayoutIds.h, parent, false);

            GridItemHolder holder = new GridItemHolder(view);
            // The holder is kept as the view's tag so the click listener reads it at click time,
            // not from the variable captured when the view was created.
            view.setTag(holder);
            // Only onSingleClick acts; repeated clicks do nothing.
            view.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onRepeatedClick(View v) {
                }

                @Override
                public void onSingleClick(View v) {
                    int gridPos = ((GridItemHolder) view.getTag()).m();
                    openNews(gridPos);
                }
            });
            return holder;
        }

        @Override
        public int getItemCount() {
            // The count follows the shared AppState.carouselItems list, so this adapter has to be
            // notified whenever that list changes.
            return AppState.carouselItems.size();
        }
    }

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
     * Backs gridRecycler. A click passes the clicked position to onItemClicked.
     */
    public class CombinedListAdapter extends RecyclerView.Adapter<CombinedViewHolder> {

        @Override
        public void onBindViewHolder(CombinedViewHolder holder, int position) {
            holder.setIsRecyclable(false);
            bindRow(position, holder);
        }

        @Override
        public CombinedViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View view = getLayoutInflater().inflate(
                    LayoutIds.i, viewGroup, false);

            CombinedViewHolder holder = new CombinedViewHolder(view);
            view.setTag(holder);
            view.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onRepeatedClick(View v) {
                }

                @Override
                public void onSingleClick(View v) {
                    int gridPos = ((CombinedViewHolder) view.getTag()).m();
                    onItemClicked(gridPos);
                }
            });
            return holder;
        }

        @Override
        public int getItemCount() {
            // The leading row is counted only when something follows it. With 2 section titles and
            // 3 extra items the count is 1 + 5 = 6; with none it is 0, not 1.
            int secondgroupSize = sectionTitles.size() + extraItems.size();
            if (secondgroupSize == 0) return 0;

            return 1 + secondgroupSize;
        }
    }

    private enum ViewMode {
        LIST_VIEW, GRID_VIEW, MAP_VIEW;
    }

    enum DisplayState {
        SHOW, HIDE
    }

    /**
     * Looks up the screen's views and wires their listeners and typefaces. It then sends the
     * search agent broadcast and loads the first listings.
     */
    private void initViews() {
        // mainScreenShown is cleared first, before any listener or list is set up.
        AppState.mainScreenShown = false;
        findViewById(ViewIds.I9).setOnClickListener(this);
        findViewById(ViewIds.k7).setOnClickListener(this);
        findViewById(ViewIds.t3).setOnClickListener(this);
        findViewById(ViewIds.e).setOnClickListener(this);
        findViewById(ViewIds.Qb).setOnClickListener(this);
        countView = findViewById(ViewIds.Lb);
        footerText = findViewById(ViewIds.Pb);
        countView2 = findViewById(ViewIds.u3);
        headerSubtitleTwo = findViewById(ViewIds.v3);
        dateView = findViewById(ViewIds.N9);
        headerSubtitleThree = findViewById(ViewIds.Q9);
        headerText = findViewById(ViewIds.l7);
        errorText = findViewById(ViewIds.m7);
        countText = findViewById(ViewIds.f);
        footerText2 = findViewById(ViewIds.h);
        View listingsButton = findViewById(ViewIds.v7);
        listingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSideMenu();
            }
        });
        listView = findViewById(ViewIds.g);
        listAdapter = new ItemAdapter();
        listView.setAdapter(listAdapter);
        cardView = findViewById(ViewIds.G7);
        emptyStateLayout = findViewById(ViewIds.Y4);
        TextView noneLbl = findViewById(ViewIds.Qc);
        noneLbl.setTypeface(AppState.mainTypeface);
        noneLbl = findViewById(ViewIds.bc);
        noneLbl.setTypeface(AppState.mainTypeface);

        countView.setTypeface(AppState.mainTypeface);
        headerText.setTypeface(AppState.altTypeface);
        countText.setTypeface(AppState.altTypeface);
        countView2.setTypeface(AppState.altTypeface);
        dateView.setTypeface(AppState.mainTypeface);
        noneLbl = findViewById(ViewIds.Z4);
        noneLbl.setTypeface(AppState.mainTypeface);

        Button noneBtn = findViewById(ViewIds.Dc);
        noneBtn.setTypeface(AppState.mainTypeface);

        noneLbl = findViewById(ViewIds.M4);
        noneLbl.setTypeface(AppState.mainTypeface);
        noneLbl = findViewById(ViewIds.O8);
        noneLbl.setTypeface(AppState.mainTypeface);

        noneLbl = findViewById(ViewIds.e6);
        noneLbl.setTypeface(AppState.mainTypeface);
        noneLbl = findViewById(ViewIds.a5);
        noneLbl.setTypeface(AppState.mainTypeface);

        noneLbl = findViewById(ViewIds.s1);
        noneLbl.setTypeface(AppState.mainTypeface);
        noneLbl = findViewById(ViewIds.d1);
        noneLbl.setTypeface(AppState.mainTypeface);
        noneLbl = findViewById(ViewIds.A3);
        noneLbl.setTypeface(AppState.mainTypeface);

        View closeButton = findViewById(ViewIds.o6);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(-1);
            }
        });
        closeButton = findViewById(ViewIds.z3);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOverlay();
            }
        });
        closeButton = findViewById(ViewIds.w3);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOverlay();
            }
        });
        closeButton = findViewById(ViewIds.c1);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategory(-1);
            }
        });
        Button retryButton = findViewById(ViewIds.pd);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollListToTop();
            }
        });
        retryButton = findViewById(ViewIds.T0);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the search resets the list scroll, empties the box, hides the clear
                // button and drops focus. Only then is the search flag turned off, scroll
                // positions restored and listings reloaded.
                recyclerView.scrollTo(0, 0);
                EditText search = findViewById(ViewIds.cd);
                search.setText("");
                findViewById(ViewIds.X0).setVisibility(View.GONE);
                search.clearFocus();
                AppState.searchActive = false;
                restoreScrollPositions();
                reloadListings();
            }
        });
        noneLbl = findViewById(ViewIds.m2);
        noneLbl.setTypeface(AppState.mainTypeface);
        retryButton = findViewById(ViewIds.t2);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingsDialog();
            }
        });
        retryButton = findViewById(ViewIds.C2);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.launchScreen(MainScreen_Integrated.this, 1705, "");
            }
        });
        retryButton = findViewById(ViewIds.u2);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertScreen("");
            }
        });
        retryButton = findViewById(ViewIds.N8);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoAlert();
            }
        });
        retryButton = findViewById(ViewIds.Td);
        retryButton.setTypeface(AppState.mainTypeface);
        retryButton = findViewById(ViewIds.Ud);
        retryButton.setTypeface(AppState.mainTypeface);
        retryButton = findViewById(ViewIds.Vd);
        retryButton.setTypeface(AppState.mainTypeface);
        // The three view mode buttons got their typeface above and get their mode here: Td list,
        // Ud grid, Vd map.
        retryButton = findViewById(ViewIds.Td);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode(ViewMode.LIST_VIEW);
            }
        });
        retryButton = findViewById(ViewIds.Ud);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode(ViewMode.GRID_VIEW);
            }
        });
        retryButton = findViewById(ViewIds.Vd);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode(ViewMode.MAP_VIEW);
            }
        });
        setupSearchBox();
        EditText edit = findViewById(ViewIds.cd);
        edit.setTypeface(AppState.inputTypeface);
        retryButton = findViewById(ViewIds.X0);
        retryButton.setTypeface(AppState.mainTypeface);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchText();
            }
        });
        retryButton = findViewById(ViewIds.Fb);
        retryButton.setTypeface(AppState.altTypeface);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSearch();
            }
        });
        retryButton = findViewById(ViewIds.x3);
        retryButton.setTypeface(AppState.mainTypeface);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOverlay();
            }
        });
        // The refresh spinner alternates between ColorIds.d and white.
        swipeRefresh = findViewById(ViewIds.Rc);
        swipeRefresh.setColorSchemeResources(ColorIds.d,
                android.R.color.white,
                ColorIds.d,
                android.R.color.white);
        swipeRefresh.setOnRefreshListener(new
                                                  SwipeRefreshLayout.OnRefreshListener() {
                                                      @Override
                                                      public void onRefresh() {
                                                          // A pull to refresh runs reloadListings,
                                                          // refreshAccountData2(true) and
                                                          // refreshListings(false), in that order.
                                                          reloadListings();
                                                          refreshAccountData2(true);
                                                          refreshListings(false);
                                                      }
                                                  });
        RelativeLayout bottomPanel = findViewById(ViewIds.I7);
        RelativeLayout contentLayout2 = findViewById(ViewIds.vc);
        CardView cardViewTwo = findViewById(ViewIds.wc);
        recyclerView = findViewById(ViewIds.ob);
        headerLayout = findViewById(ViewIds.e0);
        contentLayout = findViewById(ViewIds.qd);
        contentLayout2s = findViewById(ViewIds.U0);
        footerLayout = findViewById(ViewIds.pb);
        recyclerView.l(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                // scrollPosition holds the latest scroll state passed in here, not a position in
                // the list.
                scrollPosition = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onListScrolled(recyclerView, dx, dy);
            }
        });
        topRecycler = findViewById(ViewIds.r6);
        firstLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        topRecycler.setLayoutManager(firstLayoutManager);
        categoryAdapter = new ExtraListAdapter();
        topRecycler.setAdapter(categoryAdapter);
        bottomRecycler = findViewById(ViewIds.b1);
        bottomLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        bottomRecycler.setLayoutManager(bottomLayoutManager);
        bottomListAdapter = new GridAdapter2();
        bottomRecycler.setAdapter(bottomListAdapter);
        gridRecycler = findViewById(ViewIds.yc);
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        gridRecycler.setLayoutManager(linearLayoutManager);
        combinedAdapter = new CombinedListAdapter();
        gridRecycler.setAdapter(combinedAdapter);
        // The 4 dp gap is converted to pixels first, because item offsets are measured in pixels.
        gridRecycler.h(new SpacingDecoration(AppState.dpToPx(4.0F)));
        cardRecycler = findViewById(ViewIds.Q7);
        gridLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        cardRecycler.setLayoutManager(gridLayoutManager);
        interestAdapter = new ListingAdapter();
        cardRecycler.setAdapter(interestAdapter);
        cardRecycler.h(new SpacingDecoration(AppState.dpToPx(4.0F)));
        setupList(false);
        overlayLayout = findViewById(ViewIds.Tb);
        overlayLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animateDrawer(false);
            }
        });

        // The overlay starts hidden. A tap on it calls animateDrawer(false), the counterpart of
        // the menu button's animateDrawer(true) below.
        overlayLayout.setVisibility(View.INVISIBLE);
        Button menuBtm = findViewById(ViewIds.d7);
        menuBtm.setTypeface(AppState.mainTypeface);
        View menuBtn = findViewById(ViewIds.d7);
        menuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animateDrawer(true);
            }
        });
        loadVersionInfo();
        placeholderDrawable = getResources().getDrawable(DrawableIds.k);
        updateTabColors(-1);
        // The broadcast action is the package name followed by the suffix, so a package
        // org.sample.app sends org.sample.app.ACTIVATE_SEARCH_AGENTS. Receivers have to match that
        // full string.
        Intent intent = new Intent();
        intent.setAction(this.getPackageName() + ACTION_ACTIVATE_SEARCH_AGENTS);
        this.sendBroadcast(intent);
        // The default location, region and category are set before the search flag is cleared and
        // the listings are reloaded.
        currentCategory = new ListingInfo(defaultLocation(), "", AppState.defaultRegion, AppState.defaultCategory);
        AppState.searchActive = false;
        restoreScrollPositions();
        reloadListings();
        // busy is cleared before openSavedSearches runs, so setting the flag once opens saved
        // searches only once.
        if (busy) {
            busy = false;
            openSavedSearches();
        }
        findViewById(ViewIds.Q4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProfileClicked();
            }
        });
        retryButton = findViewById(ViewIds.Dc);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireSignInForStory();
            }
        });
    }

    /**
     * Builds a map marker at the given position with the icon from DrawableIds.J. googleMap has to
     * be set before this is called.
     */
    private Marker createMarker(LatLng latLng,
                                int userId, boolean vibrate) {
        MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inMutable = true;
        Bitmap originalBitmap = BitmapFactory.decodeResource(
                getResources(), DrawableIds.J, opts);

        // If the resource fails to decode, the marker keeps the map's default icon. The decoded
        // bitmap is recycled once its descriptor has been built.
        if (null != originalBitmap) {
            options.icon(BitmapDescriptorFactory.fromBitmap(originalBitmap));
            originalBitmap.recycle();
        }
        Marker marker = googleMap.addMarker(options);
        // Only markers created with vibrate set are animated.
        if (vibrate) {
            animateMarker(marker);
        }
        return marker;
    }

    private void updateProfileTitle() {
        // This label stays when there is no account, when the user id is null or empty, or when
        // the display name or the derived name is empty.
        String welcome = "My Profile";

        if (AppState.account != null) {
            if (null != AppState.account.userId &&
                    !"".equals(AppState.account.userId) &&
                    !"".equals(AppState.account.getDisplayName())) {
                String firstName = g.a.a.b.f.a_2.a(AppState.account.getDisplayName());
                if (!"".equals(firstName)) {
                    welcome = firstName;
                }
            }
        }

        TextView profileTitle = findViewById(ViewIds.P4);
        profileTitle.setText(welcome);
    }

    private void resetFilterState() {
        AppState.currentSearchMode = AppState.defaultSearchMode;
        AppState.currentSearchMode = AppState.resetSearchMode;
    }

    private void showSelectedImage() {
        // A negative or out of range selectedIndex2 leaves the screen unchanged.
        if (selectedIndex2 >= 0 && selectedIndex2 < listings.size()) {
            Listing listing = listings.get(selectedIndex2);
            RelativeLayout itemView = findViewById(ViewIds.r5);
            itemView.setVisibility(View.VISIBLE);

            if (itemView.getVisibility() == View.VISIBLE) {
                View itemBuffer = itemView.findViewWithTag("item_view");
                if (null != itemBuffer) {
                    String imageUrl = listing.imageUrl;
                    // The image is shown only when its URL is already in bitmapCache; nothing is
                    // fetched here. The overlay is hidden only in that case.
                    if (bitmapCache.containsKey(imageUrl)) {
                        ((ImageView) itemView.findViewById(ViewIds.V4))
                                .setImageBitmap(bitmapCache.get(imageUrl));
                        hideTranslateOverlay();
                    }
                }
            }
        }
    }

    // Places a marker at a small random offset from the given point and widens the map area when it falls outside.
    private void addRandomMarker(int id, double mlatitude, double mlongitude) {
        // The offset radius is 0.05 times a factor in [0.2, 0.5), so each marker lands between
        // 0.01 and just under 0.025 degrees from the given point, at a uniformly random bearing.
        double newRadius = 0.05 * (0.2 + Math.random() * 0.3);
        double angle = Math.random() * 360;
        double newLatitude = mlatitude + newRadius * Math.cos(Math.toRadians(angle));
        double newLongitude = mlongitude + newRadius * Math.sin(Math.toRadians(angle));
        LatLng randomLatLng = new LatLng(newLatitude, newLongitude);
        String uid = "" + id;
        // A marker is created only once per id. Later calls for the same id still run the bounds
        // check below.
        if (!markerMap.containsKey(uid)) {
            Marker marker = createMarker(randomLatLng, id, true);
            marker.f("" + id);

            if (null != marker) {
                markerMap.put(uid, marker);
            }
        }

        double latDiff = Math.abs(newLatitude - latitude);
        double lonDiff = Math.abs(newLongitude - longitude2);

        // The span needed to show the marker is twice its distance from the centre plus 15
        // percent. For example, a 0.02 degree latitude offset gives 0.02 * 1.15 * 2 = 0.046.
        double latitudeBuffer = latDiff * 1.15 * 2;
        double longitudeBuffer = lonDiff * 1.15 * 2;

        // The view is only ever widened here. Each span is raised to at least the current one, so
        // a marker already inside the area leaves the map where it is.
        if (latitudeBuffer > accuracy ||
                longitudeBuffer > longitude3) {

            latitudeBuffer = latitudeBuffer > accuracy ? latitudeBuffer : accuracy;

            longitudeBuffer = longitudeBuffer > longitude3 ? longitudeBuffer : longitude3;

            zoomToBounds(latitude,
                    longitude2,
                    latitudeBuffer,
                    longitudeBuffer, true, false);
        }
    }

    private void updateProgressVisibility() {
        // The Z5 row is visible only while hasMorePages is true.
        if (hasMorePages) {
            RelativeLayout X2 = findViewById(ViewIds.Z5);
            X2.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout X2 = findViewById(ViewIds.Z5);
            X2.setVisibility(View.GONE);
        }

        // On every call the text is shown and the progress bar hidden, whatever hasMorePages is.
        TextView progressText = findViewById(ViewIds.a6);
        progressText.setVisibility(View.VISIBLE);
        ProgressBar progressBar3 = findViewById(ViewIds.b6);
        progressBar3.setVisibility(View.INVISIBLE);
    }
}
