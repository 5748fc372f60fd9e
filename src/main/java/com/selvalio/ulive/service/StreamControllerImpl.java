/*
 * Registers a connectivity receiver between start and stop and posts only real transitions,
 * comparing against the connected flag that start seeds. Timing keeps an elapsed-realtime start
 * and logs the duration once on stopTiming. Reporting reschedules a Runnable on the main handler
 * every second, sending the streaming instance's send rate. release drops the context, handler and
 * streaming references, so it has to come after stop, and later calls that use them throw.
 */
package com.selvalio.ulive.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.SystemClock;

import com.selvalio.ucommon.Utils;
import com.selvalio.ucommon.report.DataModelHttpApi;
import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.UNetworkListener;
import com.selvalio.ulive.av.EasyStreamingImpl;

/**
 * Posts network changes to the SDK's main handler as message 0 (arg1: the UNetworkListener.State);
 * times each stream into the SDK's log; while reporting, posts the upload speed each second as
 * NETWORK_SPEED.
 */
public final class StreamControllerImpl implements StreamController {
    /**
     * Delay between speed reports, and before the first one.
     */
    private static final int TICK_MS = 1000;
    private Context context;
    private Handler mainHandler;
    private EasyStreamingImpl streaming;
    /**
     * Last state posted; only a change from it produces a message, so repeated broadcasts for the
     * same state are ignored.
     */
    private boolean connected;
    /**
     * 0 means nothing is being timed, which lets stopTiming log only once.
     */
    private long timingStartMs;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are ignored; the current state is queried afresh each time.
            boolean nowConnected = Utils.isNetworkConnected(context);
            if (nowConnected != connected) {
                connected = nowConnected;
                post(nowConnected ? UNetworkListener.State.RECONNECT : UNetworkListener.State.DISCONNECT, null);
            }
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            post(UNetworkListener.State.NETWORK_SPEED, streaming.getSendFps());
            // Reposts itself each second until stopReporting removes the pending tick.
            mainHandler.postDelayed(this, TICK_MS);
        }
    };

    public StreamControllerImpl(Context context, Handler mainHandler, EasyStreamingImpl streaming) {
        this.context = context;
        this.mainHandler = mainHandler;
        this.streaming = streaming;
        DataModelHttpApi.getInstance().init(context);
    }

    private void post(UNetworkListener.State state, Object extra) {
        // what is 0 for every message and arg2 is always 0; arg1 is the ordinal, so it depends on
        // the declaration order of UNetworkListener.State.
        mainHandler.obtainMessage(0, state.ordinal(), 0, extra).sendToTarget();
    }

    @Override
    public void start() {
        // Seeding before registering means a broadcast that only repeats the current state posts
        // nothing.
        connected = Utils.isNetworkConnected(context);
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void stop() {
        // Unregistering throws IllegalArgumentException unless start registered the receiver;
        // reporting is stopped too, so no tick outlives the watch.
        context.unregisterReceiver(networkReceiver);
        stopReporting();
    }

    @Override
    public void release() {
        context = null;
        mainHandler = null;
        streaming = null;
    }

    @Override
    public void startTiming() {
        // A second call overwrites the start, so only the latest startTiming is measured.
        timingStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void stopTiming() {
        // E.g. started at 10000 ms and stopped at 25000 ms logs "streamed for 15000 ms"; a second
        // stopTiming logs nothing.
        if (timingStartMs != 0) {
            L.d("StreamController", "streamed for " + (SystemClock.elapsedRealtime() - timingStartMs) + " ms");
            timingStartMs = 0;
        }
    }

    @Override
    public void startReporting() {
        // Removing first keeps a single tick pending even if startReporting is called twice.
        mainHandler.removeCallbacks(tick);
        mainHandler.postDelayed(tick, TICK_MS);
    }

    @Override
    public void stopReporting() {
        mainHandler.removeCallbacks(tick);
    }
}
