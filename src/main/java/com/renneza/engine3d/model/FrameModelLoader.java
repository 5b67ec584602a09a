/*
 * Reads an int animation count and, for each animation, an int frame count followed by one mesh
 * per frame through loadMesh. Each mesh is stored in the model under its animation and frame
 * index, and the new Frame takes the mesh that model.findMesh returns for that pair. The fields
 * curAnimation and curFrame are counters advanced during load, and the two-argument loadFrame
 * reads them. Any exception is printed and stops the load, leaving animations already added in the
 * model.
 */
package com.renneza.engine3d.model;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Uses frame data (only position) to represent an animation.
 * 
 */
public class FrameModelLoader extends ModelLoader
{
    private int curAnimation = -1;
    private int curFrame = -1;

    public void load(DataInputStream dis, Model model)
    {
        try
        {
            int animationCount = dis.readInt();

            curAnimation = 0;

            while (curAnimation < animationCount)
            {
                loadAnimation(model, dis);
                curAnimation++;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private Animation loadAnimation(Model model, DataInputStream dis)
            throws IOException
    {
        Animation animation = new Animation();

        int frameCount = dis.readInt();

        curFrame = 0;

        while (curFrame < frameCount)
        {
            Frame frame = loadFrame(model, dis);
            animation.addFrame(frame);
            curFrame++;
        }

        // The key is the animation's index as decimal text, so the third animation read
        // (curAnimation 2) is added as "2".
        model.addAnimation(String.valueOf(curAnimation), animation);

        return animation;
    }

    public Frame loadFrame(Model model, DataInputStream dis)
    {
        // Uses the loop counters as the mesh key; called outside load, these still hold the last
        // values load reached.
        return loadFrame(model, dis, curAnimation, curFrame);
    }

    public Frame loadFrame(Model model, DataInputStream dis, int currentAnimation,
            int currentFrame)
    {
        Frame frame = new Frame();

        Mesh mesh = loadMesh(dis);
        model.addMesh(currentAnimation, currentFrame, mesh);
        frame.setMesh(model.findMesh(currentAnimation, currentFrame));

        return frame;
    }
}
