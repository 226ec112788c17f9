package com.mivorio.dev531164.app638277;

    // final anonymous class accesses members of the outer class (Audio179503)
final class Audio179503ItemListener implements MetadataTask.ResultListener {
		Audio179503ItemListener(Audio179503 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		final Audio179503 owner;
		final AudioItem item;

		@Override
		public final void onResult(TrackMetadata2 info) {
			// The result is forwarded with the item stored at construction, so a later selection
			// does not change what is shown.
			this.owner.showTrackInfo(this.item, info);
		}

		@Override
		public final void onError(String html, int code) {
			// Only error codes -3 and -1 keep the stream URL as lastBadHtml; other codes are
			// ignored.
			switch (code) {
			case -3:
			case -1:
				this.owner.lastBadHtml = html;
			}
		}
	}
