package com.mivorio.dev531164.app638277;

final class TrackInfoErrorTask implements Runnable {

    final Audio179499 activity;
    final AudioItem track;

    TrackInfoErrorTask(Audio179499 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public void run() {
        // Same result as a metadata load that returned nothing: title and description only, other
        // fields blank.
        activity.removeDialog(3);
        Audio179499.access$4900(activity);
        Audio179499.access$5200(activity);

        activity.trackInfoTitle = track.title;

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;

        Audio179499.access$4700(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The event label separates this failure path from a successful metadata read in
        // analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
