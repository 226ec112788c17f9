package com.mivorio.dev531164.app638277;

final class Audio179499ErrorRunnable implements Runnable {

    final Audio179499 activity;
    final AudioItem track;

    Audio179499ErrorRunnable(Audio179499 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void run() {
        // Same result as a metadata load that returned nothing: title and description only, other
        // fields blank.
        activity.removeDialog(3);
        activity.endTrackInfoLookup();

        activity.trackInfoTitle = track.title;

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;

        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The event label separates this failure path from a successful metadata read in
        // analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
