/*
 * Fires a SIGNAL event without tick values each time the window expires: after the start advances
 * when looping, and just before DONE when ending.
 */
package com.renneza.engine3d.entity;

public class TimerBehavior extends Behavior {
	
	@Override
	public void behaviorLoop(long tick, long lastTick) {
		super.behaviorLoop(tick, lastTick);
		fireEvent(new BehaviorEvent(BehaviorEvent.SIGNAL, this));
	}
	
	@Override
	public void behaviorEnd(long tick, long lastTick) {
		fireEvent(new BehaviorEvent(BehaviorEvent.SIGNAL, this));
		super.behaviorEnd(tick, lastTick);
	}
}
