package com.renneza.engine3d;

import android.util.Log;

import com.renneza.engine3d.entity.Entity;
import com.renneza.engine3d.physics.Animator;
import com.renneza.engine3d.physics.CompoundAnimator;
import com.renneza.engine3d.physics.Point3dfLinearAnimator;
import com.renneza.glutil.GlUtil;
import com.renneza.glutil.MatrixGroup;
import com.renneza.glutil.MatrixStack;
import com.renneza.glutil.Point3df;

import java.util.LinkedList;

/**
 * Camera whose view is rebuilt each frame from workingTransform, which animates or snaps toward
 * the destination set by lookAt, track, orbit or follow.
 */
public class Camera extends WorldObject {
	// Degrees to Radians
    private static final float   DEG_TO_RAD = (float) Math.PI/180.0f;
    
	public enum eCameraMode {
		ORBIT, LOOK_AT, FOLLOW, TRACK  // A fixed position camera where the camera is always pointed at a point.
	}
	
	public class CameraTransform {
		public Point3df	origin 	= new Point3df(1, 0, 0);
		public Point3df	target 	= new Point3df();
		public Point3df	up 		= new Point3df(0, 0, 1);
		
		private final Point3df Z_UP    = new Point3df(0, 0, 1);
		private Point3df upCheck = new Point3df();
		
		public CameraTransform() {}
		
		public CameraTransform(Point3df _origin, Point3df _target) {
			origin 	= _origin;
			target	= _target;
		}
		
		/**
		 * Recomputes the up vector from the current view direction, so it must run before every
		 * look-at build while the camera moves.
		 */
		public void validateUp() {
			// Switch to a Y up vector when the view direction is (nearly) parallel to Z.
			upCheck.set(target).subtract(origin).normalize();
			
			// A Z up vector parallel to the view direction would give the look-at a zero cross
			// product, so within 0.001 of |dot| = 1 the up vector becomes Y.
			if(Math.abs(Math.abs(Point3df.dot(Z_UP, upCheck)) - 1.0f) < 0.001)
				up.set(0, 1, 0);
			else
				up.set(0, 0, 1);
		}
	}
	
	public class OrbitTransform {
		public Point3df origin		= new Point3df(); 		// Center of the orbit.
		public Point3df up			= new Point3df(0, 0, 1);// Unit vector pointing up along the orbit axis.
		public Point3df cartesianPt	= new Point3df();		// Computed cartesian point we'll use for our camera origin point.
		public float radius;								// Distance of the camera from the origin.
		public float phi;									// The angle in degrees of the spherical coordinates
		public float theta;
		
		public OrbitTransform() {}
		
		public OrbitTransform(Point3df _origin, float _radius, float _phi, float _theta) {
			set(_origin, _radius, _phi, _theta);
		}
		
		public void set(Point3df _origin, float _radius, float _phi, float _theta) {
			origin 	= _origin;
			radius	= _radius;
			phi		= _phi;
			theta	= _theta;
		}
		
		// Converts the spherical coordinates into a cartesian point offset by the orbit origin.
		private void sphericalToCartesian(Point3df location) {
			location.x = (float)(radius * Math.sin(phi * DEG_TO_RAD) * Math.cos(theta * DEG_TO_RAD));
			location.y = (float)(radius * Math.sin(phi * DEG_TO_RAD) * Math.sin(theta * DEG_TO_RAD));
			location.z = (float)(radius * Math.cos(phi * DEG_TO_RAD));
			location.add(origin);
		}

	}
	 
	private CameraTransform 		targetCartesian 	= new CameraTransform();	// The target values for the camera.  This should be treated as the unmodifed camera.
	private CameraTransform			workingTransform	= new CameraTransform();	// The transform currently applied to the camera.
	private OrbitTransform			targetOrbit      	= new OrbitTransform();
	private Entity					followTarget		= null;						// When in follow mode, who to follow.
	private float fov=35.0f;
	private float aspect = 1.0f;
	private float nearPlane=1.0f;
	private float farPlane=50.0f;
	
	/**
	 * All zeros until setCameraView runs. getProjectionMatrix hands out this same array.
	 */
	private float[] projectionMatrix = new float[16];
	
	private eCameraMode mode = eCameraMode.LOOK_AT;
	
	private CompoundAnimator transitionData = null;

