/*
 * Passes a metadata task's outcome for one audio item back to its owner. A result goes to
 * showTrackInfo with that item; an error stores the returned HTML, but only for codes -1 and -3.
 */
package com.mivorio.dev531164.app638277;

final class Audio179536ItemListener implements MetadataTask.ResultListener {
    final Audio179536 owner;
    final AudioItem item;
    
    Audio179536ItemListener(Audio179536 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    

    @Override
    public final void onResult(TrackMetadata2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(String html, int code) {
        // Keep the stream URL for error codes -1 and -3
        if (code != -3 && code != -1) {
            return;
        }
        owner.lastBadHtml = html;
    }


}
