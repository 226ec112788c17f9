package com.mivorio.dev531164.app638277;

/**
 * Receives the results of a MetadataTask for one track and hands them to the activity.
 */
final class Audio179548ItemListener implements MetadataTask.ResultListener {

    final Audio179548 audio;

    final AudioItem item;

    @Override
    public final void onError(String html, int which) {
        // Codes -1 and -3 store the failing stream URL on the activity; any other code leaves it
        // unchanged.
        switch (which) {
            case MetadataTask.ERROR_NO_STATUS_PAGE:
            case MetadataTask.ERROR_NOT_7HTML:
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(TrackMetadata2 result) {
        audio.showTrackInfoDialog(item, result);
    }

    Audio179548ItemListener(Audio179548 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

}
