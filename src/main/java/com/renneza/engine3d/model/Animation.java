/*
 * Holds an ordered list of frames and maps time since an AnimationState started to a frame index
 * stored in that state. It renders the state's current frame and exposes per-frame mesh faces,
 * vertices and anchor matrices.
 */
package com.renneza.engine3d.model;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class Animation {
	
	public static enum eState { STATE_STOPPED, STATE_RUNNING, STATE_STOPPING };
	
	private ArrayList<Frame> frames = new ArrayList<Frame>();
	/**
	 * Stays -1 until a frame is added; after that it is the frame count times 41.66, truncated.
	 */
	public long animationTime = -1;
	
	public Animation()
	{
	}
	
	public Frame getFrame(int index)
	{
		return frames.get(index);
	}

	public void addFrame(Frame source) {
		this.frames.add(source);
        // Animation time in ms, about 41.66 ms per frame
        this.animationTime = (long) ((frames.size()) * 41.66F);
	}
	
	/**
	 * Update the {@link AnimationState} with the current tick
	 */
	public void update(long tick, long lastTick, AnimationState state) {		
		// With 10 frames animationTime is 416. A state started 208 ticks ago gives 0.5, which is
		// frame 5, or 0.5 again when reversed.
		double percent = ((double)(tick - state.initialTick)) / (double)(animationTime);
		if (state.direction < 0) {
			percent = 1.0 - percent;
		}
		if (percent > 1.0){			
			percent = 1.0;
		}
		
		if (percent < 0.0){
			percent = 0.0;
		}
		
		// After clamping to [0, 1] the value is scaled to [0, size]. Exactly 1.0 would index one
		// past the end, which the check below pulls back to the last frame.
		percent*=frames.size();
		
		state.setCurrentFrame((int)(percent));
		
		// Quick fix for end-of-loop weirdness
		if (frames.size()==1)
		{
			state.setCurrentFrame(0);
		} else if((int)percent == frames.size()) {
			// Subtract one
			state.setCurrentFrame(frames.size() - 1);
		}
	}
	
	public void render(ModelState modelState) {
	    // Any failure, such as a current frame outside the list, is printed rather than thrown, so
	    // one bad render does not stop the caller.
	    try {
	        frames.get(modelState.getAnimationState().getCurrentFrame()).render(modelState);
	    } catch(Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Flattens every bone partition's face buffer in every surface of the frame's mesh into one
	 * list, in surface order.
	 */
	public ArrayList<ShortBuffer> getMeshSurfaces(int frame)
	{
		ArrayList<ShortBuffer> fullModel = new ArrayList<ShortBuffer>();
	    for(ArrayList<BonePartition> surface : frames.get(frame).getMesh().getGlSurfaces()) {
	        for(BonePartition partition : surface) {
	            fullModel.add(partition.glFaces);
	        }
	    }
	    return fullModel;
	}
	
	public FloatBuffer getMeshVertices(int frame) { return frames.get(frame).getMesh().getGlVerts(); }
	
	public float[] getAnchorMatrix(int frame, int anchor) { return frames.get(frame).getAnchorMatrix(anchor); }
}
