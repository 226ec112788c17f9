package com.mivorio.dev531164.app638277;

/**
 * Receives the tags that an AssetInfoTask or a RemoteInfoTask read, on the main thread.
 */
interface MetadataListener
{
	/**
	 * @param metadata the file's tags, or null when the file could not be read as media
	 */
	void onMetadata(TrackMetadata metadata);
}
