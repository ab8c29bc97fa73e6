/*
 * Immutable value object for one playlist track: its name, playable URL or path, id and lyrics,
 * all fixed at construction. Being Serializable lets an ArrayList of these travel as an intent
 * extra.
 */
package com.valdatec.listsong.streamingmp3.martingarrix;

import java.io.Serializable;

/**
 * One track of a playlist, handed to PlayerService in the "SONGS" extra.
 */
public class ItemListTrack implements Serializable {
    private final String trackName;
    /**
     * Played unchanged offline; the tests expect the service to play it online with spaces encoded
     * as %20.
     */
    private final String trackUrl;
    private final String trackId;
    private final String trackLyrics;

    public ItemListTrack(String trackName, String trackUrl, String trackId, String trackLyrics) {
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackId = trackId;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
