/*
 * Part of the GPU/EGL device stand-in (not project code): Robolectric's own GLSurfaceView shadow
 * makes onPause and onResume do nothing; on a device they pause and resume the GL thread, and
 * this shadow hands them to the thread again.
 */
package com.renneza.stubs;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@Implements(GLSurfaceView.class)
public class ShadowGLThreadSurfaceView extends ShadowGLSurfaceView {
  @RealObject private GLSurfaceView view;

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
