/*
 * Models one search and converts it three ways: from the live screen state, to and from a
 * '&'-separated key=value string for saving, and into the request parameter map. currentIndex
 * picks which stored location getParams sends; it starts at 0, setCurrentIndex stores any value,
 * and prepare resets it to 0 when it falls outside the list. Only the location list is private;
 * the other fields are read and written directly by callers.
 */
package talmelia.pro.library.commons;

import java.util.ArrayList;
import java.util.HashMap;

import talmelia.pro.library.CategoryPair;
import talmelia.pro.library.MapPoint;

/**
 * The current search "channel": category, subcategory, keywords, filters and a list of locations.
 * A saved search is this object written by toQueryString() and read back by new ListingInfo(String).
 * Filters are the SettingsFragment summary "minPrice:maxPrice:picturesOnly:titlesOnly" ("0:0:0:0" = none).
 */
public class ListingInfo {

    public String categoryCode = "";
    public String subcategoryCode = "";
    public String searchText = "";
    public String filters = "";
    public String title = "";
    private ArrayList<MapPoint> locations = new ArrayList<>();
    private int currentIndex;

    /** The live search: one location, the selected category pair and that category's saved filters. */
    public ListingInfo(MapPoint location, String query, CategoryPair selection, HashMap<String, String> savedSettings) {
        locations.add(location);
        searchText = query == null ? "" : query;
        // selection, its category and its subcategory are dereferenced, so none may be null; the
        // codes are copied as given.
        categoryCode = selection.category.code;
        subcategoryCode = selection.subcategory.code;
        // Example: a subcategory named "" under a category named "Cars" gives the title "Cars".
        title = selection.subcategory.name.length() > 0 ? selection.subcategory.name : selection.category.name;
        // filters are kept per main category code; an empty code is saved under "sss"
        String key = categoryCode.isEmpty() ? "sss" : categoryCode;
        // savedSettings must not be null; a category with nothing saved gets filters "", which
        // getParams treats as no filters.
        String saved = savedSettings.get(key);
        filters = saved == null ? "" : saved;
    }

    /** A saved search, as toQueryString() wrote it. */
    public ListingInfo(String savedQuery) {
        // Keys other than cat, sub, q, f, t and l are ignored; a repeated scalar key keeps its
        // last value, while every l adds a location in order. Fields absent from the string keep
        // their "" defaults.
        for (String part : savedQuery.split("&")) {
            // The limit of 2 keeps any later '=' inside the value; a part with no '=' at all is
            // skipped.
            String[] kv = part.split("=", 2);
            if (kv.length != 2) continue;
            String value = AppState.decodeText(kv[1]);
            switch (kv[0]) {
                case "cat": categoryCode = value; break;
                case "sub": subcategoryCode = value; break;
                case "q": searchText = value; break;
                case "f": filters = value; break;
                case "t": title = value; break;
                case "l":
                    // latitude,longitude,name (the name may hold commas)
                    String[] point = value.split(",", 3);
                    // A location with a missing part or a non-numeric coordinate is dropped, so
                    // the list can come back shorter than saved, or empty.
                    if (point.length == 3) {
                        try {
                            locations.add(new MapPoint(Double.parseDouble(point[0]), Double.parseDouble(point[1]), point[2]));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Always writes all five scalar keys, even empty ones, in a fixed order, then one l entry per
     * location in list order, which the String constructor reads back into the same fields.
     * currentIndex is not written, so a reloaded search starts at location 0.
     */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        sb.append("cat=").append(encode(categoryCode))
                .append("&sub=").append(encode(subcategoryCode))
                .append("&q=").append(encode(searchText))
                .append("&f=").append(encode(filters))
                .append("&t=").append(encode(title));
        for (MapPoint point : locations) {
            // Coordinates go through Double's string form, e.g. 37.5 and -122.25, which
            // Double.parseDouble reads back.
            sb.append("&l=").append(encode(point.latitude + "," + point.longitude + "," + point.name));
        }
        return sb.toString();
    }

    /** Number of locations. */
    public int size() {
        return locations.size();
    }

    /**
     * An index outside 0..size()-1 throws IndexOutOfBoundsException, as ArrayList.get does.
     */
    public MapPoint get(int i) {
        return locations.get(i);
    }

    /**
     * No range check here; prepare resets an index past the end, and getParams leaves location
     * parameters out for one.
     */
    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    /** The keywords. */
    public void setQuery(String query) {
        searchText = query == null ? "" : query;
    }

    /** Tidies the keywords (single spaces, trimmed) and keeps the current location in range. */
    public void prepare() {
        // "  used   cars " becomes "used cars"; \s+ also folds tabs and newlines into a single
        // space.
        searchText = searchText.trim().replaceAll("\\s+", " ");
        if (currentIndex >= locations.size() || currentIndex < 0) {
            currentIndex = 0;
        }
    }

    /**
     * Request parameters of the search, a new map on each call: q (keywords), c (subcategory code, or the
     * main code without one), cat (main code), lat/lng/loc (current location), and the filters
     * min_price, max_price, has_pic, title_only when set.
     */
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("q", searchText);
        // Example: category "sss" with subcategory "cto" sends c=cto; with subcategory "" it sends
        // c=sss.
        params.put("c", subcategoryCode.length() > 0 ? subcategoryCode : categoryCode);
        params.put("cat", categoryCode);
        // With no locations, or an index past the end, lat, lng and loc are left out instead of
        // failing.
        if (currentIndex < locations.size()) {
            MapPoint point = locations.get(currentIndex);
            params.put("lat", "" + point.latitude);
            params.put("lng", "" + point.longitude);
            params.put("loc", point.name);
        }
        // Example: "100:500:1:0" gives min_price=100, max_price=500 and has_pic=1. split drops
        // trailing empty fields, so "100:500::" yields two parts and applies no filter at all; ""
        // yields one part and likewise adds nothing.
        String[] f = filters.split(":");
        if (f.length == 4) {
            // A price of "0" or "" counts as unset; any other text is passed on as is, with no
            // numeric check.
            if (!"0".equals(f[0]) && f[0].length() > 0) params.put("min_price", f[0]);
            if (!"0".equals(f[1]) && f[1].length() > 0) params.put("max_price", f[1]);
            if ("1".equals(f[2])) params.put("has_pic", "1");
            if ("1".equals(f[3])) params.put("title_only", "1");
        }
        return params;
    }

    private static String encode(String s) {
        return AppState.encodeForUrl(s == null ? "" : s);
    }
}
