/*
 * Checks with the publish controller over HTTP and turns its JSON reply into a PublishResponse.
 * init must run first, since it reads the controller address from manifest meta-data through the
 * application context; while that address is null, request refuses without any network call. Every
 * failure after the URL is built, from connecting to parsing the body, also becomes a refusal
 * carrying CODE_UNREACHABLE.
 */
package com.selvalio.ulive.service;

import android.net.Uri;
import android.text.TextUtils;

import com.selvalio.ucommon.Utils;
import com.selvalio.ulive.UStreamingContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Asks the publish controller whether this client may publish: the SDK's licence check. The
 * controller's address is the app manifest's meta-data com.selvalio.ulive.PUBLISH_CONTROLLER. A
 * controller that cannot be reached or read refuses.
 */
public final class PublishApi {
    /**
     * Marks refusals made here rather than by the controller; package-visible.
     */
    static final int CODE_UNREACHABLE = -1;
    /**
     * Static, so every request uses the address read by the most recent init.
     */
    private static String controllerUrl;

    public static void init() {
        controllerUrl = Utils.getMetaData(UStreamingContext.appContext, "com.selvalio.ulive.PUBLISH_CONTROLLER");
    }

    public static PublishResponse request(String host, String action, List<String> controllers, String version, String ts, String sign) {
        if (controllerUrl == null) {
            return new PublishResponse(false, CODE_UNREACHABLE, "no publish controller set");
        }
        // Builds <controller>/<action>?host=..&controllers=..&version=..&ts=..&sign=..; the list
        // is joined with commas, e.g. [a, b] becomes "a,b", and Uri.Builder encodes each value.
        Uri uri = Uri.parse(controllerUrl).buildUpon().appendPath(action)
                .appendQueryParameter("host", host).appendQueryParameter("controllers", TextUtils.join(",", controllers))
                .appendQueryParameter("version", version).appendQueryParameter("ts", ts)
                .appendQueryParameter("sign", sign).build();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // Connecting and each read are bounded at 5000 ms; a timeout throws and ends as a
            // refusal below.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Status 400 and above is read from the error stream, so a refusal body from the
            // controller is still parsed; getErrorStream can return null, which the loop guard
            // treats as an empty body.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in 4096-byte chunks until read returns -1; an empty body makes parse
            // throw, which becomes a refusal.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            connection.disconnect();
            return PublishResponse.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Catching Exception covers I/O errors, timeouts, a malformed URL and JSON errors
            // alike; the exception text goes into the message.
            return new PublishResponse(false, CODE_UNREACHABLE, "publish controller unreachable: " + e);
        }
    }
}
