/*
 * Creates and destroys EGL rendering contexts that request client API version 2, logging any EGL
 * errors pending before creation and any raised by it.
 */
package com.renneza.glutil;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class DefaultContextFactory implements EGLContextFactory
{
  /**
   * Attribute key for the requested client API version, paired with 2 in the attribute list below.
   */
  private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

  @Override
  public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
  {
    int error;
    // eglGetError returns and clears one error per call, so looping drains everything queued
    // earlier and keeps it from being blamed on the creation call.
    while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
    {
      Log.e("[DefaultContextFactory.createContext]", String.format("%s: EGL error: 0x%x", "Before Context Create", error));
    }
    int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
    // EGL_NO_CONTEXT as the share argument means no objects are shared with another context; on
    // failure EGL returns EGL_NO_CONTEXT, which is passed back unchanged.
    EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
    
    while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
    {
      Log.e("[DefaultContextFactory.createContext]", String.format("%s: EGL error: 0x%x", "After Context Create", error));
    }
    return context; 
  }

  @Override
  public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
  {
    egl.eglDestroyContext(display, context);
  }
}
