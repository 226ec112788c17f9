package com.mivorio.dev531164.app638277;

/** Receives the media info retrieved for an item */
final class Audio179575ItemListener implements MetadataTask.ResultListener {
    final Audio179575 owner;
	final AudioItem item;

    Audio179575ItemListener(Audio179575 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 mediaInfo) {
		// Hands the result straight to the owner. No dialog handling happens in this callback.
		owner.showTrackInfo(item, mediaInfo);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
			// Only response codes -3 and -1 keep the failing stream URL; other errors are ignored.
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}
	
}
