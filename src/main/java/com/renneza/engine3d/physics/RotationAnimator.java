package com.renneza.engine3d.physics;

import com.renneza.glutil.Point3df;

/**
 * Turns animationPoint.z, in degrees, toward the direction from location to destination, limited
 * to a maximum turn rate.
 */
public class RotationAnimator extends Point3dfAnimator {
	
	/**
	 * 0.72 degrees per ms equals 720 degrees per second.
	 */
	private float maxDegreesPerMs = 0.72f;
	private Point3df destination = null;
	private Point3df location = null;
	private float defaultAngle = 0.0f;
	
	// local vector point to reduce re-allocation
	private Point3df direction = new Point3df();
	
	public RotationAnimator() {
		
	}
	public RotationAnimator(Point3df _animationAngle,
							Point3df _location,
							Point3df _destination,
							float _defaultAngle) {
		animationPoint = _animationAngle;
		location = _location;
		destination = _destination;
		defaultAngle = _defaultAngle;
	}
	
	public float getMaxDegreesPerMs() {
		return maxDegreesPerMs;
	}
	public void setMaxDegreesPerMs(float source) {
		maxDegreesPerMs = source;
	}
	public Point3df getDestination() {
		return destination;
	}
	public void setDestination(Point3df source) {
		destination = source;
	}
	public Point3df getLocation() {
		return location;
	}
	public void setLocation(Point3df source) {
		location = source;
	}

	
	
	public float getDefaultAngle() {
		return defaultAngle;
	}
	public void setDefaultAngle(float source) {
		defaultAngle = source;
	}

	@Override
	public void update(long tick, long lastTick) {
		
		// get the direction we need to be pointing
		direction.set(destination).subtract(location);
		
		// if we are either on the target or very close it we do not want to jitter
		// spinning to get there, so just stop
		if (direction.magnitude() < 0.1f) {
			// Within 0.1 units of the target there is no usable heading, so z resets to
			// defaultAngle.
			finished = true;
			animationPoint.z = defaultAngle;
		} else {
			finished = false;
			
			// calculate the angle in degrees between the current location and intended target
			float newRotation = (float)Math.atan2(direction.y, direction.x);
			// atan2 gives radians in [-π, π]; this converts them to degrees in [-180, 180].
			newRotation *= (180/Math.PI);
			
			// calculate the largest difference
			float maxDegreesDelta = ((tick-lastTick)%60000) * maxDegreesPerMs;
			
			// calculate the angular distance between the desired angle and the current
			float rotationDelta = (newRotation - animationPoint.z);
			// the short way round, within -180 to 180
			rotationDelta = ((rotationDelta % 360) + 540) % 360 - 180;
			
			// never spin to point too fast
			if (Math.abs(rotationDelta) > maxDegreesDelta) {
				// Clamped to the maximum step while keeping the turn direction.
				rotationDelta = maxDegreesDelta * Math.signum(rotationDelta);
			}
			animationPoint.z += rotationDelta;
		}
	}
}
