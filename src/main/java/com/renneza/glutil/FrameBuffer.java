/*
 * Builds an off-screen render target for GLES 2.0: a framebuffer whose color attachment is a given
 * texture and whose depth attachment is a 16-bit renderbuffer of the texture's size.
 * allocateFrameBuffer creates both objects and needs a current GL context on the calling thread;
 * releaseFrameBuffer deletes them, while invalidateFrameBuffer only forgets their ids. The texture
 * is never deleted here.
 */
package com.renneza.glutil;

import android.opengl.GLES20;
import android.util.Log;

import com.renneza.glutil.texture.Texture;

import java.nio.IntBuffer;

public class FrameBuffer
{
  private int frameBufferId    = 0;
  private int depthBufferId    = 0;
  private Texture renderTexture   = null;
  
  public FrameBuffer(Texture _renderTexture)
  {
    this.renderTexture = _renderTexture;
  }
  
  public int getFrameBufferId() 
  {
    return this.frameBufferId;
  }
  
  public boolean allocateFrameBuffer()
  {
    // Re-allocating first deletes the previous objects, so calling this twice does not leave the
    // earlier framebuffer and renderbuffer behind.
    if (this.frameBufferId != 0)
    {
      this.releaseFrameBuffer();
    }

    IntBuffer ids = IntBuffer.allocate(1);
    GLES20.glGenFramebuffers(1, ids);
    this.frameBufferId = ids.get();
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBufferId);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.renderTexture.glTextureData.glTexName);
    // Level 0 of the texture becomes color attachment 0, so drawing into this framebuffer writes
    // into that texture.
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.renderTexture.glTextureData.glTexName, 0);

    // get() moved the position to 1; clear() returns it to 0 so the renderbuffer id is written and
    // read at index 0 again.
    ids.clear();

    GLES20.glGenRenderbuffers(1, ids);
    this.depthBufferId = ids.get();
    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.depthBufferId);
    GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, this.renderTexture.dimension.x, this.renderTexture.dimension.y);
    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, this.depthBufferId);

    int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
    
    // Any status other than complete logs the code, deletes both objects and throws, so a normal
    // return means a complete framebuffer and the method never returns false.
    if (status == 0 || status != GLES20.GL_FRAMEBUFFER_COMPLETE)
    {
      Log.e("[FrameBuffer.allocateFrameBuffer]", String.format("frame buffer status is %d", status));
      this.releaseFrameBuffer();
      throw new RuntimeException("Unable to allocate framebuffer");
    }
    
    //switch back to the normal graphics frame
    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    
    return true;
  }
  
  /**
   * Zeroes the ids without any GL call, so a later allocate or release will not try to delete
   * these objects.
   */
  public void invalidateFrameBuffer()
  {
    this.frameBufferId = 0;
    this.depthBufferId = 0;
  }
  
  public void releaseFrameBuffer()
  {
    if (this.frameBufferId != 0)
    {
      IntBuffer ids = IntBuffer.allocate(1);
      ids.put(this.frameBufferId);
      // flip sets the limit to 1 and the position to 0 so the delete call reads the single id just
      // put.
      ids.flip();

      try
      {
        GLES20.glDeleteFramebuffers(1, ids);
      }
      catch (RuntimeException e)
      {
        Log.e("[FrameBuffer.releaseFrameBuffer]", e.getMessage());
      }

      // The id is zeroed even if the delete threw, since the exception is only logged.
      this.frameBufferId = 0;

      ids.clear();

      ids.put(this.depthBufferId);
      ids.flip();
      
      try
      {
        GLES20.glDeleteRenderbuffers(1, ids);
      }
      catch (RuntimeException e)
      {
        Log.e("[FrameBuffer.releaseFrameBuffer]", e.getMessage());
      }
      
      this.depthBufferId = 0;
    }
  }
  
  public Point2Di getSize()
  {
    // Returns the texture's own dimension object, so later changes to it show through; with no
    // texture, a fresh (0, 0) point.
    return this.renderTexture != null ? this.renderTexture.dimension : new Point2Di();
  }
}
