package com.mivorio.dev531164.app638277;

/**
 * Receives track info lookups for one audio item and passes results to the activity.
 */
final class TrackSelectionListener implements MetadataTask.ResultListener {
    final Audio179536 outer;
    final AudioItem item;
    
    TrackSelectionListener(Audio179536 activity, AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }
    

    @Override
    public final void onResult(TrackMetadata2 trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(String rawInfo, int error) {
        // Keep the stream URL for error codes -1 and -3
        if (error != -3 && error != -1) {
            return;
        }
        outer.lastBadHtml = rawInfo;
    }


}
