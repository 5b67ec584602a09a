package com.renneza.glutil;

import java.nio.FloatBuffer;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * A 3D float vector implementation suitable for use with OpenGL and other
 * computational graphics solutions.
 * 
 */
public class Point3df {
	/** We pool our points here for re-use. */
	private static final LinkedList<Point3df> pointPool = new LinkedList<Point3df>();
	/** A point representing (0,0,0) */
	public static final Point3df ZERO = new Point3df();
	/** A point representing (1,0,0) */
	public static final Point3df X_AXIS = new Point3df(1, 0, 0);
	/** A point representing (0,1,0) */
	public static final Point3df Y_AXIS = new Point3df(0, 1, 0);
	/** A point representing (0,0,1) */
	public static final Point3df Z_AXIS = new Point3df(0, 0, 1);
	/** A point representing (-1,0,0) */
	public static final Point3df X_AXIS_NEG = new Point3df(-1, 0, 0);
	/** A point representing (0,-1,0) */
	public static final Point3df Y_AXIS_NEG = new Point3df(0, -1, 0);
	/** A point representing (0,0,-1) */
	public static final Point3df Z_AXIS_NEG = new Point3df(0, 0, -1);
	/** Comparator to order points based on their Y values. */
	public static final OrderByY orderByY = new Point3df.OrderByY();

	public float x = 0;
	public float y = 0;
	public float z = 0;

	/**
	 * Obtain a new point, either from the pool or fresh. This should be paired
	 * with deletePoint3df to increase efficiency.
	 * 
	 * @see deletePoint3df
	 */
	public static Point3df newPoint3df() {
		Point3df ret;
		if (pointPool.size() != 0) {
			ret = pointPool.removeFirst();
			// A pooled point may still hold the values it had when returned, so it is reset to
			// (0,0,0) before reuse.
			ret.set(ZERO);
		} else {
			ret = new Point3df();
		}
		return ret;
	}

	/**
	 * Delete a point when we are done, and return it to the pool.
	 * 
	 * @see newPoint3df
	 * @param target
	 *            The point we want to delete.
	 */
	public static void deletePoint3df(Point3df target) {
		// No check is made here, so the caller must stop using the point after this call and must
		// not add it twice. Either way, a later newPoint3df call would hand the same object to two
		// owners.
		pointPool.add(target);
	}

	/** Default constructor to generate the 0 Point */
	public Point3df() {
	}

	/** Constructor to generate a point at the supplied position */
	public Point3df(float pX, float pY, float pZ) {
		set(pX, pY, pZ);
	}

	/** Create a Point from another Point */
	public Point3df(Point3df source) {
		set(source);
	}

	/**
	 * Create a point from a 3 float array.
	 * @param source
	 *            Must have indices 0, 1, and 2.
	 */
	public Point3df(float[] source) {
		set(source);
	}

	/**
	 * Set the value of our Point from a 3 element float array starting at the 0
	 * index.
	 * @see set(float[] source, int offset)
	 */
	public Point3df set(float[] source) {
		return set(source, 0);
	}

	/**
	 * Set the value of our Point from a 3 element float array starting at an
	 * offset index.
	 * 
	 * @param source
	 *            Must have at least offset+3 elements.
	 * @param offset
	 *            Indices offset, offset+1, and offset+2 will be used as X, Y,
	 *            and Z respectively.
	 */
	public Point3df set(float[] source, int offset) {
		x = source[offset + 0];
		y = source[offset + 1];
		z = source[offset + 2];
		return this;
	}

	/** Set value of our Point from another Point */
	public Point3df set(Point3df source) {
		x = source.x;
		y = source.y;
		z = source.z;
		return this;
	}

	/** Set value of our Point from 3 components. */
	public Point3df set(float pX, float pY, float pZ) {
		x = pX;
		y = pY;
		z = pZ;
		return this;
	}

