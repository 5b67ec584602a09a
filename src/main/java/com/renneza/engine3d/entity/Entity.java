/*
 * Places a model in the world. An entity holds a center, Euler rotation and scale, plus a model
 * with its own model state, an intelligence and physical properties. update steps the
 * intelligence, then physics, then the model state when a model exists. render pushes the entity's
 * transform onto the shared model matrix stack, draws the model and pops it. An optional Parent
 * puts this transform under another entity's transform, optionally at one of its anchors.
 */
package com.renneza.engine3d.entity;

import android.opengl.Matrix;

import com.renneza.engine3d.World;
import com.renneza.engine3d.WorldObject;
import com.renneza.engine3d.entity.ai.Intelligence;
import com.renneza.engine3d.model.Model;
import com.renneza.engine3d.model.ModelState;
import com.renneza.engine3d.physics.PhysicalProperties;
import com.renneza.glutil.MatrixGroup;
import com.renneza.glutil.MatrixStack;
import com.renneza.glutil.Point3df;

public class Entity extends WorldObject {
	/**
	 * Scratch corners shared by every entity and overwritten on each boundsIntersect call.
	 */
	static private Point3df[] thisBounds = new Point3df[2];
	static private Point3df[] targetBounds = new Point3df[2];
	static private Point3df centerVector = new Point3df();
	static {
		for (int i=0; i < 2; i++) {
			thisBounds[i] = new Point3df();
			targetBounds[i] = new Point3df();
		}
	}
	private Model model = null;
	private Intelligence ai = null;
	private Point3df center = new Point3df();
	private Point3df scale = new Point3df(1,1,1);
	private Point3df eulerRotation = new Point3df(0,0,0);
	private ModelState modelState = new ModelState();	
	private PhysicalProperties physicalProperties = new PhysicalProperties();
	private Parent parent = null;
	
	// temporary transformation matrix for utility functions
	private float[] local2World = new float[4 * 6];
	private Point3df negY = new Point3df();
	private Point3df dir = new Point3df();
	private float[] tmpAnchor = new float[4 * 2];
	
	public Model getModel() {
		return model;
	}
	
	public void setModel(Model source) {
		model = source;
	}

	public Intelligence getIntelligence() {
		return ai;
	}
	
	public void setIntelligence(Intelligence source) {
		ai = source;
		// The intelligence must be non-null here, and update calls it without a check, so every
		// entity needs one before its first update.
		ai.setParent(this);
	}

	public Point3df getCenter() {
		return center;
	}
	
	public void setCenter(Point3df source) {
		center = source;
	}

	public Point3df getScale() {
		return scale;
	}
	
	public void setScale(Point3df source) {
		scale = source;
	}

	public Point3df getEulerRotation() {
		return eulerRotation;
	}

	public ModelState getModelState() {
		return modelState;
	}
	
	public PhysicalProperties getPhysicalProperties() {
		return physicalProperties;
	}
	
	public void setPhysicalProperties(PhysicalProperties source) {
		physicalProperties = source;
	}
	
	public Parent getParent() {
		return parent;
	}
	
	public void setParent(Parent source) {
		parent = source;
	}
	
	public Entity() {
		physicalProperties.setParent(this);
	}

	@Override
	public void setWorld(World _world) {
		super.setWorld(_world);
		modelState.setWorld(_world);
	}
	
	public void update(long tick, long lastTick) {
		ai.update(tick, lastTick);
		physicalProperties.update(tick, lastTick);
		if (model != null)
			modelState.update(tick, lastTick);
	}
	
	public void render() {
		// matrix stack 2 holds the model matrix
		MatrixStack modelMat = MatrixGroup.get(MatrixGroup.MODEL);
		modelMat.push();
		setModelMatrix(modelMat);
		if (model != null)
			model.render(modelState);
		modelMat.pop();
	}

	public void setModelMatrix(MatrixStack modelMat) {	
		// The parent chain goes first, so this entity's translate, rotations and scale act in the
		// parent's space, or in the space of the parent's anchor.
		if (parent != null) 
			parent.setModelMatrix(modelMat);
		
		modelMat.translate(center); 
		// Rotations apply Z, then Y, then X, the same order as localToWorld; changing only one of
		// the two would make drawing and facing disagree.
		modelMat.rotate(eulerRotation.z, Point3df.Z_AXIS);
		modelMat.rotate(eulerRotation.y, Point3df.Y_AXIS);
		modelMat.rotate(eulerRotation.x, Point3df.X_AXIS);
		modelMat.scale(scale);
	}
	
