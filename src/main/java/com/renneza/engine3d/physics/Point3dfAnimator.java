/*
 * Base for animators whose subclasses write into a shared animationPoint.
 */
package com.renneza.engine3d.physics;

import com.renneza.glutil.Point3df;

public class Point3dfAnimator extends Animator {
	
	protected Point3df animationPoint = null;

	public Point3df getAnimationPoint() {
		return animationPoint;
	}
	public void setAnimationPoint(Point3df source) {
		animationPoint = source;
	}

}
