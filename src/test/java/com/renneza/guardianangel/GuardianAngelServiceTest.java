/*
 * Robolectric tests that run the live wallpaper on a real GL thread. ShadowWallpaperEngine gives
 * each engine a surface, and the tests then poll, through await, for state the GL thread writes
 * into the renderer. The first test creates GuardianAngelService's engine and checks that the
 * renderer picks up preview mode, surface size and render passes. It then checks that a setting
 * written to "prefs" reaches the background filter, and that destroying the engine stops the
 * thread and drops the world. The second test drives the base GLEngine with a recording renderer
 * to check that offsets are passed on and that frames stop while the engine is hidden.
 */
package com.renneza.guardianangel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;

import com.renneza.glutil.GLWallpaperService;
import com.renneza.stubs.ShadowWallpaperEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GuardianAngelServiceTest {

  /**
   * Polls the condition every 20 ms and fails with "timed out" once 20 s have passed. Results come
   * from the GL thread, so idling the main looper can't produce them, and the test has to wait.
   * The condition is checked before each timeout check, so it always runs at least once, and any
   * exception it throws fails the test.
   */
  static void await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  @Test
  public void wallpaperDrawsOnItsGlThreadAndFollowsSavedSettings() throws Exception {
    // Preview is set before the engine exists, so the isPreview assertion below shows that the
    // renderer took the flag from its engine.
    ShadowWallpaperEngine.setPreview(true);
    GuardianAngelService service = Robolectric.setupService(GuardianAngelService.class);
    WallpaperService.Engine engine = service.onCreateEngine();
    // The private renderer field is read before the surface is attached, so the same object is
    // observed from the first frame on.
    GuardianAngelRenderer renderer = ReflectionHelpers.getField(engine, "renderer");
    // These two sizes come back through getWidth and getHeight once the GL thread has handled the
    // surface change.
    ShadowWallpaperEngine.attach(engine, 1080, 1920);

    // More than three frames means the surface has been created and sized and frames have been
    // drawn, so world, size and passes can be read.
    await(() -> (Integer) ReflectionHelpers.getField(renderer, "frames") > 3);
    assertTrue(renderer.isPreview());
    assertEquals(1080, renderer.getWidth());
    assertEquals(1920, renderer.getHeight());
    assertEquals(6, renderer.getWorld().getRenderPasses().size());

    // the settings screen saves to "prefs" on pause; the running wallpaper applies it
    service.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putFloat("FADE", 0.3f).commit();
    // Float.valueOf(...).equals tolerates a missing "uFade" entry: a null result only means "not
    // yet" and does not throw. The change arrives on the GL thread, hence the polling.
    await(() -> Float.valueOf(0.3f).equals(
        renderer.getWorld().getBackgroundFilter().getFloatUniforms().get("uFade")));

    GLSurfaceView view = ReflectionHelpers.getField(engine, "glView");
    // The thread is taken before onDestroy so that it can still be joined afterwards.
    Thread glThread = ReflectionHelpers.getField(view, "mGLThread");
    engine.onDestroy();
    // The join is bounded at 10 s. A thread that is still alive after that, or a world that is not
    // null, shows that destroy did not shut the renderer down.
    glThread.join(10000);
    assertFalse(glThread.isAlive());
    assertNull(renderer.getWorld());
  }

  @Test
  public void engineHandsOffsetsToFramesAndPausesWhileHidden() throws Exception {
    GLWallpaperService service = Robolectric.setupService(GLWallpaperService.class);
    // One-element and four-element arrays let the anonymous renderer, which can only capture
    // effectively final locals, report values back to the test.
    float[] offsets = new float[4];
    int[] frames = new int[1];
    GLWallpaperService.GLEngine engine = service.new GLEngine();
    engine.setRenderer(new GLWallpaperService.Renderer() {
      public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
      public void onSurfaceChanged(GL10 gl, int width, int height) {}
      public void onDrawFrame(GL10 gl, float x, float y, float xStep, float yStep) {
        offsets[0] = x; offsets[1] = y; offsets[2] = xStep; offsets[3] = yStep;
        frames[0]++;
      }
    });
    // Continuous mode keeps frames coming without requests, which the pause check relies on.
    engine.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    ShadowWallpaperEngine.attach(engine, 480, 800);
    // The arguments are xOffset 0.5, yOffset 0.25, xStep 0.25, yStep 0.5. Waiting for offsets[0]
    // == 0.5 and offsets[3] == 0.5 shows that onDrawFrame receives them in the order x, y, xStep,
    // yStep.
    engine.onOffsetsChanged(0.5f, 0.25f, 0.25f, 0.5f, -240, 0);
    await(() -> offsets[0] == 0.5f && offsets[3] == 0.5f);

    engine.onVisibilityChanged(false);
    int paused = frames[0];
    Thread.sleep(200);
    // One frame is allowed because it may already be in progress when visibility changes. Without
    // that allowance the check could fail by chance.
    assertTrue(frames[0] <= paused + 1);
    engine.onVisibilityChanged(true);
    // At least three new frames are needed to prove that drawing resumed, rather than one frame
    // that was late.
    await(() -> frames[0] > paused + 2);
    engine.onDestroy();
  }
}