	public void localToWorld(Point3df vec) {
		// Unlike setModelMatrix, this ignores scale and any Parent, applying only this entity's
		// center and rotation.
		Matrix.setIdentityM(local2World, 0);
		Matrix.translateM(local2World, 0, center.x, center.y, center.z);
		Matrix.rotateM(local2World, 0, eulerRotation.z, 0, 0, 1);
		Matrix.rotateM(local2World, 0, eulerRotation.y, 0, 1, 0);
		Matrix.rotateM(local2World, 0, eulerRotation.x, 1, 0, 0);
		// setup input vector: a point, so w is 1 and the center applies
		vec.get(local2World, 16);
		local2World[19] = 1;
		Matrix.multiplyMV(local2World, 20, local2World, 0, local2World, 16);
		vec.set(local2World, 20);
	}
	
	public float getFacingDelta(Point3df target) {
		/**
		 * The concept here is to represent the entity's orientation with a direction vector
		 * centered on the entity. Because the model's front is the -Y axis, we start with
		 * a direction vector of Y_AXIS_NEG. To convert to world coordinates, we translate by
		 * our center, and rotate by our current eulerRotation; taking the center off again leaves
		 * the facing direction.
		 */
		negY.set(Point3df.Y_AXIS_NEG);
		localToWorld(negY);
		negY.subtract(center);
		dir.set(target);
		dir.subtract(center);
		// Angle about Z between the facing direction and the direction from the center to the
		// target.
		return Point3df.eulerAngleZ(negY, dir);
	}

	public boolean boundsIntersect(Entity target) {
		model.getBoundingPoints(modelState, thisBounds[0], thisBounds[1]);
		target.getModel().getBoundingPoints(target.getModelState(), targetBounds[0], targetBounds[1]);
		// Boxes overlap when, on every axis, the distance between entity centers is at most the
		// sum of the half extents. Example: x half extents 1 and 2 with centers 2.5 apart overlap
		// on x, since 2.5 <= 3.
		float thisHalfX = (thisBounds[1].x - thisBounds[0].x) / 2;
		float thisHalfY = (thisBounds[1].y - thisBounds[0].y) / 2;
		float thisHalfZ = (thisBounds[1].z - thisBounds[0].z) / 2;
		float targetHalfX = (targetBounds[1].x - targetBounds[0].x) / 2;
		float targetHalfY = (targetBounds[1].y - targetBounds[0].y) / 2;
		float targetHalfZ = (targetBounds[1].z - targetBounds[0].z) / 2;
		// Measured between the entities' centers, not between the midpoints of their bounding
		// boxes.
		centerVector.set(target.center).subtract(center);
		return Math.abs(centerVector.x) <= thisHalfX + targetHalfX &&
				Math.abs(centerVector.y) <= thisHalfY + targetHalfY &&
				Math.abs(centerVector.z) <= thisHalfZ + targetHalfZ;
	}
	
	public void getBoundingBox(Point3df min, Point3df max) {
		// With no model, min and max are left as they were.
		if (model != null)
			model.getBoundingPoints(modelState, min, max);
	}
	
	public float[] getAnchorMatrix(int anchor) {
		return model.getAnchorMatrix(modelState, anchor);
	}
	
	public boolean getAnchorPoint(Point3df point, int anchor) {
		boolean result = false;
		float[] anchorMatrix = getAnchorMatrix(anchor);
		// Without an anchor matrix the point is untouched and false is returned.
		if (anchorMatrix != null) {
			MatrixStack modelMat = MatrixGroup.get(MatrixGroup.MODEL);
			modelMat.push();
			// Starting from identity keeps any matrix already on the stack from an ongoing render
			// out of the result; push and pop restore it afterwards.
			modelMat.setIdentity();
			setModelMatrix(modelMat);
			modelMat.multiply(anchorMatrix);
			// The anchor's origin as a homogeneous point; transforming it by the full matrix gives
			// the anchor's position, stored at offset 4.
			tmpAnchor[0] = 0; tmpAnchor[1] = 0; tmpAnchor[2] = 0; tmpAnchor[3] = 1;
			Matrix.multiplyMV(tmpAnchor, 4, modelMat.getCurrent(), 0, tmpAnchor, 0);
			point.set(tmpAnchor, 4);
			modelMat.pop();
			result = true;
		}
		return result;
	}
	
	public int getAnchorIndex(String anchorName) {
		return getModel().getAnchorIndex(anchorName);
	}
}
