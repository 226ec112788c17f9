/*
 * Forwards a metadata result for its item to the owner to display.
 */
package com.mivorio.dev531164.app638277;

final class Audio179526ItemListener implements MetadataTask.ResultListener {

	private final Audio179526 owner;
	private final AudioItem item;
	Audio179526ItemListener(Audio179526 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(TrackMetadata2 metadata) {
		owner.showItemMetadata(item, metadata);
	}
	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the html argument as failedTrackId; any other code is
		// ignored.
		switch(code) {
			case -3:
			case -1:
				owner.failedTrackId = html;
		}
	}
}
