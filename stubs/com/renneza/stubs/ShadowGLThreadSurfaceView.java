/*
 * Part of the GPU/EGL device stand-in (not project code): Robolectric's own GLSurfaceView shadow
 * makes onPause and onResume do nothing; on a device they pause and resume the GL thread, and
 * this shadow hands them to the thread again.
 */
package com.renneza.stubs;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@Implements(GLSurfaceView.class)
public class ShadowGLThreadSurfaceView extends ShadowGLSurfaceView {
  @RealObject private GLSurfaceView view;

  /** Gives the view its surface as a window would: its holder's surfaceCreated, then surfaceChanged. */
  public static void giveSurface(GLSurfaceView view, int width, int height) {
    FakeSurfaceHolder holder = ((ShadowGLThreadSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks())
      callback.surfaceCreated(holder);
    for (SurfaceHolder.Callback callback : holder.getCallbacks())
      callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
  }

  @Implementation
  @Override
  protected void onPause() {
    ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(view, "mGLThread"), "onPause");
  }

  @Implementation
  @Override
  protected void onResume() {
    ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(view, "mGLThread"), "onResume");
  }
}