	/** Set our Point from an ARGB color. */
	public Point3df setARGB(int color) {
		// Alpha is ignored, and each channel is mapped to 0..1. For example, 0xFF336699 gives x =
		// 51/255 = 0.2, y = 102/255 = 0.4 and z = 153/255 = 0.6.
		x = ((0x00FF0000 & color) >> 16) / 255f;
		y = ((0x0000FF00 & color) >> 8) / 255f;
		z = ((0x000000FF & color) >> 0) / 255f;
		return this;
	}

	/** Retrieve our Point into an ARGB color. No transparency supported. */
	public int getARGB() {
		// Alpha is always 0xFF. Components are expected in 0..1, and the int cast truncates, so x
		// = 0.5 gives 127 rather than 128.
		int ret = 0xFF000000;
		ret += ((int) (x * 255)) << 16;
		ret += ((int) (y * 255)) << 8;
		ret += (int) (z * 255);
		return ret;
	}

	/**
	 * Add a point to our point. Component-wise addition will happen.
	 * 
	 * @return ret = self.x + rhs.x ...
	 */
	public Point3df add(Point3df rhs) {
		x += rhs.x;
		y += rhs.y;
		z += rhs.z;
		return this;
	}

	/**
	 * Add components to our Point. Component-wise.
	 * 
	 * @param _x
	 *            X component
	 * @param _y
	 *            Y component
	 * @param _z
	 *            Z component
	 */
	public Point3df add(float _x, float _y, float _z) {
		x += _x;
		y += _y;
		z += _z;
		return this;
	}

	/**
	 * Subtract a Point from ourselves. Component-wise subtraction will happen.
	 * 
	 * @return ret = self.x - rhs.x ...
	 */
	public Point3df subtract(Point3df rhs) {
		x -= rhs.x;
		y -= rhs.y;
		z -= rhs.z;
		return this;
	}

	/** Generate a nice string representation of our Point. */
	public String toString() {
		return String.format("(%f,%f,%f)", x, y, z);
	}

	/**
	 * Normalize our Point to a unit Point.
	 */
	public Point3df normalize() {
		// A zero-length point gives a zero divisor here, which in float makes every component NaN.
		float mag = magnitude();
		x /= mag;
		y /= mag;
		z /= mag;
		return this;
	}

	/** Return the magnitude of our Point */
	public float magnitude() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * Measure the Euclidean distance to another point.
	 * 
	 * @return sqrt((dx)^2+(dy)^2+(dz)^2)
	 */
	public float distanceTo(Point3df other) {
		float tmpX = x - other.x;
		float tmpY = y - other.y;
		float tmpZ = z - other.z;
		return (float) Math.sqrt(tmpX * tmpX + tmpY * tmpY + tmpZ * tmpZ);
	}

	/**
	 * Measure the Euclidean distance to another point ignoring the Z component.
	 * 
	 * @return sqrt((dx)^2+(dy)^2)
	 */
	public float distanceToXY(Point3df other) {
		float tmpX = x - other.x;
		float tmpY = y - other.y;
		return (float) Math.sqrt(tmpX * tmpX + tmpY * tmpY);
	}

	/**
	 * Scalar multiplication
	 * 
	 * @param scale
	 *            scalar multiplier
	 * @return self * scale
	 */
	public Point3df scale(float scale) {
		x *= scale;
		y *= scale;
		z *= scale;
		return this;
	}

	/**
	 * Dump ourselves into a provided float array.
	 * 
	 * @param target The target array.
	 */
	public void get(float[] target) {
		target[0] = x;
		target[1] = y;
		target[2] = z;
	}

	/**
	 * Dump ourselves into a provided float array at a particular offset.
	 * @param target The destination array.
	 * @param position The index offset into the array
	 */
	public void get(float[] target, int position) {
		target[position] = x;
		target[position + 1] = y;
		target[position + 2] = z;
	}

	public void get(FloatBuffer target) {
		target.put(x);
		target.put(y);
		target.put(z);
	}

