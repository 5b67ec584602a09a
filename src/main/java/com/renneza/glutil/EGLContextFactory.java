package com.renneza.glutil;

import android.opengl.GLSurfaceView;

/**
 * Creates and destroys the EGL contexts of a GL thread (createContext / destroyContext on EGL10),
 * in the form that GLSurfaceView's GL thread takes.
 */
public interface EGLContextFactory extends GLSurfaceView.EGLContextFactory
{
}
