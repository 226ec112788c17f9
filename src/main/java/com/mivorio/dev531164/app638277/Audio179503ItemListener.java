package com.mivorio.dev531164.app638277;

    // final anonymous class accesses members of the outer class (Audio179503)
final class Audio179503ItemListener implements MetadataTask.ResultListener {
		Audio179503ItemListener(Audio179503 paramAudioActivity, AudioItem paramAudioItem) {
			this.outer = paramAudioActivity;
			this.item = paramAudioItem;
		}

		final Audio179503 outer;
		final AudioItem item;

		@Override
		public final void onResult(TrackMetadata2 meta2) {
			this.outer.showTrackInfo(this.item, meta2);
		}

		@Override
		public final void onError(String context, int errorCode) {
			// Only error codes -3 and -1 keep the stream URL as lastBadHtml; other codes are
			// ignored.
			switch (errorCode) {
			case -3:
			case -1:
				this.outer.lastBadHtml = context;
			}
		}
	}
