/*
 * Shows a filter panel built in code from a stored four-field summary, and hands the edited
 * summary back through getSummary. In normal mode the summary comes from AppState.savedSettings
 * under the current main category's code; in searchMode it is the saved search's own summary.
 * onCreateView records openedSummary so that an untouched panel returns the stored text instead of
 * a rebuilt one. onDestroyView drops the widgets, after which getSummary falls back to the stored
 * value.
 */
package talmelia.pro.library;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import talmelia.pro.library.commons.AppState;

/**
 * The search filter panel. Its summary "minPrice:maxPrice:picturesOnly:titlesOnly" ("0:0:0:0" = no filter)
 * is what the main screen keeps per main category (AppState.savedSettings) or in a saved search's filters.
 */
public class SettingsFragment extends Fragment {

    // set by the main screen for a saved search: its filter summary and its category pair
    boolean searchMode;
    String savedSearchSummary;
    CategoryPair savedSearchPair;

    EditText minPriceField;
    EditText maxPriceField;
    CheckBox picturesOnlyBox;
    CheckBox titlesOnlyBox;
    // the stored summary the panel opened with, handed back unchanged while nothing is edited
    String openedSummary;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // The saved search's pair is used only when searchMode is set and a pair was supplied. The
        // pair names the header and, outside searchMode, picks the savedSettings key.
        CategoryPair pair = searchMode && savedSearchPair != null ? savedSearchPair : AppState.currentSearch;
        openedSummary = storedSummary(pair);
        // A summary without exactly four fields, including "" for a category never filtered, opens
        // as all zeros.
        String[] fields = splitSummary(openedSummary);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = AppState.dpToPx(8);
        layout.setPadding(pad, pad, pad, pad);

        TextView header = new TextView(context);
        header.setText("Filters: " + pair.category.name);
        layout.addView(header);

        minPriceField = numberField(context, "Min price", fields[0]);
        layout.addView(minPriceField);
        maxPriceField = numberField(context, "Max price", fields[1]);
        layout.addView(maxPriceField);

        picturesOnlyBox = new CheckBox(context);
        picturesOnlyBox.setText("With pictures only");
        // Only the exact text "1" checks the box; any other value leaves it clear.
        picturesOnlyBox.setChecked("1".equals(fields[2]));
        layout.addView(picturesOnlyBox);

        titlesOnlyBox = new CheckBox(context);
        titlesOnlyBox.setText("Search titles only");
        titlesOnlyBox.setChecked("1".equals(fields[3]));
        layout.addView(titlesOnlyBox);
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        minPriceField = null;
        maxPriceField = null;
        picturesOnlyBox = null;
        titlesOnlyBox = null;
    }

    /** The filter summary the panel shows now (or the stored one for that category while it has no view). */
    public String getSummary(CategoryPair currentSearch) {
        // The price field stands in for all four widgets, which are created together in
        // onCreateView and cleared together in onDestroyView.
        if (minPriceField == null) {
            return storedSummary(currentSearch);
        }
        String summary = summaryOf(minPriceField.getText().toString(), maxPriceField.getText().toString(),
                picturesOnlyBox.isChecked(), titlesOnlyBox.isChecked());
        // nothing edited: the stored summary as it was ("" when the category has none yet)
        String[] opened = splitSummary(openedSummary);
        // Both sides go through summaryOf and amount, so the comparison is between normalised
        // forms rather than raw text.
        boolean unchanged = summary.equals(summaryOf(opened[0], opened[1], "1".equals(opened[2]), "1".equals(opened[3])));
        boolean wellFormed = openedSummary.isEmpty() || openedSummary.split(":").length == 4;
        // Example: a stored "x" splits into one field, so wellFormed is false and even an
        // untouched panel returns the rebuilt summary. A stored "" or a four-field string is
        // returned exactly as stored when nothing differs.
        return unchanged && wellFormed ? openedSummary : summary;
    }

    private String storedSummary(CategoryPair pair) {
        if (searchMode) {
            return savedSearchSummary == null ? "" : savedSearchSummary;
        }
        // An empty category code falls back to "sss", the same key AppActions.saveFilterState
        // writes for an empty code.
        String key = pair.category.code.isEmpty() ? "sss" : pair.category.code;
        String saved = AppState.savedSettings.get(key);
        return saved == null ? "" : saved;
    }

    private static String[] splitSummary(String summary) {
        // String.split drops trailing empty strings, so "1:2::" yields two fields and is treated
        // as malformed.
        String[] fields = summary.split(":");
        if (fields.length != 4) {
            fields = new String[]{"0", "0", "0", "0"};
        }
        return fields;
    }

    private static String summaryOf(String min, String max, boolean picturesOnly, boolean titlesOnly) {
        return amount(min) + ":" + amount(max) + ":" + (picturesOnly ? "1" : "0") + ":" + (titlesOnly ? "1" : "0");
    }

    private static String amount(String text) {
        return "" + AppState.parseIntInRange(text.trim(), 0, 0, Integer.MAX_VALUE);
    }

    private static EditText numberField(Context context, String hint, String value) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A stored "0" shows as an empty field, so the hint stays visible.
        field.setText("0".equals(value) ? "" : value);
        return field;
    }
}
