/*
 * Encodes the parameter map as a URL-encoded form body, opens the connection through HttpUtil, and
 * streams the body with a fixed length. It then reads the whole reply as UTF-8. Every exception
 * ends in "", and the connection is disconnected either way.
 */
package talmelia.pro.library.account;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

import talmelia.pro.library.commons.HttpUtil;

/**
 * Blocking request to the app's server (call it on a background thread): the params go out as
 * form fields (application/x-www-form-urlencoded) and the reply body comes back as a String,
 * never null: "" when the request fails.
 */
public class ApiClient {
    /** method is "POST" at every call site; flag is false at every call site and changes nothing. */
    public static String request(String method, String url, Map<String, String> params, boolean flag) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // A null map sends an empty body, and a null value is sent as an empty field. For
            // example, q="red bike" and page=null become q=red+bike&page=, in the map's iteration
            // order.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
            byte[] body = form.toString().getBytes("UTF-8");
            connection = HttpUtil.open(url);
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body is encoded before the connection opens so that its exact byte length can be
            // declared here. The connection can then stream it without buffering.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // HttpURLConnection.getInputStream throws for status 400 and above, which the catch
            // turns into "", the same result as a network failure or an empty reply.
            return new String(HttpUtil.readAll(connection.getInputStream()), "UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
