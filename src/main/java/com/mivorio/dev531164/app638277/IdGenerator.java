package com.mivorio.dev531164.app638277;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that differ only in their extras, which the system would
 * otherwise take for one and the same.
 */
public final class IdGenerator
{
	/**
	 * Starts from the clock, so that a restarted app does not hand out the codes of
	 * PendingIntents that the system still holds.
	 */
	private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	private IdGenerator()
	{
	}

	public static int next()
	{
		// incrementAndGet is atomic, so threads calling at once never get the same code.
		return lastId.incrementAndGet();
	}
}
