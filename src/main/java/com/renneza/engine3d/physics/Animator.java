package com.renneza.engine3d.physics;

import com.renneza.engine3d.Updater;

/**
 * Base timing state for animators. A startTick of -1 means not started yet. This class never sets
 * finished to true itself; subclasses do.
 */
public class Animator implements Updater {
	
	protected long startTick = -1;
	protected long duration;
	protected boolean finished = false;
	
	public long getStartTick() {
		return startTick;
	}
	public void setStartTick(long source) {
		startTick = source;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long source) {
		duration = source;
	}

	public void startAnimation(long tick) {
		startTick = tick;
		finished = false;
	}
	@Override
	public void update(long tick, long _lastTick) {
		// Latches the first update's tick as the start, so an animator that was never started
		// still gets a time origin.
		if (startTick == -1)
			startTick = tick;
	}

	public boolean isFinished() {
		return finished;
	}
	
}
