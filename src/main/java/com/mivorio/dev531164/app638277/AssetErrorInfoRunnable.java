package com.mivorio.dev531164.app638277;

final class AssetErrorInfoRunnable implements Runnable {
    final Audio179516 outer;
    final AudioItem item;

    AssetErrorInfoRunnable(Audio179516 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        /*
         * Show the track info with only the item's own title and description.
         */
        outer.removeDialog(3);
        outer.resetTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);

        // The label records that this path came from the descriptor error.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
