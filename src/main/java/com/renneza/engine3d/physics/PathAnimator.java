package com.renneza.engine3d.physics;

import com.renneza.glutil.Point3df;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Plays its legs one after another, each starting on the tick the previous one finished.
 */
public class PathAnimator extends Point3dfAnimator {
	
	private LinkedList<Point3dfAnimator> legs = new LinkedList<Point3dfAnimator>();
	private Iterator<Point3dfAnimator> currentPointer = null;
	private Point3dfAnimator currentAnimator = null;
	
	public PathAnimator() {
		
	}
	public PathAnimator(Point3df _animationPoint, LinkedList<Point3dfAnimator> _legs) {
		animationPoint = _animationPoint;
		legs = _legs;
	}
	
	public LinkedList<Point3dfAnimator> getLegs() {
		return legs;
	}
	public void setLegs(LinkedList<Point3dfAnimator> source) {
		legs = source;
	}
	
	@Override
	public void startAnimation(long tick) {
		super.startAnimation(tick);
		
		// if there is any animations to be done, start the first one
		currentPointer = legs.iterator();
		// With no legs, currentAnimator stays null and every later update does nothing.
		currentAnimator = currentPointer.hasNext() ? currentPointer.next() : null;
		if (currentAnimator != null)
			currentAnimator.startAnimation(tick);
	}
	
	@Override
	public void update(long tick, long lastTick) {
		// Nothing runs until startAnimation has created the iterator.
		if (currentAnimator != null) {
			
			// get the current animator and perform its update
			currentAnimator.update(tick, lastTick);
			
			// if it finished for this cycle, start the next leg or abort if there are no more
			if (currentAnimator.isFinished()) {
				// Changing legs while the path runs makes this LinkedList iterator throw
				// ConcurrentModificationException.
				currentAnimator = currentPointer.hasNext() ? currentPointer.next() : null;
				if (currentAnimator == null)
					finished = true;
				else
					currentAnimator.startAnimation(tick);
			}
		}
	}
	
}
