/*
 * Plays an idle animation a jittered number of times, then one bored animation picked at random by
 * weight, then returns to idle. Both constructors register this object as a listener on its
 * behaviors, so all sequencing happens in notify when a behavior reports DONE. Idle endings count
 * up toward currentRepeatCount; reaching it draws a new count and hands off to playBored. Each
 * restart begins at the previous behavior's end tick unless more than one duration has passed
 * since then. In that case it begins at the current tick.
 */
package com.renneza.engine3d.entity.ai;

import android.util.Log;

import com.renneza.engine3d.entity.AnimationBehavior;
import com.renneza.engine3d.entity.Behavior;
import com.renneza.engine3d.entity.BehaviorEvent;

import java.util.LinkedList;
import java.util.List;

public class IdleIntelligence extends Intelligence {

    /**
     * The no-argument constructor uses this single name as the idle animation and has no bored
     * behaviors, so it only ever loops idle.
     */
    public static final String[] _DEFAULT_FRAME_ANIMATION = {"0"};

    /**
     * The weight is what the caller gives; after normalizeWeights it holds a running total in
     * 0..1, not the share of one entry.
     */
    public static class BehaviorDistribution {
        public String name;
        public float weight;
        
        public BehaviorDistribution(String _name, float _weight) {
            name = _name;
            weight = _weight;
        }
    }
    
    private String idleName;
    private List<BehaviorDistribution> boredDist;
    private int repeatCount = 1;
    private int repeatJitter = 0;
    private int currentCount = 0;
    /**
     * Starts at 1, so the first idle loop plays once before the first bored pick; only later
     * counts use repeatCount and repeatJitter.
     */
    private int currentRepeatCount = 1;
    
    public IdleIntelligence() {
        super(_DEFAULT_FRAME_ANIMATION);
        
        idleName = _DEFAULT_FRAME_ANIMATION[0];
        
        Behavior idleBehavior = behaviors.get(idleName);
        idleBehavior.setActive(true);
        idleBehavior.addBehaviorListener(this);
        
        boredDist = new LinkedList<BehaviorDistribution>();
    }
    
    /**
     * This constructor calls no super constructor with names, so the map starts empty and holds
     * only the idle and bored behaviors added here. The caller's list objects are changed in place
     * by normalization.
     */
    public IdleIntelligence(String _idleName, int _repeatCount, int _repeatJitter, List<BehaviorDistribution> boredNames) {
        boredDist = boredNames;

        // Normalize weights
        normalizeWeights(boredDist);
        
        // Copy parameters
        idleName = _idleName;
        repeatCount = _repeatCount;
        repeatJitter = _repeatJitter;
        
        // Setup idle
        Behavior behavior = new AnimationBehavior(this.idleName);
        addBehavior(this.idleName, behavior);
        behavior.setActive(true);
        behavior.addBehaviorListener(this);
        
        // Setup bored behaviors
        for(BehaviorDistribution dist : boredNames) {
            Behavior distBehavior = new AnimationBehavior(dist.name);
            addBehavior(dist.name, distBehavior);
            distBehavior.addBehaviorListener(this);
        }
    }

    /**
     * Turns weights into a cumulative table for playBored. With weights 1 and 3 the total is 4,
     * giving 0.25 and 0.75, then stacked to 0.25 and 1.0.
     */
    private void normalizeWeights(List<BehaviorDistribution> boredDist) {
        // Normalize weights: find total
        float totalWeight = 0.0f;
        for(BehaviorDistribution dist : boredDist) {
            totalWeight += dist.weight;
        }
        
        // Normalize weights: divide by total
        if(Math.abs(totalWeight) < 0.0001) {
            // Assign even weights
            for(BehaviorDistribution dist : boredDist) {
                // A total near zero would make division blow up or flip signs, so each entry gets
                // 1/n instead; three entries give 0.333 each before stacking.
                dist.weight = 1.0f/(float)boredDist.size();
            }
        } else {
            // Divide weights by total
            for(BehaviorDistribution dist : boredDist) {
                dist.weight /= totalWeight;
            }
        }
        
        // Normalize weights: stack distribution
        for(int i=1;i<boredDist.size();i++) {
            BehaviorDistribution distribution = boredDist.get(i);
            distribution.weight += boredDist.get(i - 1).weight;
        }
    }

