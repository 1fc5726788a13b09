package com.zenleren.hamza_namira_song_2020;

final class AudioplayerActivity$16 implements Fetcher.FetchCallback {
    final AudioplayerActivity this$0;

    final AudioItem val$item;

    AudioplayerActivity$16(final AudioplayerActivity audioplayerActivity, final AudioItem item) {
        this$0 = audioplayerActivity;
        val$item = item;
    }

    @Override
    public final void onFetched(final FetchResult fetchResult) {
        // This forwards the result along with the item captured when the fetch started.
        AudioplayerActivity.access$2900(this$0, val$item, fetchResult);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 store the message; other codes are ignored.
        if (code == -3 || code == -1) {
            this$0.fetchStatusMessage = message;
        }
    }
}
