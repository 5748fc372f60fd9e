/*
 * Both calls go straight to core.rtmpPublisher.workHandler on the caller's thread, and that
 * handler is read afresh each time. The adapter keeps no state of its own.
 */
package com.selvalio.ulive.av;

import com.selvalio.ulive.packets.rtmp.RtmpSender;

/** The RTMP session of a StreamPublisher: connects and disconnects its publisher. */
final class RtmpSessionAdapter implements RtmpSender {
    private final StreamPublisher core;

    RtmpSessionAdapter(StreamPublisher core) {
        this.core = core;
    }

    @Override
    public void connect(String streamUrl, String publishUrl) {
        core.rtmpPublisher.workHandler.connect(streamUrl, publishUrl);
    }

    @Override
    public void disconnect() {
        core.rtmpPublisher.workHandler.disconnect();
    }
}
