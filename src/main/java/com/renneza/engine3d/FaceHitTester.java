package com.renneza.engine3d;

import com.renneza.engine3d.model.Model;
import com.renneza.glutil.Point3df;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Intersects the segment source to target with every triangle of mesh "0", index 0 of the model.
 */
public class FaceHitTester {
	private Model model = null;
	private Point3df u = new Point3df();
	private Point3df v1 = new Point3df();
	private Point3df v2 = new Point3df();
	private Point3df n = new Point3df();
	private Point3df sourceToP = new Point3df();
	private Point3df intersect = new Point3df();
	private Point3df interVec = new Point3df();
	private Point3df[] glPoints = new Point3df[3];
	

	
	public FaceHitTester() {
		for (int i = 0; i < 3; i++) {
			glPoints[i] = new Point3df();
		}
	}
	
	public Model getModel() {
		return model;
	}


	public void setModel(Model source) {
		model = source;
	}
	
	public LinkedList<Point3df> hitTest(Point3df source, Point3df target) {
		LinkedList<Point3df> ret = new LinkedList<Point3df>();
		
		ArrayList<ShortBuffer> surfaces = model.getMeshSurfaces("0", 0);
		FloatBuffer vertices = model.getMeshVertices("0", 0);
		Point3df intersect;
		
		for (int i = 0; i < surfaces.size(); i++) {
			
			ShortBuffer surface = surfaces.get(i);
			
			// Three indices are read per triangle. Any leftover indices beyond a multiple of three
			// are never read.
			for (int j = 0; j < surface.capacity()/3; j++) {
				intersect = testTriangle(source, target, vertices, surface.get(), surface.get(), surface.get());
				// Results are new points, because testTriangle reuses its scratch fields on every
				// call.
				if (intersect != null)
					ret.add(intersect);
			}
			((Buffer) surface).position(0);
		}
		
		return ret;
	}

	private Point3df testTriangle(Point3df source, Point3df target,
			FloatBuffer vertices, short vertexIndex0, short vertexIndex1, short vertexIndex2) {
		//	A plane is defined by 2 direction vectors and a point.
		//	A line is defined by direction & point
		//	our line is `source` + r*(`source`->`target`)
		
		//	Grab the three points of the current triangle
		Point3df[] points = getTriangle(vertices, vertexIndex0, vertexIndex1, vertexIndex2);
		
		//	Grab the direction component of our line.
		u.set(target);
		u.subtract(source);
		
		//	Find our vectors
		v1.set(points[1]);
		v1.subtract(points[0]);
		v2.set(points[2]);
		v2.subtract(points[0]);
		
		//	Find the normal of our plane
		Point3df.cross(v1, v2, n);
		
		float nDotu = Point3df.dot(n, u);
		
		Point3df hitPoint;
		
		//	If 'n' = 0 then the line is parallel to the plane.
		//	If dot(n, u) is (nearly) 0 then n and u are perpendicular.  They
		//	can't intersect then because n is the normal of the plane.
		if (Math.abs(nDotu) < 0.01)  {
		
			//	No intersect
			hitPoint = null;
		}
		else {
			//	t = dot(n, (a1 - source) ) / dot(n,u )
			sourceToP.set(points[0]);
			sourceToP.subtract(source);
			float t = Point3df.dot(n, sourceToP) / nDotu;
			
			//	A valid point on a line only exists from 0 < t to 1
			if (t < 0 || 1 < t) {
				hitPoint = null;
			}
			else
			{
				//	intersect = source + u*t
				intersect.set(u);
				intersect.scale(t);
				intersect.add(source);
			
				//	Now test if the point is in the triangle.
				interVec.set(intersect);
				interVec.subtract(points[0]);
				float dot00 = Point3df.dot(v2, v2);
				float dot01 = Point3df.dot(v2, v1);
				float dot02 = Point3df.dot(v2, interVec);
				float dot11 = Point3df.dot(v1, v1);
				float dot12 = Point3df.dot(v1, interVec);
			
				// Compute barycentric coordinates
				float invDenom = 1 / (dot00 * dot11 - dot01 * dot01);
				// From here on, u and v are barycentric weights that shadow the field u; the line
				// direction is no longer used.
				float u = (dot11 * dot02 - dot01 * dot12) * invDenom;
				float v = (dot00 * dot12 - dot01 * dot02) * invDenom;

				// The strict comparisons exclude hits exactly on an edge or vertex.
				hitPoint = (u > 0 && v > 0 && u + v < 1) ? new Point3df(intersect) : null;
			}
		}
		return hitPoint;
	}
	
	/**
	 * Vertices are packed as three floats each. The returned array is shared and overwritten on
	 * the next call.
	 */
	private Point3df[] getTriangle(FloatBuffer vertices, 
			short vertexIndex0, short vertexIndex1, short vertexIndex2) {

		((Buffer) vertices).position((vertexIndex0 & 0xFFFF)*3);
		glPoints[0].set(vertices.get(), vertices.get(), vertices.get());

		((Buffer) vertices).position((vertexIndex1 & 0xFFFF)*3);
		glPoints[1].set(vertices.get(), vertices.get(), vertices.get());

		((Buffer) vertices).position((vertexIndex2 & 0xFFFF)*3);
		glPoints[2].set(vertices.get(), vertices.get(), vertices.get());
		
		((Buffer) vertices).position(0);

		return glPoints;
	}
}
