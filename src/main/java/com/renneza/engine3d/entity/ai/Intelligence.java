package com.renneza.engine3d.entity.ai;

import com.renneza.engine3d.entity.AnimationBehavior;
import com.renneza.engine3d.entity.Behavior;
import com.renneza.engine3d.entity.BehaviorEvent;
import com.renneza.engine3d.entity.BehaviorListener;
import com.renneza.engine3d.entity.Entity;

import java.util.HashMap;

/**
 * Entities delegate their decision-making to an instance of {@link Intelligence}.
 * This class outlines the basics of being an 'intelligence' and holding behavior scripts for use with that entity
 */
public class Intelligence implements BehaviorListener {
	/** Parent entity that's represented */
	protected Entity parent;	
	public Entity getParent() {
		return parent;
	}
	
	/** Set of named behaviors */
	protected HashMap<String, Behavior> behaviors = new HashMap<String, Behavior>();
	
	/**
	 * Both fields are set only by executeBehaviors and read 0 before the first update.
	 */
	long tick;
	private long lastTick;
	
	/**
	 * Constructor with no behaviors
	 */
	public Intelligence() {}
	
	/** 
	 * Create a new intelligence, fill our behaviors hash based on the list of names specified
	 * @param behaviorNames Set of names for animations, will be used to remotely control behaviors
	 */
	public Intelligence(
		String[] behaviorNames)
	{
		// A repeated name replaces the earlier behavior, so each name maps to exactly one
		// behavior.
		for(String name : behaviorNames)
		{
			Behavior behavior = new AnimationBehavior(name);
			// Behaviors made here have no parent until setParent runs.
			behaviors.put(name, behavior);
		}
	}
		
	public long getTick() {
		return tick;
	}
	
	public long getLastTick() {
		return lastTick;
	}
	
	/**
	 * Adds the specified behavior to this intelligence, using the name in the specified argument.
	 * @param name The value that will be used to reference the behavior remotely.
	 * @param source The behavior that will be added.
	 */
	public void addBehavior(String name, Behavior source) {
		behaviors.put(name, source);
		// Without a parent yet, setParent will assign it later, so either call order works.
		if(this.getParent()!=null)
			source.setParent(getParent());
	}
	
	public void setParent(Entity source)
	{
		parent = source;
		
		for (Behavior behavior : this.behaviors.values()) 
			behavior.setParent(source);
	}
	
	protected void executeBehaviors(long tick, long lastTick) {
		// Stored before the behaviors run, so listener code calling getTick() during this update
		// sees the current values.
		this.tick = tick;
		this.lastTick = lastTick;
		
		// Behaviors must not be added or removed while this loop runs; the HashMap iterator would
		// throw ConcurrentModificationException.
		for(Behavior behavior : behaviors.values())
		{
			// A deactivated behavior still updates while it is running, letting it finish.
			if(!behavior.isActive() && !behavior.isRunning())
				continue;
			behavior.update(tick, lastTick);
		}
	}
	
	/** 
	 * Update function called once per a frame
	 * @param tick The tick we're running at
	 * @param lastTick The last tick we ran at
	 */
	public void update(
		long tick,
		long lastTick)
	{
		executeBehaviors(tick, lastTick);
	}

	@Override
	public void notify(BehaviorEvent event) {
		// Base notify does nothing
	}
}
