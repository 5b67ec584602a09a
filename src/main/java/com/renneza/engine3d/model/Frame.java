package com.renneza.engine3d.model;

import android.opengl.GLES20;

import com.renneza.engine3d.Light;
import com.renneza.engine3d.entity.UvAnimation;
import com.renneza.glutil.GlUtil;
import com.renneza.glutil.MatrixGroup;
import com.renneza.glutil.MatrixStack;
import com.renneza.glutil.texture.CubeMap;
import com.renneza.glutil.texture.Texture;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each frame is a complete rendering of a model for one tick.
 * 
 */
public class Frame
{
    /**
     * Pre-computed uniform string to send to the GPU. To avoid the
     * "uBones[<number here>]" allocations each frame, use the ones stored in
     * this list.
     */
    private static String[] uBonesLookup =
    { "uBones[0]", "uBones[1]", "uBones[2]", "uBones[3]", "uBones[4]",
            "uBones[5]", "uBones[6]", "uBones[7]", "uBones[8]", "uBones[9]" };

    // The geometry data for this frame
    private Mesh mesh = null;

    /**
     * One 4x4 matrix per bone, looked up by the global bone indexes used as keys in each partition
     * mapping. When null, render sends no bone matrices.
     */
    ArrayList<FloatBuffer> bonePoses = null;

    // Anchor points for this model
    ArrayList<float[]> anchors = null;

    public Mesh getMesh()
    {
        return mesh;
    }

    public void setMesh(Mesh _mesh)
    {
        mesh = _mesh;
    }

    public Frame()
    {
    }

    public void clear()
    {
    }

