package talmelia.pro.library;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Rect;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import talmelia.pro.library.commons.ActivityCallbacks;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.ListingInfo;
import talmelia.pro.library.model.Listing;

import support.local.broadcast.LocalBroadcaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainScreen_Integrated extends FragmentActivity implements View.OnClickListener,
		LocationListener, ActivityCallbacks, com.google.android.gms.maps.e_2 {
	ResultsAdapter resultsAdapter; // recycler view adapter
	TextView tabLabel1; // first tab label
	RelativeLayout contentLayout; // header that scrolls with the list
	TextView tabLabel2; // second tab label
	RelativeLayout bottomPanel; // header shown once the list is scrolled
	TextView tabLabel3; // third tab label
	TextView tabLabel4; // fourth tab label
	TextView tabLabel5; // fifth tab label
	TextView tabCaption1; // first tab caption, fades when collapsing
	TextView tabCaption2; // second tab caption
	TextView tabCaption3; // third tab caption
	TextView tabCaption4; // fourth tab caption
	TextView tabCaption5; // fifth tab caption
	RelativeLayout headerLayout; // tab bar container
	LinearLayoutManager listLayoutManager; // layout manager for list view
	String currentQuery;
	StaggeredGridLayoutManager gridLayoutManager; // layout manager for grid view
	private long lastRequestTime = 0L; // time of the last scroll event
	private boolean flagDone = false; // whether the delayed refresh has been scheduled
	private int selectedIndex2 = -1;
	HashMap<Integer, ImageState> imageStates = new HashMap<>(); // track image loading state
	int columnCount = 1; // number of columns in grid
	float currentVisibility = 1.0f; // current header visibility (0.0 to 1.0)
	private boolean isLoading;
	ListingInfo currentCategory; // current channel object
	long animDuration; // refresh interval for stories, in seconds
	long hideDelay; // refresh interval for listings, in seconds
	ViewMode viewMode;
	ArrayList<Listing> listings; // full dataset
	int scrollPosition;
	int headerHeight; // measured header height in pixels
	int gridCount;
	int categoryIndex;
	int displayedCount; // scroll distance over which the overlay fades
	private boolean isLoadingInitial;
	double latitude;
	double longitude2;
	double accuracy;
	double longitude3;
	Toast toast; // toast for user feedback
	private BroadcastReceiver connectivityReceiver;
	TranslateAnimation slideAnimation; // cached bottom sheet animation

	// view mode enumeration for list, grid, and map views
	private enum ViewMode {
		LIST_VIEW, // list view: single column
		GRID_VIEW, // grid view: multiple columns
		MAP_VIEW // map view: location map
	}

	// image loading states
	private enum ImageState {
		NEEDED, // image load needed but not started
		LOADING, // image currently loading
		AVAILABLE, // image successfully loaded
		FAILED // image load failed
	}

	// panel visibility state for search overlay
	enum PanelVisibility {
		SHOW, // show search panel
		HIDE // hide search panel
	}

	// open listing at given position
	private void openListing(int listingId) {
		if (listings == null) {
			return;
		}
		if (listingId < 0 || listingId >= listings.size()) {
			return;
		}
		// get the listing from dataset
		Listing listing = listings.get(listingId);
		if (listing == null || listing.url.length() == 0) {
			return;
		}
		boolean isCached = isCached(listing.url);
		// open listing in detail view
		AppActions.openPosting(
				listing.url, this, isCached, true);
		// notify adapter of the change
		resultsAdapter.m(listingId);
	}

	// refresh listings if stale or forced
	private void refreshListings(boolean isForced) {
		// get current time
		long getTime = AppState.now();
		if (isForced || getTime - AppState.lastListingsFetch > hideDelay) {
			new NewsTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// handle scroll events for header and search visibility
	private void onListScrolled(RecyclerView recyclerView, int dx,
			int dy) {
		// reset loading flag
		isLoading = false;
		// get vertical scroll offset
		int vScrolled = recyclerView.computeVerticalScrollOffset();
		// get first visible positions
		int[] firstVisibleItems = gridLayoutManager
				.q2(null);
		// calculate scroll offset for header
		int scrollOffset = (int) ((headerHeight - vScrolled));
		// check if at top of scrollable area
		boolean proxyParent_atTop = scrollOffset > 0
				&& (firstVisibleItems.length <= 0 || firstVisibleItems[0] <= 0);
		if (proxyParent_atTop) {
			contentLayout
					.setVisibility(View.VISIBLE);
			bottomPanel
					.setVisibility(View.GONE);
			if (viewMode != ViewMode.MAP_VIEW) {
				int offset = (vScrolled);
				// get layout params for container
				RelativeLayout.LayoutParams contentCrap = ((RelativeLayout.LayoutParams) contentLayout
						.getLayoutParams());
				// move header up with the scrolled content
				contentCrap.setMargins(0,
						-1 * offset, 0, 0);
				contentLayout
						.setLayoutParams((contentCrap));
			}
		} else {
			contentLayout
					.setVisibility(View.GONE);
			bottomPanel
					.setVisibility(View.VISIBLE);
		}
		// check if scrolling up
		if (dy < 0) {
			// display search panel with animation
			showSearchPanel();
		}
		float f = 1.0f;
		if (dy < 0) {
			// make overlay fully visible when scrolling up
			setOverlayAlpha(1.0f, true);
		} else {
			// check if past the fade threshold
			if (vScrolled > displayedCount) {
				// reduce alpha based on scroll distance
				float faded = currentVisibility
						+ ((float) (dy * -1.0f))
								/ ((float) displayedCount);
				if (faded < 0) {
					faded = (0f);
				}
				if (!(faded > 1)) {
					f = faded;
				}
			}
			// update overlay alpha
			setOverlayAlpha(f, false);
		}
		// get first and last visible positions
		int[] range = getVisiblePositionRange();
		int proxyParent_first = range[0];
		int proxyParent_last = range[1];
		// load images for nearby items above/below
		if (proxyParent_last >= proxyParent_first) {
			int grute_value3 = columnCount
					* 3;
			int res3 = proxyParent_first - grute_value3;
			int grute_value4 = columnCount
					* 3;
			int res4 = proxyParent_last + grute_value4;
			for (int i = res3; i <= res4; i++) {
				if (imageStates.containsKey(i)
						&& imageStates.get(i) == ImageState.NEEDED
						&& selectedIndex2 == 0) {
					loadAdAt(i);
				}
			}
		}
		lastRequestTime = AppState.now();
		if (!flagDone) {
			flagDone = true;
			new Handler(Looper.getMainLooper())
					.postDelayed(new Runnable() {
						@Override
						public void run() {
							throttledRefresh();
						}
					}, 5000);
		}
	}

	// record user session for analytics
	private void recordSession(boolean isRecord) {
		// get current time in seconds
		int getTime = (int) (System.currentTimeMillis() / 1000L);
		// record at most once per 15 minutes unless forced
		if (isRecord || AppState.lastSessionTime < (getTime - (15 * 60))) {
			// update last session time
			AppState.lastSessionTime = getTime;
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
	private void refreshAccount() {
		// check if account is valid
		if (AppState.account == null
				|| AppState.account.token.length() == 0
				|| AppState.account.status != 1) {
			// clear profile image if invalid
			setProfileImage(null);
			return;
		}
		// get current time
		long getTime = AppState.now();
		// check if account data is stale
		if (getTime - AppState.lastAccountCheck > 60) {
			// update last check time
			AppState.lastAccountCheck = getTime;
			new AdImageTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// apply user's search text to filter listings
	final void applySearchText() {
		// hide the search panel
		setPanelVisibility(PanelVisibility.HIDE);
		animateCardIn();
		AppActions.hideSoftInput(this);
		// initialize search query variable
		AppState.searchQuery = "";
		// get search input field
		EditText inputSearch = findViewById(ViewIds.searchInput);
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
				saveRecentLocations();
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
				? AppState.selection.searchCategory.name
				: AppState.searchQuery;
		// send broadcast to record search event
		Intent intent = new Intent(
				"recordEvent").putExtra(
						"eventType", "0");
		LocalBroadcaster.getInstance(this).sendBroadcast(intent);
		AppState.useSavedSearch = false;
		restoreScrollPositions();
		// reload listings with new query
		reloadListings();
	}

	// fetch config if missing or older than two days
	private void fetchConfig() {
		AppActions.loadConfigState(this);
		// get current time in seconds
		int getTime = (int) (System
				.currentTimeMillis() / 1000L);
		int delta = getTime - AppState.lastConfigFetch;
		// check if config needs refresh
		if (AppState.cachedConfig == null
				|| AppState.cachedConfig.length() == 0
				|| AppState.cachedConfigKey.length() == 0
				|| delta > (2 * 24 * 60 * 60)) {
			// update last check time
			AppState.lastConfigFetch = getTime;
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
	private void refreshAccountData2(boolean isForced) {
		// get current time
		long getTime = AppState.now();
		if (isForced || getTime - AppState.lastStoriesFetch > animDuration) {
			new StoriesTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
			// read status needs a logged-in account
			if (!"".equals(AppState.account.token)
					&& !"".equals(AppState.account.userId)) {
				new ReadCheckTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	// get display title for the current channel or search
	private String getCurrentLocationName() {
		String s;
		// check if using a saved channel
		if (AppState.useSavedSearch) {
			s = AppState.formatChannelTitle(
					currentCategory.categoryCode,
					currentCategory.title);
		} else {
			s = AppState.selection.searchCategory.name;
		}
		return s;
	}

	// check if currently displaying map view
	private boolean isMapMode() {
		if (selectedIndex2 == -1) {
			return false;
		} else // return true if view mode is map
		{
			return viewMode == ViewMode.MAP_VIEW;
		}
	}

	// refresh if older than 30 minutes
	private void refreshLocationsIfStale() {
		// get current time
		long getTime = AppState.now();
		if (getTime - AppState.lastInitFetch > (30 * 60)) {
			new InitTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	// get category code for current selection
	private String getCategoryCode() {
		String s;
		// check if using a saved channel
		if (AppState.useSavedSearch) {
			if (currentCategory != null) {
				s = currentCategory.categoryCode;
			} else {
				s = "sss";
			}
		} else if (AppState.selection != null
				&& AppState.selection.category != null) {
			// use dropdown category code
			s = AppState.selection.category.code;
		} else {
			s = "sss";
		}
		// ensure valid non-empty code returned
		if (s == null || "".equals(s)) {
			s = "sss";
		}
		return s;
	}

	// start the hourly background check for a logged-in account
	private void fetchCategoriesIfStale() {
		// check if account is valid
		if (AppState.account.token.length() == 0
				|| AppState.account.credential.length() == 0) {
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
	private void onCategorySelected(int category) {
		// check which category tab was selected
		if (category == ViewIds.tabForSale) {
			AppState.selection.category.name = "All For Sale";
			AppState.selection.category.code = "sss";
		} else if (category == ViewIds.tabDating) {
			AppState.selection.category.name = "All Dating";
			AppState.selection.category.code = "ppp";
		} else if (category == ViewIds.tabJobs) {
			AppState.selection.category.name = "All Jobs";
			AppState.selection.category.code = "jjj";
		} else if (category == ViewIds.tabHousing) {
			AppState.selection.category.name = "All Housing";
			AppState.selection.category.code = "hhh";
		} else if (category == ViewIds.tabCommunity) {
			AppState.selection.category.name = "All Community";
			AppState.selection.category.code = "ccc";
		} else if (category == ViewIds.tabServices) {
			AppState.selection.category.name = "All Services";
			AppState.selection.category.code = "bbb";
		} else {
			// unknown category
			return;
		}
		// search category follows the selected category
		AppState.selection.searchCategory.name = AppState.selection.category.name;
		AppState.selection.searchCategory.code = AppState.selection.category.code;
		// dating uses its own search category
		if ("ppp".equals(AppState.selection.category.code)) {
			AppState.selection.searchCategory.name = "Dating Search";
			AppState.selection.searchCategory.code = "dtp";
		}
		updateLocationText();
		AppActions.storeSelection(this);
		AppState.useSavedSearch = false;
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
		headerLayout.getLayoutParams().height = height;
		headerLayout.requestLayout();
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
				caption = tabCaption3;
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
		if (AppState.account.token.length() != 0
				&& AppState.account.credential.length() != 0) {
			if (AppState.cachedUserId.length() == 0
					|| !AppState.account.userId.equals(AppState.cachedUserId)) {
				AppActions.clearCache();
				AppActions.saveState(this);
			}
			long now = System.currentTimeMillis() / 1000L;
			if (now - AppState.lastAccountSync > 86400L) {
				AppState.lastAccountSync = now;
				new AccountSyncTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	public abstract class DebouncedClickListener implements
			View.OnClickListener {
		private Timer pendingTimer; // timer for delayed single click execution
		long lastClickTime = 0; // timestamp of last click

		// handle double click when detected
		public abstract void onDoubleClick(View v);

		// handle single click after debounce delay
		public abstract void onSingleClick(View v);

		@Override
		public void onClick(View v) {
			// get current time
			long clickTime = System.currentTimeMillis();
			// check if second click occurred quickly enough
			if (clickTime - lastClickTime < 300) {
				// cancel pending single click action
				if (pendingTimer != null) {
					pendingTimer.cancel();
					pendingTimer.purge();
				}
				onDoubleClick(v);
			} else {
				// create handler for ui thread execution
				final Handler handler = new Handler();
				// create runnable to execute single click
				final Runnable singleClickRunnable = new Runnable() {
					@Override
					public void run() {
						onSingleClick(v);
					}
				};
				// create timer task to run single click after delay
				TimerTask doSingleClick = new TimerTask() {
					@Override
					public void run() {
						handler.post(singleClickRunnable);
					}
				};
				// schedule single click after delay to allow double click detection
				pendingTimer = new Timer();
				pendingTimer.schedule(doSingleClick,
						300);
			}
			// update last click time
			lastClickTime = clickTime;
		}
	}

	// decoration that adds spacing to the right of each item
	public class SpacingDecoration extends
			RecyclerView.ItemDecoration {
		private int spacing; // spacing in pixels

		public SpacingDecoration(int spacing) {
			this.spacing = spacing;
		}

		@Override
		public void getItemOffsets(
				Rect outRect,
				View view,
				RecyclerView parent,
				RecyclerView.State state) {
			outRect.right = spacing;
		}
	}

	private class DelayedRefreshTask3 extends
			AsyncTask<Void, Void, Void> {
		@Override
		public Void doInBackground(Void... voids) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				// ignore sleep interruption
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			refreshVisibleRows();
		}
	}

	// view holder for a row with a title and a secondary text
	public class CategoryViewHolder extends
			RecyclerView.ViewHolder {
		TextView titleText; // title text view
		RelativeLayout rowContainer; // row container layout
		TextView priceView; // secondary text view

		public CategoryViewHolder(View row) {
			super(row);
			// initialize views
			titleText = (TextView) row
					.findViewById(ViewIds.itemTitle);
			rowContainer = (RelativeLayout) row
					.findViewById(ViewIds.itemContainer);
			priceView = (TextView) row
					.findViewById(ViewIds.itemSubtitle);
			priceView.setTypeface(
					AppState.customTypeface);
		}
	}
}
