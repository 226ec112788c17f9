package com.mivorio.dev531164.app638277;

/** This class implements the call-back for the MetadataTask. */
final class Audio179506ItemListener implements MetadataTask.ResultListener {
	private final Audio179506 owner;
	private final AudioItem item;

	Audio179506ItemListener(Audio179506 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Only the error codes -3 and -1 keep the message.
		if (code != -3 && code != -1) {
			return;
		}
		// Kept on the activity so it can be read after this callback returns.
		owner.lastBadHtml = html;
	}

	@Override
	public final void onResult(TrackMetadata2 info) {
		// The item captured at construction is passed along, so the result is shown for the track
		// the lookup began with.
		owner.showItemInfo(item, info);
	}
}
