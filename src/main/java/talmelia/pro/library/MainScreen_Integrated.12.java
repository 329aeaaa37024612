package talmelia.pro.library;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import talmelia.pro.library.account.ApiClient;
import talmelia.pro.library.commons.ActivityCallbacks;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.commons.CommunityItem;
import talmelia.pro.library.commons.ImageItem;
import images.fetch.ImageFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainScreen_Integrated extends FragmentActivity implements View.OnClickListener, LocationListener,  ActivityCallbacks, com.google.android.gms.maps.e_2 {

    TextView headerText , headerSubtitleThree , footerText2;
    RecyclerView gridRecycler;
    LinearLayoutManager linearLayoutManager;
    CombinedListAdapter combinedAdapter;
    RecyclerView cardRecycler;
    LinearLayoutManager gridLayoutManager;
    StaggeredGridLayoutManager gridLayoutManager2 ;
    RecyclerView topRecycler;
    boolean busy = false;
    CardView cardView;

    ListView listView;

    private boolean flagDone = false;
    private boolean adsEnabled = false;
    private boolean dataReady = false;
    /**
     * Picture state for each user id shown in the user rows.
     */
    HashMap<Integer,ImageState2> imageStates2;
    HashMap<Integer,View> imageViews = new HashMap<>();
    enum ImageState2 { IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE, IMG_FAILED   }
    HashMap<String,Integer> indexByName;
    /**
     * Story thumbnails keyed by the story id as a string. indexByName maps the same key to the
     * story's index.
     */
    LinkedHashMap<String, Bitmap> bitmapCache2;
    /**
     * A null value means the fetch finished without a usable picture.
     */
    LinkedHashMap<Integer,Bitmap> userImages;
    AlertHelper helper = null ;
    /**
     * News thumbnails keyed by image URL.
     */
    LinkedHashMap<String, Bitmap> thumbCache;
    float currentVisibility = 1.0f;
    boolean filtersChanged2;
    int headerHeight ;
    String currentLocationLabel;
    boolean isRecreatePending;
    boolean destroyed;

    /** Tells a single tap from a double tap that follows within 300 ms. */
    public abstract class ClickListener implements View.OnClickListener {

        long lastClickTime = 0;

        @Override
        public void onClick(View view) {
            long now = System.currentTimeMillis();
            // Do Double Click
            if(now - lastClickTime < 300) {
                if(pendingTimer != null) {
                    pendingTimer.cancel();
                    pendingTimer.purge();
                }
                onDoubleClick(view);
            } else {    // Do Single Click
                // The Handler is created on the thread that delivers the tap, so onSingleClick
                // runs there and not on the Timer's own thread.
                final Handler handler = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                        onSingleClick(view);
                    }
                };
                TimerTask timerTaskA = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(r);
                    }
                };
                pendingTimer = new Timer();
                // A new Timer is made for each single tap. onSingleClick fires 300 ms later unless
                // a second tap cancels it first.
                pendingTimer.schedule(timerTaskA,300);
            }
            // The time is updated on both branches, so taps at 0, 250 and 500 ms give two double
            // clicks and no single click.
            lastClickTime = now;
        }
        private Timer pendingTimer;

        public abstract void onSingleClick(View view);

        public abstract void onDoubleClick(View view);
    }

    private class ReadCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... v) {
            HashMap<String, String> hm = new HashMap<>();
            hm.put("u", AppState.currentUser.name );
            String response = ApiClient.request("POST",
                        "https://" + AppState.apiHost + "/st/rlc.x",
                        hm, false)
                    .trim();
            // Only a reply with this prefix replaces the stored times. Entries look like
            // "12=1700::15=1800", which gives {12=1700, 15=1800}.
            if ( response.startsWith("last_checked:")) {
                AppState.lastCheckedTimes.clear();
                String[]last_checked_ar;
                response = response.replaceFirst("last_checked:","");
                String[]msg_ar = response.split("::");
                for(int jj=0;jj<msg_ar.length;jj++ )  {
                    last_checked_ar = msg_ar[jj].split("=");
                    if ( last_checked_ar.length == 2) {
                        int id = AppState.parseIntInRange(last_checked_ar[0], 0, 0, Integer.MAX_VALUE);
                        long updated_time = AppState.parseLongInRange(last_checked_ar[1], 0, 0, Long.MAX_VALUE);
                        // Only entries with a positive id and a positive time are stored. The
                        // times are saved again after each stored entry.
                        if ((id > 0) && (updated_time > 0)) {
                            AppState.lastCheckedTimes.put(id, updated_time);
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
            AppState.newsLoadTime = AppState.now();
        }
        @Override
        public String doInBackground(Void... v) {
            HashMap<String, String> hm = new HashMap<>();
            if (!"".equals(AppState.currentUser.name) && !"".equals(AppState.currentUser.token) )         {
                hm.put("u",AppState.currentUser.name);
            }
            hm.put("s","1");
            hm.put("d","0");
            String response = ApiClient.request("POST",
                    "https://" + AppState.newsHost + "/nw/news.x?t="+(AppState.now()%1000),
                    hm, false);
            return response;
        }
        @Override
        public void onPostExecute(String result)
        {
            ProgressBar pb = (ProgressBar)findViewById(ViewIds.newdsProgressBar);
            pb.setVisibility(View.GONE);
            // The reply is made of blocks separated by "==". Each block holds "key:value" lines,
            // and unknown keys are ignored. Only items that pass isValid are kept.
            String[] messageBlocks = result.split("==");
            ArrayList<ImageItem> nis = new ArrayList<ImageItem>();
            for (String block : messageBlocks)      {
                ImageItem ni = new ImageItem();
                String[]message_ar = block.split("\n");
                for(int jj=0;jj<message_ar.length;jj++ )     {
                    if ( message_ar[jj].startsWith("title:") )       {
                        ni.title = message_ar[jj].replaceFirst("title:","");
                    } else if ( message_ar[jj].startsWith("source:") )       {
                        ni.source = message_ar[jj].replaceFirst("source:","");
                    } else if ( message_ar[jj].startsWith("image:") )       {
                        ni.imageUrl = message_ar[jj].replaceFirst("image:","");
                    } else if ( message_ar[jj].startsWith("url:") )       {
                        ni.url = message_ar[jj].replaceFirst("url:","");
                    }
                }
                if (ni.isValid()) {
                    nis.add(new ImageItem(ni));
                }
            }
            // If no valid item was parsed, the previous items and idToPosition are kept, so an
            // empty or failed reply leaves the carousel as it was.
            if (nis.size()>0) {
                AppState.newsItems.clear();
                idToPosition.clear();
                for(ImageItem ni : nis) {
                    AppState.newsItems.add(new ImageItem(ni));
                    int pos = AppState.newsItems.size() - 1;
                    String imgUrl = "";
                    if (!"".equals(AppState.newsItems.get(pos).imageUrl)) {
                        imgUrl = AppState.newsItems.get(pos).imageUrl;
                    }
                    // Maps the image URL to the carousel position so NewsImageTask, which only
                    // knows the URL, can find its row. With duplicate URLs, including "" for items
                    // with no image, the last position wins.
                    idToPosition.put(imgUrl,pos);
                }
            }
            if (interestAdapter != null)             {
                interestAdapter.notifyDataSetChanged();
            }

            refreshVisibleCards();
            TextView headerTextTwo = (TextView)findViewById(ViewIds.newsHeaderText) ;
            headerTextTwo.setTypeface(AppState.typeface);

            RelativeLayout nodata2 = (RelativeLayout) findViewById(ViewIds.nodataTwo);
            if (AppState.newsItems.size() == 0) {
                nodata2.setVisibility(View.VISIBLE);
            } else {
                nodata2.setVisibility(View.GONE);
            }
        }
    }
    private class StoriesTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
            AppState.storiesLoadTime = AppState.now();
        }
        @Override
        public String doInBackground(Void... v) {
            HashMap<String, String> hm = new HashMap<>();
            if (!"".equals(AppState.currentUser.name) && !"".equals(AppState.currentUser.token) )         {
                hm.put("u",AppState.currentUser.name);
            }
            hm.put("in_dating", ((AppState.selection.category.code.equals("ppp")) ? "1" : "0") );
            hm.put("n","25");
            String response = ApiClient.request("POST",
                    "https://" + AppState.apiHost + "/st/ls.x",
                    hm, false);
            return response;
        }
        @Override
        public void onPostExecute(String result)
        {
            ProgressBar pb = (ProgressBar)findViewById(ViewIds.groupsProgressBar);
            pb.setVisibility(View.GONE);
            String[] messageBlocks = null;
            // User rows are cleared on every reply, even one with no unchecked_users line. The
            // stories list is replaced only when a stories line is present.
            sectionTitles.clear();
            messageBlocks = result.split("\n");
            for (String block : messageBlocks) {
                if ( block.startsWith("stories:")) {
                    String item = block.replaceFirst("stories:", "").trim();
                    // The cache keys and indexByName positions refer to the old list, so they are
                    // dropped along with it.
                    extraItems.clear();
                    bitmapCache2.clear();
                    indexByName.clear();
                    currentLocationLabel = item;
                    extraItems = AppState.parseStories(item);
                } else if (block.startsWith("unchecked_users:")) {
                    String[]uncheckedUsers;
                    String item = block.replaceFirst("unchecked_users:","").trim();
                    // Entries are "uid:name" separated by commas. An entry without exactly one
                    // colon, or with a non-positive uid, is skipped.
                    uncheckedUsers = item.split(",");
                    for(String user : uncheckedUsers)  {
                        String[] parts = user.split(":");
                        if (parts.length==2) {
                            int uid = AppState.parseIntInRange(parts[0],0,0,Integer.MAX_VALUE);
                            String name = AppState.decodeText(parts[1]);
                            if ( uid>0)             {
                                sectionTitles.put(uid, name);
                                // Each listed user is marked as needing a picture, even if one was
                                // loaded before.
                                imageStates2.put(uid, ImageState2.IMG_NEEDED);
                            }
                        }
                    }
                }
            }

            if ( combinedAdapter != null)             {
                combinedAdapter.notifyDataSetChanged();
            }
            refreshVisibleRows();
            TextView headerTextThree = (TextView)findViewById(ViewIds.groupsHeaderText) ;
            headerTextThree.setTypeface(AppState.typeface);

            RelativeLayout nodata = (RelativeLayout) findViewById(ViewIds.nodataThree);

            // The placeholder is shown only when there are neither stories nor user rows.
            if ((extraItems.size() == 0) && (sectionTitles.size() == 0)) {
                nodata.setVisibility(View.VISIBLE);
            } else {
                nodata.setVisibility(View.GONE);
            }
        }

    }
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only a right-hand gap is added to each item, and the other edges get none.
            outRect.right = spacing;
        }
    }
    private class DelayedRefreshTask3 extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            // The delay runs off the UI thread, and the refresh then runs on the UI thread in
            // onPostExecute.
            try  { Thread.sleep(50);  }
            catch (Exception ex) { }
            return null ;
        }
        @Override
        public void onPostExecute(Void result) {
            refreshVisibleRows();
        }
    }
    private class PostRequestTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... params) {
            // This code runs on a background thread
            String e = params[0]; // The data to send in the request
            HashMap<String, String> postdata = new HashMap<>();
            postdata.put("e", e);
            return ApiClient.request("POST", "https://"+AppState.apiHost+"/a/up_da.x", postdata, false);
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
            if (storyIndex < extraItems.size()) {
                CommunityItem item = extraItems.get(storyIndex);
                storyId = item.id;
                // hostInfo must split into exactly two parts on ':'. Otherwise host stays empty.
                String[] dParts = item.hostInfo.split(":");
                if (dParts.length == 2) {
                    host = dParts[1];
                }
            }
            String photoUrl = "http://" + host + "/si/" + storyId+"/s/1" ;
            int targetWidth = AppState.dpToPx(100);
            int targetHeight = AppState.dpToPx(80);
            Bitmap storyImage = ImageFetcher.fetchScaled(photoUrl, MainScreen_Integrated.this, targetWidth, targetHeight, false);
            if (storyIndex < extraItems.size()) {
                CommunityItem cItem = extraItems.get(storyIndex);
                // The list can be replaced by a new stories load while the fetch runs. The id
                // check stops an image from being stored or marked against a different story that
                // now sits at the same index.
                if (storyId.equals(cItem.id))                 {
                    boolean updated = false;
                    String imgUrl = "" + storyId;
                    // An image under 10 px on either side counts as a failed fetch, and its cache
                    // entry is removed.
                    if ((storyImage != null) && (storyImage.getWidth() >= 10) && (storyImage.getHeight() >= 10)) {
                        synchronized (bitmapCache2) {
                            bitmapCache2.put(imgUrl, storyImage);
                            indexByName.put(imgUrl, storyIndex);
                            // After the put, the cache is read back. If it no longer returns this
                            // bitmap, the cache does not hold it, and only then is it recycled. A
                            // bitmap still in the cache must stay usable for later binds.
                            if ( bitmapCache2.get(imgUrl)!=storyImage) {
                                updated = true;
                            }
                        }
                        if ( (updated) && (storyImage!=null)) {
                            // not held by the cache, free it
                            storyImage.recycle();
                        }

                    } else {
                        bitmapCache2.remove(imgUrl);
                    }
                    // The story is marked complete whether or not an image was stored.
                    cItem.status = CommunityItem.ImageState.DOWNLOAD_COMPLETE;
                }
            }
            return "";
        }

        @Override
        public void onPostExecute(String result)
        {
            // Nothing touches views once the activity is destroyed.
            if (destroyed) return;
            if (storyIndex < extraItems.size()) {
                CommunityItem cItem = extraItems.get(storyIndex);
                if ( storyId.equals(cItem.id)) {
                    // In the combined list, the user rows from sectionTitles come first and the
                    // stories follow. With 3 user rows, storyIndex 2 is at position 5.
                    int position = storyIndex + sectionTitles.size();
                    int firstVisiblePosition = linearLayoutManager.j2();
                    int lastVisiblePosition = linearLayoutManager.m2();

                    // Only a row that is on screen is rebound. Its child index is counted from the
                    // first visible row, so with first visible 4 and position 6 the view is child
                    // 2.
                    if ( (lastVisiblePosition >= firstVisiblePosition) && (position >= firstVisiblePosition) && (position <= lastVisiblePosition )) {
                        // Each row's holder is kept as the view's tag.
                        View itemView = gridRecycler.getChildAt(position - firstVisiblePosition);
                        CombinedViewHolder holder = (CombinedViewHolder) itemView.getTag();
                        bindRow(position, holder);
                    }
                }
            }
        }

    }
    /**
     * The image URL is used for the fetch, as the cache key and as the idToPosition key.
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
            boolean updated = false ;
            Bitmap newsImage = ImageFetcher.fetchScaled(newsKey, MainScreen_Integrated.this, targetWidth, targetHeight, false);
            if ((newsImage != null) && (newsImage.getWidth() >= 10) && (newsImage.getHeight() >= 10)) {
                // The put and the read-back run under the cache's lock, so a put from another task
                // cannot come between them.
                synchronized (thumbCache) {
                    thumbCache.put(newsKey, newsImage);
                    if (thumbCache.get(newsKey)!=newsImage) {
                        updated = true;
                    }
                }
                if ( (updated) && (newsImage!=null)) {
                    // not held by the cache, free it
                    newsImage.recycle();
                }
            } else {
                thumbCache.remove(newsKey);
            }
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            if (destroyed) return;
            int position = -1;
            if (idToPosition.containsKey(newsKey)) {
                position = idToPosition.get(newsKey);
            }
            // The bounds check covers a news list that was replaced while the image was loading.
            if ( (position >= 0) && (position <  AppState.newsItems.size() ))    {
                AppState.newsItems.get(position).status = (ImageItem.ImageStatus.DOWNLOAD_COMPLETE);
                int firstVisible = gridLayoutManager.j2();
                int lastVisible = gridLayoutManager.m2();
                if ( (lastVisible >= firstVisible) && (position >= firstVisible) && (position <= lastVisible )) {
                    int positionOffset = position - firstVisible;
                    View itemView = cardRecycler.getChildAt( positionOffset);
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
            imageStates2.put(userId, ImageState2.IMG_DOWNLOADING);
        }
        @Override
        public String doInBackground(Integer...params)        {
            userId = params[0];
            // Gives the last four digits of the id, zero-padded. 123456 gives "3456" and 7 gives
            // "0007".
            String formattedIndexId = String.format("%04d", userId % 10000);
            String hostName = AppState.imageHostFor(userId);
            String photoUrl = "https://" + hostName + "/ff/" + userId + "/" + formattedIndexId;
            bitmap = ImageFetcher.fetch(photoUrl, MainScreen_Integrated.this, 160, 160);
            return "";
        }
        @Override
        public void onPostExecute(String result)  {
            if (destroyed) return;
            // Here images of 10 px or smaller on either side are rejected. They are stored as
            // null, which still records that the fetch finished.
            if ((bitmap != null) && (bitmap.getWidth()>10) && (bitmap.getHeight()>10)) {
                userImages.put(userId, bitmap);
            } else {
                userImages.put(userId, null);
            }
            imageStates2.put(userId, ImageState2.DOWNLOAD_COMPLETE);
            // A bitmap rejected as too small is stored as null, so it differs from the stored
            // value here and is freed. A null fetch result compares equal and is skipped.
            if ( userImages.get(userId)!=bitmap) {
                bitmap.recycle();
            }
            int firstVisibleP = linearLayoutManager.j2();
            int lastVisibleP = linearLayoutManager.m2();
            for (int ii=firstVisibleP ; ii <= lastVisibleP ; ii++) {
                // sectionTitles keeps insertion order, so the key at index ii is the user id of
                // the row at position ii. Positions past its size are story rows.
                if ((ii < sectionTitles.size()) &&
                        (((Integer) sectionTitles.keySet().toArray()[ii]) == userId)) {
                    View itemView = gridRecycler.getChildAt(ii - firstVisibleP);
                    CombinedViewHolder holder = (CombinedViewHolder) itemView.getTag();
                    bindRow(ii, holder);
                }
            }
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView bodyView;
        TextView priceView;
        RelativeLayout container ;
        ImageView imageView;
        CardView card;
        RelativeLayout badgeLayout ;
        ProgressBar progressBar;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(ViewIds.newsTitle);
            priceView = (TextView) itemView.findViewById(ViewIds.newsPrice);
            bodyView = (TextView) itemView.findViewById(ViewIds.detailText);
            imageView = (ImageView) itemView.findViewById(ViewIds.newsImage);
            progressBar = (ProgressBar) itemView.findViewById(ViewIds.newsProgress);
            container = (RelativeLayout)itemView.findViewById(ViewIds.newsContainer);
            card = itemView.findViewById(ViewIds.newsCard);
            RelativeLayout cl1 = itemView.findViewById(ViewIds.cardLayout);
            badgeLayout = itemView.findViewById(ViewIds.newsBadge);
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
            titleView = itemView.findViewById(ViewIds.storyTitle);
            priceView = itemView.findViewById(ViewIds.storyPrice);
            timeView = itemView.findViewById(ViewIds.detailText);
            subtitleView = itemView.findViewById(ViewIds.storySubtitle);
            imageView = itemView.findViewById(ViewIds.storyImage);
            progressBar =itemView.findViewById(ViewIds.storyProgress);
            locationView = itemView.findViewById(ViewIds.storyLocation);
            TextView textView = itemView.findViewById(ViewIds.storyLabel);
            contentLayout = itemView.findViewById(ViewIds.storyContent);
            card = itemView.findViewById(ViewIds.storyCard);
            badgeLayout = itemView.findViewById(ViewIds.storyBadge);
            RelativeLayout layout = itemView.findViewById(ViewIds.cardLayout);
            footerLayout = itemView.findViewById(ViewIds.storyFooter);
            overlayLayout = itemView.findViewById(ViewIds.storyOverlay);
            overlayImage  = itemView.findViewById(ViewIds.storyOverlayImage);
            favoriteLayout = itemView.findViewById(ViewIds.storyFavorite);
            if (timeView != null) {
                timeView.setTypeface(AppState.typeface);
            }
            if (priceView != null) {
                priceView.setTypeface(AppState.typeface);
            }
        }
    }

    /**
     * Insertion order is the row order of the user rows at the top of the combined list.
     */
    LinkedHashMap<Integer, String> sectionTitles;
    ArrayList<CommunityItem> extraItems;
    ListingAdapter interestAdapter;
    int currentPosition;
    double latitude , longitude2 , accuracy , longitude3;

    boolean eventPending;

    /**
     * Image URL to news position. It is rebuilt whenever a news reply gives at least one valid
     * item.
     */
    HashMap<String, Integer> idToPosition;

    public class ListingAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        @Override
        public int getItemCount() {
            return AppState.newsItems.size();
        }
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            holder.L(false);
            bindCarouselItem(position, holder);
        }
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(LayoutIds.newsItem, parent, false);
            ItemViewHolder holder = new ItemViewHolder(itemView);
            // The holder is stored as the tag so that tasks can reach it from a visible child
            // view.
            itemView.setTag(holder);
            itemView.setOnClickListener( new ClickListener() {
                @Override
                public void onDoubleClick(View v) {
                }
                @Override
                public void onSingleClick(View v) {
                    // The position is read from the holder when the tap fires, not when the
                    // listener is made. A created view is rebound to other positions over time.
                    int position = ((ItemViewHolder) itemView.getTag()).m();
                    openNews(position);
                }
            });
            return holder;
        }
    }

    /** Polls every 50 ms until loading has finished, then updates the screen. */
    private class WaitForLoadTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... voids)    {
            // The loop ends only once dataReady is true and no recreate is pending. Both flags are
            // read from this background thread.
            while( ((isRecreatePending==true)) || !dataReady)            {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
            return "";
        }

        @Override
        public void onPostExecute(String result)        {
            waitForLoadThenUpdate();
        }
    }
}
