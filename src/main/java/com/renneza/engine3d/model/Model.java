/*
 * Holds one model's meshes and animations in two name-keyed maps, with meshes stored either under
 * a free name or under an "animation-frame" key. Per-instance state is not kept here: render,
 * anchor and bounds queries take a ModelState and delegate to the Animation its AnimationState
 * holds, using that state's current frame. The cache, invalidate and release methods each pass the
 * same call on to every stored mesh.
 */
package com.renneza.engine3d.model;

import android.util.Log;

import com.renneza.glutil.MatrixGroup;
import com.renneza.glutil.Point3df;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Model
{

	/**
	 * Keyed by animation name; adding under an existing name replaces the earlier entry.
	 */
	private Map<String, Animation>	animations	= new HashMap<String, Animation>();
	/**
	 * Both addMesh overloads write here, so a string name such as "2-5" shares a key with
	 * animation 2, frame 5.
	 */
	private Map<String, Mesh>		meshes		= new HashMap<String, Mesh>();
	private String					name		= "";

	public String getName()
	{
		return name;
	}

	public void setName(String source)
	{
		name = source;
	}

	public void addMesh(String name, Mesh mesh)
	{
		meshes.put(name, mesh);
	}

	public void addMesh(int animation, int frame, Mesh mesh)
	{
		// Animation 2 and frame 5 give the key "2-5"; findMesh(int, int) must build it the same
		// way.
		meshes.put(String.valueOf(animation) + "-" + String.valueOf(frame), mesh);
	}

	public Mesh findMesh(String name)
	{
		return meshes.get(name);
	}

	public Mesh findMesh(int animation, int frame)
	{
		return meshes.get(String.valueOf(animation) + "-" + String.valueOf(frame));
	}

	public void addAnimation(String name, Animation animation)
	{
		animations.put(name, animation);
	}

	public void setupAnimation(String animation, AnimationState state, long tick)
	{
		// An unknown name passes null to the state before it is started at the given tick.
		state.setAnimation(animations.get(animation));
		state.start(tick);
	}

	public Animation getAnimation(String name)
	{
		Animation ret = animations.get(name);
		// Unknown names are logged at debug level and null is returned.
		if (ret == null)
			Log.d("[Model.getAnimation]", "Undefined animation: " + name);
		return ret;
	}

	public void render(ModelState modelState)
	{
		// matrix group 2 holds the world matrices
		MatrixGroup.get(MatrixGroup.MODEL).push();
		// The push/pop pair keeps any model transform the animation applies from reaching later
		// draws.
		modelState.getAnimationState().getAnimation().render(modelState);
		MatrixGroup.get(MatrixGroup.MODEL).pop();
	}

	public ArrayList<ShortBuffer> getMeshSurfaces(String animation, int frame)
	{
		Animation target = animations.get(animation);
		// Null when no animation has that name.
		return (target == null) ? null : target.getMeshSurfaces(frame);
	}

	public FloatBuffer getMeshVertices(String animation, int frame)
	{
		Animation target = animations.get(animation);
		return (target == null) ? null : target.getMeshVertices(frame);
	}

	public float[] getAnchorMatrix(ModelState modelState, int anchor)
	{
		AnimationState state = modelState.getAnimationState();
		// Null when the state has no animation; otherwise the state's current frame picks the
		// matrix.
		return (state.getAnimation() == null) ? null : getAnchorMatrix(state.getAnimation(), state.getCurrentFrame(), anchor);
	}

	public float[] getAnchorMatrix(String animation, int frame, int anchor)
	{
		return getAnchorMatrix(animations.get(animation), frame, anchor);
	}

	public float[] getAnchorMatrix(Animation animation, int frame, int anchor)
	{
		return animation.getAnchorMatrix(frame, anchor);
	}

	public int getAnchorIndex(String anchorName)
	{
		// Anchor names resolve against the mesh stored as animation 0, frame 0;
		// ModelLoader.loadMesh numbers anchors by their position in the file's anchor name list.
		return meshes.get("0-0").getAnchorIndexLookup().get(anchorName);
	}

	public void getBoundingPoints(ModelState modelState, Point3df min, Point3df max)
	{
		Animation animation = modelState.getAnimationState().getAnimation();

		// With no animation the box collapses to the origin.
		if (animation == null)
		{
			min.set(0, 0, 0);
			max.set(0, 0, 0);
		}
		else
		{
			Frame frame = animation.getFrame(modelState.getAnimationState().getCurrentFrame());
			// Corners are copied into the caller's points, so the caller keeps ownership of min
			// and max.
			min.set(frame.getMesh().getBoundsP1());
			max.set(frame.getMesh().getBoundsP2());
		}
	}

	/**
	 * Visits every stored mesh in HashMap order; the three methods below follow the same pattern.
	 */
	public void cacheMeshes()
	{
		for (Mesh mesh : meshes.values())
		{
			mesh.cacheGeometry();
		}
	}

	public void invalidateMeshes()
	{
		for (Mesh mesh : meshes.values())
		{
			mesh.invalidateGeometry();
		}
	}

	public void releaseGpu()
	{
		for (Mesh mesh : meshes.values())
		{
			mesh.releaseGpu();
		}
	}

	public void releaseSystem()
	{
		for (Mesh mesh : meshes.values())
		{
			mesh.releaseSystem();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		// A model "ship" with two meshes and animation "fly" gives "name: ship, mesh count: 2,
		// animation count: 1 animation names:[fly,]", trailing comma included.
		buffer.append(String.format("name: %s, mesh count: %d, animation count: %d", name, meshes.size(), animations.size()));

		buffer.append(" animation names:[");
		for (String animation : animations.keySet())
		{
			buffer.append(animation);
			buffer.append(",");
		}
		buffer.append("]");
		return buffer.toString();
	}
}
