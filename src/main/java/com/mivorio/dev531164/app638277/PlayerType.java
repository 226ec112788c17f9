package com.mivorio.dev531164.app638277;

/**
 * The kind of player that a section drives. Its ordinal is the PLAYER_TYPE extra of the intents
 * that start AudioService and of its STATE_CHANGED broadcast.
 */
public enum PlayerType
{
	/**
	 * Constants are sent by ordinal, so new ones go after STREAM and none is reordered.
	 */
	STREAM
}
