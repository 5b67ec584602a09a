package com.renneza.engine3d.entity;

import com.renneza.glutil.Point3df;

/** Class for velocity behaviors for objects to use */
public class VelocityBehavior extends Behavior {
    private Point3df velocity = new Point3df();

    /** Create a new velocity behavior. */
	public VelocityBehavior() {
	    super();
	    
	    setExecutionModes(false, false, false);
	}

	/** @return the velocity of the behavior.  This will be applied to the parent. */
	public Point3df getVelocity() {
		return velocity;
	}

	/** @param _velocity Velocity to apply to the parent. */
	public void setVelocity(Point3df _velocity) {
		// The point is kept by reference, so later edits to it change what gets applied.
		this.velocity = _velocity;
	}

	@Override
	public boolean isDone(long tick, long lastTick) {
		return !isActive();
	}

	@Override
	public void behaviorRun(long tick, long lastTick) {
		// Adds to the parent's velocity on every run, so the push builds up each tick the behavior
		// runs; a parent must be set first.
		getParent().getPhysicalProperties().getVelocity().add(velocity);
	}
}