	public Camera(World _world) {
		super(_world);
	}

	public CameraTransform getTargetCartesian() {
		return targetCartesian;
	}
	
	public Point3df getCurrentCenter() {
		return workingTransform.origin;
	}
	
	public float getFov() {
		return fov;
	}

	public float getAspect() {
		return aspect;
	}

	public float getNearPlane() {
		return nearPlane;
	}

	public float getFarPlane() {
		return farPlane;
	}
	
	public float[] getProjectionMatrix() {
		return projectionMatrix;
	}

	public void setCameraView(float pFov, float pAspect, float pNearPlane, float pFarPlane) {
		fov        = pFov;
		aspect     = pAspect;
		nearPlane  = pNearPlane;
		farPlane   = pFarPlane;			  
		
		GlUtil.glPerspective(projectionMatrix, fov, aspect, nearPlane, farPlane);
	}

	public void setCameraViewAutoZoom(float totalViewHeight, float viewDistance, float pAspect, float pNearPlane, float pFarPlane) {
		// Picks the vertical fov that fits totalViewHeight at viewDistance. For example, height 10
		// at distance 10 gives 2 * atan(0.5) = 53.13 degrees.
		fov = (float) Math.toDegrees(2.0*Math.atan(totalViewHeight/2.0f/viewDistance));
		setCameraView(fov, pAspect , pNearPlane, pFarPlane);
	}
	
	public Point3df getOrbitOrigin() {
		return targetOrbit.origin;
	}
	
	public float getOrbitRadius() {
		return targetOrbit.radius;
	}
	
	public float getTheta() {
		return targetOrbit.theta;
	}
	
	public float getPhi() {
		return targetOrbit.phi;
	}
	
	public eCameraMode getMode() {
		return mode;
	}

	public void setMode(eCameraMode source) {
		mode = source;
	}
	
	public void lookAt(Point3df pOrigin, Point3df pDirection, long duration) {
		mode = eCameraMode.LOOK_AT;
		targetCartesian.origin.set(pOrigin);
		
		// pDirection need not be unit length; it only sets where the target point sits.
		// A fresh point, so a target that track shares with an entity's center is left alone.
		targetCartesian.target = new Point3df(pOrigin).add(pDirection);  // Target = origin + direction.
		
		if(duration > 0) {
			LinkedList<Animator> animators = new LinkedList<Animator>();
			
			// Each animator is given a working point and its destination point; the destination is
			// the result the camera is meant to end at.
			animators.add(new Point3dfLinearAnimator(workingTransform.origin, targetCartesian.origin, duration));
			animators.add(new Point3dfLinearAnimator(workingTransform.target, targetCartesian.target, duration));
			
			transitionData = new CompoundAnimator(animators);
			transitionData.startAnimation(-1);
		}
		else {
			workingTransform.origin.set(targetCartesian.origin);
			workingTransform.target.set(targetCartesian.target);

			Log.d("[Camera.lookAt]", String.format("origin %s, target %s", workingTransform.origin.toString(), workingTransform.target.toString()));
		}
	}
	
	public void track(Entity target, Point3df location, long duration) {
		mode = eCameraMode.TRACK;
		targetCartesian.origin.set(location);
		// This keeps the object returned by getCenter rather than copying it into the existing
		// target point.
		targetCartesian.target = target.getCenter();
		
		if(duration > 0) {
			LinkedList<Animator> animators = new LinkedList<Animator>();
			
			animators.add(new Point3dfLinearAnimator(workingTransform.origin, targetCartesian.origin, duration));
			animators.add(new Point3dfLinearAnimator(workingTransform.target, targetCartesian.target, duration));
			
			transitionData = new CompoundAnimator(animators);
			transitionData.startAnimation(-1);
		}
		else {
			workingTransform.origin.set(targetCartesian.origin);
			workingTransform.target.set(targetCartesian.target);

			Log.d("[Camera.track]", String.format("origin %s, target %s", workingTransform.origin.toString(), workingTransform.target.toString()));
		}
	}
	
