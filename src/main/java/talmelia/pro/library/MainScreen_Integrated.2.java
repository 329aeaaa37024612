package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.d_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.c_2;
import talmelia.pro.library.account.ApiClient;
import talmelia.pro.library.account.Offers;
import talmelia.pro.library.commons.ActivityCallbacks;
import talmelia.pro.library.commons.AlertDialogFragment2;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.CategoryItem;
import talmelia.pro.library.commons.ListingInfo;
import talmelia.pro.library.commons.NewsItem;
import talmelia.pro.library.listings.ListingSummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MainScreen_Integrated extends d_2 
implements View.OnClickListener, LocationListener, ActivityCallbacks, com.google.android.gms.maps.e_2 
{
    RelativeLayout contentLayout2;
    TextView headerSubtitleThree;
    RecyclerView categoryRecycler;
    LinearLayoutManager categoryLayoutManager;
    RecyclerView cardRecycler;
    LinearLayoutManager gridLayoutManager;
    private c_2 googleMap;
    CategoryPair selectedCategoryPair;
    ListView listView;
    SideMenuAdapter listAdapter;
    RecyclerView listingRecycler;
    ArrayList<String> menuItems;

    public LocationManager locationManager = null;

	private long lastRequestTime = 0L;
	private String pendingMessage = "";
	private int selectedIndex = -1;
	private boolean adsEnabled = false;
	private com.google.android.gms.ads.a0.a_2 interstitialAd = null;
	private com.google.android.gms.ads.l interstitialAd2 = null;
	private boolean adLoadFailed = false;
	
	HashMap<Integer, ImageState> imageStates = new HashMap<Integer, ImageState>();
	
	float currentVisibility = 1.0f;
	
	AlertDialogFragment2 alertDialog;
	int favoriteIndex;
	ArrayList<CategoryItem> categoryItems;
	LinkedHashMap<Integer, String> categoryHeaders;
	
	private boolean isSideMenuOpen;
	boolean isRecreatePending;
    boolean hasLocationFix;
    ArrayList<ListingSummary> listings;
	private boolean isDatingPromptShowing;
	int currentIndex;
    private PeriodicUpdater periodicUpdater;
	HashMap<String, String> filterLabels;
	
	Toast toast;
	
	
	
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

	public class ItemViewHolder extends RecyclerView.e0 {
		TextView titleView;
		TextView subtitleView;
		TextView dateView;
		ImageView imageView;
		ProgressBar progressBar;
		RelativeLayout container;
		CardView cardView;
		RelativeLayout overlay;

		public ItemViewHolder(View view) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.card_title);
			subtitleView = (TextView) view.findViewById(R.id.card_subtitle);
			dateView = (TextView) view.findViewById(R.id.card_date);
			imageView = (ImageView) view.findViewById(R.id.card_image);
			progressBar = (ProgressBar) view.findViewById(R.id.card_progress);
			container = (RelativeLayout) view.findViewById(R.id.card_container);
			cardView = (CardView) view.findViewById(R.id.card_view);
			RelativeLayout badgeLayout = (RelativeLayout) view.findViewById(R.id.card_badge);
			overlay = (RelativeLayout) view.findViewById(R.id.card_overlay);
			TextView dateLabel = dateView;
			if (dateLabel != null) {
				dateLabel.setTypeface(AppState.iconTypeface);
			}
		}
	}
	
	private class PostRequestTask extends AsyncTask<String, Void, String> {
		
        @Override
        protected void onPreExecute() { 
        }
        
        @Override
        protected String doInBackground(String... params) {
        	
        	String token   = params[ 0 ];
        	
        	HashMap<String, String> args = new HashMap<String, String>();
    		args.put( "e", token );

			// The token goes under the "e" key. The response is returned, but onPostExecute
			// ignores it.
			String url = "https://" + AppState.apiHost + "/a/up_da.x";
	    	return ApiClient.sendRequest( "POST", url, args, false );        	
        }
        
        @Override
        protected void onPostExecute(String midResult) {
        }
    }

	// ---------- RecyclerView item decoration ----------
	public class SpacingDecoration extends RecyclerView.o {
	    private int spacing;
	    public SpacingDecoration(int spacing) { this.spacing = spacing; }
	    @Override
	    public void g(Rect outRect, View view, RecyclerView parent, RecyclerView.b0 state) {
	        // Only the right edge gets the gap, so every card, including the last, is followed by
	        // `spacing` pixels.
	        outRect.right = spacing; // horizontal spacing between cards
	    }
	}
	
	/**
	 * Same 50 ms retry as DelayedCardRefreshTask, but for the category rows.
	 */
	private class DelayedRefreshTask3 extends AsyncTask<Void, Void, Void> {
		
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

	public class SubcategoryAdapter extends RecyclerView.h_2<SubcategoryViewHolder> {
		@Override
		public void t(SubcategoryViewHolder holder, int position) {
			holder.L(false);
			bindSubcategoryItem(position, holder);
		}

		@Override
		public SubcategoryViewHolder v(ViewGroup parent, int viewType) {
			View itemView = getLayoutInflater().inflate(R.layout.subcategory_item, parent, false);
			SubcategoryViewHolder holder = new SubcategoryViewHolder(itemView);
			itemView.setTag(holder);
			itemView.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onRepeatClick(View view) {}

				@Override
				public void onSingleClick(View view) {
					// The position is read from the holder when the click happens, because a
					// recycled view can be showing a different row by then.
					int clickedPosition = ((SubcategoryViewHolder) itemView.getTag()).m();
					onSubcategoryClicked(clickedPosition);
				}
			});
			return holder;
		}

		@Override
		public int g() {
			// One more row than there are subcategories. For example, 4 subcategories give 5 rows.
			return getSubcategoryCount() + 1;
		}
	}

	public class SubcategoryViewHolder extends RecyclerView.e0 {
		TextView titleView;
		RelativeLayout container;
		TextView countView;

		public SubcategoryViewHolder(View view) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.subcategory_title);
			container = (RelativeLayout) view.findViewById(R.id.subcategory_container);
			(countView = (TextView) view.findViewById(R.id.subcategory_count)).setTypeface(AppState.iconTypeface);
		}
	}
	
	private class ConfigLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected Void doInBackground(Void... params) {
        	// Config loading runs on a pool thread so it never blocks the UI thread.
        	AppState.loadConfig( MainScreen_Integrated.this );
        	return null;
        }
        
        @Override
        protected void onPostExecute(Void item) {
        }
    }

    
    private void toggleSideMenu() {
    
        RelativeLayout overlay = findViewById( R.id.side_menu_overlay );
        isSideMenuOpen = !isSideMenuOpen;

        // 5 highlights the menu tab while the menu is open; -1 clears the highlight.
        updateTabColors( isSideMenuOpen ? 5 : -1 );
        
        // load values into menu list
    	menuItems = new ArrayList<String>();
    	if ( isSideMenuOpen ) {

    		// Sign-in
    		if ( AppState.userAccount == null || AppState.userAccount.userId.length() == 0 ) {
    			menuItems.add("Login :: " + R.drawable.ic_login);
    			menuItems.add("Sign up :: " + R.drawable.ic_sign_up);
    		}
    		// Sign-out
    		else {
    			menuItems.add("My Profile :: fa:\uf007");
    			menuItems.add("My Postings :: fa:\uf303");
    			menuItems.add("My Stories :: fa:\uf56b");
    			menuItems.add("Following :: fa:\uf4fc");
    			menuItems.add("Followers :: fa:\uf0c0");
    			menuItems.add("Wallet :: fa:\uf555");
    			
    			if (AppState.offersEnabled) {
    				menuItems.add("Offers :: " + R.drawable.ic_offers);
    			}
    			
    			menuItems.add("Settings :: fa:\uf013");
    			menuItems.add("Sign out :: " + R.drawable.ic_sign_out);
    		}
    	}
    	listAdapter.notifyDataSetChanged();


    	if ( isSideMenuOpen ) {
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
    		boolean haveCredentials = (AppState.userAccount.userId.length() != 0 && AppState.userAccount.sessionToken.length() != 0);
    		String message = (haveCredentials ? "Please complete your Dating Profile to see all dating listings."
    				: "Please sign in and complete your Dating Profile to see all dating listings.");
    		((TextView) findViewById(R.id.dating_prompt_text)).setText(message);
    		findViewById(R.id.dating_sign_in_button).setVisibility((haveCredentials ? View.GONE : View.VISIBLE));
    		findViewById(R.id.dating_complete_button).setVisibility((haveCredentials ? View.VISIBLE : View.GONE));
    	}
    }
    
    private void showAlertDialog(int alertId, int messageId) {
    	alertDialog = AlertDialogFragment2.newInstance(messageId);
    	alertDialog.M1(A().a(), "alert:" + alertId);
    }
    
	
	private void updateLocationText() {
		// update location
		String locationLabel = AppState.formatLocationName( AppState.currentSearch.location.name );
		headerSubtitleThree.setText( locationLabel );
		
	}

    
    private void refreshMapIfReady() {
        if ( googleMap == null ) {
            return;
        }

    	startPendingLoads();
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
        	// falls back to onLocationUnavailable.
        	onLocationUnavailable();
        }
	}

	private String buildLocationLabel() {

		String _s1 = getItemTitle(AppState.useSecondaryCategory ? AppState.secondaryCategory : AppState.primaryCategory);
		int _count = getItemCount();
		// A count of 3 gives " +2 more". A count of 0 or 1 adds nothing.
		String _more = _count > 1 ? " +" + (_count - 1) + " more" : "";

		String _base = AppState.searchQuery.length() > 0
				? AppState.searchQuery + " in " + getCurrentLocationName()
				: getCurrentLocationName();

		// For example, query "bike" with two more items gives "bike in <location> (<title> +2
		// more)".
		return _base + " (" + _s1 + _more + ")";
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
		        if      ( rank == 1 ) { imageView.setImageDrawable( androidx.core.content.c.f_2.a( getResources(), R.drawable.rank_master, null ) ); label = "master"; }
		        else if ( rank == 2 ) { imageView.setImageDrawable( androidx.core.content.c.f_2.a( getResources(), R.drawable.rank_expert, null ) ); label = "expert"; }
		        else if ( rank == 3 ) { imageView.setImageDrawable( androidx.core.content.c.f_2.a( getResources(), R.drawable.rank_wizard, null ) ); label = "wizard"; }
		        else if ( rank == 4 ) { imageView.setImageDrawable( androidx.core.content.c.f_2.a( getResources(), R.drawable.rank_knight, null ) ); label = "knight"; }
		        else if ( rank == 5 ) { imageView.setImageDrawable( androidx.core.content.c.f_2.a( getResources(), R.drawable.rank_royalty, null ) ); label = "royalty"; }
		        else                  { imageView.setImageDrawable( androidx.core.content.c.f_2.a( getResources(), R.drawable.rank_novice, null ) ); label = "novice"; }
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
		if ( isRecreatePending ) {
            new DelayedCardRefreshTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        	return;
        }

		ItemViewHolder viewHolder;
        int firstVis = gridLayoutManager.j2();
        int lastVis  = gridLayoutManager.m2();
        
    	if (firstVis < 0 || lastVis < 0) return;
        // Child i is taken to be adapter position firstVis + i. Positions at or past the end of
        // newsItems are skipped.
        for ( int i = 0; i <= ( lastVis - firstVis ); i++ ) {
            int adapterPos = firstVis + i;
            if ( adapterPos >= AppState.newsItems.size() ) continue;
            
        	viewHolder = ( ItemViewHolder ) cardRecycler.getChildAt(i).getTag();
            bindCarouselItem( adapterPos, viewHolder );
        }
	}


	private String buildPairFromItem(ListingInfo listingInfo) {
						
		selectedCategoryPair = new CategoryPair();
		selectedCategoryPair.category = new CategorySelection( AppState.getCategoryName( listingInfo.categoryCode ), listingInfo.categoryCode );
		selectedCategoryPair.subcategory = new CategorySelection( "none", listingInfo.subcategoryCode );
		return listingInfo.searchText;
		
	}
	
	private void handleContactAction( int choice ) {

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

		if ( isRecreatePending ) {
			new DelayedRefreshTask3().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
			return;
		}

		int firstVis = categoryLayoutManager.j2();
		int lastVis  = categoryLayoutManager.m2();

		if (firstVis < 0 || lastVis < 0) return;
		for ( int i = 0; i <= ( lastVis - firstVis ); i++ ) {
			int adapterPos = firstVis + i;
			// Valid rows are items + headers + 1. For example, 10 items and 3 headers allow
			// positions 0 to 13.
			if ( adapterPos >= categoryItems.size() + categoryHeaders.size() + 1 ) continue;

			bindCategoryItem( adapterPos, ( CategoryViewHolder ) categoryRecycler.getChildAt(i).getTag() );
		}
	}

	private void toggleFavorite(int index) {
		// Out-of-range indexes and null entries are ignored.
		if ( index < 0 || index >= listings.size() ) return;

		ListingSummary listing = listings.get(index);
		if ( listing == null ) return;

		// The current state is read before the sign-in check and then flipped below.
		boolean wasFavorite = AppState.isFavorite( listing.id );

		// find the visible row showing this listing, if any
		ListingViewHolder matchingHolder = null;
		int[] range = getVisibleListingRange();
		int first = range[0];
		int last = range[1];
		// If no rows are visible, last < first and the search is skipped.
		if ( last >= first ) {
			for ( int i = first; i <= last; i++ ) {
				if ( i >= 0 && i < listings.size() ) {
					View childAt = listingRecycler.getChildAt( i - first );
					if ( childAt != null ) {
						ListingViewHolder tag = ( ListingViewHolder ) childAt.getTag();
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
			updateFavoriteIcon( matchingHolder, listing.id );
		}
		updateFavoritesBadge();
		b.q.a.a_2.b( this ).d( new Intent( "recordEvent" ).putExtra( "eventType", "6" ) );
	}

	private void syncUserData(boolean force) {
		if ( AppState.userAccount.userId.length() != 0 && AppState.userAccount.sessionToken.length() != 0 ) {
			if ( !AppState.syncEnabled ) return;

			// Time is in seconds, which matches the 3600 s window below.
			long now = System.currentTimeMillis() / 1000L;
			// at most once an hour unless forced
			if ( force || now - AppState.lastSyncTime > 3600L ) {
				// The timestamp is updated before the task starts, so calls within the next hour
				// start no second sync, even if this one fails.
				AppState.lastSyncTime = now;
				new UserSyncTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
			}
		}
	}

	private void openNews(int index) {
		Intent launchNext = new Intent( MainScreen_Integrated.this, News.class );
		launchNext.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		NewsItem newsItem;
		// If the index is out of range, News opens without a starting title.
		if ( index >= 0 && index < AppState.newsItems.size() ) {
			newsItem = AppState.newsItems.get( index );
		} else {
			newsItem = null;
		}
		if ( newsItem != null ) {
			launchNext.putExtra( "startingNewsTitle", newsItem.title );
		}
		// Request code 9046, with the news card as the shared element named "newsTransition".
		startActivityForResult( launchNext, 9046,
				androidx.core.app.b_2.a( this, findViewById( R.id.news_card ), "newsTransition" ).b() );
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
			openMyProfile();
			return;
		}
		if ( item.contains( "Dating Profile" ) ) {
			openDatingProfile( "" );
			return;
		}
		if ( item.contains( "Stories" ) ) {
			openMyStories();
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
			openUserBlocking();
			return;
		}
		if ( item.contains( "Messages" ) ) {
			openMessages();
		}
	}

	
    private int countUnhiddenListings() {
		// Each key in imageStates is subtracted from the listing count. For example, 20 listings
		// and 3 keys give 17.
		return listings.size() - imageStates.keySet().size();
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
	
    private void setOverlayAlpha(float target, boolean animate) {
    	// The target is clamped to the range 0 to 1.
    	if(target < 0) target = 0;
    	if(target > 1) target = 1;
    	
    	// The change is animated only when asked and when it is at least 0.02. Smaller changes are
    	// applied directly.
    	boolean didAnimate = ( animate && Math.abs( target - currentVisibility ) >= 0.02f );
      	if ( !didAnimate ) {
    		applyHeaderScale( target );  
    	}else {
	    	// animate it
	        ValueAnimator anim = ValueAnimator.ofFloat( currentVisibility, target ).setDuration(500);
	        anim.addUpdateListener(animation -> onSlideUpdate( animation ));
	        AnimatorSet set = new AnimatorSet();
	        set.setInterpolator(new AccelerateDecelerateInterpolator());
	        set.play(anim);
	        set.start();
    	}
    	// currentVisibility jumps to the target at once, so a call made mid-animation starts from
    	// this target, not from the on-screen value.
    	currentVisibility = target;
    }
    
    
    private void toggleOverlay() {
    
        RelativeLayout overlay2 = findViewById( R.id.map_overlay );
        if ( overlay2 == null ) return;
    
    	// Popups are dismissed before the panel changes state.
    	AppState.dismissPopups(MainScreen_Integrated.this); 
    	
        // The panel toggles according to whether the map overlay is currently visible.
        boolean currentlyVisible = ( overlay2.getVisibility() == View.VISIBLE );
        setPanelVisibility( currentlyVisible ? PanelVisibility.HIDE : PanelVisibility.SHOW );
    }
    
    
    private void openOffers() {
    	showPicker();
    	Intent launchNext;
    	launchNext = new Intent( MainScreen_Integrated.this, Offers.class );
    	launchNext.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
    	startActivityForResult( launchNext, 9033 );
    }

}
