/*
 * Moves one entity each update: acceleration feeds velocity, gravity feeds velocity while the
 * bounding box is above the floor, per-axis caps clamp it, then velocity moves the center and
 * rotateVelocity turns the rotation. Floor contact then bounces vertical velocity by CoR and sets
 * the box bottom on the floor, and deltaP records the net move. setParent must run before update,
 * because it builds the animators bound to the parent's center and rotation.
 */
package com.renneza.engine3d.physics;

import android.util.Log;

import com.renneza.engine3d.entity.Entity;
import com.renneza.glutil.Point3df;

public class PhysicalProperties {
	
	/**
	 * BALLISTIC keeps horizontal velocity between updates, ON_GROUND clears it, FLOATING and GHOST
	 * skip the floor query and gravity, and only GHOST also skips floor contact.
	 */
	public static enum eResistance { BALLISTIC, ON_GROUND, FLOATING, GHOST };
	/**
	 * Scratch points shared by every instance, so each update overwrites them.
	 */
	private static Point3df minPt = new Point3df();
	private static Point3df maxPt = new Point3df();
	private static Point3df startPt = new Point3df();
	
	private eResistance resistance = eResistance.ON_GROUND;
	private Entity parent = null;
	private float mass = 1.0f;
	/**
	 * At the default of zero, a landing stops all vertical motion.
	 */
	private float CoR = 0.0f;
	private Point3df velocity = new Point3df();
	private Point3dfVelocityAnimator velocityAnimator = null;
	private Point3dfVelocityAnimator accelerationAnimator = null;
	private Point3df maxVelocity = new Point3df( Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE );
	private Point3df acceleration = new Point3df();
	/**
	 * Adds (0,0,-32) per second to velocity, scaled by elapsed time: a 50-tick step adds -1.6 to
	 * velocity.z.
	 */
	private Point3dfVelocityAnimator gravity = new Point3dfVelocityAnimator( velocity, new Point3df( 0.0f, 0.0f, -32.0f ) );
	private Point3df rotateVelocity = new Point3df();
	private Point3dfVelocityAnimator rotationAnimator = null;
	private Point3df deltaP = new Point3df();
	public boolean debug = false;
	
	public eResistance getResistance() {
		return resistance;
	}
	public void setResistance(eResistance source) {
		resistance = source;
	}
	public Entity getParent() {
		return parent;
	}
	public float getMass() {
		return mass;
	}
	public void setMass(float source) {
		mass = source;
	}
	public float getCoR() {
		return CoR;
	}
	public void setCoR(float source) {
		CoR = source;
	}
	public Point3df getVelocity() {
		return velocity;
	}
	public void setVelocity(Point3df source) {
		velocity = source;
	}
	
	public Point3df getMaxVelocity() {
		return maxVelocity;
	}
	public void setMaxVelocity(Point3df source) {
		maxVelocity = source;
	}
	public Point3df getAcceleration() {
		return acceleration;
	}
	public void setAcceleration(Point3df source) {
		acceleration = source;
	}
	public Point3dfVelocityAnimator getGravity() {
		return gravity;
	}
	public void setGravity(Point3dfVelocityAnimator source) {
		gravity = source;
	}
	public Point3df getRotateVelocity() {
		return rotateVelocity;
	}
	public Point3df getDeltaP() {
		return deltaP;
	}
	
	public void setParent(Entity source) {
		parent = source;
		// These animators hold the very velocity, acceleration, center and rotation objects
		// present now, so only in-place changes to them are seen later.
		accelerationAnimator = new Point3dfVelocityAnimator(velocity, acceleration);
		velocityAnimator = new Point3dfVelocityAnimator(parent.getCenter(), velocity);
		rotationAnimator = new Point3dfVelocityAnimator(parent.getEulerRotation(), rotateVelocity);
	}
	
