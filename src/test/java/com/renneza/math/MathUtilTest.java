/*
 * Checks MathUtil's interpolation and cubic Bezier helpers against hand-worked values, including
 * extrapolation past t = 1, per-axis 2D curves and a translated auto curve.
 */
package com.renneza.math;

import static org.junit.Assert.assertEquals;

import com.renneza.glutil.Point2Df;

import org.junit.Test;

public class MathUtilTest {

  @Test
  public void interpolatesAndFollowsCubicCurves() {
    assertEquals(3f, MathUtil.linearInterpolation(2f, 6f, 0.25f), 0);
    // t is not clamped: 2 + (6 - 2) * 2 = 10.
    assertEquals(10.0, MathUtil.linearInterpolation(2.0, 6.0, 2.0), 0);

    // 0,0,1,1 gives 3t^2 - 2t^3
    double[] controls = {0, 0, 1, 1};
    // 3(0.25)^2 - 2(0.25)^3 = 0.1875 - 0.03125 = 0.15625.
    assertEquals(0.15625, MathUtil.Bezier1D(controls, 0.25), 1e-9);
    assertEquals(1.0, MathUtil.Bezier1D(controls, 1), 1e-9);

    // The x controls 0,0,1,1 repeat the curve above, and the y controls 4,2,0,8 are checked
    // against Bezier1D. This shows that each axis is evaluated on its own.
    Point2Df[] points = {new Point2Df(0, 4), new Point2Df(0, 2), new Point2Df(1, 0), new Point2Df(1, 8)};
    Point2Df first = MathUtil.Bezier2D(points, 0.25);
    assertEquals(0.15625f, first.x, 1e-6f);
    assertEquals(MathUtil.Bezier1D(new double[] {4, 2, 0, 8}, 0.25), first.y, 1e-6f);

    Point2Df a = new Point2Df(0, 1);
    Point2Df b = new Point2Df(4, 3);
    // At t = 0.5 the curve passes through (2,2), the mean of a and b. At t = 1 it ends on b.
    Point2Df mid = MathUtil.AutoBezier2D(a, b, 0.25f, 0.5);
    assertEquals(2f, mid.x, 1e-6f);
    assertEquals(2f, mid.y, 1e-6f);
    Point2Df end = MathUtil.AutoBezier2D(a, b, 0.25f, 1);
    assertEquals(4f, end.x, 1e-6f);
    assertEquals(3f, end.y, 1e-6f);
    // the same curve moved 10 along x
    assertEquals(12f, MathUtil.AutoBezier2D(new Point2Df(10, 1), new Point2Df(14, 3), 0.25f, 0.5).x, 1e-6f);
  }
}
