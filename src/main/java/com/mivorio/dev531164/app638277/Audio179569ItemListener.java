package com.mivorio.dev531164.app638277;

/**
 * Sends metadata results to the owning screen and keeps the failing stream URL for the error codes -3
 * and -1.
 */
final class Audio179569ItemListener implements MetadataTask.ResultListener {
	/**
	 * Fixed at construction; each listener serves exactly one item.
	 */
	private final AudioItem item;
	
	private final Audio179569 owner;
	
	Audio179569ItemListener(Audio179569 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata) {
		// The result is paired with the item this listener was created for.
		owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Other codes leave the last stored URL as it was.
		if (code == -3 || code == -1)
			owner.lastBadHtml = html;
	}
}
