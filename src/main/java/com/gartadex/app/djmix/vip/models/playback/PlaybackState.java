/*
 * Carries one playback event plus a snapshot of position, duration, buffer and play status. The
 * service fills the snapshot fields only for some event types, and leaves the others at their
 * defaults.
 */
package com.gartadex.app.djmix.vip.models.playback;

public class PlaybackState {
    public EventType eventType;

    public int positionSeconds;
    public String formattedPosition;

    public String formattedDuration;
    public int durationSeconds;
    public int bufferedSeconds;

    public boolean playing;

    public boolean suppressInfo;

    public enum EventType {
        START_PREPARE,
        PREPARE_SUCCESS,
        PREPARE_ERROR,
        START_PLAY,
        BUFF,
        PAUSE,
        RESUME,
        DESTROY,
        REPEAT,
        PLAYING_INFO
    }


    public PlaybackState(EventType eventType) {
        this.eventType = eventType;
    }
}
