package com.mivorio.dev531164.app638277;

final class Audio179582ErrorRunnable implements Runnable {
    final Audio179582 audio;
    final AudioItem item;

    Audio179582ErrorRunnable(Audio179582 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Run when no metadata could be read: dialog 2 shows only the item's title and
        // description, the other fields blank.
        this.audio.removeDialog(3);
        Audio179582.finishTrackInfoLoading(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio179582.updateTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
