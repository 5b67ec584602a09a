package com.renneza.glutil;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Wallpaper service whose engines draw with OpenGL ES 2. Each engine hands its surface to a
 * GLSurfaceView, whose GL thread drives the renderer.
 */
public class GLWallpaperService extends WallpaperService
{
  @Override
  public Engine onCreateEngine()
  {
    return new GLEngine();
  }

  /**
   * Called when a renderer could not be set up; the wallpaper then draws nothing.
   */
  public void handleRenderException(Exception e)
  {
    Log.e("[GLWallpaperService]", "Renderer failed.", e);
  }

  /**
   * The GL callbacks of a wallpaper renderer; frames also get the wallpaper's scroll offsets.
   */
  public interface Renderer
  {
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onDrawFrame(GL10 gl, float xOffset, float yOffset, float xStep, float yStep);
  }

  public class GLEngine extends Engine
  {
    private EngineGLSurfaceView glView = null;
    private volatile float xOffset = 0;
    private volatile float yOffset = 0;
    private volatile float xStep = 0;
    private volatile float yStep = 0;

    public GLEngine()
    {
      super();
      glView = new EngineGLSurfaceView(GLWallpaperService.this);
      glView.setEGLContextClientVersion(2);
      glView.setEGLContextFactory(new DefaultContextFactory());
      glView.setEGLConfigChooser(true);
    }

    public void setRenderer(final Renderer renderer)
    {
      glView.setRenderer(new GLSurfaceView.Renderer()
      {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
          renderer.onSurfaceCreated(gl, config);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
          renderer.onSurfaceChanged(gl, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
          renderer.onDrawFrame(gl, xOffset, yOffset, xStep, yStep);
        }
      });
    }

    /**
     * Takes GLSurfaceView.RENDERMODE_CONTINUOUSLY or RENDERMODE_WHEN_DIRTY; call it after
     * setRenderer.
     */
    public void setRenderMode(int renderMode)
    {
      glView.setRenderMode(renderMode);
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
      super.onVisibilityChanged(visible);
      if (visible)
        glView.onResume();
      else
        glView.onPause();
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep,
        int xPixels, int yPixels)
    {
      super.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
      this.xOffset = xOffset;
      this.yOffset = yOffset;
      this.xStep = xStep;
      this.yStep = yStep;
      glView.requestRender();
    }

    @Override
    public void onDestroy()
    {
      super.onDestroy();
      glView.detach();
    }

    /**
     * A GLSurfaceView whose holder is the engine's surface holder, so the system's surface
     * callbacks reach its GL thread.
     */
    private class EngineGLSurfaceView extends GLSurfaceView
    {
      EngineGLSurfaceView(Context context)
      {
        super(context);
      }

      @Override
      public SurfaceHolder getHolder()
      {
        return getSurfaceHolder();
      }

      /** Ends the GL thread. */
      void detach()
      {
        onDetachedFromWindow();
      }
    }
  }
}
