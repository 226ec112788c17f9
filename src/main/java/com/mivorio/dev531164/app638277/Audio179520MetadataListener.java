/*
 * Applies a track metadata result to the owner. Dialog 3 is removed, the lookup is ended, artist,
 * album and year come from the result, title and description come from the item, shoutcast is
 * cleared, and dialog 2 is opened.
 */
package com.mivorio.dev531164.app638277;

final class Audio179520MetadataListener implements com.mivorio.dev531164.app638277.MetadataListener {
    final com.mivorio.dev531164.app638277.Audio179520
                       owner;
    final AudioItem                        item;

    Audio179520MetadataListener(final com.mivorio.dev531164.app638277.Audio179520 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata result) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // With a null result the tag fields become empty strings rather than null.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
