/*
 * Turns one posting fragment into display fields. The constructor wraps the text in braces, parses
 * it with org.json and copies each key with an empty or zero default, then derives priceAmount
 * from the price text and date from the updated timestamp. The flagged, geocode and image flags
 * are not set here and start false.
 */
package talmelia.pro.library.v;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One search result, or an ad placeholder ("posting_id":"ad_…").
 * Built from a posting as the search reply gives it: a JSON object without its outer braces,
 * e.g. "posting_id":"1001","center_id":"1","price":"120","updated":"1700000000",…
 * Keys: posting_id, center_id, price, updated (epoch seconds), url, title, body, image,
 * location, area, latitude, longitude. Every String field is "" when its key is missing.
 */
public class Listing {

    public String id = "";
    public String centerId = "";
    public String url = "";
    public String imageUrl = "";
    public String title = "";
    public String body = "";
    public String price = "";
    public int priceAmount;
    public boolean flagged;
    public String date = "";
    public String area = "";
    public String location = "";
    public double latitude;
    public double longitude;
    public boolean geocodeRequested;
    public boolean imageLoading;
    public boolean imageLoaded;
    // the posting as it came, kept for the favourite entry
    public String raw = "";

    public Listing(String postingJson) {
        raw = postingJson == null ? "" : postingJson;
        JSONObject posting;
        try {
            // Text that does not parse, such as an unbalanced quote, falls back to an empty
            // object, so every field takes its default while raw still keeps the text as received.
            posting = new JSONObject("{" + raw + "}");
        } catch (Exception e) {
            posting = new JSONObject();
        }
        id = posting.optString("posting_id", "");
        centerId = posting.optString("center_id", "");
        url = posting.optString("url", "");
        imageUrl = posting.optString("image", "");
        title = posting.optString("title", "");
        body = posting.optString("body", "");
        price = posting.optString("price", "");
        priceAmount = parseAmount(price);
        date = formatDate(posting.optString("updated", ""));
        area = posting.optString("area", "");
        location = posting.optString("location", "");
        // optDouble gives 0 for a missing or non-numeric latitude or longitude.
        latitude = posting.optDouble("latitude", 0);
        longitude = posting.optDouble("longitude", 0);
    }

    // The first number in the price text, e.g. "$1,200 obo" gives 1200; no number gives 0.
    private static int parseAmount(String price) {
        // The run must start with a digit and may hold commas, all removed before parsing:
        // "12,,500" gives 12500, and a decimal stops the match, so "9.99" gives 9.
        Matcher m = Pattern.compile("\\d[\\d,]*").matcher(price);
        if (!m.find()) return 0;
        try {
            long amount = Long.parseLong(m.group().replace(",", ""));
            // Amounts above Integer.MAX_VALUE are clamped to it; a digit run too long even for a
            // long throws and, through the catch, also yields Integer.MAX_VALUE.
            return (int) Math.min(amount, Integer.MAX_VALUE);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    // "updated" (epoch seconds) as the posted date, e.g. "Nov 14".
    private static String formatDate(String updated) {
        try {
            long seconds = Long.parseLong(updated.trim());
            // Zero, negative, blank or non-numeric values all give an empty date.
            if (seconds <= 0) return "";
            // Seconds become milliseconds for Date; month names are English through Locale.US, and
            // the day follows the default time zone of the JVM.
            return new SimpleDateFormat("MMM d", Locale.US).format(new Date(seconds * 1000));
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
