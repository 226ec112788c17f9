package com.mivorio.dev531164.app638277;

/**
 * Receives the results of a MetadataTask for one track and hands them to the activity.
 */
final class Audio179548ItemListener implements MetadataTask.ResultListener {

    final Audio179548 owner;

    final AudioItem item;

    /**
     * Other failure codes leave lastBadHtml as it was. Only the no-status-page and not-7.html
     * codes mark a URL.
     */
    @Override
    public final void onError(String html, int code) {
        // Codes -1 and -3 store the failing stream URL on the activity; any other code leaves it
        // unchanged.
        switch (code) {
            case MetadataTask.ERROR_NO_STATUS_PAGE:
            case MetadataTask.ERROR_NOT_7HTML:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    /**
     * The item passed on is the one this listener was built with, so the result stays tied to the
     * track that was asked about.
     */
    @Override
    public final void onResult(TrackMetadata2 result) {
        owner.showTrackInfo(item, result);
    }

    Audio179548ItemListener(Audio179548 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

}
