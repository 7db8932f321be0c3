/*
 * Describes one request to the playback service, posted on EventBus. The type selects the action,
 * and only the fields that action reads need to be set.
 */
package com.gartadex.app.djmix.vip.models.playback;

import com.gartadex.app.djmix.vip.models.Track;

import java.util.ArrayList;

public class PlayerCommand {

    public enum CommandType {
        CHOOSE_START_PLAY,
        CHOOSE_DESTROY_ACTIVITY,
        CHOOSE_PAUSE_OR_RESUME,
        CHOOSE_REPEAT,
        CHOOSE_SEEK_TO,
        TRACK_PLAY_ALMOST_END,
        CHOOSE_NEXT,
        CHOOSE_PREV,
        CHOOSE_SHUFF,
        CHOOSE_REMOVE_ALL_TRACK,
        CHOOSE_REMOVE_ONE_TRACK,
        CHOOSE_CHANGE_SCHEDULE,
        CHOOSE_ADD_TRACK,
    }

    public CommandType type;

    public Track track;

    public ArrayList<Track> playlist;

    public int seekPosition;//in second

    /**
     * Position in the service's playlist of the entry that CHOOSE_REMOVE_ONE_TRACK removes.
     */
    public int trackIndex;

    public PlayerCommand(CommandType type) {
        this.type = type;
    }

    public PlayerCommand(Track track, CommandType type) {
        this(type);
        this.track = track;
    }
}
