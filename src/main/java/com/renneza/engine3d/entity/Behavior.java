/*
 * Implements a tick-driven state machine that subclasses extend by overriding behaviorStart,
 * behaviorRun, behaviorLoop and behaviorEnd. Each update compares the active flag, a request to
 * run, with the running flag and picks one of these steps. STARTING and DONE events go to
 * registered listeners. A behavior expires when its start+duration window passes or, if one is
 * set, when its end test passes.
 */
package com.renneza.engine3d.entity;

import com.renneza.engine3d.Updater;
import com.renneza.engine3d.entity.ai.ConditionTest;

import java.util.LinkedList;

public class Behavior implements Updater {
	// support fields
	public boolean debug = false;

	// execution mode fields
	private boolean pulseActive = true;
	private boolean finishRun = true;
	private boolean loop = false;

	// behavioral fields
	private Entity parent = null;
	/**
	 * -1 marks start and duration as unset; a negative duration never expires while active stays
	 * set.
	 */
	private long start = -1;
	private boolean logStartTick = true;
	private ConditionTest endTest = null;
	private boolean active = false;
	private boolean running = false;
	private long duration = -1;

	private LinkedList<BehaviorListener> listeners = new LinkedList<BehaviorListener>();

	public boolean getPulseActive() {
		return pulseActive;
	}

	public void setPulseActive(boolean source) {
		pulseActive = source;
	}

	public boolean getFinishRun() {
		return finishRun;
	}

	public void setFinishRun(boolean source) {
		finishRun = source;
	}

	public boolean getLoop() {
		return loop;
	}

	public void setLoop(boolean source) {
		loop = source;
	}

	public void setParent(Entity source) {
		parent = source;
	}

	public Entity getParent() {
		return parent;
	}

	public void setStart(long pStart) {
		start = pStart;
	}

	public long getStart() {
		return start;

	}

	public boolean getLogStartTick() {
		return logStartTick;
	}

	public void setLogStartTick(boolean source) {
		logStartTick = source;
	}

	public void setEndTest(ConditionTest source) {
		endTest = source;
	}

	public ConditionTest getEndTest() {
		return endTest;
	}

	
	public void setExecutionModes(boolean _pulse, boolean _loop, boolean _finishRun) {
		setPulseActive(_pulse);
		setLoop(_loop);
		setFinishRun(_finishRun);
	}
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean source) {
		active = source;
	}

	public boolean isRunning() {
		return running;
	}

	protected void setRunning(boolean source) {
		running = source;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long source) {
		duration = source;
	}

	public long getEndTick() {
		// Example: start 100 and duration 50 give end tick 150, and isDone becomes true from tick
		// 150.
		return getStart() + getDuration();
	}

	public boolean isDone(long tick, long lastTick) {
		// An end test replaces the tick window entirely; lastTick is not read.
		return (endTest == null) ? tick >= getEndTick() : endTest.test();
	}

	public void addBehaviorListener(BehaviorListener listener) {
		listeners.add(listener);
	}

	public void removeBehaviorListener(BehaviorListener listener) {
		listeners.remove(listener);
	}

	public void set(Behavior source) {
		parent = source.parent;
		start = source.start;
		active = source.active;
		duration = source.duration;
		pulseActive = source.pulseActive;
		finishRun = source.finishRun;
		loop = source.loop;
		logStartTick = source.logStartTick;
		running = source.running;
		start = source.start;
		endTest = source.endTest;
	}

	public void copyExecutionSettings(Behavior source) {
		start = source.start;
		active = source.active;
		duration = source.duration;
		pulseActive = source.pulseActive;
		finishRun = source.finishRun;
		loop = source.loop;
		logStartTick = source.logStartTick;
		running = source.running;
		start = source.start;
		endTest = source.endTest;
	}

	@Override
	public void update(long tick, long lastTick) {
		// Read before pulse mode clears it, so the branch reflects the request made for this tick.
		boolean activeOnEntry = active;
		if (pulseActive)
			active = false;
		// Not requested but running: this keeps a pulsed behavior going after its start tick until
		// isDone.
		if (!activeOnEntry && running) {
			if (isDone(tick, lastTick))
				behaviorEnd(tick, lastTick);
			else
				behaviorRun(tick, lastTick);
		} else if (activeOnEntry && !running) {
			// With logStartTick off, a start given earlier through setStart is kept, so the window
			// can begin before this tick.
			if (logStartTick)
				setStart(tick);
			// running is set before behaviorStart, so overrides and listeners already see it
			// running, and the first run step happens in the same tick.
			setRunning(true);
			behaviorStart(tick, lastTick);
			behaviorRun(tick, lastTick);
		} else if (activeOnEntry && running) {
			// Requested and running: expiry here checks only the tick window, not the end test.
			if (duration < 0 || tick < getEndTick()) {
				behaviorRun(tick, lastTick);
			} else {
				if (loop)
					behaviorLoop(tick, lastTick);
				else
					behaviorEnd(tick, lastTick);
			}
		}
	}

	public void behaviorRun(long tick, long lastTick) {
	}

	public void behaviorEnd(long tick, long lastTick) {
		running = false;
		fireEvent(new BehaviorEvent(BehaviorEvent.DONE, this, tick, lastTick));
	}

	public void behaviorStart(long tick, long lastTick) {
		fireEvent(new BehaviorEvent(BehaviorEvent.STARTING, this, tick, lastTick));
	}

	public void behaviorLoop(long tick, long lastTick) {
		// Example with duration 50, start 100 and tick 230: start steps to 150, then 200, and
		// stops because 250 > 230.
		if (duration <= 0)
			start += getDuration();
		else
			while (start + duration <= tick)
				start += duration;
	}

	public void cancel() {
		// DONE fires only while running, so repeated cancels report once; the event carries no
		// ticks.
		if (running) {
			running = false;
			fireEvent(new BehaviorEvent(BehaviorEvent.DONE, this));
		}
	}

	protected void fireEvent(BehaviorEvent event) {
		for (BehaviorListener listener : listeners) {
			listener.notify(event);
		}
	}
}
