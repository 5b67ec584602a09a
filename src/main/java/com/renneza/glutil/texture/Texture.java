package com.renneza.glutil.texture;

import android.graphics.Bitmap;

import com.renneza.glutil.Point2Di;

import java.nio.ByteBuffer;

/**
 * A 2D texture: its size, its GL data and, until releaseSystem, the image in system memory (ETC1
 * data of a .pkm file or a decoded bitmap). A procedural texture has no image and is created
 * empty.
 */
public class Texture
{
  public GlTextureData glTextureData = new GlTextureData();
  public Point2Di dimension = new Point2Di();
  ByteBuffer etc1Data = null;
  Bitmap bitmap = null;
}
