/*
 * Relays a metadata task's outcome to the owner: a result goes to loadMetadata along with the
 * item, and an error may store its html.
 */
package com.mivorio.dev531164.app638277;

final class Audio179572ItemListener implements MetadataTask.ResultListener {
	final AudioItem item;
	final Audio179572 owner;

	Audio179572ItemListener(Audio179572 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(TrackMetadata2 info) {
		this.owner.loadMetadata(item, info);
	}

	@Override
	public void onError(String html, int code) {
		// Only these two error codes are remembered
		if (code != -3 && code != -1) {
			return;
		}
		// Each matching error replaces any html stored before.
		this.owner.lastBadHtml = html;
	}
}
