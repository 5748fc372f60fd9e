/*
 * Declares one publishing session: connect takes both the full stream URL and the application URL,
 * and disconnect ends the session.
 */
package com.selvalio.ulive.packets.rtmp;

/** An RTMP session: connects to publish a stream, and disconnects. */
public interface RtmpSender {
    /**
     * @param streamUrl  the whole stream URL, rtmp://host[:port]/app/stream
     * @param publishUrl the application's URL, rtmp://host:port/app
     */
    void connect(String streamUrl, String publishUrl);

    void disconnect();
}
