/*
 * Receives the result of reading a track's tag.
 */
package com.zenleren.hamza_namira_song_2020;

interface TrackInfoCallback {
    /** trackInfo is null when the track's audio has no ID3v2 tag. */
    void onTrackInfo(TrackInfo trackInfo);
}
