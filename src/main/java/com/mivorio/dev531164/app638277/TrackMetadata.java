package com.mivorio.dev531164.app638277;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file lacks is "", never null.
 */
final class TrackMetadata
{
	/**
	 * All five are set once, in the constructor, and none is null.
	 */
	final String title;
	final String artist;
	final String album;
	final String year;
	final String genre;

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	TrackMetadata(MediaMetadataRetriever retriever)
	{
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		// A missing tag comes back null and becomes "". Trimming turns a tag of only spaces into
		// "".
		return value != null ? value.trim() : "";
	}
}
