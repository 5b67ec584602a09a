/*
 * Keeps one of its named animation behaviors active on each update and reruns the update whenever
 * a behavior reports it is done. The no-argument build holds a single behavior named by
 * _DEFAULT_FRAME_ANIMATION.
 */
package com.renneza.engine3d.entity.ai;

import com.renneza.engine3d.entity.Behavior;
import com.renneza.engine3d.entity.BehaviorEvent;

public class DefaultIntelligence extends Intelligence {
	
	public static final String[] _DEFAULT_FRAME_ANIMATION = {"0"};

	public DefaultIntelligence() {
		super(_DEFAULT_FRAME_ANIMATION);
	}
	
    public DefaultIntelligence(String[] _behaviors) {
        super(_behaviors);
    }
    
	@Override
	public void update(long tick, long lastTick) 
	{
		// Only the first behavior in HashMap iteration order stays active. That order is
		// unspecified, so with several behaviors the chosen one need not be the first one added.
		boolean active = true;
		for(Behavior behavior : this.behaviors.values())
		{
			behavior.setActive(active);
			active = false;
		}
		super.update(tick, lastTick);
	}

	@Override
	public void notify(BehaviorEvent event) {
		// Code 1: behavior ended
		if(event.getCode() == BehaviorEvent.DONE) 
		{
			// Restart!
			update(getTick(), getLastTick());
		}
	}
}
