package talmelia.pro.library;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import talmelia.pro.library.account.ServerApi;
import talmelia.pro.library.commons.ActivityCallbacks;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.CommunityItem;
import talmelia.pro.library.commons.HttpUtil;
import talmelia.pro.library.commons.SearchCategory;
import talmelia.pro.library.model.Listing;

public class MainScreen_Integrated extends FragmentActivity implements View.OnClickListener, LocationListener,
ActivityCallbacks, com.google.android.gms.maps.e_2  {
	LinearLayoutManager mainLayoutManager;
	TextView headerText;
	TextView statusText;
	RecyclerView categoryRecyclerView;
	LinearLayoutManager categoryLayoutManager;
	CombinedListAdapter combinedAdapter;
	LinearLayoutManager interestLayoutManager;
	public ListingAdapter interestAdapter;
	ListView listView;
	RecyclerView recyclerView;
	boolean started = false;
	private boolean busy = false;
	private boolean dataReady = false;
	HashMap<Integer, View> viewCache = new HashMap<>();
	/** Selected cell of the grid. */
	int selectedIndex = -1;
	private boolean isRecreatePending;
	int gridCount;
	int selectedIndex2;
	Drawable placeholderDrawable;
	boolean interestedLoading;
	long interestedTimestamp;
	long lastRefreshTime;
	boolean hasItemLimit;
	SearchCategory currentCategory_;
	/** Non-section listing data for the platform bar. */
	ArrayList<CommunityItem> extraItems;
	String lastCachedLatestId;
	/** Section titles for headers/separators. */
	LinkedHashMap<Integer, String> sectionTitles;
	boolean isLoading;
	boolean destroyed;
	private ArrayList<AsyncTask<?, ?, ?>> runningTasks;
	private int requestId;
	ArrayList<Listing> listings;
	private boolean adsEnabled;
	int imageCacheSize;
	int categoryIndex;
	private int cardsPerRow;
	double latitude;
	TranslateAnimation slideAnimation;

	/** Section headers and listings in one list, plus one extra trailing row. */
	public class CombinedListAdapter extends RecyclerView.Adapter<CombinedViewHolder> {

		@Override
		public int getItemCount() {
			int count = extraItems.size() + sectionTitles.size();
			if ( count == 0 ) return 0;
			return count + 1;
		}

		@Override
		public CombinedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View row = getLayoutInflater().inflate(LayoutIds.row_combined, parent, false);
			final CombinedViewHolder holder = new CombinedViewHolder(row);
			row.setTag(holder);
			row.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onDoubleClick(View view) {

				}
				@Override
				public void onSingleClick(View view) {
					onItemClicked(((CombinedViewHolder) row.getTag()).m());
				}
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(CombinedViewHolder holder, int position) {
			holder.setIsRecyclable(false);
			bindRow(position, holder);
		}
	}

	private class WaitForDataTask extends AsyncTask<Void, Void, String> {
		@Override
		public String doInBackground(Void... voids) {
			// Poll until loading has finished and the data is ready
			while (true) {
				if (!isLoading && dataReady) {
					return "";
				}
				try {
					Thread.sleep(50L);
				} catch (Exception e) {}
			}
		}

		@Override
		public void onPostExecute(String result) {
			postStory();
		}

		@Override
		public void onPreExecute() {}
	}

	private class ServerTimeTask extends AsyncTask<Void, Void, Void> {
		private int serverTimeOffset = 0;

		@Override
		public Void doInBackground(Void... voids) {
			serverTimeOffset = 0;

			/* Check whether user still has paid time left */
			String checkUrl = "https://"+ AppState.passHost +"/dt/r1d.x?u="+ AppState.account.userId +"&k="+ AppState.account.authKey;
			String response = HttpUtil.get(checkUrl);
			if (response.startsWith("t:")) {
				int passSeconds = AppState.parseInt(response.replaceFirst("^t:",""),0,0,31536000);
				serverTimeOffset = passSeconds;
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (destroyed) return;

			AppState.passExpiry = AppState.now() + serverTimeOffset;
			AppState.passCheckedAt = AppState.now();
			if (serverTimeOffset <= 0) AppState.passExpiry = 0;
			AppActions.saveState(MainScreen_Integrated.this);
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
			String checkUrl = "https://"+ AppState.passHost +"/dt/r1d.x?u="+ AppState.account.userId +"&k="+ AppState.account.authKey;
			String response = HttpUtil.get(checkUrl);
			if (response.startsWith("t:")) {
				passSeconds = AppState.parseInt(response.replaceFirst("^t:",""),0,0,31536000);
				httpResponse = "";
			} else {
				httpResponse = errorResponse;
			}
			if (passSeconds >= 1) {
				hasPass = true;
			} else {
				/* No time left: buy a one-day pass with coins */
				String keyString = AppState.decode("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=",false);
				keyString = keyString.substring(0, 16);

				String plain_txt = AppState.account.userId +"~"+ AppState.account.authKey +"~"+ (15*60);

				try {
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					IvParameterSpec ivSpec = new IvParameterSpec( AppState.decode("c31kdCIpIygpIH5jcH92dA==",false).getBytes("UTF8") );
					SecretKeySpec key = new SecretKeySpec(keyString.getBytes("UTF8"), "AES");
					cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

					byte[] encrypted = cipher.doFinal( plain_txt.getBytes("UTF8") );
					String encryptedStr = Base64.encodeToString(encrypted, 0);
					encryptedStr = AppState.escape(encryptedStr);

					String urlPath = "https://"+ AppState.passHost +"/c/onedaypass.php";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("e", encryptedStr);

					response = ServerApi.request("POST", urlPath, params, false);
					response = response.trim();

					if (response.startsWith("delta_b:")) {
						additionalCoinsNeeded = AppState.parseInt(response.replaceFirst("^delta_b:",""),0, 0, 100000);
						httpResponse = response;
					} else if (response.startsWith("b:") && (response.split(" ").length == 2)) {
						String oldBalance = response.split(" ")[0];
						coinBalance = AppState.parseInt(oldBalance.replaceFirst("^b:",""),0,0,100000000);
						String timeSeconds = response.split(" ")[1];
						passSeconds = AppState.parseInt(timeSeconds.replaceFirst("^delta_t:",""),0,0,31536000);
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

			RelativeLayout spinner = (RelativeLayout) findViewById(ViewIds.loading_overlay) ;
			if (spinner != null) spinner.setVisibility(View.GONE);

			if (httpResponse.startsWith("error:")) {
				AppState.passExpiry = 0;
				AppState.passCheckedAt = AppState.now();
				AppActions.saveState(MainScreen_Integrated.this);

				httpResponse = httpResponse.replace("error:","");
				showAlertDialog(1,"",httpResponse,true,false);
				return;
			}

			if (additionalCoinsNeeded > 0) {
				AppState.passExpiry = 0;
				AppState.passCheckedAt = AppState.now();
				AppActions.saveState(MainScreen_Integrated.this);

				showConfirmDialog(28,"Insufficient funds","You need " + additionalCoinsNeeded +" additional cPro Coins to purchase the one-day pass.","Open Wallet","");
				return;
			}

			if (hasPass && (passSeconds > 0)) {
				AppState.passExpiry = AppState.now() + passSeconds;
				AppState.passCheckedAt = AppState.now();
				AppActions.saveState(MainScreen_Integrated.this);
				updateDatingPrompt();
				reloadListings();

				String timeLeft = formatDuration(passSeconds);
				showAlertDialog(1,"","Your previously purchased 1-day pass has been restored. You still have " + timeLeft + " left in your pass.",true,false);
				return;
			} else if (passSeconds > 0) {
				AppState.passExpiry = AppState.now() + passSeconds;
				AppState.passCheckedAt = AppState.now();
				AppActions.saveState(MainScreen_Integrated.this);
				updateDatingPrompt();
				reloadListings();

				showAlertDialog(1,"","Thank you for purchasing a 1-day pass. Your new balance is " + coinBalance +" cPro Coins.",true,false);
				return;
			}

			AppState.passExpiry = 0;
			AppState.passCheckedAt = AppState.now();
			AppActions.saveState(MainScreen_Integrated.this);
			updateDatingPrompt();

			/* Display error dialog */
			showAlertDialog(1,"","Server is not responding. Please try again in 10-15 minutes.",true,false);
			return;
		}

		@Override
		public void onPreExecute() {
		}
	}

	public class GridAdapter2 extends RecyclerView.Adapter<CategoryViewHolder> {

		@Override
		public int getItemCount() {
			return getSubCategoryCount() + 1;
		}

		@Override
		public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View row = getLayoutInflater().inflate(LayoutIds.row_category, parent, false);
			final CategoryViewHolder holder = new CategoryViewHolder(row);
			row.setTag(holder);

			row.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onDoubleClick(View view) {}

				@Override
				public void onSingleClick(View view) {
					selectCategory(((CategoryViewHolder) row.getTag()).m());
				}
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(CategoryViewHolder holder, int position) {
			holder.setIsRecyclable(false);
			bindCategoryRow(position, holder);
		}
	}


		public class CategoryViewHolder extends RecyclerView.ViewHolder {
			RelativeLayout rowContainer;
			TextView priceText;
			TextView titleText;
			public CategoryViewHolder(View view) {
				super(view);
				titleText  = (TextView) view.findViewById(ViewIds.title_text);
				rowContainer = (RelativeLayout) view.findViewById(ViewIds.row_container);
				priceText = (TextView) view.findViewById(ViewIds.price_text);
				priceText.setTypeface(AppState.typeface);
			}
		}

	public class ExtraListAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

		@Override
		public int getItemCount() {
			int count = MainScreen_Integrated.this.getItemCount();
			if(!AppState.hideExtraRow) count++;

			return count;
		}

		@Override
		public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View row = getLayoutInflater().inflate(LayoutIds.row_category, parent, false);
			final CategoryViewHolder holder = new CategoryViewHolder(row);
			row.setTag(holder);

			row.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onDoubleClick(View view) {

				}

				@Override
				public void onSingleClick(View view) {
					selectItem(((CategoryViewHolder) row.getTag()).m());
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

	private class MarkReadTask extends AsyncTask<String, Void, Void> {
		@Override
		public Void doInBackground(String... params) {
			if (!"".equals(AppState.account.userId)) {
				String convoId = params[0];
				HashMap<String, String> mapParams = new HashMap<String, String>();
				mapParams.put("u", AppState.account.userId);
				mapParams.put("c", convoId);
				ServerApi.request("POST", "https://" + AppState.messagingHost + "/msg/mark_read.x", mapParams, false);
			}
			return null;
		}
	}

	private class InitTask extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
			AppState.unreadCheckedAt = AppState.now();
		}

		@Override
		public String doInBackground(Void... params) {
			if (!"".equals(AppState.account.userId)) {
				HashMap<String, String> mapParams = new HashMap<String, String>();
				mapParams.put("u", AppState.account.userId);
				return ServerApi.request("POST", "https://" + AppState.messagingHost + "/msg/get_unread.x", mapParams, false);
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
					String convoId = g.a.a.b.e_2.s(convoLine, ":");
					if (!"".equals(convoId) && convoId.length() > 2) {
						AppState.unreadConversations.put(convoId, 1);
					}
				}
			}
			Intent i = new Intent("unreadConversationsUpdated");
			b.q.a.a_2.b(MainScreen_Integrated.this).d(i);
		}
	}

	private class InterestedSearchTask extends AsyncTask<String, Void, String> {
		@Override public void onPreExecute() {

		}
		@Override public String doInBackground(String... params) {
			String query = params[0];
			String category = params[1];
			HashMap<String, String> queryParams = currentCategory_.getParams();
			if (queryParams.containsKey("los")) queryParams.remove("los");
			queryParams.put("s", "0");
			queryParams.put("q", query);
			queryParams.put("c", category);
			AppState.addCommonParams(queryParams, MainScreen_Integrated.this);
			String response = ServerApi.request("POST", AppState.searchUrl, queryParams, false);

			return response;
		}
		@Override public void onPostExecute(String httpResponse) {
			if (destroyed) return;
			if (!httpResponse.contains("posting_id")) httpResponse = "";
			AppState.interestedListings = httpResponse;

			interestedLoading = false;
			interestedTimestamp = (System.currentTimeMillis()/1000);


			Intent i = new Intent("interestedInListingsReady");
			b.q.a.a_2.b(MainScreen_Integrated.this).d(i);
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

			String result = HttpUtil.get(("http://maps.googleapis.com/maps/api/geocode/xml?address="+ listings.get(itemIndex).address  +"&sensor=false").replace(" ", "+"));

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
				addRandomMarker(itemIndex,latitude,longitude);
			}
		}
	}

	public abstract class DebouncedClickListener implements View.OnClickListener {
		private Timer pendingTimer;
		long lastClickTime = 0;

		@Override
		public void onClick(final View v) {
			long clickTime = System.currentTimeMillis();
			long deltaClick = clickTime - lastClickTime;


			if (deltaClick < 300) {
				// Double click: cancel the pending single-click timer
				if (pendingTimer != null) {
					pendingTimer.cancel();
					pendingTimer.purge();
				}

				DebouncedClickListener.this.onDoubleClick(v);
			}
			else {
				// Single click: fire after the double-click window has passed
				final Handler handler = new Handler();
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						DebouncedClickListener.this.onSingleClick(v);
					}
				};

				final TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						handler.post(runnable);
					}
				};

				pendingTimer = new Timer();
				pendingTimer.schedule(timerTask, 300); // Delay in milliseconds
			}

			lastClickTime = clickTime;
		}

		public abstract void onSingleClick(View v);

		public abstract void onDoubleClick(View v);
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
			if (categoryIndex < 0) categoryIndex--;
			categoryIndex = 0;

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
					android.view.View child = recyclerView.getChildAt(pos - start);
					if (child != null) {
						GridHolder holder = (GridHolder) child.getTag();
						if (holder != null && holder.listingId.equals(itemId)) {
							bindThumbnail(itemId, holder.thumbnail, true);
						}
						if(selectedIndex2 == pos) {
							showSelectedImage();
						}
					}
				}
			}
		}

	}
}
