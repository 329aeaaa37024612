package talmelia.pro.library;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import talmelia.pro.library.account.ApiClient;
import talmelia.pro.library.account.BlockedUsers_cPro;
import talmelia.pro.library.account.Messaging;
import talmelia.pro.library.account.MyPostings_cPro;
import talmelia.pro.library.account.Wallet;
import talmelia.pro.library.commons.ActivityCallbacks;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.HttpUtil;
import talmelia.pro.library.commons.LocationHelper;
import talmelia.pro.library.v.Listing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainScreen_Integrated
        extends FragmentActivity
        implements View.OnClickListener, LocationListener, ActivityCallbacks, com.google.android.gms.maps.e_2 {
    ListView listView;
    ListResultsAdapter resultsAdapter;
    ArrayList<Listing> listings;
    private ArrayList<AsyncTask<?, ?, ?>> runningTasks;
    LocationHelper alertDialog2;
    private int requestId;
    TextView headerText;

    private boolean isLoading;
    private long lastAdTime = 0;

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView headerView;
        ImageView ivThumb;
        CardView card1;
        RelativeLayout loadingview;
        TextView bodyView;
        TextView categoryView;
        ProgressBar pb1;
        RelativeLayout badgeLayout;
        public ItemViewHolder(View itemView) {
            super(itemView);
            this.headerView = itemView.findViewById(ViewIds.itemHeader);
            this.categoryView = itemView.findViewById(ViewIds.itemCategory);
            this.bodyView = itemView.findViewById(ViewIds.itemBody);
            this.ivThumb = itemView.findViewById(ViewIds.itemThumb);
            this.pb1 = itemView.findViewById(ViewIds.itemProgress);
            this.loadingview = itemView.findViewById(ViewIds.itemLoading);
            this.card1 =  itemView.findViewById(ViewIds.itemCard);
            RelativeLayout container = itemView.findViewById(ViewIds.itemContainer);
            this.badgeLayout = itemView.findViewById(ViewIds.itemBadge);
            // Layouts without a body view are tolerated.
            if (this.bodyView != null) {
                this.bodyView.setTypeface(AppState.typeface);
            }
        }
    }



    ListingAdapter interestAdapter;

    public class ListingAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate( LayoutIds.carouselItem, parent, false);

            ItemViewHolder vh = new ItemViewHolder(itemView);
            itemView.setTag(vh);

            itemView.setOnClickListener(new DoubleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The holder is read from the tag when the click happens, so a recycled view
                    // reports its current position rather than the one at creation.
                    ItemViewHolder holder = (ItemViewHolder) itemView.getTag();
                    int position = holder.m();

                    openNews(position);
                }

                // Double clicks are deliberately ignored.
                @Override
                public void onDoubleClick(View v) {

                }
            });

            return vh;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            holder.L(false);
            bindCarouselItem(position, holder);
        }

        @Override
        public int getItemCount() {
            // The item count follows AppState.carouselItems, which must change together with
            // notifications to this adapter.
            return AppState.carouselItems.size();
        }
    }

    RecyclerView recyclerView;
    StaggeredGridLayoutManager gridLayoutManager2;
    boolean busy = false;

    enum ImageState2 {
        IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE, IMG_FAILED
    }

    private com.google.android.gms.ads.l interstitialAd2 = null;
    CardView cardView;
    int cachedCount;
    int columnCount = 1;
    RelativeLayout overlayLayout;
    CategoryPair adapter;
    String currentQuery;

    int cardWidth;
    private HashMap<Integer, Boolean> expandedStates = new HashMap<Integer, Boolean>();
    private HashMap<Integer, Boolean> completedPages = new HashMap<Integer, Boolean>();
    private ArrayList<Integer> pendingPages = new ArrayList<Integer>();
    int cardsPerRow;
    Toast toast;
    int selectedIndex2;
    int categoryIndex;
    int displayedCount;
    Drawable placeholderDrawable;

    enum PanelVisibility {
        SHOW, HIDE
    }

    private void selectItem(int index) {
        AppState.hideKeyboard(this);
        setPanelVisibility(PanelVisibility.HIDE);
        int count = getOptionCount();
        // Picking the already selected entry is a no-op, unless there are no options or the index
        // is -1. altMode decides which selection slot is compared and written.
        if ((index == ((AppState.altMode ? AppState.altSelectedIndex : AppState.selectedIndex))) && (count > 0) && index != -1) return;

        if (index >= 0 && index < count) {
            if (!AppState.altMode) {
                AppState.selectedIndex = index;
            } else {
                AppState.altSelectedIndex = index;
            }
            restoreScrollPositions();
            reloadListings();
        } else {
            // Any out-of-range index, including -1, falls through to the city selector.
            openCitySelector();
        }
    }

    boolean filtersChanged2;
    LinkedHashMap<String, Bitmap> bitmapCache;
    int cardHeight;

    boolean geocoding;
    boolean hasNewMessages;

    private void setupSearchBox() {
        final EditText searchInput = findViewById(ViewIds.searchInput);
        searchInput.setText(AppState.searchText);

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_UP)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findViewById(ViewIds.searchInput).getWindowToken(), 0);
                    // filtersChanged is cleared before applySearchText runs. The keyboard is
                    // hidden on ENTER key-up only, so the key-down does not trigger it twice.
                    filtersChanged = false;
                    applySearchText();
                    return true;
                }return false;
            }
        });
        final RelativeLayout root = findViewById(ViewIds.mainContent);
        searchInput.setOnFocusChangeListener(new MainScreen_Integrated$SearchFocusListener(this, searchInput));
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String newText = s.toString();
                // The stored search text never contains the broken bar or a backslash; both become
                // "|".
                newText = newText.replace("\u00a6", "|").replace("\\", "|");
                AppState.searchText = newText;
                findViewById(ViewIds.clearSearch).setVisibility(
                        AppState.searchText.length() > 0 ? View.VISIBLE : View.GONE);
            }

            public void beforeTextChanged(CharSequence s, int st, int c,
                                          int a) {
            }

            public void onTextChanged(CharSequence s, int st, int b,
                                      int c) {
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
                cardView.setVisibility(
                        AppState.unreadConversations.size() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    private void setupList(boolean restoringScrollPos) {
        if (!restoringScrollPos) updateMapViewState(false);

        gridLayoutManager2 = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(gridLayoutManager2);
        resultsAdapter = new ListResultsAdapter();
        recyclerView.setAdapter(resultsAdapter);
        recyclerView.setItemViewCacheSize(0);
        // Side padding is applied only in multi-column mode.
        recyclerView.setPadding(columnCount > 1 ? cachedCount : 0, 0,
                columnCount > 1 ? cachedCount : 0, 0);

        scrollListToTop();
        // A zero scroll is simulated so visibility work runs for the first screen without user
        // scrolling.
        onListScrolled(recyclerView, 0, 0);

        // Categories dtp, dtc and dtj are titled PROFILES, and all others LISTINGS.
        String title = (!AppState.currentSearch.category.code.equals("dtp")
                && !AppState.currentSearch.category.code.equals("dtc")
                && !AppState.currentSearch.category.code.equals("dtj"))
                ? "LISTINGS"
                : "PROFILES";
        ((TextView) findViewById(ViewIds.resultsTitle)).setText(title);
    }

    private void openItem(int position) {
        if (position >= 0 && position < listings.size())
            selectListing(position);



    }

    private void startLoading() {
        RelativeLayout overlay = findViewById(ViewIds.loadingOverlay);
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
        pendingPages.add(resultIndex);
        // Guards the division by columnCount below.
        if (columnCount < 1) return;
        boolean needsUpdate = false;
        while (!pendingPages.isEmpty()) {
            int index = pendingPages.remove(0);
            int page = index / columnCount;
            // -1 means the index has no recorded state, 0 means its row was fully expanded, and 1
            // means it was not.
            int oldState = completedPages.containsKey(index)
                    ? (completedPages.get(index) ? 0 : 1)
                    : -1;
            int start = page * columnCount;
            int end = start + columnCount - 1;
            if (end >= listings.size()) end = listings.size() - 1;
            // A row clipped to nothing (start past the last listing) never counts as visible.
            boolean visible = start <= end;
            for (int i = start; i <= end && visible; i++)
                visible = expandedStates.containsKey(i) && expandedStates.get(i);
            for (int i = start; i <= end; i++) completedPages.put(i, visible);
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
    private void showMarkerDetails(com.google.android.gms.maps.model.c_2 pointer) {
        // The marker tag is parsed as a listing index. Unparsable or negative tags give -1 and are
        // rejected.
        int index = AppState.parseInt(pointer.b().toString(), -1, -1, Integer.MAX_VALUE);
        if (index < 0 || index >= listings.size()) return;

        // Earlier highlights are reset before this marker is highlighted, so at most one shown
        // marker carries the highlight icon from here.
        clearMarkerSelection();
        pointer.d(BitmapDescriptorFactory
                .fromResource(DrawableIds.temp_listing));
        filterLabels.put(index + "", "1");
        selectedIndex2 = index;
        Listing current = listings.get(index);

        RelativeLayout container = findViewById(ViewIds.markerDetails);
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        container.setAlpha(1f);
        View view = getLayoutInflater().inflate(
                LayoutIds.listingItem, null, false);
        view.setTag("item_view");
        container.addView(view);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openItem(index);
            }
        });
        container.findViewById(ViewIds.itemTopBar)
                .setVisibility(View.GONE);
        container.findViewById(ViewIds.itemActionBar).setVisibility(View.GONE);
        container.findViewById(ViewIds.itemExtras)
                .setVisibility(View.GONE);
        container.findViewById(ViewIds.itemMarkerIcon)
                .setVisibility(View.GONE);

        String info = current.price.toString().trim();
        // The price is cut to 25 characters before wrapping, and an empty price hides the field.
        if (info.length() > 0)
            info = "<font color='#aaaaaa'>$"
                    + info.substring(0, Math.min(25, info.length()))
                    + "</font>";

        ((TextView) container.findViewById(ViewIds.itemPrice))
                .setText(AppState.fromHtml(info));

        if (info.length() == 0) ((TextView) container.findViewById(ViewIds.itemPrice)).setVisibility(View.GONE);
        else ((TextView) container.findViewById(ViewIds.itemPrice)).setVisibility(View.VISIBLE);
        ((TextView) container.findViewById(ViewIds.itemDetails))
                .setText("");
        String mobileLabel = current.location;
        ((TextView) container.findViewById(ViewIds.itemLocation))
                .setText(mobileLabel);
        String titleText = "<b><font color=#ba0000>"
                + g.a.a.b.d_2.a(current.title).replace("\\", "")
                + "</font></b><br>" + current.subtitle;
        Spanned s = AppState.fromHtml(titleText);
        ((TextView) container.findViewById(ViewIds.itemTitle))
                .setText(s);

        if (placeholderDrawable == null)
            placeholderDrawable = getResources().getDrawable(
                    DrawableIds.placeholder);

        ((ImageView) container.findViewById(ViewIds.itemImage))
                .setImageDrawable(placeholderDrawable);

        String urlKey = current.id;
        // Images are cached by listing id. Otherwise a download starts only once per listing: the
        // downloading and downloadFailed flags stop repeats.
        if (bitmapCache.containsKey(urlKey)) {
            ((ImageView) container.findViewById(ViewIds.itemImage))
                    .setImageBitmap(bitmapCache.get(urlKey));

        } else if (current.imageUrl.length() > 0
                && (!current.downloading && !current.downloadFailed)) {
            current.downloading = true;
            startShimmerAnimation();
            categoryIndex++;
            runningTasks.add(new ImageLoadTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, index, requestId));
        }
        hideTranslateOverlay();
    }

    boolean filtersChanged;
    HashMap<String, String> filterLabels;
    HashMap<String, com.google.android.gms.maps.model.c_2> markerMap;

    private void handleUnreadMessage(String convId) {
        // Needs at least five fields: field 1 is the conversation id and field 4 the recipient.
        // Only messages addressed to the signed-in user are counted.
        String[] parts = convId.split(AppState.fieldSeparator);
        if (parts.length < 5) return;
        String id = parts[1];
        String recipient = parts[4];
        if (!"".equals(id) && recipient.equals(AppState.account.userId)) {
            AppState.unreadConversations.put(id, 1);

            Intent intent = new Intent("unreadConversationsUpdated");

            b.q.a.a_2.b(this).d(intent);
        }
    }

    private void openBlockedUsers() {
        Intent intent = new Intent(this, BlockedUsers_cPro.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 9028);
    }

    /**
     * cardsPerRow must be nonzero and no larger than the shorter screen side, or the integer
     * divisions below divide by zero.
     */
    private void computeCardWidth() {
        int cardSpacing = 5;
        int width = ((AppState.screenWidth < AppState.screenHeight) ? AppState.screenWidth
                : AppState.screenHeight)
                / (((AppState.screenWidth < AppState.screenHeight) ? AppState.screenWidth
                : AppState.screenHeight)
                / cardsPerRow)
                - cardSpacing * 3;
        cardWidth = AppState.dpToPx(width);

        // Whatever the arithmetic gives, the card is never narrower than 145dp.
        int minWidth = AppState.dpToPx(145.0F);
        if (cardWidth <= minWidth) cardWidth = minWidth;
    }

    private class MarkReadTask extends AsyncTask<String, Void, Void> {
        @Override
        public Void doInBackground(String... params) {
            // Nothing is sent while no user id is set.
            if (!"".equals(AppState.account.userId)) {
                String id = params[0];
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("u", AppState.account.userId);
                map.put("c", id);
                ApiClient
                        .request(
                                "POST",
                                "https://" + AppState.messagingHost
                                        + "/msg/mark_read.x", map, false);

            }
            return null;
        }

    }

    // Fetches the "pc" flag from the server and stores it.
    private class StatusCheckTask extends AsyncTask<Void, Void, String> {
        private StatusCheckTask() {
            new HashMap<>();
        }

        @Override
        public String doInBackground(Void... params) {
            String response = HttpUtil.get("https://" + AppState.dataHost + "/dt/cd.x?s="
                    + AppState.account.sessionId);
            boolean enabled;
            // Only responses starting with "pc:0" or "pc:1" change and save the flag. Anything
            // else leaves pcEnabled untouched, yet onStatusChecked still runs.
            if (response.startsWith("pc:0")) {
                enabled = false;
            } else {
                if (!response.startsWith("pc:1")) {
                    return "";
                }
                enabled = true;
            }
            AppState.pcEnabled = enabled;
            AppActions.saveState(MainScreen_Integrated.this);
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            onStatusChecked();
        }

        @Override
        public void onPreExecute() {}
    }

    private class DelayTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... params) {
            try {
                // An interrupted sleep is ignored. onDelayFinished still runs on the UI thread.
                Thread.sleep(100L);
            } catch (Exception e) {}
            return params[0];
        }

        @Override
        public void onPostExecute(String result) {
            onDelayFinished();
        }
    }

    /**
     * The drawer close animation takes 250ms, so the 300ms delay lets it finish before the item
     * opens.
     */
    private void scheduleItemOpen(final int position) {
        final int delayMillis = 300;
        animateDrawer(false);
        new Handler(Looper.getMainLooper()).postDelayed(new MainScreen_Integrated$DelayedItemOpen(this, position), delayMillis);
    }

    /**
     * Both events are broadcast before the review flow is requested, whatever its outcome.
     */
    private void requestReview() {
        b.q.a.a_2
                .b(this)
                .d(new Intent("recordEvent").putExtra("eventType", "19"));
        b.q.a.a_2
                .b(this)
                .d(new Intent("recordCoinAction").putExtra("actionCode",
                        "app"));
        final ReviewManager manager = ReviewManagerFactory.create(this);
        manager.requestReviewFlow().a(task -> launchReviewFlow(manager, task));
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
                if (name.equals(AppState.savedSearches.get(i).name)) uniqueFound = false;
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
     * Keys are copied to an array first because entries are removed from filterLabels inside the
     * loop. Keys with no marker in markerMap stay in filterLabels.
     */
    private void clearMarkerSelection() {
        Set<String> keySet = filterLabels.keySet();
        String[] keys = keySet.toArray(new String[keySet.size()]);
        for (String key : keys)
            if (markerMap.containsKey(key)) {
                markerMap.get(key).d(
                        BitmapDescriptorFactory
                                .fromResource(DrawableIds.just_listing_temp));
                filterLabels.remove(key);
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
            expandHeader();

        }
        if (open) showSearchPanel();

        final int width = overlayLayout.getWidth();

        final int winWidth = (int) (width * 0.65);

        float toX = open ? winWidth : 0;
        TranslateAnimation anim = new TranslateAnimation(0, toX, 0, 0);
        anim.setDuration(250);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                overlayLayout.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
                RelativeLayout accountLayout = findViewById(ViewIds.accountPanel);
                if (!open) {
                    ViewGroup.MarginLayoutParams lp6 = (ViewGroup.MarginLayoutParams) accountLayout.getLayoutParams();
                    // The margin is reset when closing starts, and the panel is hidden when
                    // closing ends.
                    lp6.setMargins(0, 0, 0, 0);
                    accountLayout.setLayoutParams(lp6);
                } else {
                    accountLayout.setVisibility(View.INVISIBLE);
                }
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                RelativeLayout accountLayout = findViewById(ViewIds.accountPanel);
                if (open) {
                    ViewGroup.MarginLayoutParams lp6 = (ViewGroup.MarginLayoutParams) ((RelativeLayout) findViewById(ViewIds.accountPanel)).getLayoutParams();
                    // The right margin leaves the account panel exactly the uncovered 65%. For
                    // example, width 1000 gives a 650 shift and a 350 margin.
                    lp6.setMargins(0, 0, width - winWidth, 0);
                    ((RelativeLayout) findViewById(ViewIds.accountPanel)).setLayoutParams(lp6);
                    accountLayout.setVisibility(View.VISIBLE);
                } else {
                    accountLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        findViewById(ViewIds.mainContent).startAnimation(anim);

        // The account is refreshed only when the drawer opens.
        if (open)
            refreshAccount();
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
        showPicker();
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
        if (resultIndex <= 0) return 0;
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
     * Expects "lat,lng". Any other number of parts is ignored, though hasNewMessages is still set.
     * Unparsable parts become 0.0.
     */
    private void saveLocation(String coords_str) {
        hasNewMessages = true;
        final String[] coords = coords_str.split(",");
        if (coords.length == 2) {
            double newLat = AppState.parseDouble(coords[0], 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
            double newLng = AppState.parseDouble(coords[1], 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);

            // Coordinates within 0.01 of zero on both axes get a distance of 100000, which forces
            // a fresh lookup below.
            double distDiff = Math.abs(newLat) > 0.01 || Math.abs(newLng) > 0.01
                    ? AppState.distance(
                    AppState.latitude, AppState.longitude, newLat, newLng)
                    : 100000.0;

            AppState.latitude = newLat;
            AppState.longitude = newLng;
            AppState.locationSource = 1;
            // A lookup runs when there is no place name yet or the move exceeds 5 in
            // AppState.distance units. The geocoding flag keeps a second lookup from starting
            // while one is in progress.
            if (("".equals(AppState.locationName) || distDiff > 5.0) && !geocoding) {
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
}
