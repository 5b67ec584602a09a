package com.renneza.engine3d.model;

import android.opengl.GLES20;

import com.renneza.glutil.GlUtil;
import com.renneza.glutil.Point3df;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Low level handling of model mesh data.
 * 
 */
public class Mesh
{
    // Size of a float in bits
    private static final int FLOAT_SIZE = 32;

    // -------------------------------------------------------
    // VBO storage
    // -------------------------------------------------------
    // VBOs that contain the geometry data
    private int[] vbo = new int[1];
    /**
     * True once cacheGeometry has uploaded the vertex and index buffers. releaseGpu and
     * invalidateGeometry reset it.
     */
    private boolean isBuffered = false;
    /**
     * Set by setGlData. It decides whether bone attributes are interleaved and bound.
     */
    private boolean usingBones;

    // Raw position data
    private FloatBuffer glVerts = null;

    // Interleaved buffer we will use for buffering data
    private ByteBuffer finalBuffer = null;
    // -------------------------------------------------------

    // -------------------------------------------------------
    // Pointers
    // -------------------------------------------------------
    // Those offsets that will be later used to set pointers
    private int[] pointerOffsets = new int[8];

    // -------------------------------------------------------
    // Surface arrays
    // -------------------------------------------------------
    // Vertex indexes
    private ArrayList<ArrayList<BonePartition>> glSurfaces = new ArrayList<ArrayList<BonePartition>>();
    /**
     * One int[] per surface, holding an index buffer name for each partition. It stays null until
     * cacheGeometry runs.
     */
    private Vector<int[]> surfaceIndexes = null;
    // -------------------------------------------------------

    // -------------------------------------------------------
    // Bone indexes
    // -------------------------------------------------------
    // Bone indexes - use string name to lookup animation index
    // TODO Some other place should have a model data.
    private HashMap<String, Integer> boneIndexLookup = new HashMap<String, Integer>();

    // Anchor index position lookups
    private HashMap<String, Integer> anchorIndexLookup = new HashMap<String, Integer>();
    // -------------------------------------------------------

    // Points of collision boundaries
    private Point3df boundsP1 = new Point3df();
    private Point3df boundsP2 = new Point3df();

    // ---------------------------------------------------------
    // Indexes to entries in data for ever vertex.
    // ------------------------------------------
    // Offsets in the interleaved buffer to each element we need
    private static final int COORDS = 0;
    private static final int UVS = 1;
    private static final int NORMALS = 2;
    private static final int BONEINDICES = 3;
    private static final int BONEWEIGHTS = 4;
    private static final int TANGENTS = 5;
    private static final int BITANGENTS = 6;
    /**
     * An index into pointerOffsets, not a size. pointerOffsets[STRIDE] holds the bytes per vertex:
     * 88 with bones, 56 without.
     */
    private static final int STRIDE = 7;
    // ---------------------------------------------------------

    public FloatBuffer getGlVerts()
    {
        return glVerts;
    }

    public ArrayList<ArrayList<BonePartition>> getGlSurfaces()
    {
        return glSurfaces;
    }

    public Point3df getBoundsP1()
    {
        return boundsP1;
    }

    public void setBoundsP1(Point3df source)
    {
        boundsP1 = source;
    }

    public Point3df getBoundsP2()
    {
        return boundsP2;
    }

    public void setBoundsP2(Point3df source)
    {
        boundsP2 = source;
    }

    public HashMap<String, Integer> getBoneIndexLookup()
    {
        return boneIndexLookup;
    }

    public HashMap<String, Integer> getAnchorIndexLookup()
    {
        return anchorIndexLookup;
    }

    /**
     * Buffer.clear() only resets position and limit. The data and the direct allocation remain.
     * Calls go through Buffer so they bind to Buffer's own methods, which exist on every runtime.
     */
    public void clear()
    {
        ((Buffer) glVerts).clear();
        glSurfaces.clear();
        ((Buffer) finalBuffer).clear();
    }

