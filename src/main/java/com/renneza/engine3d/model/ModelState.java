/*
 * Per-instance state for drawing a model: its AnimationState, its Skin, and one UvAnimation slot
 * per skin surface. update advances the animation state and then every non-null slot. Name-based
 * UV lookups resolve through the skin, so setSkin must come before them.
 */
package com.renneza.engine3d.model;

import com.renneza.engine3d.Updater;
import com.renneza.engine3d.WorldObject;
import com.renneza.engine3d.entity.UvAnimation;

import java.util.ArrayList;

public class ModelState extends WorldObject implements Updater
{
	private AnimationState		animationState	= new AnimationState();
	private Skin				skin			= null;
	private ArrayList<UvAnimation>	uvAnimations	= new ArrayList<UvAnimation>();

	public AnimationState getAnimationState()
	{
		return animationState;
	}

	public void setAnimationState(AnimationState source)
	{
		// Copies into the owned instance rather than keeping the caller's object.
		animationState.set(source);
	}

	public Skin getSkin()
	{
		return skin;
	}

	public void setSkin(Skin source)
	{
		skin = source;

		// Pads with null slots up to the surface count, keeping existing entries.
		uvAnimations.ensureCapacity(skin.getSkins().size());
		while (uvAnimations.size() < skin.getSkins().size())
			uvAnimations.add(null);

		// Trims from the end: 5 slots with 3 surfaces removes indices 4 then 3.
		for (int i = uvAnimations.size() - 1; uvAnimations.size() > skin.getSkins().size(); i--)
			uvAnimations.remove(i);
	}

	public ArrayList<UvAnimation> getUvAnimations()
	{
		return uvAnimations;
	}

	public void clearUvAnimation(int surfaceIndex)
	{
		// No range check here, unlike setUvAnimation; ArrayList.set throws for an index outside
		// the slots.
		uvAnimations.set(surfaceIndex, null);
	}

	public UvAnimation getUvAnimation(int surfaceIndex)
	{
		// Out-of-range indices, including -1 from an unknown name, give null.
		return (surfaceIndex < 0 || surfaceIndex >= uvAnimations.size()) ? null : uvAnimations.get(surfaceIndex);
	}

	public UvAnimation getUvAnimation(String surfaceName)
	{
		return getUvAnimation(skin.getSurfaceIndex(surfaceName));
	}

	public void setUvAnimation(int surfaceIndex, UvAnimation animation)
	{
		// Out-of-range indices are ignored without error.
		if (surfaceIndex >= 0 && surfaceIndex < uvAnimations.size())
			uvAnimations.set(surfaceIndex, animation);
	}

	public void setUvAnimation(String surfaceName, UvAnimation animation)
	{
		setUvAnimation(skin.getSurfaceIndex(surfaceName), animation);
	}
	
	@Override
	public void update(long tick, long lastTick)
	{
		animationState.update(tick, lastTick);
		
		for (UvAnimation uvAnimation : uvAnimations)
		{
			if (uvAnimation != null)
				uvAnimation.update(tick, lastTick);
		}
		
	}
}
