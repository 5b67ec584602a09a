/*
 * Describes how a model's surfaces are drawn. Each SurfaceLevel carries a material, shader name,
 * blend flag, tile size and an ordered list of TextureLevels. A skin is identified by model name
 * and skin name and sorts by them in that order. Copying a skin copies each SurfaceLevel, but the
 * copies share their TextureLevel objects with the source.
 */
package com.renneza.engine3d.model;

import com.renneza.glutil.Point2Df;
import com.renneza.glutil.texture.Texture;

import java.util.ArrayList;

public class Skin implements Comparable<Skin>
{
	public static class TextureLevel
	{
		public enum eMode
		{
			MODULATE, DECAL, DOT3, SPEC, NORMAL
		};

		public eMode	mode		= eMode.MODULATE;
		public boolean	enabled		= true;
		/**
		 * Defaults to 1, 1 only through the Texture constructor; the copy constructor takes the
		 * source's values into a new array.
		 */
		public float[]	uvScale		= new float[2];
		public String	textureName	= null;
		public Texture	texture;

		public TextureLevel(Texture source)
		{
			texture = source;
			uvScale[0] = 1;
			uvScale[1] = 1;
		}

		public TextureLevel(TextureLevel source)
		{
			// The Texture reference is shared with the source, not copied.
			texture = source.texture;
			textureName = source.textureName;
			enabled = source.enabled;
			mode = source.mode;
			uvScale[0] = source.uvScale[0];
			uvScale[1] = source.uvScale[1];
		}
	};

	public static class SurfaceLevel
	{
		public int						index		= 0;
		public String					name		= "";
		public Material					material	= null;
		public String					shaderName	= "default";
		public boolean					alphaBlend	= false;
		public ArrayList<TextureLevel>	textures	= new ArrayList<TextureLevel>();
		public Point2Df					tileSize	= new Point2Df();

		public SurfaceLevel()
		{

		}

		public SurfaceLevel(SurfaceLevel source)
		{
			// Copies the list but not the TextureLevel objects, so editing a level changes it in
			// both surfaces.
			for (TextureLevel texture : source.textures)
				textures.add(texture);

			index = source.index;
			name = source.name;
			material = source.material;
			shaderName = source.shaderName;
			alphaBlend = source.alphaBlend;
			tileSize.deepCopy(source.tileSize);
		}
	}

	/**
	 * A surface's stored index can differ from its position in this list; UV slot lookups use the
	 * stored index.
	 */
	private ArrayList<SurfaceLevel>	skins		= new ArrayList<SurfaceLevel>();
	private String					modelName	= "";
	private String					name		= "";

	public Skin()
	{
		
	}
	
	public Skin(Skin source)
	{
		modelName = source.modelName;
		name = source.name;
	
		setSkins(source.skins);
	}
	
	public Skin(String pModelName, String pSkinName)
	{
		modelName = pModelName;
		name = pSkinName;
	}


	public ArrayList<SurfaceLevel> getSkins()
	{
		return skins;
	}

	public void setSkins(ArrayList<SurfaceLevel> source)
	{
		skins.clear();
		for (SurfaceLevel surface : source)
			skins.add(new SurfaceLevel(surface));
	}

	/**
	 * The first surface of that name, or null. Its stored index need not match its list position.
	 */
	public SurfaceLevel getNamedSurface(String surfaceName)
	{
		for (SurfaceLevel surface : skins)
		{
			if (surface.name.equals(surfaceName))
				return surface;
		}

		return null;
	}
	
	public int getSurfaceIndex(String surfaceName)
	{
		for (SurfaceLevel surface : skins)
		{
			// The first surface with a matching name wins; -1 means no surface matches.
			if (surface.name.equals(surfaceName))
				return surface.index;
		}
		
		return -1;
	}

	public String getModelName()
	{
		return modelName;
	}

	public void setModelName(String source)
	{
		modelName = source;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String source)
	{
		name = source;
	}

	@Override
	public int compareTo(Skin rhs)
	{
		// For ("ship", "red") against ("ship", "blue"), the model names tie and "red" sorts after
		// "blue", so the result is positive.
		int ret = modelName.compareTo(rhs.modelName);
		if (ret == 0)
			ret = name.compareTo(rhs.name);

		return ret;
	}
}
