package com.renneza.engine3d.physics;

import com.renneza.glutil.Point3df;

/**
 * Moves animationPoint by velocity per second, with ticks in milliseconds. It can stop at an
 * optional destination.
 */
public class Point3dfVelocityAnimator extends Point3dfAnimator {
	
	private Point3df velocity = new Point3df(1.0f, 0.0f, 0.0f);
	private Point3df destinationPoint = null;
	
	// working vectors to prevent re-allocation
	private Point3df workingVelocity = new Point3df();
	private Point3df distancePoint = new Point3df();

	public Point3dfVelocityAnimator() {
		
	}
	
	/**
	 * Keeps the caller's velocity object, so outside changes to it take effect on the next update.
	 */
	public Point3dfVelocityAnimator(Point3df _animatedPoint, Point3df _velocity) {
		animationPoint = _animatedPoint;
		velocity = _velocity;
	}
	
	/**
	 * Overwrites the default velocity object with the direction rescaled to the given speed.
	 */
	public Point3dfVelocityAnimator(Point3df _animatedPoint, Point3df direction, float feetPerSecond) {
		animationPoint = _animatedPoint;
		velocity.set(direction).normalize().scale(feetPerSecond);
	}
	
	public Point3df getVelocity() {
		return velocity;
	}
	public void setVelocity(Point3df source) {
		velocity = source;
	}
	
	public Point3df getDestinationPoint() {
		return destinationPoint;
	}
	public void setDestinationPoint(Point3df source) {
		destinationPoint = source;
	}
	
	/**
	 * Sets the direction of velocity vector but retains the magnitude
	 * (i.e. does not affect the speed)
	 */
	public void setDirection(Point3df direction) {
		// retain the length
		float feetPerSecond = velocity.magnitude();
		
		// update the velocity setting it to the direction specified
		// and multiplied by the original magnitude
		velocity.set(direction).normalize().scale(feetPerSecond);
	}
	
	/**
	 * Sets the speed of velocity but retains the direction
	 */
	public void setSpeed(float feetPerSecond) {
		// Normalizes in place, so a shared velocity object changes for every holder.
		velocity.normalize().scale(feetPerSecond);
	}
	
	@Override
	public void startAnimation(long tick) {
		super.startAnimation(tick);
	}
	
	@Override
	public void update(long tick, long lastTick) {
		super.update(tick, lastTick);
		
		// calculate the reported time since last update in seconds
		double elapsedSeconds = (tick - lastTick) / 1000.0;

    	// calculate the actual update amount by scaling the velocity
    	// by elapsedSeconds
		workingVelocity.set(velocity).scale((float)elapsedSeconds);
		
		// if we have a destination, then we have a relatively easy math calculation
		// to determine whether we can use the velocity or if we will overshoot
		if (destinationPoint == null)
			animationPoint.add(workingVelocity);
		else {
			distancePoint.set(destinationPoint).subtract(animationPoint);
			// When the remaining distance is no more than one step, the point lands exactly on the
			// destination and finished is set, instead of overshooting.
			if (distancePoint.magnitude() > workingVelocity.magnitude())
				animationPoint.add(workingVelocity);
			else {
				animationPoint.set(destinationPoint);
				finished = true;
			}
		}
		
	}

}
