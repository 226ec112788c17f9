package com.mivorio.dev531164.app638277;

/**
 * What a section's playlist manager is doing, or last did, with the playlist. The managers store
 * it by name in their shared preferences.
 */
public enum PlaylistStatus
{
	/**
	 * Stored by name, so renaming a constant orphans the values already stored.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
