/*
 * Exercises the GL utility classes without a device. It covers point and color parsing and
 * arithmetic, the matrix stack and shared matrix group, the lock helper, shader placeholder
 * substitution, and drawing code. The drawing code is checked against a GL proxy that logs each
 * call as text. Tests compare those logs with expected lines, so the proxy's argument formatting
 * and the buffer names it hands out are part of each expectation.
 */
package com.renneza.glutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.opengl.Matrix;

import com.renneza.glutil.shader.GLProgram;
import com.renneza.glutil.texture.GlTextureData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

@RunWith(RobolectricTestRunner.class)
public class GlHelpersTest {

  /** A GL11 that records each call as "name arg ..."; a buffer is written as its values up to its limit. */
  static GL11 recordingGl(final List<String> calls) {
    // Names written into IntBuffer arguments start at 7 and rise by one per argument, so the first
    // two buffers a test generates are 7 and 8.
    final int[] names = {7};
    // The handler returns null for every method, so only GL methods returning void or an object
    // can be called on it; a primitive result would throw NullPointerException when unboxed.
    return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class}, (proxy, method, args) -> {
      StringBuilder call = new StringBuilder(method.getName());
      for (Object arg : args == null ? new Object[0] : args) {
        // The name goes in at index 0 before the argument is logged, and an IntBuffer is then
        // recorded by its toString, not its contents.
        if (arg instanceof IntBuffer)
          ((IntBuffer) arg).put(0, names[0]++);
        if (arg instanceof FloatBuffer) {
          // A duplicate is read from position 0, so the caller's buffer position is not moved.
          float[] values = new float[((FloatBuffer) arg).limit()];
          ((FloatBuffer) arg).duplicate().position(0).get(values);
          arg = Arrays.toString(values);
        } else if (arg instanceof ShortBuffer) {
          short[] values = new short[((ShortBuffer) arg).limit()];
          ((ShortBuffer) arg).duplicate().position(0).get(values);
          arg = Arrays.toString(values);
        }
        call.append(' ').append(arg);
      }
      calls.add(call.toString());
      return null;
    });
  }

  /**
   * Android matrices are column-major. The point gets w = 1 so translation applies, and w is
   * dropped from the result.
   */
  static float[] transform(float[] matrix, float x, float y, float z) {
    float[] out = new float[4];
    Matrix.multiplyMV(out, 0, matrix, 0, new float[] {x, y, z, 1}, 0);
    return Arrays.copyOf(out, 3);
  }

  @Test
  public void pointsAndColorsParseMeasureAndConvert() {
    Point3df parsed = Point3df.valueOf("(1.5,-2,3)");
    assertArrayEquals(new float[] {1.5f, -2, 3}, new float[] {parsed.x, parsed.y, parsed.z}, 0);
    // Too few or too many components and a non-number must each throw a RuntimeException.
    for (String bad : new String[] {"1,2", "1,2,3,4", "1,x,3"}) {
      try {
        Point3df.valueOf(bad);
        fail(bad);
      } catch (RuntimeException expected) {
      }
    }
    // 170 degrees to -170 degrees is a turn of +20, not -340
    Point3df from = new Point3df((float) Math.cos(Math.toRadians(170)), (float) Math.sin(Math.toRadians(170)), 0);
    Point3df to = new Point3df(from.x, -from.y, 0);
    assertEquals(20f, Point3df.eulerAngleZ(from, to), 1e-3f);
    assertEquals(-20f, Point3df.eulerAngleZ(to, from), 1e-3f);
    // 0x33 is 51, and 51 / 255 = 0.2; 0x99 is 153, and 153 / 255 = 0.6. getARGB turns the floats
    // back into the same int.
    Point3df color = new Point3df().setARGB(0xFF336699);
    assertEquals(0.2f, color.x, 1e-6f);
    assertEquals(0.6f, color.z, 1e-6f);
    assertEquals(0xFF336699, color.getARGB());

    Point2Di p = new Point2Di(7, -7);
    // Integer division truncates toward zero: 7 / 2 = 3 and -7 / 2 = -3.
    p.divide(2);
    assertEquals(new Point2Di(3, -3), p);
    // The double 2.9 is truncated to 2. Equal points must also hash equally for the set lookup to
    // succeed.
    assertEquals(new Point2Di(2, 3), new Point2Di(2.9, 3L));
    assertTrue(new HashSet<>(Arrays.asList(new Point2Di(2, 3))).contains(new Point2Di(2.9, 3L)));
    // The offsets are 3 and 4, so the distance is 5.
    assertEquals(5f, new Point2Di(1, 1).distanceTo(new Point2Di(4, 5)), 0);

    int[] channels = new int[4];
    // Channels come out in A, R, G, B order as ints from 0 to 255.
    Color4f.separateChannels(0xFF000080, channels);
    assertArrayEquals(new int[] {0xFF, 0, 0, 0x80}, channels);
    float[] rgb = {9, 9, 9, 9};
    // The RGB variant writes three floats divided by 255 and leaves the fourth slot alone, so 9
    // stays.
    Color4f.separateChannelsRGB(0x80FF8000, rgb);
    assertArrayEquals(new float[] {1, 128 / 255f, 0, 9}, rgb, 1e-6f);
  }

  @Test
  public void matrixStackAppliesTransformsInReverseAndRestoresOnPop() {
    // (1, 0, 0) becomes (2, 0, 0), then (0, 2, 0) after the 90-degree turn about Z, then (1, 2,
    // 0).
    MatrixStack stack = new MatrixStack(4);
    stack.setIdentity();
    stack.translate(new Point3df(1, 0, 0));
    stack.rotate(90, Point3df.Z_AXIS);
    stack.scale(new Point3df(2, 2, 2));
    // scale, then rotate, then translate
    assertArrayEquals(new float[] {1, 2, 0}, transform(stack.getCurrent(), 1, 0, 0), 1e-5f);

    float[] before = stack.getCurrent().clone();
    stack.push();
    // The inverse on a pushed copy maps (1, 2, 0) back to (1, 0, 0), and the pop restores the
    // forward matrix.
    stack.invert();
    assertArrayEquals(new float[] {1, 0, 0}, transform(stack.getCurrent(), 1, 2, 0), 1e-5f);
    stack.pop();
    stack.push();
    float[] lift = new float[16];
    Matrix.setIdentityM(lift, 0);
    Matrix.translateM(lift, 0, 0, 0, 1);
    // Multiplying by a lift of 1 in z moves (1, 0, 0) to (1, 0, 1) before the stack's transforms,
    // ending at (1, 2, 2). The identity pushed above it is dropped by the pop.
    stack.multiply(lift);
    stack.push();
    stack.setIdentity();
    stack.pop();
    assertArrayEquals(new float[] {1, 2, 2}, transform(stack.getCurrent(), 1, 0, 0), 1e-5f);
    stack.pop();
    assertArrayEquals(before, stack.getCurrent(), 0);

    // the group's reset drops pushed copies but keeps each current matrix
    MatrixStack model = MatrixGroup.get(MatrixGroup.MODEL);
    model.setIdentity();
    model.push();
    model.translate(new Point3df(0, 0, 5));
    MatrixGroup.reset();
    // Index 14 of a column-major 4x4 matrix is the z translation, so the 5 survives the reset
    // while the pushed copy does not.
    assertEquals(5f, model.getCurrent()[14], 0);
    try {
      model.pop();
      fail();
    } catch (NoSuchElementException expected) {
    }
    // MatrixGroup is shared across tests, so the model matrix is left as identity.
    model.setIdentity();
  }

  @Test
  public void lockHelperReleasesOnlyWhatItTook() throws Exception {
    ReentrantLock lock = new ReentrantLock();
    LockHelper helper = new LockHelper(lock);
    assertTrue(helper.tryLock(0));
    assertTrue(lock.isHeldByCurrentThread());
    // releaseIfLocked gives back only a hold this helper took and returns whether it did.
    assertTrue(helper.releaseIfLocked());
    assertFalse(lock.isLocked());
    // a second release after one tryLock has nothing left to give back
    assertFalse(helper.releaseIfLocked());

    CountDownLatch held = new CountDownLatch(1);
    CountDownLatch done = new CountDownLatch(1);
    // held makes the main thread wait until the other thread really has the lock. done keeps that
    // thread holding it until the checks are over.
    Thread other = new Thread(() -> {
      lock.lock();
      held.countDown();
      try {
        done.await();
      } catch (InterruptedException ignored) {
      }
      lock.unlock();
    });
    other.start();
    held.await();
    assertFalse(helper.tryLock(10));
    // This thread never took the lock, so nothing is released and the other thread's hold stays in
    // place.
    assertFalse(helper.releaseIfLocked());
    assertTrue(lock.isLocked());
    done.countDown();
    other.join();
  }

  @Test
  public void glProgramFillsEveryPlaceholderOnALine() {
    Map<String, String> variables = new HashMap<>();
    variables.put("directionX", "1.0");
    variables.put("directionY", "0.0");
    GLProgram program = new GLProgram("filter.vert", "blur.frag", variables);
    // Both placeholders on the same line are replaced, not only the first.
    assertEquals("vec2 d = vec2(1.0, 0.0);\n", program.getFinalSource("vec2 d = vec2(${directionX}, ${directionY});\n"));
  }

  @Test
  public void glRendererDrawsThroughTheGivenGl() {
    List<String> calls = new ArrayList<>();
    GL10 gl = recordingGl(calls);
    Color4f red = new Color4f(1, 0, 0, 0.5f);
    // The rectangle is a unit-square fan, scaled to the size and translated to the corner. The
    // matrix mode is set, and the matrix is pushed and popped around it.
    GlRenderer.drawRectangle(gl, red, new Point2Di(10, 5), new Point2Di(100, 20));
    assertEquals(Arrays.asList("glMatrixMode " + GL10.GL_MODELVIEW, "glPushMatrix", "glTranslatef 10.0 5.0 0.0",
        "glScalef 100.0 20.0 1.0", "glColor4f 1.0 0.0 0.0 0.5", "glEnableClientState " + GL10.GL_VERTEX_ARRAY,
        "glVertexPointer 2 " + GL10.GL_FLOAT + " 0 [0.0, 0.0, 1.0, 0.0, 1.0, 1.0, 0.0, 1.0]",
        "glDrawArrays " + GL10.GL_TRIANGLE_FAN + " 0 4", "glDisableClientState " + GL10.GL_VERTEX_ARRAY,
        "glPopMatrix"), calls);

    calls.clear();
    // containsAll checks only that each line appears, not the order. Integer points are sent as
    // shorts and the width as a float.
    GlRenderer.drawLine(gl, red, 3, new Point2Di(1, 2), new Point2Di(3, 4));
    GlRenderer.drawLine2Df(gl, red, 1, new Vector<>(Arrays.asList(new Point2Df(0, 1), new Point2Df(2, 3), new Point2Df(4, 5))));
    // Five points are passed, but the expected pointer holds only the first four.
    GlRenderer.drawQuad2Df(gl, red, new Vector<>(Arrays.asList(new Point2Df(0, 0), new Point2Df(1, 0),
        new Point2Df(1, 1), new Point2Df(0, 1), new Point2Df(9, 9))));
    GlRenderer.drawPoint(gl, red, new Point2Df(3, 4), 2);
    assertTrue(calls.containsAll(Arrays.asList("glVertexPointer 2 " + GL10.GL_SHORT + " 0 [1, 2, 3, 4]",
        "glLineWidth 3.0", "glDrawArrays " + GL10.GL_LINE_STRIP + " 0 2",
        "glVertexPointer 2 " + GL10.GL_FLOAT + " 0 [0.0, 1.0, 2.0, 3.0, 4.0, 5.0]",
        "glDrawArrays " + GL10.GL_LINE_STRIP + " 0 3",
        "glVertexPointer 2 " + GL10.GL_FLOAT + " 0 [0.0, 0.0, 1.0, 0.0, 1.0, 1.0, 0.0, 1.0]",
        "glVertexPointer 2 " + GL10.GL_FLOAT + " 0 [3.0, 4.0]", "glDrawArrays " + GL10.GL_POINTS + " 0 1")));
  }

  @Test
  public void spriteMapsItsAtlasCellAndDrawsFromItsBuffers() {
    List<String> calls = new ArrayList<>();
    GL11 gl = recordingGl(calls);
    GlTextureData atlas = new GlTextureData();
    atlas.glTexName = 42;
    atlas.texDim.set(256, 256);
    Sprite2D sprite = new Sprite2D();
    // In a 256 texture, a 16 cell at (32, 0) spans u from 32 / 256 = 0.125 to 48 / 256 = 0.1875
    // and v from 0 to 16 / 256 = 0.0625. Each buffer holds 8 floats, which is 32 bytes.
    sprite.setSpriteData(gl, atlas, new Point2Di(32, 0), new Point2Di(16, 16));
    String buffer = "glBufferData " + GL11.GL_ARRAY_BUFFER + " 32 ";
    assertTrue(calls.contains(buffer + "[0.5, 0.5, -0.5, 0.5, -0.5, -0.5, 0.5, -0.5] " + GL11.GL_STATIC_DRAW));
    assertTrue(calls.contains(buffer + "[0.1875, 0.0625, 0.125, 0.0625, 0.125, 0.0, 0.1875, 0.0] " + GL11.GL_STATIC_DRAW));

    calls.clear();
    sprite.center.set(100, 50);
    // The quad is scaled by the cell size times the scale: 16 * 2 = 32.
    sprite.scale = 2;
    sprite.draw(gl);
    // each pointer reads from the buffer bound just before it
    int vertices = calls.indexOf("glVertexPointer 2 " + GL10.GL_FLOAT + " 0 0");
    int uvs = calls.indexOf("glTexCoordPointer 2 " + GL10.GL_FLOAT + " 0 0");
    assertEquals("glBindBuffer " + GL11.GL_ARRAY_BUFFER + " 7", calls.get(vertices - 1));
    assertEquals("glBindBuffer " + GL11.GL_ARRAY_BUFFER + " 8", calls.get(uvs - 1));
    assertTrue(calls.containsAll(Arrays.asList("glTranslatef 100.0 50.0 0.0", "glScalef 32.0 32.0 1.0",
        "glBindTexture " + GL10.GL_TEXTURE_2D + " 42", "glDrawArrays " + GL10.GL_TRIANGLE_FAN + " 0 4")));
    // The last two calls reset the array buffer binding to 0 and then pop the matrix.
    assertEquals(Arrays.asList("glBindBuffer " + GL11.GL_ARRAY_BUFFER + " 0", "glPopMatrix"),
        calls.subList(calls.size() - 2, calls.size()));
  }
}
