/*
 * Builds a scrolling column of tappable rows from the recent-search string stored by AppActions,
 * and rebuilds it on every refresh call. historyList exists only between onCreateView and
 * onDestroyView, so refresh does nothing outside that window. Each row's click posts a local
 * broadcast carrying only the query part of its entry. Only receivers registered with
 * LocalBroadcastManager hear it.
 */
package talmelia.pro.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.commons.AppActions;
import talmelia.pro.library.commons.AppState;

/**
 * The recent searches shown under the search box while it has focus. Tapping one sends the local
 * broadcast "reuseQuery" (extra "query") that the main screen runs as a search.
 */
public class SearchHistoryFragment extends Fragment {

    LinearLayout historyList;

    public SearchHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        historyList = new LinearLayout(inflater.getContext());
        historyList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(historyList);
        refresh();
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        historyList = null;
    }

    /** Lists the recent searches (AppActions.loadRecentSearches: "query~~subCode" entries, oldest first), newest on top. */
    public void refresh() {
        if (historyList == null) return;
        // Clearing first lets refresh run any number of times without duplicating rows.
        historyList.removeAllViews();
        final Context context = historyList.getContext();
        String recent = AppActions.loadRecentSearches(context);
        if (recent.length() == 0) return;
        String[] entries = recent.split(",");
        // Walking backwards puts the newest entry on top: "shoes~~sss,bike~~bbb" gives the rows
        // "bike" then "shoes". Identical queries each get their own row.
        for (int i = entries.length - 1; i >= 0; i--) {
            final String query = entries[i].split("~~")[0];
            // Entries whose query part is empty, such as the blank between two adjacent commas,
            // are skipped.
            if (query.length() == 0) continue;
            TextView row = new TextView(context);
            row.setText(query);
            int pad = AppState.dpToPx(12);
            row.setPadding(pad, pad, pad, pad);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The context captured from historyList at refresh time is used, so the click
                    // still broadcasts even after the view is rebuilt.
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(new Intent("reuseQuery").putExtra("query", query));
                }
            });
            historyList.addView(row);
        }
    }
}
