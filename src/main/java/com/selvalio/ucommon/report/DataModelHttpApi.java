/*
 * Sends usage reports as HTTP GET requests to a server named in the app manifest, and one shared
 * instance holds that server. init must run before any report; until it does, or when the
 * meta-data is absent, server stays null and every report returns without sending.
 */
package com.selvalio.ucommon.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.selvalio.ucommon.Utils;
import com.selvalio.ucommon.xlog.L;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the SDK's usage reports to the report server, whose address is the app manifest's
 * meta-data com.selvalio.ulive.REPORT_SERVER; without it nothing is sent.
 */
public final class DataModelHttpApi {
    private static final DataModelHttpApi INSTANCE = new DataModelHttpApi();
    private String server;

    public static DataModelHttpApi getInstance() {
        return INSTANCE;
    }

    /** Reads the report server's address from the app's manifest. */
    public void init(Context context) {
        server = Utils.getMetaData(context, "com.selvalio.ulive.REPORT_SERVER");
    }

    /** Step 120: the time streamed in the last interval, sent from the SDK's work thread. */
    public void reportStep120(String streamUrl, String intervalMs, String videoDrops, String audioDrops, String blocks,
                              String packageName, String deviceId, int platform, String network) {
        if (server == null) {
            return;
        }
        // The segment 120 is added to the server's path, then each argument becomes an encoded
        // query parameter, with platform turned into its decimal text.
        Uri uri = Uri.parse(server).buildUpon().appendPath("120")
                .appendQueryParameter("url", streamUrl).appendQueryParameter("interval", intervalMs)
                .appendQueryParameter("vdrop", videoDrops).appendQueryParameter("adrop", audioDrops)
                .appendQueryParameter("block", blocks).appendQueryParameter("package", packageName)
                .appendQueryParameter("device", deviceId).appendQueryParameter("platform", String.valueOf(platform))
                .appendQueryParameter("network", network).build();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // getResponseCode is what sends the request and waits for the answer, blocking for up
            // to the 5-second connect and read timeouts; any failure is only logged and never
            // thrown to the caller.
            L.d("DataModelHttpApi", "report 120 answered " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            L.w("DataModelHttpApi", "report 120 failed: " + e);
        }
    }

    /** The active network's type name ("WIFI", "MOBILE"), or "NONE". */
    public static String network(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Without an active network the answer is NONE rather than null.
        return info == null ? "NONE" : info.getTypeName();
    }
}
