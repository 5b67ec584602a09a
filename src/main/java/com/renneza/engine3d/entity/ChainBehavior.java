package com.renneza.engine3d.entity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs its children one after another. Each child's DONE event activates the next child.
 */
public class ChainBehavior extends Behavior implements BehaviorListener {
	private ArrayList<Behavior> behaviors = new ArrayList<Behavior>();
	private int currentIndex = -1;
	private Behavior currentBehavior = null;
	private boolean skipDoneTasks = false;
	
	public ChainBehavior() {
		
	}
	
	public ChainBehavior(Collection<Behavior> source) {
		setBehaviors(source);
	}
	
	
	public ArrayList<Behavior> getBehaviors() {
		return behaviors;
	}
	
	public boolean getSkipDoneTasks() {
		return skipDoneTasks;
	}
	
	public void setSkipDoneTasks(boolean source) {
		skipDoneTasks = source;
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
	
	/**
	 * Valid only while a child is current.
	 */
	@Override
	public long getEndTick() { 
		return currentBehavior.getEndTick();
	}
	
	@Override
	public boolean isDone(long tick, long lastTick) {
		// Done once no child is current, whatever the tick.
		return currentBehavior == null;
	}
	
	@Override
	public void update(long tick, long lastTick) {
		// super.update runs first, so on the starting tick the first child is already active and
		// updates in that same call.
		super.update(tick, lastTick);
		if (currentBehavior != null)
			currentBehavior.update(tick, lastTick);
	}
	
	@Override 
	public void behaviorStart(long tick, long lastTick) {
		if (behaviors.size() == 0) {
			cancel();
		} else {
			currentIndex = 0;
			currentBehavior = behaviors.get(currentIndex);
			currentBehavior.setActive(true);	
		}
	}
	
	@Override 
	public void behaviorLoop(long tick, long lastTick) {
		super.behaviorLoop(tick, lastTick);
		currentIndex = 0;
		currentBehavior = behaviors.get(currentIndex);
		currentBehavior.setActive(true);
	}

	@Override
	public void cancel() {
		// The current child is dropped before it is cancelled, so its DONE does not advance the
		// chain.
		Behavior current = currentBehavior;
		currentBehavior = null;
		currentIndex = -1;
		if (current != null)
			current.cancel();
		super.cancel();
	}
	
	@Override
	public void notify(BehaviorEvent event) {
		// Exact class check: BehaviorEvent subclasses are ignored, and so are STARTING and SIGNAL,
		// and the DONE of any child but the current one.
		if (event.getClass() == BehaviorEvent.class && event.getCode() == BehaviorEvent.DONE
				&& event.getBehavior() == currentBehavior) {
			// Advance only if the chain is still requested, or if it is running and must finish.
			// Otherwise the current child is dropped, which makes isDone() true.
			if (isActive() || (isRunning() && getFinishRun())) {
				boolean looped = false;
				do {
					currentIndex++;
					if (currentIndex >= behaviors.size()) {
						// behaviorLoop resets the index to 0, so the chain restarts from the first
						// child. Reaching the end a second time means every child is done.
						if (getLoop() && !looped) {
							looped = true;
							behaviorLoop(-1,-1);
						} else {
							// cancel() fires DONE for the chain itself.
							cancel();
							return;
						}
					}
					currentBehavior = behaviors.get(currentIndex);
				} while (skipDoneTasks && currentBehavior.isDone(-1, -1));
				currentBehavior.setActive(true);	
			} else {
				currentBehavior = null;
			}
		}
		
	}

}
