/*
 * Groups several animators to run side by side: start, update, start-tick and duration calls are
 * forwarded to each child in list order. The group counts as finished only once every child
 * reports finished.
 */
package com.renneza.engine3d.physics;

import java.util.LinkedList;

public class CompoundAnimator extends Animator {
	
	private LinkedList<Animator> animators = null;
	
	public CompoundAnimator() {
		animators = new LinkedList<Animator>();
	}
	public CompoundAnimator(LinkedList<Animator> _animators) {
		animators = _animators;
		
	}
	
	public LinkedList<Animator> getAnimators() {
		return animators;
	}
	public void setAnimators(LinkedList<Animator> source) {
		animators = source;
	}
	
	
	@Override
	public void setStartTick(long source) {
		super.setStartTick(source);
		for(Animator animator : animators)
			animator.setStartTick(source);
	}

	@Override
	public void setDuration(long source) {
		super.setDuration(source);
		for(Animator animator : animators)
			animator.setDuration(source);
	}
	
	@Override
	public void startAnimation(long tick) {

		for(Animator animator : animators)
			animator.startAnimation(tick);
	}
	

	@Override
	public boolean isFinished() {
		// Starts true and ANDs in each child, so an empty list reports finished at once, and one
		// unfinished child keeps the whole group running.
		boolean ret = true;
		for(Animator animator : animators)
			ret &= animator.isFinished();
		return ret;
	}
	@Override
	public void update(long tick, long lastTick) {
		for(Animator animator : animators)
			animator.update(tick, lastTick);
	}
	
}
