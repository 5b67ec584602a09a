/*
 * Describes one render pass: output size, whether it draws to the screen or to a framebuffer,
 * which entity and filter layers it covers, and whether the skybox, background and a clear are
 * included. Getters for the resolution, layer lists and clear colour return the live objects, so
 * callers edit those in place.
 */
package com.renneza.engine3d;

import android.opengl.GLES20;

import com.renneza.glutil.FrameBuffer;
import com.renneza.glutil.Point2Di;

import java.util.LinkedList;
import java.util.List;

public class RenderPass {
   public enum eTarget {
      SCREEN, TEXTURE
   }

   private Point2Di resolution = new Point2Di();
   private eTarget target = eTarget.SCREEN;
   private FrameBuffer frameBuffer = null;
   private List<String> entityLayers = new LinkedList<String>();
   private List<String> filterLayers = new LinkedList<String>();
   private boolean includeSkybox = false;
   private boolean includeBackground = false;
   private boolean clearTarget = true;
   private float[] clearColor = new float[4];

   /**
    * The default clear colour is opaque black.
    */
   public RenderPass() {
      setClearColor(0, 0, 0, 1);
   }

   public Point2Di getResolution() {
      return resolution;
   }

   public eTarget getTarget() {
      return target;
   }

   public void setTarget(eTarget source) {
      target = source;
   }

   public FrameBuffer getFrameBuffer() {
      return frameBuffer;
   }

   public void setFrameBuffer(FrameBuffer source) {
      frameBuffer = source;
   }

   public List<String> getEntityLayers() {
      return entityLayers;
   }

   public List<String> getFilterLayers() {
      return filterLayers;
   }

   public boolean getIncludeSkybox() {
      return includeSkybox;
   }

   public void setIncludeSkybox(boolean source) {
      includeSkybox = source;
   }

   public boolean getIncludeBackground() {
      return includeBackground;
   }

   public void setIncludeBackground(boolean source) {
      includeBackground = source;
   }

   public boolean getClearTarget() {
      return clearTarget;
   }

   public void setClearTarget(boolean source) {
      clearTarget = source;
   }

   public float[] getClearColor() {
      return clearColor;
   }

   public void setClearColor(float r, float g, float b, float a) {
      clearColor[0] = r;
      clearColor[1] = g;
      clearColor[2] = b;
      clearColor[3] = a;
   }

   /**
    * Only sets the GL clear colour and issues no clear; like setupPass, it needs a current GL
    * context on the calling thread.
    */
   public void configureClearColor() {
      GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2],
            clearColor[3]);
   }

   public void setupPass() {
      // The viewport covers resolution.x by resolution.y pixels from the origin, e.g. 512x256 for
      // a 512x256 texture target.
      GLES20.glViewport(0, 0, resolution.x, resolution.y);
      switch (target) {
      // TEXTURE needs a frameBuffer to have been set; SCREEN binds 0, the default framebuffer.
      case TEXTURE:
         GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
               frameBuffer.getFrameBufferId());
         break;
      case SCREEN:
         GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
         break;
      default:
         throw new RuntimeException("Unknown render target: " + target.toString());
      }
   }
}
