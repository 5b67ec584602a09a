package com.renneza.glutil.texture;

import com.renneza.glutil.Point2Di;

/**
 * GL side of a texture: its name in the current context (0 while not uploaded) and the size of
 * the image stored in GL.
 */
public class GlTextureData
{
  public int glTexName = 0;
  public Point2Di texDim = new Point2Di();
}
