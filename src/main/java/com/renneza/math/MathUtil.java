/*
 * Evaluates linear interpolation and cubic Bezier curves, both on scalars and on Point2Df points.
 * AutoBezier2D derives two inner control points from its end points and hands all four to
 * Bezier2D, which works in a static scratch array that every call shares.
 */
package com.renneza.math;

import com.renneza.glutil.Point2Df;

public class MathUtil {

	public static float linearInterpolation(float a,float b,float percent)
	{
		return a + (b - a)*percent;
	}
	
	public static double linearInterpolation(double a,double b,double t)
	{
		return a + (b - a)*t;
	}
	
	/**
	 * Uses De Casteljau's method: three rounds of interpolation reduce four controls to one value,
	 * so controls needs at least four entries. For {0,0,1,1} at 0.5 the rounds give 0, 0.5, 1,
	 * then 0.25, 0.75, then 0.5.
	 */
	public static double Bezier1D(double controls[],double at)
	{
		double t[] = new double[3];
		t[0] = MathUtil.linearInterpolation(controls[0],controls[1],at);
		t[1] = MathUtil.linearInterpolation(controls[1],controls[2],at);
		t[2] = MathUtil.linearInterpolation(controls[2],controls[3],at);
		
		t[0] = MathUtil.linearInterpolation(t[0],t[1],at);
		t[1] = MathUtil.linearInterpolation(t[1],t[2],at);
		
		return MathUtil.linearInterpolation(t[0], t[1], at);
	}
	
	private static Point2Df localCp[] = null;
	
	public static Point2Df Bezier2D(Point2Df controls[],double t)
	{
		double w0 = (1.0 - t);
		double w02 = w0*w0;
		double w03 = w02 * w0;
		
		if (localCp == null) {
			localCp = new Point2Df[4];
			for (int i=0;i<4;i++)
				localCp[i] = new Point2Df();
		}
		
		for (int i=0;i<4;i++)
			localCp[i].deepCopy(controls[i]);

		// These are the Bernstein weights, which sum to 1; at t = 0.5 they are 0.125, 0.375, 0.375
		// and 0.125.
		localCp[0].scale((float)w03);
		localCp[1].scale(3.0f*(float)t*(float)w02);
		localCp[2].scale(3.0f*(float)(t*t)*(float)w0);
		localCp[3].scale((float)(t*t*t));

		Point2Df bezier2dResult = new Point2Df();
		bezier2dResult.add(localCp[0]);
		bezier2dResult.add(localCp[1]);
		bezier2dResult.add(localCp[2]);
		bezier2dResult.add(localCp[3]);
		
		return bezier2dResult;
	}
	
	public static Point2Df AutoBezier2D(Point2Df a, Point2Df b, float curvature, double t)
	{
		Point2Df cp[] = new Point2Df[4];
		cp[0] = a;
		cp[1] = new Point2Df();
		cp[2] = new Point2Df();
		cp[3] = b;
		
		// For a=(0,0), b=(10,10) and curvature 0.25, this gives cp1=(2.5,0) and cp2=(7.5,10), so
		// the curve leaves a and reaches b moving horizontally.
		cp[1].set(cp[0].x+(cp[3].x-cp[0].x)*curvature, cp[0].y);
		cp[2].set(cp[0].x+(cp[3].x-cp[0].x)*(1.0f-curvature), cp[3].y);
		
		return Bezier2D(cp,t);
	}

}