	/**
	 * Create a Point3df from a comma-delimited string of three floating point
	 * values.
	 * 
	 * @param source
	 *            Source string. e.g.: 1.0,2.0,3.0
	 * @return The parsed Point.
	 */
	public static Point3df valueOf(String source) {
		Point3df ret = new Point3df();
		// split drops trailing empty strings, so "1,2," yields two tokens and is rejected by the
		// count check below.
		String[] coords = source.split(",");
		if (coords.length != 3) {
			throw new RuntimeException(String.format(
					"Could not parse %s to Point3df.", source));
		}
		// The coordinates may be wrapped in parentheses, e.g. (x,y,z).
		ret.x = Float.valueOf(coords[0].replace("(", " "));
		// Float.valueOf ignores surrounding whitespace, which is why the parentheses are replaced
		// with spaces. That lets "(1.0,2.0,3.0)" parse, and a non-numeric token throws
		// NumberFormatException.
		ret.y = Float.valueOf(coords[1]);
		ret.z = Float.valueOf(coords[2].replace(")", " "));
		return ret;
	}

	/**
	 * Obtain the dot product of two vectors.
	 * 
	 * @param lhs
	 *            left hand component
	 * @param rhs
	 *            right hand component
	 * @return (lhs.x * rhs.x) + (lhs.y * rhs.y) + (lhs.z * rhs.z)
	 */
	public static float dot(Point3df lhs, Point3df rhs) {
		return (lhs.x * rhs.x) + (lhs.y * rhs.y) + (lhs.z * rhs.z);
	}

	/**
	 * Get the cross product of two points.
	 * 
	 * @param lhs
	 *            Left hand component.
	 * @param rhs
	 *            Right hand component.
	 * @param result
	 *            Storage location for the result.
	 */
	public static void cross(Point3df lhs, Point3df rhs, Point3df result) {
		result.x = (lhs.y * rhs.z) - (lhs.z * rhs.y);
		result.y = (lhs.z * rhs.x) - (lhs.x * rhs.z);
		result.z = (lhs.x * rhs.y) - (lhs.y * rhs.x);
	}

	/**
	 * Calculate the angle between two points.
	 * 
	 * @return The angle in degrees: 180 / pi * arccos((lhs dot rhs) / (|lhs| * |rhs|))
	 */
	public static float angle(Point3df lhs, Point3df rhs) {
		// The result lies in 0..180. If either point has zero length the divisor is 0 and the
		// result is NaN.
		return (float) (180d / Math.PI * Math.acos(dot(lhs, rhs)
				/ (lhs.magnitude() * rhs.magnitude())));
	}

	/**
	 * Calculate the Euler angle about the z-axis between two points.
	 * 
	 * @return The signed angle in degrees, wrapped into the range of about -180 to 180.
	 */
	public static float eulerAngleZ(Point3df lhs, Point3df rhs) {
		// atan2 returns -pi..pi, so the raw difference lies in -2pi..2pi, and one wrap step brings
		// it back to about -pi..pi. For example, lhs at 170 degrees and rhs at -170 degrees gives
		// -340, which wraps to +20.
		float rhsVal = (float) (Math.atan2(rhs.y, rhs.x));
		float lhsVal = (float) (Math.atan2(lhs.y, lhs.x));
		if (rhsVal - lhsVal > Math.PI) {
			rhsVal -= 2 * Math.PI;
		}
		if (rhsVal - lhsVal < -Math.PI) {
			rhsVal += 2 * Math.PI;
		}
		return (float) (180 / Math.PI * (rhsVal - lhsVal));
	}

	/**
	 * Comparator that compares points based on Y values.
	 */
	public static class OrderByY implements Comparator<Point3df> {
		public int compare(Point3df lhs, Point3df rhs) {
			// Both tests are false for NaN, so a NaN y compares equal to every value.
			return lhs.y < rhs.y ? -1 : lhs.y > rhs.y ? 1 : 0;
		}
	}
}
