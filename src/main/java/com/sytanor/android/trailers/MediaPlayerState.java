/*
 * Lists the states a media player can be tracked in.
 */
package com.sytanor.android.trailers;

public enum MediaPlayerState {
    RELEASED,
    
    IDLE,
    INITIALIZED,
    PREPARING,

    PREPARED,
    STARTED,
    PAUSED,
    ERROR,

    STOPPED,
    PLAYBACK_COMPLETED;
}
