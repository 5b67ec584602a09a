/*
 * Runs child behaviors in parallel under one behavior. Starting, looping or activating the
 * compound activates every child, and each update steps the compound first and then each child in
 * list order. The compound counts as done only when every child is done. Children are registered
 * with this compound as a listener and share its entity.
 */
package com.renneza.engine3d.entity;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class CompoundBehavior extends Behavior implements BehaviorListener {
	private LinkedList<Behavior> behaviors = new LinkedList<Behavior>();
	
	public CompoundBehavior() {
		
	}
	
	public CompoundBehavior(List<Behavior> source) {
		setBehaviors(source);
	}
	
	public LinkedList<Behavior> getBehaviors() {
		return behaviors;
	}
	
	/**
	 * The children receive the entity too, and so do children added later.
	 */
	@Override
	public void setParent(Entity parent) {
		super.setParent(parent);
		for (Behavior behavior : behaviors) {
			behavior.setParent(parent);
		}
	}
	
	public void addBehavior(Behavior behavior) {
		behaviors.add(behavior);
		behavior.addBehaviorListener(this);
		if (getParent() != null)
			behavior.setParent(getParent());
		
	}
	
	public void setBehaviors(Collection<Behavior> source) {
		behaviors.clear();
		behaviors.addAll(source);
		for (Behavior behavior : behaviors) {
			behavior.setParent(getParent());
			behavior.addBehaviorListener(this);
		}
	}
	
	@Override
	public void setActive(boolean source) {
		// Forwarding means that each activation of the compound, including a pulse, also
		// re-requests every child.
		super.setActive(source);
		for (Behavior behavior : behaviors) {
			behavior.setActive(source);
		}
	}
	
	@Override
	public long getEndTick() { 
		// The latest child end tick wins; an empty list yields -1, and an empty list also counts
		// as done.
		long endTick = -1;
		for (Behavior behavior : behaviors) {
			endTick = Math.max(endTick, behavior.getEndTick()); 
		}
		return endTick;
	}
	
	@Override
	public boolean isDone(long tick, long lastTick) {
		boolean done = true;
		for (Behavior behavior : behaviors) {
			// &= evaluates every child's isDone, even after one has reported not done.
			done &= behavior.isDone(tick, lastTick); 
		}
		return done;
	}
	
	@Override
	public void update(long tick, long lastTick) {
		// The compound's own step runs first, so children activated by behaviorStart are updated
		// in the same tick.
		super.update(tick, lastTick);
		for (Behavior behavior : behaviors) {
			behavior.update(tick, lastTick);
		}

	}
	
	@Override 
	public void behaviorStart(long tick, long lastTick) {
		for (Behavior behavior : behaviors) {
			behavior.setActive(true);
		}
	}
	
	@Override 
	public void behaviorLoop(long tick, long lastTick) {
		super.behaviorLoop(tick, lastTick);
		for (Behavior behavior : behaviors) {
			behavior.setActive(true);
		}
	}

	
	@Override
	public void cancel() {
		for (Behavior behavior : behaviors) {
			behavior.cancel();
		}
		super.cancel();
	}
	
	@Override
	public void notify(BehaviorEvent event) {
	}

}