    /**
     * Draws every surface of the mesh. Each surface may use its own program, and uniform values
     * belong to the program they were set on. So lights, matrices, material, UV offset and
     * textures are sent again for every surface. The skin must hold a SurfaceLevel for each mesh
     * surface index.
     */
    public void render(ModelState modelState)
    {
        Skin skin = modelState.getSkin();
        float[] matData = new float[Material.SHADER_STRIDE];
        // Six floats per light. The array is sized once from getLightCount(), while the loop below
        // fills it from getLights(). The two counts must agree, or the writes run past the array.
        float[] lightData = new float[modelState.getWorld().getLightCount() * Light.SHADER_STRIDE];

        // Get position of camera for world fx mapping
        float[] cameraPos = new float[3];

        // Move all of this into a setRenderData in mesh and call it during
        // render
        for (int surfaceIndex = 0; surfaceIndex < mesh.getSurfaceCount(); surfaceIndex++)
        {
            Skin.SurfaceLevel curSurface = null;
            if (skin != null)
            {
                curSurface = skin.getSkins().get(surfaceIndex);
            }

            // Toggle blending for alpha textures
            if (curSurface.alphaBlend)
            {
                // Standard alpha blending. The state is left as set when render returns.
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                        GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
            else
            {
                GLES20.glDisable(GLES20.GL_BLEND);
            }

            // Set the shader program and pointers for geometry
            int programHandle = modelState.getWorld().getShaderDB().find(curSurface.shaderName);
            GLES20.glUseProgram(programHandle);

            // Bind the mesh for render
            mesh.setGeometry(programHandle);

            // Lights: 6 floats per light
            int lightCounter = 0;
            ArrayList<Light> lights = modelState.getWorld().getLights();
            for (Light light : lights)
            {
                light.loadShaderArray(lightData, lightCounter);
                lightCounter += Light.SHADER_STRIDE;
            }

            // A location of -1 means the program declares no such uniform. The count sent is
            // floats, not lights: 3 lights send 18.
            int uLightLocation = GLES20.glGetUniformLocation(programHandle,
                    "uWorldLights");
            if (uLightLocation != -1)
            {
                GLES20.glUniform1fv(uLightLocation, lights.size()
                        * Light.SHADER_STRIDE, lightData, 0);
            }

            int uLightCountLoc = GLES20.glGetUniformLocation(programHandle,
                    "uLightCount");
            if (uLightCountLoc != -1)
            {
                GLES20.glUniform1i(uLightCountLoc, lights.size());
            }

            // Pass matrices to shader
            // M
            MatrixStack modelMat = MatrixGroup.get(MatrixGroup.MODEL);
            // V
            MatrixStack viewMat = MatrixGroup.get(MatrixGroup.VIEW);
            // P
            MatrixStack projection = MatrixGroup.get(MatrixGroup.PROJECTION);

            // These three locations are not checked. glUniform* ignores a location of -1, so a
            // program lacking one of the matrices still draws.
            int uniformHandle = GLES20.glGetUniformLocation(programHandle,
                    "uVMatrix");
            GLES20.glUniformMatrix4fv(uniformHandle, 1, false,
                    viewMat.getCurrent(), 0);

            uniformHandle = GLES20.glGetUniformLocation(programHandle,
                    "uMMatrix");
            GLES20.glUniformMatrix4fv(uniformHandle, 1, false,
                    modelMat.getCurrent(), 0);

            uniformHandle = GLES20.glGetUniformLocation(programHandle,
                    "uPMatrix");
            GLES20.glUniformMatrix4fv(uniformHandle, 1, false,
                    projection.getCurrent(), 0);

            Material material = skin.getSkins().get(surfaceIndex).material;
            // Fills matData[0..13]. The shader's uMaterial array must read them in the order
            // Material.loadShaderData writes them.
            material.loadShaderData(matData, 0);
            uniformHandle = GLES20.glGetUniformLocation(programHandle,
                    "uMaterial");
            if (uniformHandle != -1) // If the shader program doesn't have a
            // material uniform, skip the upload.
            {
                GLES20.glUniform1fv(uniformHandle, Material.SHADER_STRIDE,
                        matData, 0);
            }

            // Attempt to get UV animation offsets
            UvAnimation uvAnimation = modelState.getUvAnimation(surfaceIndex);
            // Offsets stay zero when the surface has no UV animation. This keeps a previous
            // surface's offset from lingering in a shared program.
            float uOffset = 0;
            float vOffset = 0;
            if (uvAnimation != null)
            {
                uOffset = uvAnimation.getCurrentOffset().x;
                vOffset = uvAnimation.getCurrentOffset().y;
            }
            uniformHandle = GLES20.glGetUniformLocation(programHandle,
                    "uUvOffset");
            if (uniformHandle != -1)
            {
                GLES20.glUniform2f(
                        GLES20.glGetUniformLocation(programHandle, "uUvOffset"),
                        uOffset, vOffset);
            }

            // Get camera position for world reflections
            modelState.getWorld().getCamera().getCurrentCenter().get(cameraPos);
            uniformHandle = GLES20.glGetUniformLocation(programHandle,
                    "cameraPosWorld");
            if (uniformHandle != -1)
            {
                GLES20.glUniform3fv(uniformHandle, 1, cameraPos, 0);
            }

            // Bind the skybox if it's being requested
            uniformHandle = GLES20.glGetUniformLocation(programHandle,
                    "environment");
            if (uniformHandle != -1)
            {
                // The cube map is bound to the unit right after the surface's 2D textures. With
                // two textures it goes on GL_TEXTURE2, and environment is set to 2.
                CubeMap cubeMap = modelState.getWorld().getTextureDB().findCubeMap(
                        "ENVIRONMENT");

                // TODO: fix these textures. Make sure that passing in textures
                // doesn't overwrite the environment texture slot.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0
                        + curSurface.textures.size());
                GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP,
                        cubeMap.glTexName);
                GLES20.glUniform1i(uniformHandle, curSurface.textures.size());
            }

            // Bind the textures for the surface
            for (int j = 0; j < curSurface.textures.size(); j++)
            {
                Skin.TextureLevel textureLevel = curSurface.textures.get(j);
                Texture texture = textureLevel.texture;
                // A texture held on the level is used as is. Otherwise it is looked up by name on
                // every render.
                if (texture == null)
                {// Texture is from database, pull it
                    texture = modelState.getWorld().getTextureDB().find(textureLevel.textureName);
                }
                // Set what slot the texture should be activated in.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + j);
                // Bind texture to active slot.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                        texture.glTextureData.glTexName);

                // Set texX to the right slot
                // This should be associated with the above. All into
                // one function.
                int mTextureUniformHandle = GLES20.glGetUniformLocation(
                        programHandle, "tex" + j);
                // Tell the handle which texture slot it's looking
                // for.
                // Need to ensure that is follows suggestion above
                // and only goes up to the limit of what the
                // hardware can support'
                // and share an GLES20.glUniform1i for the same
                // variable
                // tex2 should share tex2 from other models. The
                // same one may be used by
                // them all, but they will all need to bind it.
                GLES20.glUniform1i(mTextureUniformHandle, j);

                // UV scale
                // Multiply the UV coordinates by the scaler.
                int mUvScalerHandle = GLES20.glGetUniformLocation(
                        programHandle, "uUvScale");
                // Every texture writes the same uUvScale uniform, so the draw uses the scale of
                // the last texture in the list.
                GLES20.glUniform2fv(mUvScalerHandle, 1, textureLevel.uvScale, 0);
            }

            // Check for bone binds
            for (int partitionIndex = 0; partitionIndex < mesh.getPartitionCount(surfaceIndex); partitionIndex++)
            {
                ShortBuffer glFaces = mesh.getFaces(surfaceIndex,
                        partitionIndex);
                int glFacesIBO = mesh.getFacesIBO(surfaceIndex, partitionIndex);

                // Pass the linked bone matrices to the shader and enable the
                // appropriate attribute arrays.
                HashMap<Integer, Integer> global2Partitioned = mesh.getPartitionMapping(
                        surfaceIndex, partitionIndex);

                if (bonePoses != null)
                {

                    // Keys are global indexes into bonePoses. Values are the slot in this
                    // partition's uBones array.
                    for (Integer globalIndex : global2Partitioned.keySet())
                    {
                        // glUniformMatrix4fv reads from the buffer's current position, so the
                        // buffer is rewound to send the matrix from its first float.
                        FloatBuffer bone = bonePoses.get(globalIndex);
                        ((Buffer) bone).position(0);

                        String target = "uBones[0]";
                        try
                        {
                            // Only slots 0 to 9 have a string here. A higher slot throws and is
                            // caught below.
                            target = uBonesLookup[global2Partitioned.get(globalIndex)];
                        }
                        catch (Exception e)
                        {
                            // Indexes outside the lookup fall back to uBones[0]
                        }

                        int loc = GLES20.glGetUniformLocation(programHandle,
                                target);
                        GLES20.glUniformMatrix4fv(loc, 1, false, bone);

                    }

                }

                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, glFacesIBO);
                // The count is the number of 16-bit indices in the partition. Offset 0 is into the
                // bound element buffer, not a client-side pointer.
                GlUtil.glDrawElements(GLES20.GL_TRIANGLES, glFaces.capacity(),
                        GLES20.GL_UNSIGNED_SHORT, 0);
                // Leaves no element buffer bound for the next partition or for any later
                // client-side draw.
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            }
        }// end of surfaceIndex to render
    }

    /**
     * anchors starts null, so calling this before it is assigned throws NullPointerException.
     */
    public float[] getAnchorMatrix(int anchor)
    {
        return anchors.get(anchor);
    }

}
