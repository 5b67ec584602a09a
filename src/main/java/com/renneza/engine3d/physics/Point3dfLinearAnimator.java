package com.renneza.engine3d.physics;

import com.renneza.glutil.Point3df;

/**
 * This animator takes two points and animates from the first
 * to the second over a given duration of time.
 * 
 * Example:
 *    Given a Point3df startPoint and a Point3df targetPoint
 *    we create a new Point3dfLinearAnimator.
 *    The animationPoint is set to startPoint.
 *    In update, the difference between targetPoint and
 *    startPoint is multiplied by the elapsed fraction of
 *    the duration and added to startPoint to obtain a new
 *    point which is applied to the animationPoint.
 * 
 *    At the end of the duration, finished is set to true
 *    and the animationPoint is set to the targetPoint.
 *
 */
public class Point3dfLinearAnimator extends Point3dfAnimator {
	
	private Point3df startPoint = new Point3df();
	private Point3df targetPoint = null;
	
	public Point3dfLinearAnimator() {
		
	}
	public Point3dfLinearAnimator(Point3df _startPoint,
								  Point3df _targetPoint,
								  long _duration) {
		set(_startPoint, _targetPoint, _duration);
	}
	
	public Point3df getStartPoint() {
		return startPoint;
	}
	public void setStartPoint(Point3df source) {
		startPoint = source;
	}
	public Point3df getTargetPoint() {
		return targetPoint;
	}
	public void setTargetPoint(Point3df source) {
		targetPoint = source;
	}
	
	/**
	 * sets the values necessary for this animation to go
	 * from _startPoint to _targetPoint in units of _duration * time.
	 * 
	 * @param _startPoint  The starting point for this animation
	 * @param _targetPoint The intended ending point of range
	 * @param _duration  The duration in units of time to change over
	 */
	public void set(Point3df _startPoint,
					Point3df _targetPoint,
					long _duration) {
		// The caller's point is animated in place. startPoint keeps a copy, so the interpolation
		// origin stays fixed while animationPoint changes.
		animationPoint = _startPoint;
		startPoint.set(_startPoint);
		targetPoint = _targetPoint;
		duration = _duration;
	}

	@Override
	public void update(long tick, long lastTick) {
		
		// Once finished, every further update snaps to the target.
		if (finished) {
			animationPoint.set(targetPoint);
		} else {
			
			// Sets startTick on the first update if startAnimation was never called.
			super.update(tick, lastTick);
			
			// For example, start (0,0,0), target (10,0,0), duration 1000, and 250 ticks elapsed
			// give percent 0.25 and x = 2.5. Past the duration percent stays 1, so the last step
			// lands on the target.
			double percent = Math.min(1.0, (tick - startTick) / (double)duration);
			
			animationPoint.set((float)(startPoint.x + ((targetPoint.x - startPoint.x) * percent)),
					           (float)(startPoint.y + ((targetPoint.y - startPoint.y) * percent)),
					           (float)(startPoint.z + ((targetPoint.z - startPoint.z) * percent)));
			
			if ((tick - startTick) >= duration) {
				finished = true;
			}
		}
	}

}
