package com.mivorio.dev531164.app638277;

/**
 * Forwards metadata results for one item to the activity.
 */
final class Audio179555ItemListener implements MetadataTask.ResultListener {
    final Audio179555 audio;
    final AudioItem audioItem;

    Audio179555ItemListener(Audio179555 audio179555, AudioItem item) {
        audio = audio179555;
        audioItem = item;
    }

    @Override
    public final void onResult(TrackMetadata2 track) {
        audio.postTrackInfo(audioItem, track);
    }

    @Override
    public final void onError(String errorMsg, int code) {
        // Only codes -3 and -1 keep their stream URL; other error codes are ignored here.
        if (code == -3 || code == -1) {
            audio.metadataErrorMessage = errorMsg;
        }
    }
}
