package com.selvalio.ulive.av;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.UStreamStateListener;

final class StreamStateForwarder implements UStreamStateListener {
    final EasyStreamingImpl controller;

    StreamStateForwarder(EasyStreamingImpl controller){
        this.controller = controller;
    }


    /**
     * Updates the controller's timing, reporting and result callbacks first, then always passes
     * the state on to the user listener, including states handled here.
     */
    @Override
    public final void onStateChanged(State state, Object extra) {
        switch (state) {
            case PREPARING:
                L.d(EasyStreamingImpl.TAG, "stream preparing.");
                break;
            case PREPARED:
                L.d(EasyStreamingImpl.TAG, "stream prepared.");
                break;
            case CONNECTING:
                L.d(EasyStreamingImpl.TAG, "stream connecting.");
                break;
            case CONNECTED:
                L.d(EasyStreamingImpl.TAG, "stream connected.");
                break;
            case START:
                L.d(EasyStreamingImpl.TAG, "stream start.");
                if (controller.controller != null) {
                    controller.controller.startTiming();
                    controller.controller.startReporting();
                }
                // onStartResult runs only when the controller has a work handler; timing and
                // reporting start regardless.
                if (controller.workHandler != null) {
                    controller.onStartResult(0);
                }
                break;
            case STOP:
                L.d(EasyStreamingImpl.TAG, "stream stop.");
                if (controller.controller != null) {
                    controller.controller.stopTiming();
                    controller.controller.stopReporting();
                }
                controller.onStopResult(0);
                // Reset after onStopResult so the next start counts from zero.
                controller.totalReportedMs = 0;
                break;
            case NETWORK_BLOCK:
                // One count per NETWORK_BLOCK event, not a duration measured here.
                controller.intervalDurationMs++;
                break;
        }

        if (controller.streamStateListener != null) {
            controller.streamStateListener.onStateChanged(state, extra);
        }
    }

    /**
     * Recording, timing and reporting stop for every error, even one the listener never sees.
     */
    @Override
    public final void onStreamError(Error msg, Object extra) {
        L.e(EasyStreamingImpl.TAG, "stream error msg = " + msg + ", extra = " + extra + ", server = " + controller.getServerIPAddress());

        if (controller.isRecording()) {
            controller.stopRecording();
        }

        if (controller.controller != null) {
            controller.controller.stopTiming();
            controller.controller.stopReporting();
        }

        if (controller.streamStateListener != null) {
            switch (msg) {
                case IOERROR:
                    if (extra != null) {
                        // IOERROR extras are Integer codes sent by StreamPublisher: -1001 connect
                        // failed, -1002 send failed, -1003 stop failed. An extra of another type
                        // throws here.
                        int socketerrno = (Integer) extra;
                        // a failed stop is not reported as a stream error
                        if (socketerrno == -1003) {
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
            controller.streamStateListener.onStreamError(msg, extra);
        }
    }
}
