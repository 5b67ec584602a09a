/*
 * Reads a binary model asset under "Models/" into a new Model. The header is an int version, a UTF
 * name and an int animation type; the type selects FrameModelLoader or BoneModelLoader for the
 * rest of the stream. Static helpers read length-prefixed arrays into direct native-order NIO
 * buffers, and loadMesh composes them into a Mesh in a fixed field order. Failures are logged or
 * printed and then swallowed, so callers get back a possibly partly filled Model or Mesh rather
 * than an exception.
 */
package com.renneza.engine3d.model;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class ModelLoader
{
	public static final int	FRAME_ANIMATED	= 0;
	public static final int	BONE_ANIMATED	= 1;

	/**
	 * Replaced on each loadModel call and returned from it as well.
	 */
	public Model			model			= null;

	private int				curAnimation	= -1;
	private int				curFrame		= -1;

	/**
	 * Set from the header of the file most recently read.
	 */
	private int				fileVersion		= -1;

	public Model loadModel(AssetManager assets, String modelFileName)
	{
		model = new Model();

		String modelPath = "Models/" + modelFileName;

		Log.d("ModelLoader.loadModel", "Loading Model " + modelFileName);

		InputStream is = null;
		// If opening fails, is stays null; the first read below then throws, is caught, and a
		// Model with no name or data is returned.
		try
		{
			is = assets.open(modelPath);
		}
		catch (Exception e)
		{
			Log.e("[ModelLoader.loadModel]", "Could not open model file: " + modelPath, e);
		}
		
		DataInputStream dis = new DataInputStream(is);
		try
		{
			fileVersion = dis.readInt();
			Log.d("[ModelLoader.loadModel]", "File version: " + fileVersion);

			model.setName(dis.readUTF());

			int animationType = dis.readInt();
			// A type other than 0 or 1 matches no case, so only the name is set.
			switch (animationType)
			{
			case FRAME_ANIMATED:
				// Both branches accept only version 6 and above; the exception thrown here is
				// caught and logged below.
				if (fileVersion <= 5)
					throw new RuntimeException("Only v5+ of the model files are supported: " + modelFileName);

				// DataInputStream does not buffer, so the new wrapper made in loadFrameAnimation
				// reads on from just after the header.
				loadFrameAnimation(is, model);

				break;
			case BONE_ANIMATED:
				if (fileVersion < 6)
					throw new RuntimeException("Only v6 of the model files are supported: " + modelFileName);

				loadBoneAnimation(dis, model);
				break;
			}
		}
		catch (Exception e)
		{
			Log.e("ModelLoader.loadModel]", "Could not parse model file: " + modelPath, e);
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (Exception e)
			{
				// The model is read; a failed close changes nothing in it.
			}
		}

		return model;
	}

	private void loadFrameAnimation(InputStream is, Model model)
	{
		try
		{
			FrameModelLoader frameModelLoader = new FrameModelLoader();
			DataInputStream dis = new DataInputStream(is);
			frameModelLoader.load(dis, model);
		}
		catch (Exception e)
		{
			// Printed rather than rethrown, so loadModel still returns the model.
			e.printStackTrace();
		}
	}

	private void loadBoneAnimation(DataInputStream dis, Model model)
	{
		try
		{
			BoneModelLoader boneModelLoader = new BoneModelLoader();
			boneModelLoader.load(dis, model);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stream order is vertex, uv and normal floats; a short bone flag; when it is set, bone
	 * indices, weights, bone names and anchor names; then tangent and binormal floats; an int
	 * surface count with each surface's name and partitions; and finally two three-float bounding
	 * corners.
	 */
	public Mesh loadMesh(DataInputStream dis)
	{
		Mesh mesh = new Mesh();

		try
		{
			FloatBuffer verts = readFloats(dis);
			FloatBuffer uvs = readFloats(dis);
			FloatBuffer normals = readFloats(dis);

			short bonesPresent = dis.readShort();

			FloatBuffer hostBones = null;
			FloatBuffer weights = null;

			// Any positive flag reads the bone block; zero or negative skips it and leaves
			// hostBones and weights null.
			if (bonesPresent > 0)
			{
				hostBones = readFloats(dis);
				weights = readFloats(dis);

				ArrayList<String> names = new ArrayList<String>();
				readUTFs(dis, names);
				for (int i = 0; i < names.size(); ++i)
				{
					mesh.getBoneIndexLookup().put(names.get(i), i);
				}

				// Anchor names here
				readUTFs(dis, names);
				for (int i = 0; i < names.size(); ++i)
				{
					mesh.getAnchorIndexLookup().put(names.get(i), i);
				}
			}

			FloatBuffer tangents = readFloats(dis);
			FloatBuffer binormals = readFloats(dis);

			ArrayList<ArrayList<BonePartition>> partitions = new ArrayList<ArrayList<BonePartition>>();
			ArrayList<String> surfaceNames = new ArrayList<String>();

			int count = dis.readInt();
			for (int i = 0; i < count; ++i)
			{
				String surfaceName = dis.readUTF();
				surfaceNames.add(surfaceName);

				int partitionCount = dis.readInt();
				ArrayList<BonePartition> parts = new ArrayList<BonePartition>();
				for (int j = 0; j < partitionCount; ++j)
				{
					BonePartition part = new BonePartition();

					// Each pair maps a global (host) bone index to its slot within this
					// partition.
					int hostCount = dis.readInt();
					for (int k = 0; k < hostCount; ++k)
					{
						// readShort sign-extends, so a stored 0xFFFF becomes -1.
						int hostIndex = dis.readShort();
						int partindex = dis.readShort();
						part.global2Local.put(hostIndex, partindex);
					}

					part.glFaces = readShorts(dis);

					parts.add(part);
				}

				partitions.add(parts);
			}
			
			// Java evaluates arguments left to right, so x, y and z are taken in stream order.
			mesh.getBoundsP1().set(dis.readFloat(), dis.readFloat(), dis.readFloat());
			mesh.getBoundsP2().set(dis.readFloat(), dis.readFloat(), dis.readFloat());

			// An exception on any earlier read skips this call, and the mesh is returned without
			// GL data.
			mesh.setGlData(verts, uvs, normals, partitions, hostBones, weights, tangents, binormals);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return mesh;
	}

	public static FloatBuffer readFloats(DataInputStream dis)
	{
		FloatBuffer ret = null;

		try
		{
			int capacity = dis.readInt();

			ByteBuffer bb = ByteBuffer.allocateDirect(4 * capacity);
			bb.order(ByteOrder.nativeOrder());
			((Buffer) bb).position(0);

			ret = bb.asFloatBuffer();

			for (int i = 0; i < capacity; ++i)
				ret.put(dis.readFloat());

			((Buffer) ret).position(0);
		}
		catch (Exception e)
		{
			Log.e("ModelLoader.readFloats", e.toString(), e);
		}

		return ret;
	}

	public static ShortBuffer readShorts(DataInputStream dis)
	{
		ShortBuffer ret = null;

		try
		{
			int capacity = dis.readInt();

			ByteBuffer bb = ByteBuffer.allocateDirect(2 * capacity);
			bb.order(ByteOrder.nativeOrder());
			((Buffer) bb).position(0);

			ret = bb.asShortBuffer();

			for (int i = 0; i < capacity; ++i)
				ret.put(dis.readShort());

			((Buffer) ret).position(0);
		}
		catch (Exception e)
		{
			Log.e("ModelLoader.readShorts", e.toString(), e);
		}

		return ret;
	}

	public static ByteBuffer readBytes(DataInputStream dis)
	{
		ByteBuffer ret = null;

		try
		{
			int capacity = dis.readInt();

			ByteBuffer bb = ByteBuffer.allocateDirect(capacity);
			bb.order(ByteOrder.nativeOrder());
			((Buffer) bb).position(0);

			ret = bb;

			for (int i = 0; i < capacity; ++i)
				ret.put(dis.readByte());

			((Buffer) ret).position(0);
		}
		catch (Exception e)
		{
			Log.e("ModelLoader.readBytes", e.toString(), e);
		}

		return ret;
	}

	/**
	 * Replaces the list's contents with a count-prefixed run of UTF strings. If the count itself
	 * cannot be read, the list is left untouched; a failure later leaves the strings read so far.
	 */
	public static void readUTFs(DataInputStream dis, ArrayList<String> ret)
	{
		try
		{
			int count = dis.readInt();
			ret.clear();
			// A negative count makes this a no-op and the loop never runs, leaving the list empty.
			ret.ensureCapacity(count);

			for (int i = 0; i < count; ++i)
			{
				ret.add(dis.readUTF());
			}
		}
		catch (Exception e)
		{
			Log.e("[ModelLoader.readUTFs]", e.toString(), e);
		}
	}
}
