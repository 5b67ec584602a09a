/*
 * Mirrors another intelligence. At construction it makes a fresh AnimationBehavior under the same
 * name for each AnimationBehavior the master holds. Each update copies execution settings from the
 * master's same-named behaviors before running its own.
 */
package com.renneza.engine3d.entity.ai;

import com.renneza.engine3d.entity.AnimationBehavior;
import com.renneza.engine3d.entity.Behavior;

public class SlaveIntelligence extends Intelligence {

	private Intelligence master = null;
	
	public SlaveIntelligence(
		Intelligence _master)
	{	
		// Create empty slave of other intelligence
		this.master = _master;
		// Names added to the master after construction get no counterpart here.
		for(String sourceName : this.master.behaviors.keySet()) {
		  Behavior behavior = this.master.behaviors.get(sourceName);
		  if(behavior instanceof AnimationBehavior) {
			  Behavior slaveBehavior = new AnimationBehavior(sourceName);
			  this.addBehavior(sourceName, slaveBehavior);
		  }
		}
	}
	
	@Override
	public void update(
		long tick, 
		long lastTick)
	{
		// Update all behaviors to match behaviors on the original intelligence
		for(String sourceName : master.behaviors.keySet()) {
			Behavior source = master.behaviors.get(sourceName);
			Behavior target = this.behaviors.get(sourceName);
			// Master behaviors that were not AnimationBehavior, or were added later, have no
			// target and are skipped.
			if(target != null) {
				target.copyExecutionSettings(source);
			}
		}
		super.update(tick, lastTick);
	}
}
