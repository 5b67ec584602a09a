/*
 * Tests point animators, which write straight into the Point3df they were given, together with a
 * rotation animator and path and compound animators that run other animators in sequence or
 * together. Each test calls update by hand with a current and a previous tick and checks the point
 * after each step. The expected values follow from elapsed time, duration and rate.
 */
package com.renneza.engine3d.physics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renneza.glutil.Point3df;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedList;

public class AnimatorTest {

  static void assertAt(Point3df point, float x, float y, float z) {
    assertArrayEquals(new float[] {x, y, z}, new float[] {point.x, point.y, point.z}, 1e-5f);
  }

  @Test
  public void linearAnimatorMovesTheCallersPointOverItsDuration() {
    Point3df point = new Point3df(0, 0, 2);
    Point3dfLinearAnimator animator = new Point3dfLinearAnimator(point, new Point3df(10, 0, 0), 1000);
    // 250 of 1000 ms is a quarter, so x goes from 0 to 2.5 and z from 2 to 1.5.
    animator.startAnimation(100);
    animator.update(350, 100);
    assertAt(point, 2.5f, 0, 1.5f);
    assertFalse(animator.isFinished());
    // Past the end, the point is placed exactly on the destination rather than beyond it.
    animator.update(1116, 350);
    assertAt(point, 10, 0, 0);
    assertTrue(animator.isFinished());
  }

  @Test
  public void velocityAnimatorStepsPerSecondAndStopsOnItsDestination() {
    Point3df point = new Point3df();
    Point3dfVelocityAnimator animator = new Point3dfVelocityAnimator(point, new Point3df(3, 4, 0), 10);
    // At 10 units per second, 500 ms gives 5 units, exactly the distance to (3, 4).
    animator.update(500, 0);
    assertAt(point, 3, 4, 0);
    animator.setDestinationPoint(new Point3df(6, 8, 0));
    // 100 ms gives 1 unit along the direction (0.6, 0.8), reaching (3.6, 4.8). The next 600 ms
    // would allow 6 units, but only 4 remain, so it stops on (6, 8).
    animator.update(600, 500);
    assertAt(point, 3.6f, 4.8f, 0);
    assertFalse(animator.isFinished());
    animator.update(1200, 600);
    assertAt(point, 6, 8, 0);
    assertTrue(animator.isFinished());
  }

  @Test
  public void rotationAnimatorTurnsTowardItsTargetAtItsMaximumRate() {
    Point3df angle = new Point3df();
    Point3df location = new Point3df(1, 1, 0);
    Point3df destination = new Point3df(1, 11, 0);
    RotationAnimator animator = new RotationAnimator(angle, location, destination, 45);
    // The heading straight along +Y from (1, 1) is 90 degrees. A turn of 36 after 50 ms fits 0.72
    // degrees per ms, and the next 100 ms would allow 72 degrees while only 54 remain.
    animator.update(100, 50);
    assertEquals(36f, angle.z, 1e-4f);
    animator.update(200, 100);
    assertEquals(90f, angle.z, 1e-4f);
    assertFalse(animator.isFinished());
    destination.set(-9, 1, 0);
    animator.setMaxDegreesPerMs(1000);
    animator.update(201, 200);
    assertEquals(180f, angle.z, 1e-4f);
    // from 180 toward -135 it turns 45 degrees the short way, not 315 back
    destination.set(-9, -9, 0);
    // 0.72 degrees per ms over 100 ms allows 72 degrees, more than the 45 needed to go from 180 to
    // 225, the same heading as -135.
    animator.setMaxDegreesPerMs(0.72f);
    animator.update(301, 201);
    assertEquals(225f, angle.z, 1e-4f);
    // on its target there is no heading: the default angle, and done
    destination.set(1.05f, 1, 0);
    animator.update(300, 201);
    assertEquals(45f, angle.z, 0);
    assertTrue(animator.isFinished());
  }

  @Test
  public void pathAnimatorRunsItsLegsInTurnAndFinishesAfterTheLast() {
    Point3df point = new Point3df();
    Point3dfLinearAnimator first = new Point3dfLinearAnimator(point, new Point3df(1, 0, 0), 100);
    Point3dfLinearAnimator second = new Point3dfLinearAnimator(point, new Point3df(1, 1, 0), 100);
    second.setStartPoint(new Point3df(1, 0, 0));
    PathAnimator path = new PathAnimator(point, new LinkedList<Point3dfAnimator>(Arrays.asList(first, second)));
    // Before startAnimation, the path leaves the point where it is.
    path.update(50, 0);
    assertAt(point, 0, 0, 0);
    path.startAnimation(1000);
    path.update(1050, 1000);
    assertAt(point, 0.5f, 0, 0);
    path.update(1100, 1050);
    assertAt(point, 1, 0, 0);
    // This is halfway through the second leg, which runs from (1, 0) to (1, 1) over 100 ms.
    path.update(1150, 1100);
    assertAt(point, 1, 0.5f, 0);
    assertFalse(path.isFinished());
    path.update(1200, 1150);
    assertAt(point, 1, 1, 0);
    assertTrue(path.isFinished());
    path.update(1300, 1200);
    assertAt(point, 1, 1, 0);
  }

  @Test
  public void compoundAnimatorStartsItsChildrenTogetherAndFinishesWithTheLast() {
    Point3df a = new Point3df();
    Point3df b = new Point3df();
    CompoundAnimator both = new CompoundAnimator(new LinkedList<Animator>(Arrays.asList(
        new Point3dfLinearAnimator(a, new Point3df(1, 0, 0), 100),
        new Point3dfLinearAnimator(b, new Point3df(0, 2, 0), 200))));
    both.startAnimation(0);
    both.update(100, 0);
    assertAt(a, 1, 0, 0);
    assertAt(b, 0, 1, 0);
    assertFalse(both.isFinished());
    both.update(200, 100);
    assertTrue(both.isFinished());

    // The new duration reaches both children: at 500 of 1000 ms, a is half of 1 and b is half of
    // 2.
    both.setDuration(1000);
    both.startAnimation(500);
    both.update(1000, 500);
    assertFalse(both.isFinished());
    // each child starts again from its own start point
    assertAt(a, 0.5f, 0, 0);
    assertAt(b, 0, 1, 0);
  }
}
