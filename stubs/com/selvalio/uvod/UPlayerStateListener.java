/* Stand-in for the player SDK (a native player, not rebuilt here): only the types this app uses. */
package com.selvalio.uvod;

public interface UPlayerStateListener {
    enum State { PREPARING, PREPARED, START, PAUSE, STOP, PLAYBACK_COMPLETED }

    enum Info { BUFFERING_START, BUFFERING_END }

    enum Error { IOERROR, READ_FRAME_TIMEOUT, PREPARE_TIMEOUT, UNKNOWN }

    void onPlayerStateChanged(State state, int extra, Object message);

    void onPlayerInfo(Info info, int extra, Object message);

    void onPlayerError(Error error, int extra, Object message);
}
