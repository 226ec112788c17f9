package com.mivorio.dev531164.app638277;

final class TrackInfoItemListener implements TrackTypeResolver.Listener {
    final Audio179561 activity;
    final AudioItem item;


    TrackInfoItemListener(Audio179561 audio179561, AudioItem audioitem)
    {
        activity = audio179561;
       item = audioitem;

    }

    /**
     * Only error codes -3 and -1 keep the track type name for display; other failures leave the
     * field unchanged.
     */
    @Override
    public final void onFailure(String trackTypeName, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
            activity.trackInfoType = trackTypeName;
    }

    @Override
    public final void onResolved(TrackTypeInfo trackTypeInfo)
    {
        // A resolved type is handed to the activity to show with the item.
        Audio179561.showTrackTypeResult(activity, item, trackTypeInfo);
    }
}
