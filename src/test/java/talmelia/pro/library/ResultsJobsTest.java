/*
 * Robolectric tests of MainScreen_Integrated's results views: map markers and camera, footer
 * paging, pull to refresh, opening a listing and scrolling back to it, the filters panel, and
 * search history. Each test begins with settle(), which resets AppState's query and premium flag,
 * starts the screen and waits for the first location and its listings from ReplacementServer.
 * Gestures are synthesized as MotionEvent sequences, time is advanced by idling the main looper,
 * and rows are matched to adapter positions through their GridHolder tags. A private field of each
 * of the screen and SwipeRefreshLayout is read by reflection where no accessor exists.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;

import server.ReplacementServer;
import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;
import talmelia.pro.library.v.Listing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Map, next page, pull to refresh, open a listing, filters panel, search history. */
public class ResultsJobsTest extends AppTest {

    /** Starts the screen and waits for the reload that follows the first (IP) location. */
    private void settle() {
        // AppState's statics outlive a test, so the query and premium flag are reset to give each
        // test the default search, with interstitials rather than ad rows.
        AppState.searchQuery = "";
        AppState.premiumEnabled = false;
        start();
        waitFor(() -> !AppState.savedLocations.isEmpty() && screen.listings.size() > 0);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger pressed at (x, y), moved by dy and lifted. */
    private static void drag(View v, float x, float y, float dy) {
        // Every event shares the down time t, and ten moves 20 ms apart each cover a tenth of dy,
        // so dy 300 moves 30 px per step. With dy 0 the gesture is a tap at (x, y).
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    private ShadowActivity.IntentForResult tapAndWait(View row) {
        row.performClick(); // a single tap opens after the 300 ms double-tap window
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end && shadowOf(screen).peekNextStartedActivityForResult() == null) waitFor(() -> true);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    private int positionOf(String id) {
        // Returns -1 for an id that is not among the loaded listings.
        for (int i = 0; i < screen.listings.size(); i++) if (screen.listings.get(i).id.equals(id)) return i;
        return -1;
    }

    /** Markers (one geocoded), camera on the city, marker tap shows the card, card tap opens, moves hide the overlay. */
    @Test
    public void mapMarkersCardAndCameraOverlay() throws Exception {
        // A PackageInfo named com.google.android.gms is installed before settle(), so it is
        // already present when the screen starts.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        settle();
        // Every thumbnail must be cached first, because the marker card later must show the very
        // same cached bitmap.
        waitFor(() -> screen.thumbnailCache.size() == screen.listings.size());
        screen.findViewById(R.id.view_mode_map).performClick();
        waitFor(() -> screen.markers.size() == 10);
        Listing ranger = screen.listings.get(positionOf("1003")); // no coordinates, only "Austin, TX"
        assertEquals(30.2672, ranger.latitude, 0.001);
        assertTrue(screen.markers.containsKey("" + positionOf("1003")));
        idleFor(1100); // the markers' drop-in bounce
        // the camera stays on the city and widens just enough for the furthest marker (15 % margin each side)
        MapPoint city = AppState.savedLocations.get(0);
        // These loops find each axis's largest distance from the city to any marker.
        double latNeed = 0, lngNeed = 0;
        for (Marker m : screen.markers.values()) {
            latNeed = Math.max(latNeed, Math.abs(m.getPosition().latitude - city.latitude));
            lngNeed = Math.max(lngNeed, Math.abs(m.getPosition().longitude - city.longitude));
        }
        LatLngBounds shown = AppActions.visibleBounds;
        assertEquals(45.5152, city.latitude, 0.0001);
        assertEquals(city.latitude, shown.getCenter().latitude, 0.0001);
        assertEquals(city.longitude, shown.getCenter().longitude, 0.0001);
        // A span of twice the need plus 15 % margin on each side is 2 × 1.15 = 2.3 × need; a 0.5°
        // need, for example, gives a 1.15° span.
        assertEquals(2.3 * latNeed, shown.northeast.latitude - shown.southwest.latitude, 0.1);
        assertEquals(2.3 * lngNeed, shown.northeast.longitude - shown.southwest.longitude, 0.1);

        // The GoogleMap is read from the private field "map" to project marker "0" to screen
        // pixels for the tap.
        Field mapField = MainScreen_Integrated.class.getDeclaredField("map");
        mapField.setAccessible(true);
        Point p = ((GoogleMap) mapField.get(screen)).getProjection().toScreenLocation(screen.markers.get("0").getPosition());
        View mapView = screen.getSupportFragmentManager().findFragmentByTag("mapFragment").getView();
        drag(mapView, p.x, p.y, 0);
        waitFor(() -> screen.highlightedMarkerKeys.size() == 1);
        // The highlighted key is read back rather than assumed to be "0", since nearby markers may
        // overlap at that point.
        int tapped = Integer.parseInt(screen.highlightedMarkerKeys.keySet().iterator().next());
        Listing listing = screen.listings.get(tapped);
        View card = screen.findViewById(R.id.marker_details);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(((TextView) card.findViewById(R.id.itemTitle)).getText().toString().startsWith(listing.title));
        // assertSame requires the card's image to be the cached Bitmap object itself.
        assertSame(screen.thumbnailCache.get(listing.id), ((BitmapDrawable) ((ImageView) card.findViewById(R.id.itemImage)).getDrawable()).getBitmap());
        card.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CProListingDisplay.class.getName(), opened.getComponent().getClassName());
        assertEquals(tapped, opened.getIntExtra("iListing", -1));

        View controls = screen.findViewById(R.id.map_controls_overlay);
        waitFor(() -> screen.mapControlsShown); // shown once the first camera move came to rest
        // A 120 px drag moves the camera, which hides the card and fades the controls to 0. The
        // polling loop then idles 500 ms per check until they return to full alpha.
        drag(mapView, 160, 100, 120);
        idleFor(1000);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(0f, controls.getAlpha(), 0.01f);
        waitFor(() -> { idleFor(500); return controls.getAlpha() == 1f; });
    }

    /** Binding the footer row loads the next page (s=10) and appends it; the last page ends the footer. */
    @Test
    public void footerLoadsNextPageUntilTheLast() {
        settle();
        assertEquals(10, screen.listings.size());
        // Eleven items means ten listings plus the footer row.
        assertEquals(11, screen.resultsAdapter.getItemCount());
        rowTexts(screen.resultsRecycler); // binds every row, the footer too
        waitFor(() -> !screen.hasMorePages);
        List<String> rows = rowTexts(screen.resultsRecycler);
        assertTrue(rows.contains("2012 Honda Civic, 98k miles"));
        assertTrue(rows.contains("Folding commuter bike"));
        HashSet<String> ids = new HashSet<>();
        for (Listing l : screen.listings) ids.add(l.id);
        // The second page adds two new ids with no duplicates, and the footer is dropped once no
        // more pages remain, so the count is 12.
        assertEquals(12, ids.size());
        assertEquals(12, screen.listings.size());
        assertEquals(12, screen.resultsAdapter.getItemCount());
    }

    /** The pull reloads the results and the stories, and the news once they are over 5 minutes old. */
    @Test
    public void pullToRefreshReloadsResultsStoriesAndStaleNews() throws Exception {
        settle();
        SwipeRefreshLayout pull = screen.findViewById(R.id.swipe_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        for (boolean newsStale : new boolean[]{false, true}) {
            // Moving the fetch time back by 301 s puts it just past the 5-minute (300 s) staleness
            // limit.
            if (newsStale) AppState.lastListingsFetch -= 301;
            int search = ReplacementServer.requestCount("/sr/search.x");
            int news = ReplacementServer.requestCount("/nw/news.x");
            int stories = ReplacementServer.requestCount("/st/ls.x");
            // A 300 px pull goes past the refresh threshold, so the layout enters its refreshing
            // state.
            drag(pull, 100, 50, 300);
            assertTrue(pull.isRefreshing());
            // Robolectric draws no frames, so the spinner's settle animation, whose end calls the listener, is played here.
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
            waitFor(() -> ReplacementServer.requestCount("/sr/search.x") > search && ReplacementServer.requestCount("/st/ls.x") > stories
                    && screen.listings.size() == 10 && !pull.isRefreshing());
            idleFor(200);
            // The news request count rises only on the stale pass.
            assertEquals(newsStale ? news + 1 : news, ReplacementServer.requestCount("/nw/news.x"));
        }
    }

    /** A row tap opens the listing (9011 extras, counted without ad rows); the result's listingId scrolls back. */
    @Test
    public void tapOpensListingAndResultScrollsBack() {
        settle();
        AppState.premiumEnabled = true; // no interstitials: ad rows are placed in the list instead
        AppState.startSearch(screen);
        // Eleven listings means the ten results plus one ad row, which lands at index 3.
        waitFor(() -> screen.listings.size() == 11);
        assertEquals("ad_1234", screen.listings.get(3).id);
        screen.staggeredLayoutManager.scrollToPositionWithOffset(4, 0);
        waitFor(() -> { idleFor(50); return rowAt(4) != null; });
        Intent opened = tapAndWait(rowAt(4)).intent;
        assertEquals(CProListingDisplay.class.getName(), opened.getComponent().getClassName());
        // Row 4 follows the ad, so its listing index excludes the ad row: 4 − 1 = 3, and
        // listingUrls[3] holds listings[4]'s URL.
        assertEquals(3, opened.getIntExtra("iListing", -1));
        assertEquals("sss::sss", opened.getStringExtra("cat_subcat"));
        assertEquals("Cars & Trucks", opened.getStringExtra("searchQuery"));
        assertEquals(screen.listings.get(4).url, AppState.listingUrls.get(3));

        screen.resultsRecycler.scrollToPosition(0);
        // Scrolling to the top until row 10 is detached makes the scroll-back on result
        // observable.
        waitFor(() -> { idleFor(50); return rowAt(10) == null; });
        shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("listingId", screen.listings.get(10).id));
        idleFor(2000);
        assertNotNull(rowAt(10));
    }

    /** The attached row showing the given adapter position, or null. */
    private View rowAt(int position) {
        for (int i = 0; i < screen.resultsRecycler.getChildCount(); i++) {
            View row = screen.resultsRecycler.getChildAt(i);
            // Each attached row's tag must hold a GridHolder; otherwise the cast throws.
            if (((MainScreen_Integrated.GridHolder) row.getTag()).getBindingAdapterPosition() == position) return row;
        }
        return null;
    }

    /** The toggle shows and hides SettingsFragment; hiding it after a change searches again with the filter. */
    @Test
    public void filtersPanelSearchesAgainOnlyAfterAChange() {
        settle();
        View toggle = screen.findViewById(R.id.settings_toggle_button);
        // The baseline shows that opening and closing the panel without a change sends no search.
        int searches = ReplacementServer.requestCount("/sr/search.x");
        toggle.performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("settingsFragment") != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settings_panel).getVisibility());
        toggle.performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("settingsFragment") == null);
        assertEquals(View.GONE, screen.findViewById(R.id.settings_panel).getVisibility());
        assertEquals(searches, ReplacementServer.requestCount("/sr/search.x"));

        toggle.performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("settingsFragment") != null);
        ((SettingsFragment) screen.getSupportFragmentManager().findFragmentByTag("settingsFragment")).minPriceField.setText("1000");
        toggle.performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("settingsFragment") == null && screen.listings.size() == 3);
        List<String> rows = rowTexts(screen.resultsRecycler);
        assertTrue(rows.contains("2016 Toyota Tacoma 4x4"));
        assertFalse(rows.contains("Bluetooth speaker"));
    }

    /** Focus with the keyboard up shows the history; tapping an entry (reuseQuery) puts it in the field and searches. */
    @Test
    public void searchHistoryReusesAQuery() {
        settle();
        EditText field = screen.findViewById(R.id.search_field);
        // Two searches are recorded in history, newest first: "table", then "bike".
        for (String query : new String[]{"bike", "table"}) {
            field.setText(query);
            AppState.startSearch(screen);
            waitFor(() -> screen.listings.size() > 0);
        }
        // The last search was "table", so the bike listing is absent until "bike" is reused.
        assertFalse(rowTexts(screen.resultsRecycler).contains("Road bike, 56cm frame"));
        field.requestFocus();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = ShadowDisplay.getDefaultDisplay().getHeight();
        // The screen detects the keyboard through the layout pass that follows this height change.
        display.setHeight(200); // the keyboard takes the rest of the screen
        field.requestLayout();
        idleFor(500);
        Fragment history = screen.getSupportFragmentManager().findFragmentByTag("searchHistoryFragmentTag");
        assertNotNull(history);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_history_container).getVisibility());
        // The entry list is the first child of the history view; index 0 is the newest, "table",
        // and index 1 is "bike".
        ViewGroup entries = (ViewGroup) ((ViewGroup) history.getView()).getChildAt(0);
        assertEquals("table", ((TextView) entries.getChildAt(0)).getText().toString());
        entries.getChildAt(1).performClick();
        // Restoring the display height keeps the shrunken size from carrying into later tests.
        display.setHeight(height);
        waitFor(() -> "bike".equals(field.getText().toString()) && rowTexts(screen.resultsRecycler).contains("Road bike, 56cm frame"));
    }
}
