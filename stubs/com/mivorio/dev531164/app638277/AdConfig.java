package com.mivorio.dev531164.app638277;

/**
 * Stand-in for the ad network's configuration: the placements that sections ask for. No ad
 * network is rebuilt.
 */
public final class AdConfig
{
	private AdConfig()
	{
	}

	public enum AdPlacement
	{
		CONTENT, DEFAULT, BANNER
	}
}
