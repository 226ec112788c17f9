package com.mivorio.dev531164.app638277;

final class Audio179572ItemListener implements MetadataTask.ResultListener {
	final AudioItem item;
	final Audio179572 outer;

	Audio179572ItemListener(Audio179572 arg1, AudioItem arg2){
		super();
		this.outer = arg1;
		this.item = arg2;
	}

	@Override
	public void onResult(TrackMetadata2 info) {
		this.outer.loadMetadata(item, info);
	}

	@Override
	public void onError(String string, int error) {
		// Only these two error codes are remembered
		if (error != -3 && error != -1) {
			return;
		}
		this.outer.lastBadHtml = string;
	}
}
