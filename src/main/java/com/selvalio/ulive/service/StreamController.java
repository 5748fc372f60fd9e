/*
 * Declares paired start and stop calls for network watching, stream timing and speed reporting,
 * plus release.
 */
package com.selvalio.ulive.service;

/** Watches the network for a streaming instance and times and reports its stream. */
public interface StreamController {
    void start();

    void stop();

    void release();

    void startTiming();

    void stopTiming();

    void startReporting();

    void stopReporting();
}
