/*
 * Checks how Camera places itself with lookAt, track, follow and orbit. Each check compares the
 * camera's view matrix with one that Matrix.setLookAtM builds from the expected eye, target and
 * up. Timed moves are stepped with update(tick, lastTick) and checked halfway through and after
 * they end.
 */
package com.renneza.engine3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import com.renneza.engine3d.entity.Entity;
import com.renneza.glutil.Point3df;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

  /**
   * Fails unless the view matches the expected look-at within 1e-5 and the camera's current centre
   * is the expected eye.
   */
  static void assertView(Camera camera, float[] eye, float[] target, float[] up) {
    float[] expected = new float[16];
    Matrix.setLookAtM(expected, 0, eye[0], eye[1], eye[2], target[0], target[1], target[2], up[0], up[1], up[2]);
    float[] view = new float[16];
    camera.getViewMatrix(view);
    assertArrayEquals(expected, view, 1e-5f);
    assertArrayEquals(eye, WorldTest.xyz(camera.getCurrentCenter()), 1e-5f);
  }

  static float[] f(float... values) {
    return values;
  }

  static final float[] Z_UP = f(0, 0, 1);

  @Test
  public void lookAtMovesOverItsTransition() {
    Camera camera = new Camera(new World());
    camera.lookAt(new Point3df(0, -10, 0), new Point3df(0, 1, 0), 0);
    assertFalse(camera.isMoving());
    assertView(camera, f(0, -10, 0), f(0, -9, 0), Z_UP);

    camera.lookAt(new Point3df(10, -10, 0), new Point3df(0, 0, -1), 1000);
    assertTrue(camera.isMoving());
    camera.update(5000, 4990);
    assertView(camera, f(0, -10, 0), f(0, -9, 0), Z_UP);
    // At 500 of 1000 ms the eye is midway from x 0 to 10, and the direction is midway from (0, 1,
    // 0) to (0, 0, -1), so the target is (5, -10, 0) plus (0, 0.5, -0.5).
    camera.update(5500, 5000);
    assertView(camera, f(5, -10, 0), f(5, -9.5f, -0.5f), Z_UP);
    // a last frame past the end lands on the destination
    camera.update(6016, 5500);
    assertFalse(camera.isMoving());
    // looking straight down, Y is up
    assertView(camera, f(10, -10, 0), f(10, -10, -1), f(0, 1, 0));
  }

  @Test
  public void trackAndFollowKeepToTheirEntity() {
    Camera camera = new Camera(new World());
    Entity entity = new Entity();
    entity.getCenter().set(1, 2, 0);
    camera.track(entity, new Point3df(0, -5, 3), 0);
    entity.getCenter().set(4, 2, 0);
    camera.update(10, 0);
    assertView(camera, f(0, -5, 3), f(4, 2, 0), Z_UP);
    // looking elsewhere leaves the tracked entity where it is
    camera.lookAt(new Point3df(0, -5, 3), new Point3df(0, 1, 0), 0);
    assertArrayEquals(f(4, 2, 0), WorldTest.xyz(entity.getCenter()), 0);

    // behind the entity, whose front is -Y, and turning with it
    camera.follow(entity, 2, 90, 0);
    // At distance 2 behind (4, 2, 0), whose front is -Y, the eye is (4, 4, 0); turned 90 degrees
    // about Z the front is +X, so from (1, 3, 0) the eye is (-1, 3, 0).
    assertView(camera, f(4, 4, 0), f(4, 2, 0), Z_UP);
    entity.getCenter().set(1, 3, 0);
    entity.getEulerRotation().z = 90;
    camera.update(20, 10);
    assertView(camera, f(-1, 3, 0), f(1, 3, 0), Z_UP);
    // a timed follow takes the time it is given
    entity.getEulerRotation().z = 0;
    camera.follow(entity, 2, 90, 1000);
    camera.update(30, 20);
    camera.update(530, 30);
    // Turned back to 0, the destination eye is (1, 5, 0), and 500 of 1000 ms from (-1, 3, 0) gives
    // (0, 4, 0).
    assertView(camera, f(0, 4, 0), f(1, 3, 0), Z_UP);
  }

  @Test
  public void orbitPlacesTheCameraOnItsSphere() {
    Camera camera = new Camera(new World());
    camera.orbit(new Point3df(0, 0, 1), 2, 90, 60, 0);
    // With phi 60 from +Z and radius 2, the eye height is 1 + 2 cos 60 = 2, and theta 90 puts 2
    // sin 60 = sqrt 3 along +Y.
    assertView(camera, f(0, (float) Math.sqrt(3), 2), f(0, 0, 1), Z_UP);
    assertEquals(90f, camera.getTheta(), 0);
    assertEquals(60f, camera.getPhi(), 0);

    camera.orbit(new Point3df(1, 1, 1), 3, 0, 90, 100);
    camera.update(0, 0);
    // A 100 ms orbit is over by this update, at theta 0 and phi 90: three units along +X from (1,
    // 1, 1).
    camera.update(5000, 0);
    assertFalse(camera.isMoving());
    assertView(camera, f(4, 1, 1), f(1, 1, 1), Z_UP);
    // halfway through the time it is given
    camera.orbit(new Point3df(1, 1, 1), 3, 90, 90, 1000);
    camera.update(6000, 5990);
    camera.update(6500, 6000);
    // Halfway from (4, 1, 1) to (1, 4, 1), the expected eye is the straight midpoint (2.5, 2.5,
    // 1), not a point on the radius-3 sphere.
    assertView(camera, f(2.5f, 2.5f, 1), f(1, 1, 1), Z_UP);
  }
}
