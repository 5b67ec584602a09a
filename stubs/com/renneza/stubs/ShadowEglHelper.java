/*
 * Stand-in for the GPU/EGL device (not project code): a Robolectric shadow of GLSurfaceView's
 * private EglHelper that answers as a working EGL would, so GLSurfaceView's own GL thread runs
 * the renderer on the host. The host has no EGL (EGLImpl's natives are missing, and touching
 * EGLContext or EGL10's constants loads it), so no context is made: GL calls go to the host's
 * no-op GLImpl and Robolectric's GLES20.
 */
package com.renneza.stubs;

import com.google.android.gles_jni.GLImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL;

@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {
  /** Milliseconds that swap waits, about one frame, so the continuous GL thread does not spin. */
  private static final long FRAME_MS = 16;
  /** EGL_SUCCESS, written out: EGL10's constants load the missing EGLImpl. */
  private static final int EGL_SUCCESS = 0x3000;

  @RealObject private Object helper;

  @Implementation
  protected void start() {
    ReflectionHelpers.setField(helper, "mEglConfig", new EGLConfig() {});
  }

  @Implementation
  protected boolean createSurface() {
    return true;
  }

  @Implementation
  protected GL createGL() {
    return new GLImpl();
  }

  @Implementation
  protected int swap() {
    try {
      Thread.sleep(FRAME_MS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return EGL_SUCCESS;
  }

  @Implementation
  protected void destroySurface() {
  }

  @Implementation
  protected void finish() {
  }
}