    /**
     * Sets up the mesh data, but doesn't buffer the geometry onto the GPU yet.
     * Handles interleaving buffers.
     * 
     * @param _glVerts
     *            vertex points data
     * @param _glUvs
     *            uv coordinates on the object
     * @param _glNormals
     *            normals for each face vertex. This is NOT computed.
     * @param _glSurfaces
     *            indices of each face
     * @param _boneIndexes
     *            the bone indexes, or null if the mesh has no bones
     * @param _boneWeights
     *            the bone weights
     * @param tangents
     *            the tangents of each vertex
     * @param bitangents
     *            the bitangents of each vertex
     */
    public void setGlData(FloatBuffer _glVerts, FloatBuffer _glUvs,
            FloatBuffer _glNormals, ArrayList<ArrayList<BonePartition>> _glSurfaces, // The
            // list
            // of
            // surfaces.
            // Does
            // not
            // include
            // bones.
            FloatBuffer _boneIndexes, FloatBuffer _boneWeights,
            FloatBuffer tangents, FloatBuffer bitangents)
    {
        // Preparation of pointers here, before writing.
        int interleavedSize;

        // All input buffers must be positioned at 0. Each must hold, per vertex (vertex count =
        // _glVerts.capacity() / 3): 2 UV, 3 normal, 4 bone index, 4 weight, 3 tangent and 3
        // bitangent floats. Relative get() leaves each input at its end. _boneWeights is needed
        // whenever _boneIndexes is given. Tangents and bitangents are always needed.
        glVerts = _glVerts;

        if (_boneIndexes != null)
        {
            usingBones = true;
            // Coords + UVs + Normals + BoneIndex + BoneWeight + Tangents +
            // BiTangent size in bytes
            interleavedSize = _glVerts.capacity() * FLOAT_SIZE / 8
                    + _glUvs.capacity() * FLOAT_SIZE / 8
                    + _glNormals.capacity() * FLOAT_SIZE / 8
                    + _boneIndexes.capacity() * FLOAT_SIZE / 8
                    + _boneWeights.capacity() * FLOAT_SIZE / 8
                    + tangents.capacity() * FLOAT_SIZE / 8
                    + bitangents.capacity() * FLOAT_SIZE / 8;

            // Store where each segment starts.
            // Assuming vertexes come first, then UV + Normals + BoneIndex +
            // BoneWeight
            pointerOffsets[COORDS] = 0;
            // Byte offsets within one vertex with bones: position 0, UV 12, normal 20, bone index
            // 32, weight 48, tangent 64, bitangent 76, stride 88.
            pointerOffsets[UVS] = pointerOffsets[COORDS] + 3 * FLOAT_SIZE / 8; // 3
            // points
            // per
            // vertex
            pointerOffsets[NORMALS] = pointerOffsets[UVS] + 2 * FLOAT_SIZE / 8; // 2
            // floats
            // for
            // UV
            // coordinates
            pointerOffsets[BONEINDICES] = pointerOffsets[NORMALS] + 3 * FLOAT_SIZE / 8; // 3
            // element
            // stride
            pointerOffsets[BONEWEIGHTS] = pointerOffsets[BONEINDICES] + 4 * FLOAT_SIZE / 8; // 4
            // element
            // stride
            pointerOffsets[TANGENTS] = pointerOffsets[BONEWEIGHTS] + 4 * FLOAT_SIZE / 8; // 4
            // element
            // stride
            pointerOffsets[BITANGENTS] = pointerOffsets[TANGENTS] + 3 * FLOAT_SIZE / 8; // 3
            // element
            // stride

            // Stride. Total number of bytes for all structures.
            pointerOffsets[STRIDE] = pointerOffsets[BITANGENTS] + 3 * FLOAT_SIZE / 8; // 3
            // element
            // stride

        }
        else
        {
            // Without bones, slots 3 and 4 are neither written nor bound. Offsets: position 0, UV
            // 12, normal 20, tangent 32, bitangent 44, stride 56.
            usingBones = false;
            // Size for coords + UVs + Normals + Tangents + BiTangent in bytes
            interleavedSize = _glVerts.capacity() * FLOAT_SIZE / 8
                    + _glUvs.capacity() * FLOAT_SIZE / 8
                    + _glNormals.capacity() * FLOAT_SIZE / 8
                    + tangents.capacity() * FLOAT_SIZE / 8
                    + bitangents.capacity() * FLOAT_SIZE / 8;

            // Store where each segment starts.
            // Assuming vertexes come first, then UV + Normals
            pointerOffsets[COORDS] = 0; // Data starts at the beginning of this
            // array.
            pointerOffsets[UVS] = pointerOffsets[COORDS] + 3 * FLOAT_SIZE / 8; // 3
            // points
            // per
            // vertex
            pointerOffsets[NORMALS] = pointerOffsets[UVS] + 2 * FLOAT_SIZE / 8; // 2
            // floats
            // for
            // UV
            // coordinates
            pointerOffsets[TANGENTS] = pointerOffsets[NORMALS] + 3 * FLOAT_SIZE / 8; // 3
            // element
            // stride
            pointerOffsets[BITANGENTS] = pointerOffsets[TANGENTS] + 3 * FLOAT_SIZE / 8; // 3
            // element
            // stride

            // Stride. Total number of bytes for all structures.
            pointerOffsets[STRIDE] = pointerOffsets[BITANGENTS] + 3 * FLOAT_SIZE / 8; // 3
            // element
            // stride
        }

        // Size of the interleaved data in bytes
        ByteBuffer bb = ByteBuffer.allocateDirect(
                interleavedSize);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());

