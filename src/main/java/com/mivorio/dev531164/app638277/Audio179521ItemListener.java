/*
 * Passes one item's metadata-task outcome to an Audio179521 owner. Results go to showTrackInfo
 * together with the item, and errors coded -3 or -1 store the html argument in lastBad7Html.
 */
package com.mivorio.dev531164.app638277;

final class Audio179521ItemListener implements MetadataTask.ResultListener {

	final Audio179521 owner;
	final AudioItem item;
	
	Audio179521ItemListener(Audio179521 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata2 metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the stream URL.
		if (code != -3 && code != -1) {
			return;
		}
		owner.lastBad7Html = html;
	}

}
