package com.mivorio.dev531164.app638277;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON (the playback part fills it in): plays a section's playlist.
 */
public class AudioService extends Service
{
	public enum PlayerState
	{
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * Called by a playlist manager when it has loaded a playlist.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
	}

	/**
	 * Called by a playlist manager when it has expanded a playlist.
	 */
	static void onPlaylistExpanded(Playlist playlist)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}
}