        // Set the ByteBuffer to our final buffer
        // Set to "position 0" for reading first
        ((Buffer) bb).position(0);

        // Direct and in native order, as the GL bindings read it in place. When the counts match,
        // its size is vertex count times stride: 100 vertices with bones take 8800 bytes.
        finalBuffer = bb;

        // Interleave in different data
        for (int x = 0; x < _glVerts.capacity() / 3; x++)
        {// Floats are stored in 3s
            // Vertexes = 3
            finalBuffer.putFloat(_glVerts.get());
            finalBuffer.putFloat(_glVerts.get());
            finalBuffer.putFloat(_glVerts.get());

            // UVs = 2
            finalBuffer.putFloat(_glUvs.get());
            finalBuffer.putFloat(_glUvs.get());

            // Normals = 3
            finalBuffer.putFloat(_glNormals.get());
            finalBuffer.putFloat(_glNormals.get());
            finalBuffer.putFloat(_glNormals.get());

            // If using bones, interleave those.
            if (usingBones)
            {
                // Bone indexes = 4
                for (int i = 0; i < 4; i++)
                {
                    // Bone indices are written as floats because GLES 2.0 vertex attributes are
                    // floating point only.
                    finalBuffer.putFloat(_boneIndexes.get());
                }

                // Bone weights = 4
                for (int i = 0; i < 4; i++)
                {
                    finalBuffer.putFloat(_boneWeights.get());
                }
            }

            // Tangents = 3
            finalBuffer.putFloat(tangents.get());
            finalBuffer.putFloat(tangents.get());
            finalBuffer.putFloat(tangents.get());

            // Bitangents = 3
            finalBuffer.putFloat(bitangents.get());
            finalBuffer.putFloat(bitangents.get());
            finalBuffer.putFloat(bitangents.get());
        }

        // Go back to first index for read
        ((Buffer) finalBuffer).flip();

        // Assign surfaces
        glSurfaces = _glSurfaces;

