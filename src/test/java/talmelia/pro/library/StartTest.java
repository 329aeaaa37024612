/*
 * Robolectric tests of the screen's first load, once with nothing saved and once with a saved
 * category, a saved place and a granted GPS fix. Each test calls start() and then waits until the
 * adapters or AppState show that loading has finished before it checks rows.
 */
package talmelia.pro.library;

import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.commons.AppState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** onCreate → initViews → lists → first search; the screen shows results, strips, carousel and stories. */
public class StartTest extends AppTest {
    @Test
    public void startShowsResultsStripsCarouselAndStories() {
        start();
        // Waits until the carousel and combined adapters both hold items, so the row checks below
        // read loaded lists and not empty ones.
        waitFor(() -> screen.carouselAdapter.getItemCount() > 0 && screen.combinedAdapter.getItemCount() > 0);
        assertTrue(rowTexts(screen.resultsRecycler).contains("2012 Honda Civic, 98k miles"));
        assertTrue(rowTexts(screen.carouselRecycler).contains("Farmers market opens this weekend"));
        assertTrue(rowTexts(screen.locationRecycler).contains("+ add location"));
        assertTrue(rowTexts(screen.categoryRecycler).contains("Cars & Trucks"));
    }

    // A later start searches the saved category and place, and keeps the GPS fix it gets meanwhile.
    @Test
    public void laterStartSearchesWhatWasSaved() {
        // Writes the saved category, sub-category and one saved place into the preferences that
        // PromptJobsTest.prefs() gives, using commit, which writes synchronously, so they are
        // stored before start runs.
        PromptJobsTest.prefs().edit().putString("categoryName", "All Jobs").putString("categoryCode", "jjj")
                .putString("subcategoryName", "All Jobs").putString("subcategoryCode", "jjj")
                .putString("savedLocations", "[{\"lat\":47.6062,\"lon\":-122.3321,\"name\":\"Seattle, WA\"}]").commit();
        // Grants the location permissions and gives the GPS provider a last-known fix at 39.74,
        // -104.99 before start, so the screen can pick the fix up while it loads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PromptJobsTest.LOCATION);
        PromptJobsTest.gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, PromptJobsTest.fix(39.74, -104.99));
        start();
        // The fix resolves to "Denver, CO" while the saved Seattle stays first in savedLocations,
        // so the GPS fix is kept alongside the saved place without replacing it.
        waitFor(() -> "Denver, CO".equals(AppState.gpsCityName));
        assertEquals(39.74, AppState.gpsLatitude, 1e-9);
        assertEquals("Seattle, WA", AppState.savedLocations.get(0).name);
        // The results come from the saved jobs category, so the car listing that a plain start
        // shows is absent.
        assertTrue(rowTexts(screen.resultsRecycler).contains("Backend developer (Java)"));
        assertFalse(rowTexts(screen.resultsRecycler).contains("2012 Honda Civic, 98k miles"));
        assertEquals("All Jobs", ((TextView) screen.findViewById(R.id.category_label)).getText().toString());
    }
}
