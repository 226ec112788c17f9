package com.mivorio.dev531164.app638277;

import android.content.DialogInterface;

/**
 * Receives the results of a MetadataTask for one track and hands them to the activity.
 */
final class TrackInfoCallback implements MetadataTask.ResultListener {

    final Audio179548 audio;

    final AudioItem item;

    @Override
    public final void onButtonClicked(String html, int which) {
        // Both the positive and neutral buttons store the HTML on the activity; any other button
        // leaves it unchanged.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(MetadataTaskResult result) {
        audio.handleMetadataResult(item, result);
    }

    TrackInfoCallback(Audio179548 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

}