	public void orbit(Point3df pOrbitOrigin, float pRadius, float pTheta, float pPhi, long duration) {
		mode = eCameraMode.ORBIT;

		// The argument order of set is phi before theta, which differs from this method's own
		// signature.
		targetOrbit.set(pOrbitOrigin, pRadius, pPhi, pTheta);
		targetOrbit.sphericalToCartesian(targetOrbit.cartesianPt);
		
		if(duration > 0) {
			LinkedList<Animator> animators = new LinkedList<Animator>();
			
			animators.add(new Point3dfLinearAnimator(workingTransform.origin, targetOrbit.cartesianPt, duration));
			animators.add(new Point3dfLinearAnimator(workingTransform.target, targetOrbit.origin, duration));
			
			transitionData = new CompoundAnimator(animators);
			transitionData.startAnimation(-1);
		}
		else {
			workingTransform.origin.set(targetOrbit.cartesianPt);
			workingTransform.target.set(targetOrbit.origin);
		}
	}
	
	public void follow(Entity target, float distance, float phi, long duration) {
		mode = eCameraMode.FOLLOW;
		
		followTarget = target;
		// Theta 90 here is only a starting value; update overwrites it from the entity's rotation
		// on every tick.
		targetOrbit.set(followTarget.getCenter(), distance, phi, 90f);  // Camera angle is always 'behind' the target.
		targetOrbit.sphericalToCartesian(targetOrbit.cartesianPt);
		
		if(duration > 0) {
			LinkedList<Animator> animators = new LinkedList<Animator>();
			
			animators.add(new Point3dfLinearAnimator(workingTransform.origin, targetOrbit.cartesianPt, duration));
			animators.add(new Point3dfLinearAnimator(workingTransform.target, targetOrbit.origin, duration));
			
			transitionData = new CompoundAnimator(animators);
			transitionData.startAnimation(-1);
		}
		else {
			workingTransform.origin.set(targetOrbit.cartesianPt);
			workingTransform.target.set(targetOrbit.origin);
		}
	}
	
	/**
	 * True from a timed transition until the first update that sees it finished.
	 */
	public boolean isMoving() {
		return transitionData != null;
	}
	
	public void setGLCamera() {
	    MatrixStack viewMat = MatrixGroup.get(MatrixGroup.VIEW);
	    viewMat.setIdentity();
	    workingTransform.validateUp();
		GlUtil.glLookAt(
				viewMat.getCurrent(),
				workingTransform.origin.x, workingTransform.origin.y, workingTransform.origin.z,	// lookFrom
				workingTransform.target.x, workingTransform.target.y, workingTransform.target.z,	// lookAt
				workingTransform.up.x, 	 workingTransform.up.y, 	  workingTransform.up.z);		// up

		
		MatrixStack projection = MatrixGroup.get(MatrixGroup.PROJECTION);
		projection.set(projectionMatrix);
	}
	
	/**
	 * Writes the view matrix into the caller's array without touching any matrix stack.
	 */
	public void getViewMatrix(float[] target)	{
	    workingTransform.validateUp();
		GlUtil.glLookAt(
				target,
				workingTransform.origin.x, workingTransform.origin.y, workingTransform.origin.z,	// lookFrom
				workingTransform.target.x, workingTransform.target.y, workingTransform.target.z,	// lookAt
				workingTransform.up.x, 	  workingTransform.up.y, 	    workingTransform.up.z);		 // up
	}
	
	/**
	 * The FOLLOW recompute runs before the transition step. cartesianPt is refilled in place, so
	 * an active follow transition heads for the entity's current position, not where it was when
	 * follow was called.
	 */
	public void update(long tick, long lastTick) {
		if(mode == eCameraMode.FOLLOW)
		{
			// Always update the origin point for an entity in follow mode.  The target should move to always = targetOrbit.origin
			targetOrbit.theta = followTarget.getEulerRotation().z+90.0f;
			targetOrbit.sphericalToCartesian(targetOrbit.cartesianPt);
		}
		
		if(transitionData != null) {
			transitionData.update(tick, lastTick);

			// On the tick a transition finishes, no snapping happens; TRACK and FOLLOW resume
			// copying targets on the next update.
			if (transitionData.isFinished())
				transitionData = null;
		}
		
		// If we're not doing any animations, update our working transform with our
		// target transform if necessary.
		else if(mode == eCameraMode.TRACK) {
			workingTransform.target.set(targetCartesian.target);
		}
		else if(mode == eCameraMode.FOLLOW) {
			workingTransform.origin.set(targetOrbit.cartesianPt);
			workingTransform.target.set(targetOrbit.origin);
		}
	}
}
