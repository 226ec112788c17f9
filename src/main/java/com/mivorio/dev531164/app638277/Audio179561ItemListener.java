package com.mivorio.dev531164.app638277;

final class Audio179561ItemListener implements MetadataTask.ResultListener {
    final Audio179561 activity;
    final AudioItem item;


    Audio179561ItemListener(Audio179561 audio179561, AudioItem audioitem)
    {
        activity = audio179561;
       item = audioitem;

    }

    /**
     * Only error codes -3 and -1 keep the stream URL as the one that failed; other failures leave
     * the field unchanged.
     */
    @Override
    public final void onError(String trackTypeName, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
            activity.trackInfoType = trackTypeName;
    }

    @Override
    public final void onResult(TrackMetadata2 trackTypeInfo)
    {
        // The stream status is handed to the activity to show with the item.
        activity.showTrackTypeResult(item, trackTypeInfo);
    }
}
