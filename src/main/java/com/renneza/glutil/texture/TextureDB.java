package com.renneza.glutil.texture;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.opengl.ETC1;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.renneza.glutil.Point2Di;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Textures from the "Textures" asset folder, keyed by file name, plus procedural render targets
 * and cube maps. Images stay in system memory so they can be uploaded again to a new context.
 */
public class TextureDB
{
  private static final String FOLDER = "Textures";
  private Map<String, Texture> textures = new HashMap<String, Texture>();
  private Map<String, CubeMap> cubeMaps = new HashMap<String, CubeMap>();

  /**
   * Reads .pkm (ETC1) and image files; a file that fails to load is logged and skipped.
   */
  public void loadTextures(AssetManager assets)
  {
    textures.clear();
    try
    {
      for (String name : assets.list(FOLDER))
      {
        InputStream is = null;
        try
        {
          is = assets.open(FOLDER + "/" + name);
          Texture texture = name.endsWith(".pkm") ? readPkm(is) : readImage(is);
          textures.put(name, texture);
        }
        catch (Exception e)
        {
          Log.e("[TextureDB.loadTextures]", "Could not load texture: " + name, e);
        }
        finally
        {
          if (is != null) is.close();
        }
      }
    }
    catch (Exception e)
    {
      Log.e("[TextureDB.loadTextures]", "Failed to access the texture assets.", e);
    }
  }

  /**
   * PKM header: "PKM 10", the data type, then big-endian padded width and height and the real
   * width and height. The ETC1 blocks of the padded size follow.
   */
  private Texture readPkm(InputStream is) throws Exception
  {
    DataInputStream dis = new DataInputStream(is);
    byte[] magic = new byte[6];
    dis.readFully(magic);
    if (!new String(magic, "US-ASCII").equals("PKM 10"))
      throw new Exception("Not a PKM file.");
    dis.readUnsignedShort();
    int paddedWidth = dis.readUnsignedShort();
    int paddedHeight = dis.readUnsignedShort();
    Texture texture = new Texture();
    texture.dimension.set(dis.readUnsignedShort(), dis.readUnsignedShort());
    texture.glTextureData.texDim.set(paddedWidth, paddedHeight);
    byte[] data = new byte[paddedWidth * paddedHeight / 2];
    dis.readFully(data);
    texture.etc1Data = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
    texture.etc1Data.put(data).position(0);
    return texture;
  }

  private Texture readImage(InputStream is) throws Exception
  {
    Texture texture = new Texture();
    texture.bitmap = BitmapFactory.decodeStream(is);
    if (texture.bitmap == null)
      throw new Exception("Unreadable image.");
    texture.dimension.set(texture.bitmap.getWidth(), texture.bitmap.getHeight());
    texture.glTextureData.texDim.set(texture.dimension);
    return texture;
  }

  public Texture find(String name)
  {
    return textures.get(name);
  }

  /**
   * Makes an empty texture of the given size in the current context at once and registers it
   * under name, replacing (and deleting) an earlier texture of that name.
   */
  public Texture genProceduralTexture(String name, Point2Di size)
  {
    Texture old = textures.get(name);
    if (old != null)
    {
      deleteTexture(old.glTextureData.glTexName);
      old.glTextureData.glTexName = 0;
    }
    Texture texture = new Texture();
    texture.dimension.set(size);
    texture.glTextureData.texDim.set(size);
    upload(texture);
    textures.put(name, texture);
    return texture;
  }

  /**
   * faces are texture names in GL's face order; the cube map is uploaded by cacheTextures.
   */
  public CubeMap createCubeMap(String name, String[] faces)
  {
    CubeMap cubeMap = new CubeMap();
    cubeMap.faces = faces.clone();
    cubeMaps.put(name, cubeMap);
    return cubeMap;
  }

  public CubeMap findCubeMap(String name)
  {
    return cubeMaps.get(name);
  }

  /**
   * Uploads every texture and cube map to the current GL context.
   */
  public void cacheTextures()
  {
    for (Texture texture : textures.values())
      upload(texture);
    for (CubeMap cubeMap : cubeMaps.values())
    {
      cubeMap.glTexName = genTexture(GLES20.GL_TEXTURE_CUBE_MAP);
      for (int i = 0; i < 6; i++)
      {
        Texture face = textures.get(cubeMap.faces[i]);
        if (face != null)
          texImage(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, face);
      }
      GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
    }
  }

  private void upload(Texture texture)
  {
    texture.glTextureData.glTexName = genTexture(GLES20.GL_TEXTURE_2D);
    texImage(GLES20.GL_TEXTURE_2D, texture);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
  }

  /**
   * Makes a GL texture, binds it to target and sets its filtering; returns its name.
   */
  private int genTexture(int target)
  {
    int[] name = new int[1];
    GLES20.glGenTextures(1, name, 0);
    GLES20.glBindTexture(target, name[0]);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    return name[0];
  }

  private void texImage(int target, Texture texture)
  {
    Point2Di size = texture.glTextureData.texDim;
    if (texture.etc1Data != null)
      GLES20.glCompressedTexImage2D(target, 0, ETC1.ETC1_RGB8_OES, size.x, size.y, 0,
          texture.etc1Data.capacity(), texture.etc1Data);
    else if (texture.bitmap != null)
      GLUtils.texImage2D(target, 0, texture.bitmap, 0);
    else
      GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, size.x, size.y, 0, GLES20.GL_RGBA,
          GLES20.GL_UNSIGNED_BYTE, null);
  }

  /**
   * Forgets every GL name without GL calls, for a context that is already gone.
   */
  public void invalidateTextures()
  {
    for (Texture texture : textures.values())
      texture.glTextureData.glTexName = 0;
    for (CubeMap cubeMap : cubeMaps.values())
      cubeMap.glTexName = 0;
  }

  public void releaseGpu()
  {
    for (Texture texture : textures.values())
    {
      deleteTexture(texture.glTextureData.glTexName);
      texture.glTextureData.glTexName = 0;
    }
    for (CubeMap cubeMap : cubeMaps.values())
    {
      deleteTexture(cubeMap.glTexName);
      cubeMap.glTexName = 0;
    }
  }

  private void deleteTexture(int glTexName)
  {
    if (glTexName != 0)
      GLES20.glDeleteTextures(1, new int[] {glTexName}, 0);
  }

  /**
   * Drops the images held in system memory; GL names stay valid.
   */
  public void releaseSystem()
  {
    for (Texture texture : textures.values())
    {
      texture.etc1Data = null;
      if (texture.bitmap != null)
        texture.bitmap.recycle();
      texture.bitmap = null;
    }
  }
}
