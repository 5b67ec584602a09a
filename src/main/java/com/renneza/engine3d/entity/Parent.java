/*
 * Puts one entity's transform under another entity, optionally at one of that entity's anchors.
 * setModelMatrix needs a non-null parent entity and recurses through that entity's own Parent.
 */
package com.renneza.engine3d.entity;

import com.renneza.glutil.MatrixStack;

public class Parent {
	private Entity parent = null;
	private int anchor = -1;
	
	public Parent() {
	}
	
	public Parent(Entity _parent) {
		setParent(_parent);
	}
	
	public Parent(Entity _parent, int _anchor) {
		setParent(_parent);
		setAnchor(_anchor);
	}
	
	public Entity getParent() {
		return parent;
	}
	
	public void setParent(Entity source) {
		parent = source;
	}
	
	public int getAnchor() {
		return anchor;
	}
	
	public void setAnchor(int source) {
		anchor = source;
	}
	
	public void setModelMatrix(MatrixStack modelMat) {
		parent.setModelMatrix(modelMat);
		// A negative anchor attaches to the parent entity's own transform, with no anchor matrix.
		if (anchor >= 0) {
			float[] anchorMat = parent.getAnchorMatrix(anchor);
			modelMat.multiply(anchorMat);
		}
	}
}
