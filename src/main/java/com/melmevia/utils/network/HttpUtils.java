/*
 * Sends blocking HTTP GET and POST requests and returns the response body as a UTF-8 string. Every
 * request goes through open, which sets the method, the timeouts, the shared SSL socket factory
 * for HTTPS and the default xUtils headers. writeBody then sends a fixed-length body, and
 * readResponse reads the body, passes it to HttpExUtils.checkAccountDisabled and disconnects. The
 * two methods taking a string or nothing turn any exception into "", while the map-based doPost
 * lets IOException reach its caller. The lazily created SSLContext is the only shared state, and
 * it is guarded by the class lock.
 */
package com.melmevia.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.xutils.http.BaseParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Blocking HTTP calls for background threads. URLs are used as given, never re-encoded. Requests
 * carry the same client headers as HttpExUtils.getDefaultParams.
 */
public class HttpUtils {

    /**
     * Used for both the connect and the read timeout, so one call can wait 15 s to connect and up
     * to 15 s for each blocking read.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Created on first use by getSSLContext and then reused by every HTTPS connection.
     */
    private static SSLContext sslContext;

    /**
     * Returns the body, or "" on any failure.
     */
    public static String doGet(String url) {
        try {
            HttpURLConnection conn = open(url, "GET");
            return readResponse(conn);
        } catch (Exception e) {
            // Malformed URLs, timeouts and HTTP error statuses all end here, so the caller sees
            // the same "" as for an empty body.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Posts body, e.g. "uid=1&token=abc", as a urlencoded form exactly as given. Returns the
     * response body, or "" on any failure.
     */
    public static String doPost(String url, String body) {
        try {
            HttpURLConnection conn = open(url, "POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // A null body throws NullPointerException here, which the catch below also turns into
            // "".
            writeBody(conn, body.getBytes("UTF-8"));
            return readResponse(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Posts params as a urlencoded form, or as multipart/form-data when files has entries. Each file
     * is keyed by its local path and sent as a "file" part named after that path's file name.
     */
    public static String doPost(String url, Map<String, String> params, Map<String, File> files) throws IOException {
        HttpURLConnection conn = open(url, "POST");
        // The whole body is built in memory first, files included, so that writeBody knows its
        // exact length for fixed-length streaming.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // An empty files map falls back to a plain form, so no multipart body is sent.
        if (files == null || files.isEmpty()) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            StringBuilder sb = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Puts '&' before every pair but the first; e.g. {uid=1, name="a b"} becomes
                    // "uid=1&name=a+b" in map iteration order, since URLEncoder turns a space into
                    // '+'.
                    if (sb.length() > 0)
                        sb.append('&');
                    // A null value is sent as an empty one, e.g. "key=".
                    String value = entry.getValue() == null ? "" : entry.getValue();
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(value, "UTF-8"));
                }
            }
            body.write(sb.toString().getBytes("UTF-8"));
        } else {
            // The boundary comes from the current time, so requests made in different milliseconds
            // get different boundaries.
            String boundary = "----melmevia" + System.currentTimeMillis();
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String value = entry.getValue() == null ? "" : entry.getValue();
                    // Unlike the form branch, keys and values go into the parts as they are,
                    // without URL encoding.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + entry.getKey() + "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
                }
            }
            for (Map.Entry<String, File> entry : files.entrySet()) {
                // Only the key's last path segment is sent; e.g. the key "/sdcard/a/photo.jpg"
                // gives the filename "photo.jpg". The bytes are read from the File value, not from
                // the key's path.
                String filename = new File(entry.getKey()).getName();
                // The type is guessed from the extension alone; a name it does not recognize gets
                // application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(filename);
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + filename + "\"\r\nContent-Type: "
                        + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(entry.getValue());
                // The finally block closes the file even when copying it fails.
                try {
                    copy(in, body);
                } finally {
                    in.close();
                }
                // The CRLF ends the file's content before the next delimiter.
                body.write("\r\n".getBytes("UTF-8"));
            }
            // The closing delimiter, with its trailing "--", tells the server that no more parts
            // follow.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        writeBody(conn, body.toByteArray());
        return readResponse(conn);
    }

    public static boolean isNetworkAlive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service or an active network, the device counts as offline; a
        // network that is still connecting also counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The platform's default, already initialized context; also used for this class's HTTPS calls.
     */
    public static synchronized SSLContext getSSLContext() {
        // Initialized under the class lock, so concurrent first callers share one instance.
        if (sslContext == null) {
            try {
                sslContext = SSLContext.getDefault();
            } catch (NoSuchAlgorithmException e) {
                // This unchecked exception is caught by doGet and the string doPost, but it passes
                // through the map-based doPost.
                throw new IllegalStateException(e);
            }
        }
        return sslContext;
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Only HTTPS connections get the factory; plain HTTP connections are left as they are.
        if (conn instanceof HttpsURLConnection)
            ((HttpsURLConnection) conn).setSSLSocketFactory(getSSLContext().getSocketFactory());
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);

        // Same headers as the xUtils requests
        for (BaseParams.Header header : HttpExUtils.getDefaultParams(url).getHeaders())
            conn.setRequestProperty(header.key, header.getValueStrOrNull());
        return conn;
    }

    private static void writeBody(HttpURLConnection conn, byte[] body) throws IOException {
        // setDoOutput must come before getOutputStream. Fixed-length mode sends a Content-Length
        // and requires exactly body.length bytes to be written.
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    /**
     * Reads the body as UTF-8. An HTTP error status throws IOException.
     */
    private static String readResponse(HttpURLConnection conn) throws IOException {
        try {
            // The request runs here; an error status throws instead of returning a stream.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            String response = out.toString("UTF-8");
            // Every body read is passed to checkAccountDisabled before it is returned.
            HttpExUtils.checkAccountDisabled(response);
            return response;
        } finally {
            // Disconnecting in finally releases the connection both after a successful read and
            // after a failure.
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads in 8 KB chunks until read returns -1. Neither stream is closed here; the callers
        // close them.
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }
}
