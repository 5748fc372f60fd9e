/*
 * Receives stream states and errors on behalf of EasyStreamingImpl, starting or stopping its
 * controller's timing and reporting and firing its start and stop result callbacks. It then
 * forwards each event to the user's streamStateListener, except an IOERROR with extra -1003.
 */
package com.selvalio.ulive.av;

import com.selvalio.ucommon.xlog.L;
import com.selvalio.ulive.UStreamStateListener;

final class StreamStateForwarder implements UStreamStateListener {
    /**
     * The owning streaming object, whose controller, work handler, counters and user listener are
     * read and updated here.
     */
    final EasyStreamingImpl streaming;

    StreamStateForwarder(EasyStreamingImpl streaming){
        this.streaming = streaming;
    }


    /**
     * Updates the SDK's timing, reporting and result callbacks first, then always passes
     * the state on to the user listener, including states handled here.
     */
    @Override
    public final void onStateChanged(State state, Object extra) {
        // The first four states are only logged before being forwarded.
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
                if (streaming.controller != null) {
                    streaming.controller.startTiming();
                    streaming.controller.startReporting();
                }
                // onStartResult runs only while the SDK has a work handler; timing and
                // reporting start regardless.
                if (streaming.workHandler != null) {
                    streaming.onStartResult(0);
                }
                break;
            case STOP:
                L.d(EasyStreamingImpl.TAG, "stream stop.");
                if (streaming.controller != null) {
                    streaming.controller.stopTiming();
                    streaming.controller.stopReporting();
                }
                streaming.onStopResult(0);
                // Cleared after each stop so that a later session starts its reported time from
                // zero.
                streaming.totalReportedMs = 0;
                break;
            case NETWORK_BLOCK:
                // Each NETWORK_BLOCK event adds one to this counter.
                streaming.intervalDurationMs++;
                break;
        }

        if (streaming.streamStateListener != null) {
            streaming.streamStateListener.onStateChanged(state, extra);
        }
    }

    @Override
    public final void onStreamError(Error error, Object extra) {
        L.e(EasyStreamingImpl.TAG, "stream error msg = " + error + ", extra = " + extra + ", server = " + streaming.getServerIPAddress());

        // Recording is stopped, and timing and reporting are halted, even when no user listener is
        // set.
        if (streaming.isRecording()) {
            streaming.stopRecording();
        }

        if (streaming.controller != null) {
            streaming.controller.stopTiming();
            streaming.controller.stopReporting();
        }

        if (streaming.streamStateListener != null) {
            switch (error) {
                case IOERROR:
                    if (extra != null) {
                        // StreamPublisher passes an Integer with IOERROR: -1001 for connect
                        // failure, -1002 for send failure and -1003 for stop failure. Only -1003
                        // is dropped here; a non-Integer extra would throw ClassCastException.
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
            streaming.streamStateListener.onStreamError(error, extra);
        }
    }
}
