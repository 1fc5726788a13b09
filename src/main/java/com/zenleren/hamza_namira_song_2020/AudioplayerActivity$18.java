package com.zenleren.hamza_namira_song_2020;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity this$0;

    final AudioItem val$item;

    AudioplayerActivity$18(final AudioplayerActivity audioplayerActivity, final AudioItem item) {
        this$0 = audioplayerActivity;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioplayerActivity.access$4500(this$0);
        AudioplayerActivity.access$4700(this$0);
        // Unlike AudioplayerActivity$17, access$4700 runs here before the fields are set.
        this$0.trackNumber = val$item.trackNumber;
        this$0.artistNumber = "";
        this$0.albumNumber = "";
        this$0.publisherNumber = "";
        this$0.audioInc = "";
        this$0.audioDiscCount = val$item.discCount;
        AudioplayerActivity.access$4300(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
