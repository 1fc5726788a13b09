package com.zenleren.hamza_namira_song_2020;

final class AudioplayerActivity$17 implements TrackInfoCallback {
    final AudioplayerActivity this$0;

    final AudioItem val$item;

    AudioplayerActivity$17(final AudioplayerActivity audioplayerActivity, final AudioItem item) {
        this$0 = audioplayerActivity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        AudioplayerActivity.access$4500(this$0);
        // The item's track number and disc count are copied into the activity before the dialog is
        // shown.
        this$0.trackNumber = val$item.trackNumber;
        if (trackInfo != null) {
            this$0.artistNumber = trackInfo.artist;
            this$0.albumNumber = trackInfo.album;
            this$0.publisherNumber = trackInfo.publisher;
        } else {
            this$0.artistNumber = "";
            this$0.albumNumber = "";
            this$0.publisherNumber = "";
        }
        this$0.audioInc = "";
        this$0.audioDiscCount = val$item.discCount;
        AudioplayerActivity.access$4300(this$0);
        // This is set before showDialog(2).
        this$0.trackInfoShown = true;
        AudioplayerActivity.access$4700(this$0);
        this$0.showDialog(2);
    }
}