    @Override
    public void notify(BehaviorEvent event) {
        // Code 1: behavior ended
        if(event.getCode() == BehaviorEvent.DONE) {
            
            // Get end tick from event
            long endTick = event.getBehavior().getEndTick();
            
            // Handle different behavior types
            if(event.getBehavior() == behaviors.get(idleName)) {
                // Idle ended, see how many repeat left
                currentCount++;
                // The count resets before the new repeat count is drawn, so the next idle cycle
                // counts from zero against the fresh target.
                if(currentCount >= currentRepeatCount) {
                    // No more repeats, get bored
                    currentCount = 0;
                    updateRepeatCount();
                    playBored(endTick);
                } else {
                    // More repeats
                    Behavior idleBehavior = behaviors.get(idleName);
                    // Restarting at the old end tick keeps timing continuous across loops. With a
                    // duration of 500 and an end tick 200 behind now, the loop starts 200 into its
                    // run. At 600 behind it starts from now.
                    idleBehavior.setLogStartTick(false);
                    idleBehavior.setActive(true);
                    
                    // Start from our specified tick, t_a
                    if(getTick() - endTick > idleBehavior.getDuration()) {
                        endTick = getTick();
                    }
                    idleBehavior.setStart(endTick);
                }
            } else {
                // It was a bored behavior, restart idle
                Behavior idleBehavior = behaviors.get(idleName);
                idleBehavior.setLogStartTick(false);
                idleBehavior.setActive(true);

                // Start from our specified tick, t_a
                if(getTick() - endTick > idleBehavior.getDuration()) {
                    endTick = getTick();
                }
                idleBehavior.setStart(endTick);
            }
            
            // Restart the behavior!
            update(getTick(), getLastTick());
        }
    }
    
    private void updateRepeatCount() {
        // Math.random() minus 0.5 lies in [-0.5, 0.5). Scaled by twice the jitter it lies in
        // [-jitter, jitter). The cast truncates toward zero, so with repeatCount 3 and jitter 2
        // the result is 2, 3 or 4. It is 1 only if Math.random returns exactly 0.
        double random = Math.random() - 0.5;
        int jitterRange = repeatJitter*2;
        random *= jitterRange;
        currentRepeatCount = repeatCount + (int)(random);
        Log.d("[IdleIntelligence.updateRepeatCount]", String.format("currentRepeatCount %d, random %f", currentRepeatCount, random));
    }

    private void playBored(long startTick) {
        if(!boredDist.isEmpty()) {
            // Play a bored behavior
            double rand = Math.random();
            // Picks the first entry whose running total reaches rand. With totals 0.25 and 1.0, a
            // rand of 0.6 picks the second entry.
            for(BehaviorDistribution dist : boredDist) {
                if(rand <= dist.weight) {
                    // Activate this behavior
                    Behavior behavior = behaviors.get(dist.name);
                    behavior.setActive(true);
                    behavior.setLogStartTick(false);

                    // Start from our specified tick, t_a
                    if(getTick() - startTick > behavior.getDuration()) {
                        startTick = getTick();
                    }
                    behavior.setStart(startTick);
                    return;
                }
            }
        } else {
            // No bored behaviors, just play idle
            Behavior idleBehavior = behaviors.get(idleName);
            idleBehavior.setLogStartTick(false);
            idleBehavior.setActive(true);
            
            // Start from our specified tick, t_a
            if(getTick() - startTick > idleBehavior.getDuration()) {
                startTick = getTick();
            }
            idleBehavior.setStart(startTick);
        }
    }
}