        return;
    }

    public int getSurfaceCount()
    {
        return glSurfaces.size();
    }

    public int getPartitionCount(int surfaceIndex)
    {
        return glSurfaces.get(surfaceIndex).size();
    }

    public ShortBuffer getFaces(int surfaceIndex, int partitionIndex)
    {
        return glSurfaces.get(surfaceIndex).get(partitionIndex).glFaces;
    }

    public int getFacesIBO(int surfaceIndex, int partitionIndex)
    {
        // Valid only after cacheGeometry, since surfaceIndexes is null before it.
        return surfaceIndexes.get(surfaceIndex)[partitionIndex];
    }

    public HashMap<Integer, Integer> getPartitionMapping(int surfaceIndex,
            int partitionIndex)
    {
        return glSurfaces.get(surfaceIndex).get(partitionIndex).global2Local;
    }

    public void cacheGeometry()
    {
        // Deleting first means a repeat call frees the old buffers before uploading again. After
        // invalidateGeometry, vbo[0] is 0, so nothing is deleted and new names are created.
        releaseGpu();
        if (!isBuffered)
        {

            // ---------------------------------
            // Interleaved buffer
            // ---------------------------------
            ((Buffer) finalBuffer).position(0);
            // Create buffer on GPU
            GLES20.glGenBuffers(1, vbo, 0);
            // Bind vertex and UV data to buffer
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
            // Buffer data for vertexes
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, finalBuffer.capacity(),
                    finalBuffer, GLES20.GL_STATIC_DRAW);
            ((Buffer) finalBuffer).position(0);

            // ---------------------------------
            // Indices in VBO
            // ---------------------------------
            // Prepare to buffer index buffers
            surfaceIndexes = new Vector<int[]>();

            for (int i = 0; i < glSurfaces.size(); i++)
            {// Each i in glSurfaces is a surface
                // Create index array to store
                surfaceIndexes.add(new int[glSurfaces.get(i).size()]);

                // Create array of buffers in GL
                GLES20.glGenBuffers(glSurfaces.get(i).size(),
                        surfaceIndexes.get(i), 0);

                // Buffer the object faces for each vertex partition.
                for (int j = 0; j < glSurfaces.get(i).size(); j++)
                {// Each j is the j'th partition of surface i

                    // Bind the element array buffer for partition j
                    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                            surfaceIndexes.get(i)[j]);

                    // Buffer faces (16-bit shorts)
                    ((Buffer) glSurfaces.get(i).get(j).glFaces).position(0);
                    // Size in bytes is 2 per 16-bit index: 300 indices take 600 bytes. Indices are
                    // unsigned shorts, so a partition can address at most 65536 vertices.
                    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                            glSurfaces.get(i).get(j).glFaces.capacity()
                                    * Short.SIZE / 8,
                            glSurfaces.get(i).get(j).glFaces,
                            GLES20.GL_STATIC_DRAW);
                }
            }

            // Unbind buffer
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            // Unbinding here keeps later buffer calls elsewhere from writing into these buffers.
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

            // Set that geometry is now buffered
            isBuffered = true;
        }
    }

    /**
     * Zeroes the GL names without calling glDeleteBuffers, so no buffer is freed here. The next
     * cacheGeometry creates new ones. releaseGpu is the path that deletes them.
     */
    public void invalidateGeometry()
    {
        isBuffered = false;
        for (int i = 0; i < vbo.length; i++)
        {
            vbo[i] = 0;
        }
        if (surfaceIndexes != null)
        {
            for (int i = 0; i < surfaceIndexes.size(); i++)
            {
                int[] indexes = surfaceIndexes.get(i);
                for (int j = 0; j < indexes.length; j++)
                {
                    indexes[j] = 0;
                }
            }
        }
    }

    /**
     * A vbo[0] of 0 is taken to mean nothing is uploaded. In that case the index buffers are
     * skipped as well.
     */
    public void releaseGpu()
    {
        // Delete this model from memory
        if (vbo.length == 0 || vbo[0] == 0)
        {
            return;
        }

        // Remove interleaved from GPU
        GLES20.glDeleteBuffers(1, vbo, 0);
        vbo[0] = 0;
        // ---------------------------------
        // Delete surface index VBOs
        // ---------------------------------
        if (surfaceIndexes != null)
        {
            for (int i = 0; i < surfaceIndexes.size(); i++)
            {// Each index in the model is a surface

                // Delete
                GLES20.glDeleteBuffers(surfaceIndexes.get(i).length,
                        surfaceIndexes.get(i), 0);
                for (int j = 0; j < surfaceIndexes.get(i).length; j++)
                {
                    surfaceIndexes.get(i)[j] = 0;
                }
            }
        }

        // Set that geometry is no longer buffered
        isBuffered = false;

        return;
    }

    /**
     * Resets position and limit only. The data is kept and the memory is not freed.
     */
    public void releaseSystem()
    {
        ((Buffer) glVerts).clear();
        ((Buffer) finalBuffer).clear();
    }

    /**
     * Binds this mesh's attributes for the given program from the interleaved VBO. It needs
     * cacheGeometry to have run. Each attribute pointer keeps the buffer that was bound when it
     * was set, so the unbind at the end does not detach them.
     */
    public void setGeometry(int programHandle)
    {
        // Bind vertex and UV data to buffer
        // Pass the buffer to the selected slot for render
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);

        // Use this to select the component within the VBO to
        // send this animation frame over for rendering.
        GlUtil.glVertexAttribPointer(
                GLES20.glGetAttribLocation(programHandle, "aPosition"), 3,
                GLES20.GL_FLOAT, false, pointerOffsets[STRIDE],
                pointerOffsets[COORDS]);
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(
                programHandle, "aPosition"));

        GlUtil.glVertexAttribPointer(
                GLES20.glGetAttribLocation(programHandle, "aUV"), 2,
                GLES20.GL_FLOAT, false, pointerOffsets[STRIDE],
                pointerOffsets[UVS]);
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(
                programHandle, "aUV"));

        GlUtil.glVertexAttribPointer(
                GLES20.glGetAttribLocation(programHandle, "aNormal"), 3,
                GLES20.GL_FLOAT, false, pointerOffsets[STRIDE],
                pointerOffsets[NORMALS]);
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(
                programHandle, "aNormal"));

        // Bone attributes are bound only when setGlData received bone indexes. Otherwise offsets 3
        // and 4 were never set.
        if (usingBones)
        {
            int loc = GLES20.glGetAttribLocation(programHandle, "aBoneIndex");
            GlUtil.glVertexAttribPointer(loc, 4,
                    GLES20.GL_FLOAT, false, pointerOffsets[STRIDE],
                    pointerOffsets[BONEINDICES]);
            GLES20.glEnableVertexAttribArray(loc);

            loc = GLES20.glGetAttribLocation(programHandle, "aBoneWeight");
            GlUtil.glVertexAttribPointer(loc, 4,
                    GLES20.GL_FLOAT, false, pointerOffsets[STRIDE],
                    pointerOffsets[BONEWEIGHTS]);
            GLES20.glEnableVertexAttribArray(loc);
        }

        // setup tangent attribute binds
        GlUtil.glVertexAttribPointer(
                GLES20.glGetAttribLocation(programHandle, "aTangent"), 3,
                GLES20.GL_FLOAT, false, pointerOffsets[STRIDE],
                pointerOffsets[TANGENTS]);
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(
                programHandle, "aTangent"));

        // setup bitangent attribute binds
        GlUtil.glVertexAttribPointer(GLES20.glGetAttribLocation(programHandle,
                "aBitangent"), 3, GLES20.GL_FLOAT, false,
                pointerOffsets[STRIDE], pointerOffsets[BITANGENTS]);
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(
                programHandle, "aBitangent"));

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Same blend toggle as Frame.render, but without glBlendFunc, so whatever blend function is
     * current applies.
     */
    public void setRenderData(int programHandle, int surfaceIndex,
            int partitionIndex, Skin skin)
    {
        Skin.SurfaceLevel curSurface = null;
        if (skin != null)
        {
            curSurface = skin.getSkins().get(surfaceIndex);
        }

        // Toggle blending for alpha textures; without a skin there is none
        if (curSurface != null && curSurface.alphaBlend)
        {
            GLES20.glEnable(GLES20.GL_BLEND);
        }
        else
        {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    // Read floats to check them
    private void examineBuffer(ByteBuffer buffer, int floatCount)
    {
        // Each getFloat advances the buffer's position by 4 bytes, so the buffer is left floatCount
        // * 4 bytes further on.
        for (int i = 0; i < floatCount; i++)
        {
            float attempt = buffer.getFloat();
            attempt += attempt;
        }

        return;
    }

}
