/*
 * Holds one playlist track; its uri is also its key in the audio cache and in AudioService, and
 * trackNumber and discCount feed the track info dialog.
 */
package com.zenleren.hamza_namira_song_2020;

/**
 * One track of a playlist.
 */
public class AudioItem {
    String uri;
    String title;
    String description;
    String type;
    /** The track's place in its playlist, counted from 1. */
    int trackNumber;
    int discCount;

    AudioItem(String uri, String title, String description, String type, int trackNumber, int discCount) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.trackNumber = trackNumber;
        this.discCount = discCount;
    }
}
