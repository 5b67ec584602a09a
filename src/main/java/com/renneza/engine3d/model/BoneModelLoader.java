/*
 * Reads a model from a stream as a base frame, then a count of animations. Each animation has an
 * int version, a UTF name and three shorts for bone, anchor and frame counts. Every frame holds
 * boneCount bone matrices followed by anchorCount anchor matrices, each read by readFloats. Any
 * exception is printed and stops reading, leaving the animations added so far on the model.
 */
package com.renneza.engine3d.model;

import android.util.Log;

import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Loads a model packed with animation bone matrix data for regular animations
 */
public class BoneModelLoader extends ModelLoader {
    public BoneModelLoader() {
    }

    public void load(DataInputStream dis, Model model) {
        // Load base frame data
        FrameModelLoader frameLoader = new FrameModelLoader();
        // The base frame must be read first: its data precedes the animation count in the stream,
        // and each frame below takes its mesh from model.findMesh(0, 0).
        frameLoader.loadFrame(model, dis, 0, 0);
        
        // Load animations
        try {
            // Find number of animations
            int animationCount = dis.readInt();
            Log.d("[BoneModelLoader]", "animationCount: " + animationCount);
            
            // Load each animation
            for(int i=0;i<animationCount;i++) {
                Animation animation = new Animation();
                
                // Read animation header info
                int animationVersion = dis.readInt();
                // The version is only logged; it does not change how the rest of the animation is
                // parsed.
                Log.d("[BoneModelLoader]", "animationVersion: " + animationVersion);
                String animationName = dis.readUTF();
                Log.d("[BoneModelLoader]", "animationName: " + animationName);
                short boneCount = dis.readShort();
                Log.d("[BoneModelLoader]", "boneCount: " + boneCount);
                short anchorCount = dis.readShort();
                Log.d("[BoneModelLoader]", "anchorCount: " + anchorCount);
                // Counts are signed shorts, so a value of zero or less reads no entries for that
                // loop.
                short frameCount = dis.readShort();
                Log.d("[BoneModelLoader]", "frameCount: " + frameCount);
                
                // Load each frame
                for(int j=0;j<frameCount;j++) {
                    ArrayList<FloatBuffer> bones = new ArrayList<FloatBuffer>();
                    ArrayList<float[]> anchors = new ArrayList<float[]>();
                    int k;
                    
                    // Load bone poses
                    for(k=0;k<boneCount;k++) {
                        bones.add(this.readFloats(dis));
                    }
                    
                    // Load anchor poses
                    for(k=0;k<anchorCount;k++) {
                        // Read anchor pose
                        FloatBuffer anchorMatrixSource = this.readFloats(dis);
                        
                        // Convert buffer to array
                        float[] anchorMatrix = new float[anchorMatrixSource.capacity()];
                        ((Buffer) anchorMatrixSource).position(0);
                        anchorMatrixSource.get(anchorMatrix);
                        
                        anchors.add(anchorMatrix);
                    }
                    
                    // Build frame
                    Frame frame = new Frame();
                    frame.bonePoses = bones;
                    frame.anchors = anchors;
                    // Every frame of every animation shares one mesh object; only bone poses and
                    // anchors differ per frame.
                    frame.setMesh(model.findMesh(0, 0));
                    // Each addFrame recomputes the animation's length from the new frame count.
                    animation.addFrame(frame); 
                }
                
                // Add animation to model
                model.addAnimation(animationName, animation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
