/*
 * Plays one named model animation as a behavior. Attaching it to an entity looks the animation up
 * on that entity's model and sets the behavior's duration to the animation length. Starting or
 * looping stamps the animation state with a start tick and installs it on the entity's model
 * state. A non-null entity must therefore be set before the first update.
 */
package com.renneza.engine3d.entity;

import com.renneza.engine3d.model.AnimationState;

public class AnimationBehavior extends Behavior {
	private String animationName = null;
	private AnimationState animationState = new AnimationState();

	public AnimationBehavior() {
	}
	
	public AnimationBehavior(String _animationName) {
		animationName = _animationName;
	}
	
	public AnimationState getAnimationState() {
		return animationState;
	}

	@Override
	public void copyExecutionSettings(Behavior source) {
		super.copyExecutionSettings(source);
		if (source instanceof AnimationBehavior) {
			AnimationBehavior animationSource = (AnimationBehavior) source;
			Entity parent = getParent();
			if (parent != null) {
				// The source's state is copied only once this behavior has an entity, and it is
				// pushed into the entity's model state only while this behavior is running.
				animationState.set(animationSource.getAnimationState());
				if (isRunning())
					parent.getModelState().getAnimationState().set(animationState);
			}
		}
		
	}

	@Override
	public void setParent(Entity parent) {
		super.setParent(parent);
		if (parent != null) {
			// setup default animation state
			animationState.setAnimation(parent.getModel().getAnimation(animationName));
			// set duration of behavior to the animation length
			setDuration(animationState.getAnimationLength());
		}
	}
	
	@Override
	public void behaviorLoop(long tick, long lastTick) {
		super.behaviorLoop(tick, lastTick);
		// On a loop, initialTick takes the start that Behavior.behaviorLoop advanced in whole
		// durations, not the current tick, so the animation phase stays aligned with the window.
		animationState.initialTick = getStart();
		getParent().getModelState().setAnimationState(animationState);
		behaviorRun(tick, lastTick);
	}

	@Override
	public void behaviorEnd(long tick, long lastTick) {
		super.behaviorEnd(tick, lastTick);
	}

	@Override
	public void behaviorStart(long tick, long lastTick) {
		animationState.initialTick = tick;
		getParent().getModelState().setAnimationState(animationState);
		setRunning(true);
		if (isRunning())
			fireEvent(new BehaviorEvent(BehaviorEvent.STARTING, this, tick, lastTick));

	}
	
}
