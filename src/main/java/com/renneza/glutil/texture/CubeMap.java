package com.renneza.glutil.texture;

/**
 * A cube map built from six 2D textures of the TextureDB, in GL's face order (+X, -X, +Y, -Y,
 * +Z, -Z).
 */
public class CubeMap
{
  public int glTexName = 0;
  String[] faces;
}
