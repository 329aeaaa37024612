/*
 * Downloads image bytes through HttpUtil, reads only their dimensions, picks a power-of-two
 * subsample from the requested size, then decodes once more with that sample. download owns the
 * connection and always disconnects it. fetch returns null for an empty or failed download, for
 * bytes that are not an image, and for an out-of-memory decode. The two flagged methods pass
 * straight through to fetch.
 */
package image.fetch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.HttpURLConnection;

import talmelia.pro.library.commons.HttpUtil;

/**
 * Blocking image download (call it on a background thread): the bytes are decoded into a Bitmap
 * subsampled (inSampleSize) to about the size asked. Returns null when the download or the
 * decoding fails.
 */
public class ImageFetcher {
    public static Bitmap fetch(String url, Context context, int width, int height) {
        byte[] data = download(url);
        if (data == null || data.length == 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call allocates no pixels and returns null. It only
        // fills outWidth and outHeight, which are -1 when the bytes are not an image, and that
        // sends sampleSize to its fallback of 1.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** The boolean is false at every call site and changes nothing. */
    public static Bitmap fetchScaled(String url, Context context, int width, int height, boolean flag) {
        return fetch(url, context, width, height);
    }

    /** The boolean is false at every call site and changes nothing. */
    public static Bitmap fetchBitmap(String url, Context context, int width, int height, boolean flag) {
        return fetch(url, context, width, height);
    }

    // the largest power of two that keeps both sides at least as large as asked
    static int sampleSize(int imageWidth, int imageHeight, int width, int height) {
        int sample = 1;
        // Any non-positive size, including the -1 from an undecodable header, means no
        // subsampling.
        if (width <= 0 || height <= 0 || imageWidth <= 0 || imageHeight <= 0) return sample;
        // Example: a 1000x800 image asked at 200x150 tries 2 (500x400 fits), then 4 (250x200
        // fits), then 8 (125 is less than 200, so the loop stops). It returns 4, and the decoded
        // bitmap is 250x200.
        while (imageWidth / (sample * 2) >= width && imageHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    static byte[] download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = HttpUtil.open(url);
            return HttpUtil.readAll(connection.getInputStream());
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
