/*
 * Holds the fetched bytes exactly as given; the array is neither copied nor checked.
 */
package com.zenleren.hamza_namira_song_2020;

/** What a {@link Fetcher} fetched: the head of a track's audio, with its ID3v2 tag if it has one. */
final class FetchResult {
    final byte[] data;

    FetchResult(byte[] data) {
        this.data = data;
    }
}
