/*
 * Robolectric tests drive the search screen through its own views: they type into the search field
 * and send ENTER, tap strip rows, press buttons in alert dialog fragments, and answer started
 * activities with receiveResult. After each step they check the result rows, the AppState statics
 * and how many search requests ReplacementServer has counted. The helpers chain together: tap
 * notes the request count and the click time, clicks the row that row finds, and waits until both
 * 400 ms have passed and a new request has arrived; results then waits until the state text is no
 * longer "searching..." and reads the rows. Dialogs are looked up by the tag "alert:" plus their
 * id after the main looper is idled. press clicks a button by its text and idles the looper again.
 * AppState and the server counter are shared across steps, so the tests compare counts taken
 * before and after an action rather than absolute values.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import server.ReplacementServer;
import talmelia.pro.library.commons.AppState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Text search, category tabs and selector, sub-category strip, location strip, view mode. */
public class SearchJobsTest extends AppTest {

    /**
     * Sets the text and then sends a full key press, down then up, so the search runs on whatever
     * the field holds at that moment; it does not wait for any result.
     */
    private void typeAndEnter(String text) {
        EditText field = screen.findViewById(R.id.search_field);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Reads the list state line, which the tests expect to read "searching..." while a search runs
     * and to start with "no matches..." when a search finds nothing.
     */
    private String stateText() {
        return ((TextView) screen.findViewById(R.id.list_state_text)).getText().toString();
    }

    /** Waits for the search in flight to end and gives the result rows' texts. */
    private List<String> results() {
        // The condition holds at once whenever the state text is anything other than
        // "searching...", so this only waits for a search that has already set that text; tap
        // waits on the server's request count before calling it.
        waitFor(() -> !stateText().equals("searching..."));
        return rowTexts(screen.resultsRecycler);
    }

    /** The row of a strip that shows the label. */
    private View row(RecyclerView strip, String label) {
        // rowTexts is called first and its result is dropped; the loop then looks only at the
        // strip's attached child views, because getChildAt covers nothing else, so a label whose
        // row is not attached ends in the error below.
        rowTexts(strip);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View row = strip.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.row_title)).getText().toString())) return row;
        }
        // The message lists every label rowTexts gives, for example "Furniture not in [...]", so a
        // failed lookup shows what the strip did hold.
        throw new AssertionError(label + " not in " + rowTexts(strip));
    }

    /** Taps a strip row (its tap runs after the double-tap delay) and waits for the search it starts. */
    private List<String> tap(RecyclerView strip, String label) {
        // Counts the searches before the click, so the wait below can tell a new request from
        // earlier ones.
        int before = ReplacementServer.requestCount(ReplacementServer.SEARCH_PATH);
        long clicked = System.currentTimeMillis();
        row(strip, label).performClick();
        // Both conditions must hold: more than 400 ms must have passed since the click, and the
        // request count must have grown past the one taken before, for example from 3 to 4, before
        // results reads the rows.
        waitFor(() -> System.currentTimeMillis() - clicked > 400 && ReplacementServer.requestCount(ReplacementServer.SEARCH_PATH) > before);
        return results();
    }

    /**
     * A row counts as selected only when its indicator is VISIBLE; INVISIBLE and GONE both read as
     * unselected.
     */
    private boolean selected(RecyclerView strip, String label) {
        return row(strip, label).findViewById(R.id.row_indicator).getVisibility() == View.VISIBLE;
    }

    private DialogFragment alert(int id) {
        // Runs the main looper's pending tasks first, so a dialog shown through a posted
        // transaction is already in the fragment manager; the result is null when no fragment has
        // the tag, and that null is what waitFor polls on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("alert:" + id);
    }

    /**
     * Clicks the first button in the dialog's view tree whose text matches, then idles the looper
     * so the click's work and the dialog's dismissal run before the test goes on.
     */
    private void press(DialogFragment dialog, String text) {
        clickText(dialog.getView(), text);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first. A Button whose text matches, ignoring case ("Jobs" matches "JOBS"), is
     * clicked and gives back performClick's result, which is false when no click listener is set;
     * in that case the search moves on. A ViewGroup tries its children in order and stops at the
     * first that clicks, and any other view gives false.
     */
    private static boolean clickText(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(text)) return v.performClick();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (clickText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Typed words + ENTER show the server's matches; no match shows "no matches..."; promo: takes its own branch. */
    @Test
    public void textSearch() {
        start();
        typeAndEnter("laptop");
        List<String> rows = results();
        assertTrue(rows.contains("Gaming laptop, 16GB RAM"));
        assertTrue(rows.contains("Used laptop for students"));
        assertFalse(rows.contains("2012 Honda Civic, 98k miles"));

        // several words: the exact matches, then the loose ones (los=1), each listing once
        typeAndEnter("oak table");
        rows = results();
        assertEquals(1, Collections.frequency(rows, "Solid oak dining table"));
        assertTrue(rows.indexOf("Solid oak dining table") < rows.indexOf("Mid-century armchair"));

        typeAndEnter("zebra unicorn");
        results();
        // screen.listings is checked as well as the rows, so the empty state must come from an
        // empty result list and not only from the text shown.
        assertEquals(0, screen.listings.size());
        assertTrue(stateText().startsWith("no matches..."));

        // a code anyone can make from the device's public id is an ordinary search
        Settings.Secure.putString(screen.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        int searches = ReplacementServer.requestCount(ReplacementServer.SEARCH_PATH);
        // The forged code is the id's String.hashCode printed as eight lower-case hex digits. It
        // must be handled as ordinary text: premium stays off and a search request is still sent,
        // so the count grows.
        typeAndEnter("promo:" + String.format("%08x", "9774d56d682e549c".hashCode()));
        results();
        assertFalse(AppState.premiumEnabled);
        assertTrue(ReplacementServer.requestCount(ReplacementServer.SEARCH_PATH) > searches);

        searches = ReplacementServer.requestCount(ReplacementServer.SEARCH_PATH);
        // getDeviceCode gives the accepted code. Entering it turns premium on, shows the toast and
        // clears the field without sending a search, so the count equals the one taken just
        // before; results() is not called because no search runs.
        typeAndEnter("promo:" + AppState.getDeviceCode());
        assertTrue(AppState.premiumEnabled);
        assertEquals("Premium Features activated", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) screen.findViewById(R.id.search_field)).getText().toString());
        assertEquals(searches, ReplacementServer.requestCount(ReplacementServer.SEARCH_PATH));
    }

    /** A tab of alert 4444 and the selector's result (9007) reload for the category; Dating asks first (alert 81). */
    @Test
    public void categoryTabsAndSelector() {
        start();
        // Tapping the category label opens the tab dialog (alert 4444); its "Jobs" button sets the
        // category code to "jjj" and reloads the results.
        screen.findViewById(R.id.category_label).performClick();
        waitFor(() -> alert(4444) != null);
        press(alert(4444), "Jobs");
        List<String> rows = results();
        assertTrue(rows.contains("Backend developer (Java)"));
        assertFalse(rows.contains("2012 Honda Civic, 98k miles"));
        assertEquals("jjj", AppState.currentSearch.category.code);

        screen.findViewById(R.id.category_change_button).performClick();
        // The selector is not actually run. The test takes the started intent, writes the
        // selector's choice straight into AppState and returns RESULT_OK with an empty intent, so
        // the screen has to read the choice from AppState rather than from result extras.
        Intent selector = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CategorySelector_cpro.class.getName(), selector.getComponent().getClassName());
        // the selector answers Dating
        AppState.currentSearch.category = new CategorySelection("All Dating", "ppp");
        AppState.currentSearch.subcategory = new CategorySelection("Dating Search", "dtp");
        shadowOf(screen).receiveResult(selector, Activity.RESULT_OK, new Intent());
        // Choosing Dating raises alert 81. CANCEL leaves adult content off and the category
        // becomes "sss", whose results include the car listing.
        press(alert(81), "CANCEL");
        rows = results();
        assertEquals("sss", AppState.currentSearch.category.code);
        assertTrue(rows.contains("2012 Honda Civic, 98k miles"));

        // Reaching Dating again through the tabs raises alert 81 a second time; PROCEED is what
        // sets adultContentAllowed and switches the results title to PROFILES.
        press(alertAfterTab("Dating"), "PROCEED");
        rows = results();
        assertTrue(AppState.adultContentAllowed);
        assertTrue(rows.contains("Hiking and coffee"));
        assertEquals("PROFILES", ((TextView) screen.findViewById(R.id.results_title)).getText().toString());
    }

    /**
     * Follows the same route as the start of categoryTabsAndSelector: open the tab dialog, press
     * the tab, then return alert 81, which is null if the tab asks nothing.
     */
    private DialogFragment alertAfterTab(String tab) {
        screen.findViewById(R.id.category_label).performClick();
        waitFor(() -> alert(4444) != null);
        press(alert(4444), tab);
        return alert(81);
    }

    /** A sub-category row applies that sub-category and reloads; the last row opens the category selector. */
    @Test
    public void subcategoryStrip() {
        start();
        // The "Furniture" row sets the sub-category code "fua" and narrows the results to it;
        // after that, only its indicator is shown.
        List<String> rows = tap(screen.categoryRecycler, "Furniture");
        assertEquals("fua", AppState.currentSearch.subcategory.code);
        assertTrue(rows.contains("Solid oak dining table"));
        assertFalse(rows.contains("2012 Honda Civic, 98k miles"));
        assertTrue(selected(screen.categoryRecycler, "Furniture"));
        assertFalse(selected(screen.categoryRecycler, "Electronics"));

        // The last row, "change category", starts the selector with request code 9007 instead of
        // searching.
        row(screen.categoryRecycler, "change category").performClick();
        // The row's action can run later than the click, so the test polls with peek, which leaves
        // the entry in place, before getNextStartedActivityForResult takes it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(9007, next.requestCode);
        assertEquals(CategorySelector_cpro.class.getName(), next.intent.getComponent().getClassName());
    }

    /** A location row reloads for it; "+ add location" opens the city selector (9002), whose result reloads. */
    @Test
    public void locationStrip() {
        start();
        // Waits until at least one location is saved, so savedLocations.get(0) below has a row to
        // tap.
        waitFor(() -> AppState.savedLocations.size() > 0);
        int before = ReplacementServer.requestCount(ReplacementServer.SEARCH_PATH);
        row(screen.locationRecycler, "+ add location").performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(9002, next.requestCode);
        assertEquals(CitySelector_cPro.class.getName(), next.intent.getComponent().getClassName());
        // the selector adds Seattle
        AppState.savedLocations.add(new MapPoint(47.6062, -122.3321, "Seattle, WA"));
        // Points selectedIndex at the new last entry, for example 1 when one place was saved
        // before.
        AppState.selectedIndex = AppState.savedLocations.size() - 1;
        // The result intent is empty, so the screen takes the new place from AppState, reloads and
        // marks Seattle as selected.
        shadowOf(screen).receiveResult(next.intent, Activity.RESULT_OK, new Intent());
        results();
        assertTrue(ReplacementServer.requestCount(ReplacementServer.SEARCH_PATH) > before);
        assertTrue(selected(screen.locationRecycler, "Seattle, WA"));

        String first = AppState.savedLocations.get(0).name;
        // Tapping the first saved place moves the selection back to index 0 and sends that place's
        // name as the "loc" parameter of the listing request.
        tap(screen.locationRecycler, first);
        assertEquals(0, AppState.selectedIndex);
        assertTrue(selected(screen.locationRecycler, first));
        assertFalse(selected(screen.locationRecycler, "Seattle, WA"));
        assertEquals(first, screen.listingInfo.getParams().get("loc"));
    }

    /** List, grid and map buttons switch the layout and colour the buttons; map adds the map fragment, list removes it. */
    @Test
    public void viewMode() {
        start();
        // on is the accent colour from resources and off is the fixed grey; each button's text
        // colour shows which mode is active.
        int on = screen.getResources().getColor(R.color.accent_selected), off = Color.parseColor("#CCCCCC");
        // Play services is not installed yet, so MAP only shows the toast and adds no fragment.
        screen.findViewById(R.id.view_mode_map).performClick();
        assertEquals("Please install Google Play Services to use Maps", ShadowToast.getTextOfLatestToast());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("mapFragment"));

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Adding a package named com.google.android.gms to the shadow package manager is what lets
        // MAP go ahead further down.
        shadowOf(screen.getPackageManager()).installPackage(gms);
        screen.findViewById(R.id.view_mode_grid).performClick();
        waitFor(() -> true);
        // Grid mode uses two spans and list mode one, both on the same StaggeredGridLayoutManager,
        // so the cast holds in either mode.
        assertEquals(2, ((StaggeredGridLayoutManager) screen.resultsRecycler.getLayoutManager()).getSpanCount());
        assertEquals(on, ((Button) screen.findViewById(R.id.view_mode_grid)).getCurrentTextColor());
        assertEquals(off, ((Button) screen.findViewById(R.id.view_mode_list)).getCurrentTextColor());
        assertTrue(rowTexts(screen.resultsRecycler).contains("2012 Honda Civic, 98k miles"));

        screen.findViewById(R.id.view_mode_map).performClick();
        // MAP adds the fragment under the tag "mapFragment" and shows map_layout; LIST removes the
        // fragment and sets map_layout to GONE.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("mapFragment") != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.map_layout).getVisibility());
        assertEquals(on, ((Button) screen.findViewById(R.id.view_mode_map)).getCurrentTextColor());
        assertEquals(off, ((Button) screen.findViewById(R.id.view_mode_grid)).getCurrentTextColor());

        screen.findViewById(R.id.view_mode_list).performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("mapFragment") == null);
        assertEquals(View.GONE, screen.findViewById(R.id.map_layout).getVisibility());
        assertEquals(1, ((StaggeredGridLayoutManager) screen.resultsRecycler.getLayoutManager()).getSpanCount());
        assertEquals(on, ((Button) screen.findViewById(R.id.view_mode_list)).getCurrentTextColor());
        assertEquals(off, ((Button) screen.findViewById(R.id.view_mode_map)).getCurrentTextColor());
        assertTrue(rowTexts(screen.resultsRecycler).contains("2012 Honda Civic, 98k miles"));

        // MAP twice keeps one map: LIST leaves none, and MAP again shows one with its markers
        screen.findViewById(R.id.view_mode_map).performClick();
        waitFor(() -> screen.markers.size() > 0);
        screen.findViewById(R.id.view_mode_map).performClick();
        waitFor(() -> true);
        screen.findViewById(R.id.view_mode_list).performClick();
        waitFor(() -> true);
        // Checks by type rather than by tag, so a SupportMapFragment left behind under any tag, or
        // under none, fails the test.
        assertTrue(screen.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof SupportMapFragment));
        screen.findViewById(R.id.view_mode_map).performClick();
        waitFor(() -> screen.markers.size() > 0);
        // Exactly one SupportMapFragment must exist after MAP is pressed again; two would mean an
        // earlier map was kept.
        assertEquals(1, screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SupportMapFragment).count());
    }
}
