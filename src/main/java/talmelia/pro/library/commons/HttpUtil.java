/*
 * Wraps HttpURLConnection for one-shot GET requests. open sets 15-second connect and read timeouts
 * and follows redirects; get reads the whole body through readAll and decodes it as UTF-8;
 * fetchLines reads the body line by line, sending a caller-chosen User-Agent. Both public fetchers
 * turn every exception into an empty string and always disconnect in finally, so a caller cannot
 * tell a failed request from an empty reply.
 */
package talmelia.pro.library.commons;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GET (call it on a background thread). The reply body comes back as a String,
 * never null: "" when the request fails.
 */
public class HttpUtil {
    static final int TIMEOUT_MS = 15000;

    public static String get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            // getInputStream throws for an error status, so a 4xx or 5xx reply also comes back as
            // "" through the catch below.
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** GET with the given User-Agent; the reply lines come back joined with lineSep. */
    public static String fetchLines(String url, String userAgent, String lineSep) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            connection.setRequestProperty("User-Agent", userAgent);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Separators go only between lines, so there is no trailing lineSep, and readLine
                // has already stripped the \n or \r\n endings; a leading empty line leaves sb
                // empty and is dropped, e.g. lines "", "a" give "a".
                if (sb.length() > 0) sb.append(lineSep);
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, keeping the whole body in memory, and
     * closes the stream in finally even when a read throws.
     */
    public static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
