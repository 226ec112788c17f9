package com.mivorio.dev531164.app638277;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop. Sections blink the
 * current time with it while playback is paused.
 */
public class Blinker
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			// The loop reposts itself after each tick, so it runs until stop removes it.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public Blinker(Runnable tick)
	{
		this.tick = tick;
	}

	/**
	 * Starts ticking, or starts again from a whole interval when it ticks already.
	 */
	public void start()
	{
		// Removing first keeps at most one loop pending, so a second start restarts the interval
		// instead of doubling the tick rate.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MILLIS);
	}

	public void stop()
	{
		handler.removeCallbacks(loop);
	}
}
