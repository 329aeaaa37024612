package talmelia.pro.library;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.Task;

import talmelia.pro.library.account.ApiClient;
import talmelia.pro.library.commons.ActivityCallbacks;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.ImageItem;
import talmelia.pro.library.commons.ImageItem.ImageStatus;
import talmelia.pro.library.commons.ListingInfo;
import talmelia.pro.library.commons.NetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainScreen_Integrated extends FragmentActivity implements View.OnClickListener,
		LocationListener, ActivityCallbacks, com.google.android.gms.maps.e_2 {

	// ===== State =====
	private long lastRequestTime = 0; 
	boolean busy = false;
	private String lastQuery = ""; 
	private boolean flagDone = false;

	private com.google.android.gms.maps.c_2 googleMap;
	private String pendingMessage = "";
	private int selectedIndex = -1;

	private boolean adsEnabled = false; 
	private com.google.android.gms.ads.a0.a_2 interstitialAd = null;
	private com.google.android.gms.ads.l interstitialAd2 = null;
	private boolean adLoadFailed = false;
	private long lastAdTime = 0;

	// ===== Fields =====
	ListView listView;
	ArrayList<String> entries;
	RelativeLayout rootLayout;
	ListingsLoader listingsLoader = null;
	long lastUpdateTime;
	boolean initialized;
	ListingInfo categoryAdapter;

	// === Bitmap & image caches ======================================= 
	LinkedHashMap<String, Bitmap> bitmapCache;
	LinkedHashMap<String, Bitmap> thumbCache;
	HashMap<String, com.google.android.gms.maps.model.c_2> markerMap;

	private boolean dataReady = false;

	HashMap<Integer, ImageState> imageStates = new HashMap<Integer, ImageState>();
	HashMap<Integer, View> imageViews = new HashMap<Integer, View>();

	int columnCount = 1;

	// === Favorites & expanded states ===============================
	private HashMap<Integer, Boolean> expandedStates = new HashMap<Integer, Boolean>();

	private HashMap<Integer, Boolean> completedPages = new HashMap<Integer, Boolean>();

	private ArrayList<Integer> pendingPages = new ArrayList<Integer>();

	int maxPrice = -1;

	// === View mode & UI ============================================
	ViewMode viewMode; 
	boolean eventPending;
	private int requestId;
	boolean hasLocation;
	ArrayList<talmelia.pro.library.model.Listing> listings;

	int latitude2;
	int longitude;
	int cardWidth;
	int headerHeight;
	int listOffset;

	private ImagePrefetcher locationPoller;

	int cachedCount;
	int expandedHeight;
	int rowHeight;

	double latitude;
	double longitude2;
	double accuracy;
	double longitude3;
	HashMap<String, String> filterLabels;

	// === Broadcast receiver =======================================
	private BroadcastReceiver connectivityReceiver;

	TranslateAnimation slideAnimation;

	/** Posts a single value to the server; the response is ignored */
	private class PostRequestTask extends AsyncTask<String, Void, String> {

	    @Override
	    public void onPreExecute() {

	    }

	    @Override
	    public String doInBackground(String... params) {

	        String message = params[0];

	        HashMap<String, String> values = new HashMap<String, String>();
	        values.put("", message);
	        String response = ApiClient.request(
	            "POST", "https://" + AppState.serverHost + "", values, false);
	
	        return response;
	    }

	    @Override
	    public void onPostExecute(String result) {

	    }

	}

	/** Adds a fixed right margin to each item */
	public class SpacingDecoration extends RecyclerView.ItemDecoration {
		private int spacing;

		public SpacingDecoration(int spacing) {
			this.spacing = spacing;
		}

		@Override
		public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
			rect.right = spacing;
		}
	}

	/** Row of the category and location lists */
	public class CategoryViewHolder extends RecyclerView.ViewHolder {
		TextView titleText;
		RelativeLayout rowContainer;
		TextView priceView;

		public CategoryViewHolder(View view) {
			super(view);
			titleText = (TextView) view.findViewById(ViewIds.categoryTitle);
			rowContainer = (RelativeLayout) view.findViewById(ViewIds.categoryIndicator);
			(priceView = (TextView) view.findViewById(ViewIds.actionText)).setTypeface(AppState.appTypeface);
		}
	}

	/** Tells a single click from a double click within 300 ms */
	public abstract class DebouncedClickListener implements View.OnClickListener {
		long lastClickTime = 0;
		private Timer singleClickTimer;        

		public abstract void onDoubleClick(View v);
		public abstract void onSingleClick(View v);

		@Override
		public void onClick(View v) {
			long clickTime = System.currentTimeMillis();
			if (clickTime - lastClickTime < 300 /* DOUBLE_CLICK_TIME_DELTA */) {
				if (null != singleClickTimer) {
					singleClickTimer.cancel();
					singleClickTimer.purge();
				}
				onDoubleClick(v);
			} else {
				final Handler handler = new Handler();
				final Runnable r = new Runnable() {

					@Override
					public void run() {
						onSingleClick(v);
					}
				};

				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						handler.post(r);
					}
				};

				singleClickTimer = new Timer();
				singleClickTimer.schedule(timerTask, 300 /* DOUBLE_CLICK_TIME_DELTA */);
			}

			lastClickTime = clickTime;
		}
	}

	/** Reads a flag from the server and stores it */
	private class FeatureCheckTask extends AsyncTask<Void, Void, String> {
		private FeatureCheckTask() {
			new HashMap<>();
		}

		@Override
		public String doInBackground(Void... params) {
			String response = NetUtils.fetch("https://" + AppState.serverHost + ""
					+ AppState.serverConfig.endpoint);
			boolean enabled;
			if (response.startsWith("")) {
				enabled = false;
			} else {
				if (!response.startsWith("")) {
					return "";
				}
				enabled = true;
			}
			AppState.featureEnabled = enabled;
			AppActions.savePreferences(MainScreen_Integrated.this);
			return "";
		}

		@Override
		public void onPostExecute(String result) {
			updateDatingPrompt();
		}

		@Override
		public void onPreExecute() {}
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

	enum PanelVisibility {
		SHOW,
		HIDE
	}

	private void bindThumbnail(String imgUrl, ImageView imageView, boolean available) {
		if (imageView == null) {
			return;
		}

		ViewParent cursor = imageView.getParent();
		View parent;
		do {
			parent = (View) cursor;
			if (parent.getId() == ViewIds.listingRoot || parent == null) {
				break;
			}
			cursor = parent.getParent();
		} while (true);

		if (parent == null) {
			return;
		}

		RelativeLayout listingLayout = (RelativeLayout) parent;

		TextView loadingNoImg = (TextView) listingLayout.findViewById(ViewIds.noImageText);
		loadingNoImg.setTypeface(AppState.appTypeface);

		RelativeLayout loadingLayout = (RelativeLayout) listingLayout.findViewById(ViewIds.loadingLayout);
		TextView numImages = (TextView) listingLayout.findViewById(ViewIds.imageCountText);

		if (viewMode == ViewMode.GRID_VIEW) {
			numImages.setBackgroundColor(Color.parseColor(""));
			numImages.setTextColor(Color.parseColor(""));
		}

		if (available) {
			if (!"".equals(imgUrl) && bitmapCache.containsKey(imgUrl)) {
				ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

				if (viewMode == ViewMode.GRID_VIEW) {
					int width = bitmapCache.get(imgUrl).getWidth();
					int height = bitmapCache.get(imgUrl).getHeight();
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
				imageView.setImageBitmap(bitmapCache.get(imgUrl));
				imageView.setVisibility(View.VISIBLE);
				loadingNoImg.setVisibility(View.GONE);

				if (viewMode == ViewMode.GRID_VIEW) {
					numImages.setBackground(ResourcesCompat.getDrawable(
							getResources(), DrawableIds.gridBadgeBackground, null));
					numImages.setTextColor(Color.parseColor(""));
				}
			} else {
				imageView.setVisibility(View.GONE);
				loadingNoImg.setVisibility(View.VISIBLE);
			}
			loadingLayout.setVisibility(View.GONE);
		} else {
			loadingLayout.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			loadingNoImg.setVisibility(View.GONE);
		}

		return;

	}

	private void startPendingLoads() {
		if (googleMap == null)
			return;
		for (int m = 0; m < listings.size(); m++) {
			talmelia.pro.library.model.Listing l = listings.get(m);
			if (l.url.startsWith(""))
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

	private void refreshListings() {
		showAlertDialog(515, LayoutIds.promptLayout);

		return;
	}

	private void resetScreen() {

		AppState.resetSession(this);
        refreshIfNeeded();
        updateTabColors(-1);

		animateDrawer(false);

		setPanelVisibility(PanelVisibility.HIDE);
		AppActions.syncState(this);
	}

	private boolean isCached(String imageUrl) {
		if (AppState.savedListings.containsKey(imageUrl)) {
			return true;
		}

		return false;
	}

	private void bindCategoryRow(int position, CategoryViewHolder holder) {
		if (position < getSubCategoryCount()) {
			int selectedIndex = findCurrentIndex();
			String searchText = getRecentSearch(position);
			String [] parts = searchText.split(" :: ");
			String label = parts.length>=2 ? parts[1] : "";
			int max = 26;
			if (label.length() > max)
				label = label.substring(0, max-3) + "...";
			holder.titleText.setText(label);
			// highlight the currently active category
			holder.titleText.setTextColor(Color.parseColor(
					position == selectedIndex ? "" : ""));
			holder.rowContainer.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
			holder.priceView.setVisibility(View.GONE);
		} else {
			holder.titleText.setText("change category");
			holder.titleText.setTextColor(ContextCompat.getColor(
					this, ColorIds.accentText));
			holder.rowContainer.setVisibility(View.INVISIBLE);
			holder.priceView.setText("");
			holder.priceView.setVisibility(View.VISIBLE);
		}
	}

	private void resetLocationState() {
		markerMap.clear();
		filterLabels.clear();

		if (!AppState.useCustomLocations) {
			if (AppState.selectedLocation < AppState.locations.size()) {
				latitude = AppState.locations.get(
						AppState.selectedLocation).latitude;
				longitude2 = AppState.locations.get(
						AppState.selectedLocation).longitude;
			}
		} else {
			if (AppState.selectedCustomLocation < categoryAdapter.size()) {
				latitude = categoryAdapter.get(
						AppState.selectedCustomLocation).latitude;
				longitude2 = categoryAdapter.get(
						AppState.selectedCustomLocation).longitude;
			}
		}

		accuracy = 0.0;
		longitude3 = 0.0;

	}

	private void onSlideUpdate(ValueAnimator animation) {
		float fraction = (Float) animation.getAnimatedValue();
		applyHeaderScale(fraction);
	}

	private void bindListingRow(int position,
								final GridHolder holder) {
		if (position < listings.size()) {
			talmelia.pro.library.model.Listing listing = listings.get(position);
			boolean isImage = (holder.itemKey = listing.url).startsWith("");

			// row setup

			holder.thumbnail.setImageBitmap(null);
			holder.badgeLayout.setVisibility(isImage ? View.GONE : View.VISIBLE);
			if (AppState.hideListingTags) {
				holder.tagText.setVisibility(View.INVISIBLE);
			}
			holder.favoriteLayout.setVisibility(View.GONE);
			int position2 = countNonAdUpTo(position);
			holder.priceText.setTypeface(AppState.appTypeface);

			if (position < columnCount) {
				// first row sits below the header
				holder.photoLayout.setVisibility(View.VISIBLE);
				holder.photoLayout.getLayoutParams().height = headerHeight + cachedCount;
				holder.priceText.setVisibility(View.GONE);

			} else if (position / columnCount == resultIndexToPosition(latitude2) / columnCount) {
				holder.photoLayout.setVisibility(View.VISIBLE);
				holder.photoLayout.getLayoutParams().height = expandedHeight;

				if (position2 != latitude2) {
					holder.priceText.setVisibility(View.GONE);

				} else {
					holder.priceText.setVisibility(View.VISIBLE);
					holder.priceText.setText("");

				}

			} else if (position / columnCount == resultIndexToPosition(longitude) / columnCount) {
				holder.photoLayout.setVisibility(View.VISIBLE);
				holder.photoLayout.getLayoutParams().height = expandedHeight;

				if (position2 != longitude) {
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

			if (isImage) {
				holder.overlayLayout.setVisibility(View.VISIBLE);
				holder.cardLayout.setVisibility(View.GONE);
				holder.selectorLayout.removeAllViews();

				// re-parent the cached view into this row
				if (imageStates.get(position) == ImageState.AVAILABLE) {
					View page = imageViews.get(position);
					if (page != null && page.getParent() != null) {
						((RelativeLayout) page.getParent()).removeView(page);
					}

					page = imageViews.get(position);
					if (page != null) {
						holder.selectorLayout.addView(page);
					}
					holder.selectorLayout.setBackgroundColor(
							Color.parseColor(""));
				}
			} else {
				holder.cardLayout.setVisibility(View.VISIBLE);
				holder.overlayLayout.setVisibility(View.GONE);
				holder.selectorLayout.removeAllViews();
			}

			styleButton(holder, listing.url);

			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleFavorite(position);
				}
			});

			// update card visibility based on favorite status

			boolean isFav =
				AppState.savedListings.containsKey(listing.url);
			expandedStates.put(position, isFav);

			refreshRowVisibility(position);

			if (isFav) {
				if (completedPages.containsKey(position) 
						&& completedPages.get(position)) {
					holder.cardLayout.setVisibility(View.GONE);
				} else {
					holder.cardLayout.setVisibility(View.INVISIBLE);
				}
				holder.footerLayout.setVisibility(View.VISIBLE);
			} else {  // collapsed
				holder.cardLayout.setVisibility(isImage ? View.GONE : View.VISIBLE);
				holder.footerLayout.setVisibility(View.GONE);
			}

			holder.imageLayout.setBackground(ResourcesCompat.getDrawable(
				getResources(), DrawableIds.listingImageBackground, null));

			String mainColor = String.format("", 
				0xFFFFFF & ContextCompat.getColor(this, ColorIds.accentText));
			if (holder.sizeText != null) {
				holder.sizeText.setTextColor(ContextCompat.getColor(this, ColorIds.accentText));
			}

			String darkColor = "";

			if (AppState.visitedListings.containsKey(listing.url)) {
				mainColor = String.format("", 
						0xFFFFFF & ContextCompat.getColor(this, ColorIds.visitedText));
				if (holder.sizeText != null) {
					holder.sizeText.setTextColor(ContextCompat.getColor(this, ColorIds.visitedText));
				}
			}

			String shortName = shortenText(listing.body);
			String escapedName =
				g.a.a.b.d_2.a(listing.title).replace("\\", "");
			Spanned nameLine =
				AppState.fromHtml(
				"<b><font color="+mainColor+">"+escapedName+"</font></b>"
				+ "<br><font color="+darkColor+">"+shortName+"</font>");

			if (AppState.useCustomLocations && maxPrice > 0 && !isImage) {
				if (listing.priceAmount > maxPrice) {
					listing.flagged = true;
				}
			}

			if (!isImage) {
				bindThumbnail(listing.url, holder.thumbnail, listing.hasImage);
			}

			holder.countText.setText(
					AppState.fromHtml(escapedName));
			holder.locationText.setText(nameLine);
			holder.locationText.setVisibility(
					holder.viewMode == ViewMode.LIST_VIEW && !isImage
							? View.VISIBLE : View.INVISIBLE);
			holder.dateText.setVisibility(
					holder.viewMode == ViewMode.GRID_VIEW ? View.VISIBLE : View.INVISIBLE);
			holder.distanceText.setVisibility(
					!isImage ? View.VISIBLE : View.INVISIBLE);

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

			String distanceText = listing.location;
			holder.distanceText.setText(distanceText);

		} else {
			holder.photoLayout.setVisibility(View.GONE);
			holder.cardLayout.setVisibility(View.GONE);
			holder.favoriteLayout.setVisibility(View.VISIBLE);

			// Trigger next page load when we reach the end
			if (!eventPending && !hasLocation) {
				eventPending = true;
				loadNextPage(requestId);
			}
		}
	}

	private void bindLocationRow(int position, 
								CategoryViewHolder holder) {
		if (position < getItemCount()) {

			int selected;
			if (AppState.useCustomLocations) {
				selected = AppState.selectedCustomLocation;
			} else {
				selected = AppState.selectedLocation;
			}

			// get label for this row
			MapPoint row = null;
			if (!AppState.useCustomLocations) {
				if (selected < AppState.locations.size()) {
					row = AppState.locations.get(position);
				}
			} else {
				row = categoryAdapter.get(position);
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

			holder.titleText.setTextColor(Color.parseColor(
					position == selected ? "" : ""));
			holder.rowContainer.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
		} else {
			holder.titleText.setText("+ add location");
			holder.titleText.setTextColor(ContextCompat.getColor(
					this, ColorIds.accentText));
			holder.rowContainer.setVisibility(View.INVISIBLE);
		}

		holder.priceView.setVisibility(View.GONE);

	}

	private void openSettingsDialog() {
		AppState.openScreen(this, 1704, "");
		return;
	}

	private void removeMapFragment() {
		((RelativeLayout) findViewById(ViewIds.mapContainer)).setVisibility(View.GONE);
		FragmentManager fm = getSupportFragmentManager();
		SupportMapFragment fragment = 
				(SupportMapFragment) fm.findFragmentByTag("mapFragment");
		if (fragment != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.h(fragment);
			transaction.e();
		}
		resetLocationState();
		googleMap = null;
	}

	private void launchReviewFlow(ReviewManager manager,
								  Task request) {
		if (request.g()) {
			Task flow = manager.launchReviewFlow(
					this, (ReviewInfo) request.getResult());
			flow.a(result -> {});
		}
		return;
	}

	private void bindCarouselItem(int position, ItemViewHolder holder) {
		if (position < AppState.newsItems.size()) {
			holder.badgeLayout.setVisibility(View.VISIBLE);
			holder.container.setVisibility(View.VISIBLE);
			holder.card.setVisibility(View.VISIBLE);

			ImageItem item =
				AppState.newsItems.get(position);

			holder.titleView.setText(item.title);
			holder.priceView.setText(item.subtitle);

			boolean emptyUrl = "".equals(item.imageUrl);

			if (ImageStatus.DOWNLOAD_COMPLETE == item.status
					&& thumbCache.containsKey(item.imageUrl)) {
				holder.imageView.setImageBitmap(thumbCache.get(item.imageUrl));
				holder.imageView.setVisibility(View.VISIBLE);
				holder.bodyView.setVisibility(View.GONE);
			} else if (emptyUrl) {
				item.status = ImageStatus.DOWNLOAD_COMPLETE;
				holder.bodyView.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.GONE);
			} else if (ImageStatus.IMG_NEEDED == item.status) {
				holder.imageView.setVisibility(View.INVISIBLE);
				item.status = ImageStatus.IMG_DOWNLOADING;
				holder.bodyView.setVisibility(View.VISIBLE);
				new NewsImageTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, item.imageUrl);
			}

			holder.progressBar.setVisibility(ImageStatus.DOWNLOAD_COMPLETE == item.status
				? View.GONE : View.VISIBLE);

			if (ImageStatus.DOWNLOAD_COMPLETE == item.status) {
				boolean noImage = true;
				if (thumbCache.containsKey(item.imageUrl)
					&& thumbCache.get(item.imageUrl) != null) {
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
}
