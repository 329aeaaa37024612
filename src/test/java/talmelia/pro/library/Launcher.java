/*
 * Runs the main screen once under Robolectric from a plain main method and prints a text snapshot
 * of it. main hands the class to JUnitCore so the Robolectric runner builds its sandbox, and the
 * exit code reports success. The single test starts the server, launches the screen, idles the
 * looper until the snapshot stops changing, prints it, then ends the screen and stops the server.
 * show, rows and collect turn the tabs, the header and every list into lines of text, with loaded
 * pictures marked.
 */
package talmelia.pro.library;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the README's start command: starts the replacement server, runs the main screen in
 * Robolectric the way a phone would (create, start, resume, background work allowed to finish), prints what the
 * screen shows, and ends it (pause, stop, destroy).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) throws Exception {
        // Running through JUnitCore instead of calling run() directly is what provides the
        // Robolectric runner and its Android sandbox.
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Any failure traces are printed first, then the process exits with 0 on success or 1 on
        // failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        server.ReplacementServer.start();
        ActivityController<MainScreen_Integrated> controller = Robolectric.buildActivity(MainScreen_Integrated.class).setup();
        MainScreen_Integrated screen = controller.get();
        // Lets the background tasks finish: the main looper runs until the screen has stayed the same for a second.
        String shown = "", last = null;
        // still grows by 50 per pass, one pass per 50 ms sleep, and drops to 0 whenever the
        // snapshot changes. The first pass never matches because last starts null, so at least 21
        // equal snapshots in a row end the loop. After 20 seconds the loop stops anyway, and the
        // last snapshot is printed.
        for (long end = System.currentTimeMillis() + 20000, still = 0; still < 1000 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = show(screen);
            still = shown.equals(last) ? still + 50 : 0;
            last = shown;
        }
        System.out.print(shown);
        // Pause, stop and destroy end the screen in the order a phone uses when it closes an
        // activity.
        controller.pause().stop().destroy();
        System.out.println("(main screen paused, stopped and destroyed)");
        server.ReplacementServer.stop();
    }

    private static String show(MainScreen_Integrated screen) {
        StringBuilder out = new StringBuilder("== tabs ==\n");
        // Each tab is a pair of a label id and a caption id, printed together on one line.
        int[][] tabs = {{R.id.tab1_label, R.id.tab1_caption}, {R.id.tab2_label, R.id.tab2_caption}, {R.id.tab3_label, R.id.tab3_caption},
                {R.id.tab4_label, R.id.tab4_caption}, {R.id.tab5_label, R.id.tab5_caption}};
        for (int[] tab : tabs) out.append(text(screen, tab[0])).append(' ').append(text(screen, tab[1])).append('\n');
        out.append("== header ==\n").append(text(screen, R.id.category_label)).append(" | ").append(text(screen, R.id.results_title)).append('\n');
        out.append(rows("categories", screen.categoryRecycler)).append(rows("locations", screen.locationRecycler));
        out.append(rows("results", screen.resultsRecycler)).append(rows("news", screen.carouselRecycler)).append(rows("stories", screen.combinedRecycler));
        return out.toString();
    }

    private static String text(MainScreen_Integrated screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String rows(String title, RecyclerView list) {
        // Laid out 20000 pixels tall, so every row that fits in that height becomes a child view
        // and is printed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        StringBuilder out = new StringBuilder("== " + title + " ==\n");
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            // One output line per row: its texts joined by " | ", with line breaks inside the
            // texts turned into spaces.
            out.append(String.join(" | ", texts).replace('\n', ' ')).append('\n');
        }
        return out.toString();
    }

    private static void collect(View v, List<String> texts) {
        // An invisible view hides its whole subtree from the snapshot.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        // An ImageView holding a loaded bitmap prints as [picture]; other drawable types print
        // nothing.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) texts.add("[picture]");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }
}
