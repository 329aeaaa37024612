/*
 * Shared base for the Robolectric job tests: each test starts the replacement server, launches
 * MainScreen_Integrated through start(), drives it, and teardown closes both. Tests advance time
 * only through waitFor, which idles the main looper and sleeps so AsyncTask threads can finish and
 * post their results. start() sets the controller and screen fields and teardown reads them, so a
 * test that never calls start() leaves them null. rowTexts and menuRows lay their lists out first,
 * because otherwise the lists have no child views to read.
 */
package talmelia.pro.library;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: the replacement server runs, and the main screen starts as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainScreen_Integrated> controller;
    protected MainScreen_Integrated screen;

    @Before
    public void startServer() throws Exception {
        server.ReplacementServer.start();
    }

    /**
     * Closes the screen and lets its background tasks land within this test, so none changes AppState in the next;
     * then the server closes its ports, so a test in another sandbox (e.g. native graphics) can open them.
     */
    @After
    public void closeScreenAndServer() {
        // A test may already have destroyed the screen; checking isDestroyed keeps the controller
        // from pausing, stopping and destroying it a second time.
        if (controller != null && !screen.isDestroyed()) controller.pause().stop().destroy();
        long end = System.currentTimeMillis() + 5000;
        // The do-while idles the looper at least once, even when the pool is empty, so results
        // posted by finished tasks are delivered. After five seconds it stops waiting and closes
        // the server anyway, without failing.
        do {
            waitFor(() -> true);
        } while (!backgroundTasksDone() && System.currentTimeMillis() < end);
        server.ReplacementServer.stop();
    }

    /** No AsyncTask runs or waits in the shared pool. */
    protected static boolean backgroundTasksDone() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    protected MainScreen_Integrated start() {
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // launch does.
        controller = Robolectric.buildActivity(MainScreen_Integrated.class).setup();
        screen = controller.get();
        // Returns only once the listings fetch has filled screen.listings; if the listings stay
        // empty, the test times out here.
        waitFor(() -> screen.listings.size() > 0);
        return screen;
    }

    /** Runs the main looper until the condition holds, letting the background tasks finish meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        // The condition is checked after each idle, so one that already holds returns without
        // sleeping; after 15 seconds the assertion fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The texts of every TextView in the rows a RecyclerView shows. */
    protected static List<String> rowTexts(RecyclerView list) {
        // Measuring and laying out at 1080 by 4000 pixels makes the RecyclerView create and bind
        // its rows; only rows that fit in that height become children and are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) collect(list.getChildAt(i), texts);
        return texts;
    }

    /** The side menu's rows and their titles; pressMenu clicks the row with a title. */
    protected List<View> menuRows() {
        ListView list = screen.findViewById(R.id.side_menu_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    protected List<String> menu() {
        List<String> titles = new ArrayList<>();
        for (View row : menuRows()) titles.add(((TextView) row.findViewById(R.id.menu_title)).getText().toString());
        return titles;
    }

    protected void pressMenu(String title) {
        int i = menu().indexOf(title);
        assertTrue(title, i >= 0);
        menuRows().get(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View v, List<String> texts) {
        // Visibility is checked on each TextView alone, not on its parents, and empty texts are
        // skipped; the walk is depth first, so texts come in view order.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }
}
