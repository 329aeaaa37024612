package talmelia.pro.library;

import org.junit.Test;

import static org.junit.Assert.*;

/** J1: onCreate → initViews → lists → first search; the screen shows results, strips, carousel and stories. */
public class StartTest extends AppTest {
    @Test
    public void startShowsResultsStripsCarouselAndStories() {
        start();
        waitFor(() -> screen.carouselAdapter.getItemCount() > 0 && screen.combinedAdapter.getItemCount() > 0);
        assertTrue(rowTexts(screen.resultsRecycler).contains("2012 Honda Civic, 98k miles"));
        assertTrue(rowTexts(screen.carouselRecycler).contains("Farmers market opens this weekend"));
        assertTrue(rowTexts(screen.locationRecycler).contains("+ add location"));
        assertTrue(rowTexts(screen.categoryRecycler).contains("Cars & Trucks"));
    }
}
