/*
 * Per-instance playback state for a shared Animation: current frame, run state, start tick and
 * direction. update passes this state to Animation.update, which writes currentFrame from the
 * elapsed time. start must set initialTick first for that frame to mean anything.
 */
package com.renneza.engine3d.model;

import com.renneza.engine3d.Updater;
import com.renneza.glutil.Point3df;

public class AnimationState implements Updater {
    
    private Animation animation = null;
    private int currentFrame = 0;
    public Animation.eState state = Animation.eState.STATE_STOPPED;
    public long initialTick = -1;
    /**
     * A negative value makes Animation.update play frames from last to first.
     */
    public int direction = 1;
    
    public AnimationState() {    
    }
    
    /**
     * Copies all fields; the Animation itself is shared, not duplicated.
     */
    public AnimationState(AnimationState source) {
        set(source);
    }
    
    public void setAnimation(Animation source){ animation = source; }
    public Animation getAnimation(){ return animation; }
    
    public int getCurrentFrame(){ return currentFrame; }
    public void setCurrentFrame(int source) { currentFrame = source; }
    
    public void set(AnimationState source) {
        animation = source.animation;
        currentFrame = source.currentFrame;
        state = source.state;
        initialTick = source.initialTick;
        direction = source.direction;
    }
    
    /**
     * Needs an animation set; there is no null check here or in update.
     */
    public long getAnimationLength() {
        return animation.animationTime;
    }
    
    @Override
    public void update(long tick, long lastTick) {
        animation.update(tick, lastTick, this);
    }
    
    public void start(long tick) {
        initialTick=tick;
        state = Animation.eState.STATE_RUNNING;
    }
    
    public void getBoundingPoints(Point3df min, Point3df max){
        // With no animation the bounds collapse to the origin. Otherwise they come from the mesh
        // of the current frame, so they change as the animation plays.
        if(animation == null) {
            min.set(0.0F, 0.0F, 0.0F);
            max.set(0.0F, 0.0F, 0.0F);
        } else {
            Frame frame = animation.getFrame(currentFrame);
            min.set(frame.getMesh().getBoundsP1());
            max.set(frame.getMesh().getBoundsP2());
        }
    }
}
