package com.mivorio.dev531164.app638277;

/**
 * Fallback when the track's file descriptor fails: shows track info using only the item's own
 * title and description.
 */
final class Audio179544ErrorRunnable implements Runnable {
    final AudioItem item;
    final Audio179544 audio;

    Audio179544ErrorRunnable(final Audio179544 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // Fields without a metadata source are cleared so the dialog does not show values from an
        // earlier track.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
