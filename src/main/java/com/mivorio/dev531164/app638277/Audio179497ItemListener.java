/*
 * Passes a metadata task's outcome for one item to the owner: a result is shown through
 * showTrackInfo, and certain error codes record their html string in owner.lastBadHtml.
 */
package com.mivorio.dev531164.app638277;

final class Audio179497ItemListener implements MetadataTask.ResultListener {
    final AudioItem item;
    final Audio179497 owner;

    Audio179497ItemListener(Audio179497 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 info) {
        // The listener's own item is passed, tying the result to the item that started the task.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only -3 and -1 record the stream URL; every other code is ignored.
        switch (code) {
            case -2:
            case 0:
            default:
                break;

            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