	public void update(long tick, long lastTick) {
		
		// Copied before anything moves so deltaP can be taken at the end.
		startPt.set(parent.getCenter());
		
		// Get the min and max point of the bounding box
		parent.getBoundingBox(minPt, maxPt);
		// Adding the center turns the box corners into world positions for the floor tests.
		minPt.add(parent.getCenter());
		maxPt.add(parent.getCenter());
		if (debug) {
			Log.d("PhysicalProperties.update","bounding box: " + minPt.toString() + " " + maxPt.toString());
			Log.d("PhysicalProperties.update","acceleration " + acceleration.toString() + " velocity " + velocity.toString());
		}
		
		// get the ground collision point
		Point3df groundPoint = new Point3df();
		// FLOATING keeps this fresh Point3df, which the contact test below still compares against.
		if (resistance != eResistance.FLOATING  && resistance != eResistance.GHOST)
			groundPoint = parent.getWorld().getFloorHeight(parent.getCenter());
		
		// update any potential acceleration
		accelerationAnimator.update(tick, lastTick);
		
		// update gravity
		if (minPt.z > groundPoint.z && resistance != eResistance.FLOATING && resistance != eResistance.GHOST) {
			gravity.update(tick, lastTick);
			if (debug)
				Log.d("PhysicalProperties.update","gravity applied velocity " + velocity.toString());
		}
		
		// cap at any max velocity values
		float component = Math.abs(velocity.x); if (component > maxVelocity.x) velocity.x = maxVelocity.x * (velocity.x/component);
		// As for x above, each axis is clamped by magnitude with its sign kept: y of -12 with a
		// max of 10 becomes 10 * (-12/12) = -10.
		component = Math.abs(velocity.y); if (component > maxVelocity.y) velocity.y = maxVelocity.y * (velocity.y/component);
		component = Math.abs(velocity.z); if (component > maxVelocity.z) velocity.z = maxVelocity.z * (velocity.z/component);
		if (debug) {
			Log.d("PhysicalProperties.update","velocity after cap testing: " + velocity.toString());
			Log.d("PhysicalProperties.update","center is: " + parent.getCenter());
		}
		
		// calculate the actual movement
		velocityAnimator.update(tick, lastTick);
		// Rotation runs after the move but is not part of the floor test.
		rotationAnimator.update(tick, lastTick);
		if (debug)
			Log.d("PhysicalProperties.update","Center after velocity: " + parent.getCenter().toString());
		
		// Now check for collision with ground
		parent.getBoundingBox(minPt, maxPt);
		// The box is rebuilt because the center has just moved.
		minPt.add(parent.getCenter());
		maxPt.add(parent.getCenter());
		if (resistance != eResistance.GHOST && minPt.z <= groundPoint.z) {
			// A fall at -20 with CoR 0.5 rebounds at 10, and a rebound below 1 snaps to 0 so the
			// body comes to rest.
			velocity.z = -1 * velocity.z * CoR;
			if (Math.abs(velocity.z) < 1)
				velocity.z = 0.0f;
			Point3df center = parent.getCenter();
			// Raises the center by groundPoint.z - minPt.z: a box bottom at -0.3 over a floor at 0
			// lifts the center by 0.3.
			center.z += -1.0 * minPt.z + groundPoint.z;
			if (debug) {
				Log.d("PhysicalProperties.update","half height is: " + ((maxPt.z - minPt.z)/2.0f));
				Log.d("PhysicalProperties.update","Parent center set to: " + parent.getCenter().toString());
				parent.getBoundingBox(minPt, maxPt);
				minPt.add(parent.getCenter());
				Log.d("PhysicalProperties.update","new minPt is: " + minPt.toString());
			}
		} else if (debug)
			Log.d("PhysicalProperties.update","No ground hit.  min pt is: " + minPt.z);
		
		// calculate the difference of where the object started and where it ended
		deltaP.set(parent.getCenter()).subtract(startPt);
		
		// This runs after deltaP, so clearing x and y for ON_GROUND limits horizontal motion to
		// the step just taken.
		if (resistance != eResistance.BALLISTIC) {
			if (resistance == eResistance.ON_GROUND) {
				velocity.x = 0.0f;
				velocity.y = 0.0f;
			} else if (resistance != eResistance.FLOATING && resistance != eResistance.GHOST)
				throw new RuntimeException("Unknown resistance type!");
		}
		
	}
	
}
