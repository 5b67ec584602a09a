/*
 * Carries a notification from a behavior to its listeners: a code (DONE, STARTING or SIGNAL), the
 * source behavior, and the ticks of the update that raised it.
 */
package com.renneza.engine3d.entity;

public class BehaviorEvent {
	public static final int SIGNAL = 3;
	public static final int STARTING = 2;
	public static final int DONE = 1;
	private int code = -1;
	private Behavior behavior = null;
	private long tick = -1;
    private long lastTick = -1;
	

	/**
	 * Events built here keep tick and lastTick at -1, as those from cancel and TimerBehavior do.
	 */
	public BehaviorEvent(int _code, Behavior _behavior) {
		code = _code;
		behavior = _behavior;
	
	}

	public BehaviorEvent(int _code, Behavior _behavior, long _tick, long _lastTick) {
		code = _code;
		behavior = _behavior;
		tick = _tick;
		lastTick = _lastTick;
	}

	public int getCode() {
		return code;
	}

	public Behavior getBehavior() {
		return behavior;
	}

	public long getTick() {
		return tick;
	}

	public void setTick(long source) {
		tick = source;
	}

	public long getLastTick() {
		return lastTick;
	}

	public void setLastTick(long source) {
		lastTick = source;
	}
}
