/*
 * Bundles the current track, the latest playback state and the playlist, so the service can post
 * them together as one sticky event that late subscribers still receive.
 */
package com.gartadex.app.djmix.vip.models.playback;

import com.gartadex.app.djmix.vip.models.Track;

import java.util.ArrayList;

public class PlaybackUpdate {
    public Track track;
    public PlaybackState state;

    public ArrayList<Track> playlist;

    public PlaybackUpdate(Track track, PlaybackState state, ArrayList<Track> playlist) {
        this.track = track;
        this.state = state;
        this.playlist = playlist;
    }
}
