/*
 * Fills the owner's track info from metadata for one item and shows it: it closes dialog 3, ends
 * the lookup, copies the title, artist and album, resets the scroll, shows dialog 2 and logs a
 * MediaMetadata event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179573MetadataListener implements MetadataListener {
    final Audio179573 owner;
    final AudioItem item;

    Audio179573MetadataListener(Audio179573 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        if (metadata != null) {
            owner.trackInfoTitle = metadata.title;
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
        } else {
            // Null metadata leaves empty strings rather than nulls, so the dialog always
            // gets strings.
            owner.trackInfoTitle = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }
        // The shoutcast field is always cleared, and the description always comes from the item,
        // whether or not metadata arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
