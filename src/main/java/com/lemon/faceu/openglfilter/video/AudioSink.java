package com.lemon.faceu.openglfilter.video;

/** Takes 16-bit PCM. */
public interface AudioSink {
    /**
     * @param data               the PCM, of which the first size bytes count
     * @param presentationTimeUs when the first byte plays
     * @param bytesPerMs         PCM bytes per millisecond, for the timestamps of the rest
     */
    void writeData(byte[] data, int size, long presentationTimeUs, int bytesPerMs);
}
