/*
 * Draws a rectangle of the given pixel size with a named shader, built from one unit quad mesh
 * that all instances share. update() measures the object's age in milliseconds from its first
 * tick, optionally wrapped by agePeriod, and render() passes that age to the shader as uTime in
 * seconds together with matrices, sizes, textures and any float or vec3 uniforms set in the maps.
 * Shader variable changes are not applied directly but queued as Runnables in glThreadCommands, so
 * they take effect only once some caller runs them. update() should run before render(), or uTime
 * starts at -0.001.
 */
package com.renneza.engine3d;

import android.opengl.GLES20;

import com.renneza.glutil.MatrixGroup;
import com.renneza.glutil.MatrixStack;
import com.renneza.glutil.Point2Di;
import com.renneza.glutil.Point3df;
import com.renneza.glutil.texture.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Filter2D extends WorldObject {
	private int shaderId = 0;
	private String	shaderName = "";
	
	private ArrayList<Texture> textures = new ArrayList<Texture>();
	
	private boolean alphaBlend = false;
	private int sourceBlendFactor = GLES20.GL_SRC_ALPHA;
	private int destBlendFactor   = GLES20.GL_ONE_MINUS_SRC_ALPHA;
	private boolean depthTest  = false; 

	private long firstUpdateTick = -1; 	// This is set the first time this entity is updated so we can properly track the age of the entity.
	private long objectAge 	= -1;		// How 'old' this entity is in milliseconds since it was first updated.
	/**
	 * Zero or less turns wrapping off; with 12566, an age of 13000 ms is sent as 434 ms, so uTime
	 * becomes 0.434.
	 */
	private long agePeriod 	= 12566; // If set then (objectAge % agePeriod) will be passed into the shader as the age of the object.
	

	private HashMap<String, Float> 	floatUniforms 	= new HashMap<String, Float>();
	private HashMap<String, float[]> vec3fUniforms 	= new HashMap<String, float[]>();
	
	private LinkedList<Runnable> glThreadCommands = new LinkedList<Runnable>();
	

	/**
	 * Static, so every Filter2D draws the same buffers; render() moves the verts position, so two
	 * filters must not render at the same time.
	 */
	private static ByteBuffer verts = null;
	private static ShortBuffer tris = null;
	
	/**
	 * Each vertex is 8 floats (32 bytes): position xyz at byte 0, uv at byte 12, then a normal at
	 * byte 20 that render() never binds.
	 */
	private static int COORD_OFFSET = 0;
	private static int UV_OFFSET = 12;
	private static int NORMAL_OFFSET = 20;
	private static int STRIDE = 32;
	
	// Initialize our unit quad mesh on class load
	static {
		// Four vertices of 32 bytes each; a direct buffer in native order is what
		// glVertexAttribPointer reads from.
		verts	= ByteBuffer.allocateDirect(4*STRIDE);
		verts.order(ByteOrder.nativeOrder());
		
		tris	= ShortBuffer.allocate(3*2);

		float[] vals = 	{
				+0.5f, -0.5f, 0.0f,		1.0f, 0.0f, 0.0f, 0.0f,     1.0f,
				-0.5f, -0.5f,  0.0f,    0.0f, 0.0f, 0.0f, 0.0f,     1.0f,
				+0.5f, +0.5f, 0.0f,     1.0f, 1.0f, 0.0f, 0.0f,     1.0f,
		
				-0.5f,  0.5f, 	0.0f,   0.0f, 1.0f, 0.0f, 0.0f,     1.0f,
		};
		for(int i=0; i<vals.length; i++) {
			verts.putFloat(vals[i]);
		}
		// Two triangles, (1,0,2) and (3,1,2), share the edge between vertices 1 and 2 and together
		// cover the square from -0.5 to +0.5.
		short[] iVals = { 1, 0, 2, 3, 1, 2 }; 
		for(int i=0; i<iVals.length; i++) {
			tris.put(iVals[i]);
		}
		
		((Buffer) verts).position(0);
		((Buffer) tris).position(0);
	}
	
	public Filter2D (String _shaderName) {
		shaderName = _shaderName;
	}
	
	public ArrayList<Texture> getTextures() {
		return textures;
	}

	public boolean getAlphaBlend() {
		return alphaBlend;
	}

	public void setAlphaBlend(boolean source) {
		alphaBlend = source;
	}


	public int getSourceBlendFactor() {
		return sourceBlendFactor;
	}

	public  void setSourceBlendFactor(int source) {
		sourceBlendFactor = source;
	}

	public  int getDestBlendFactor() {
		return destBlendFactor;
	}

	public  void setDestBlendFactor(int source) {
		destBlendFactor = source;
	}
	

	public boolean getDepthTest() {
		return depthTest;
	}
	public void setDepthTest(boolean source) {
		depthTest = source;
	}

	public  long getAgePeriod() {
		return agePeriod;
	}

	public  void setAgePeriod(long source) {
		agePeriod = source;
	}

	public  void disableAgePeriod() {
		agePeriod = 0;
	}
	
	public  HashMap<String, Float> getFloatUniforms() {
		return floatUniforms;
	}

	public HashMap<String, float[]> getVec3Uniforms() {
		return vec3fUniforms;
	}
	
	public LinkedList<Runnable> getGlThreadCommands() {
		return glThreadCommands;
	}
	
	public void update(long tick, long lastTick)
	{
		// -1 marks "never updated", so the first tick seen becomes age zero.
		if(firstUpdateTick == -1)  firstUpdateTick = tick;

		objectAge = tick - firstUpdateTick;
		
		if (agePeriod > 0) {
			objectAge = objectAge % agePeriod;
		}	
	}

	public void render(Point2Di dimension) {
		MatrixStack modelMat = MatrixGroup.get(MatrixGroup.MODEL);
		modelMat.push();
	    
		// Adds the white texture lazily, because getWorld() is needed; once added it stays, so
		// later textures go to slot 1 and up.
		if(textures.size() == 0) textures.add(getWorld().getTextureDB().find("white.png"));

		// Scale applies to the vertices first, then translate: x = -0.5 becomes -400 and then 0
		// for a width of 800, so the quad spans 0..width and 0..height.
		modelMat.translate(new Point3df(dimension.x/2, dimension.y/2, 0));
		modelMat.scale(new Point3df(dimension.x, dimension.y, 1));

		// Blend state is left as set here after drawing; the depth test is always enabled afterwards.
		if (alphaBlend) {
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(sourceBlendFactor, destBlendFactor); 
		}
		else GLES20.glDisable(GLES20.GL_BLEND);
		
		if(depthTest)
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		else
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);

		// Looked up by name on each render, so a program replaced in the ShaderDB is picked up on
		// the next frame.
		shaderId = getWorld().getShaderDB().find(shaderName);
		int programHandle = shaderId;

		GLES20.glUseProgram(programHandle);
		
		// Set up vertex buffer arrays
		((Buffer) verts).position(COORD_OFFSET);  // Vertex coordinate offset
		int aPositionId = GLES20.glGetAttribLocation(programHandle, "aPosition");
		// The pointer starts at the buffer's current position, which is why the position is set to
		// the attribute offset just before each call.
		GLES20.glVertexAttribPointer(aPositionId, 3, GLES20.GL_FLOAT, false, STRIDE, verts);
		GLES20.glEnableVertexAttribArray(aPositionId);
		
		((Buffer) verts).position(UV_OFFSET);  // UV coordinate offset
		int aUVId = GLES20.glGetAttribLocation(programHandle, "aUV");
		GLES20.glVertexAttribPointer(aUVId, 2, GLES20.GL_FLOAT, false, STRIDE, verts);
		GLES20.glEnableVertexAttribArray(aUVId);

		
		MatrixStack projection = MatrixGroup.get(MatrixGroup.PROJECTION);
		MatrixStack view = MatrixGroup.get(MatrixGroup.VIEW);
		
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programHandle, "uMMatrix"), 1, false, modelMat.getCurrent(), 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programHandle, "uVMatrix"), 1, false, view.getCurrent(), 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programHandle, "uPMatrix"), 1, false, projection.getCurrent(), 0);
		
		// Pass in our age parameter.
		int timeHandle = GLES20.glGetUniformLocation(programHandle, "uTime");
		// glGetUniformLocation gives -1 when the program has no such uniform, so that uniform is
		// skipped; the same check is made for the other optional uniforms below.
		if(timeHandle != -1)  {
			float time = (float)objectAge/1000.0f;
			GLES20.glUniform1f(timeHandle, time);
		}
		
		int imageSizeId  = GLES20.glGetUniformLocation(programHandle, "uImageSize");
		if(imageSizeId != -1)   {
			GLES20.glUniform2f(imageSizeId, dimension.x, dimension.y);
		}
		
        int resolutionId = GLES20.glGetUniformLocation(programHandle, "uResolution");
        if(resolutionId != -1)  {
        	Point2Di resolution = getWorld().getScreenTextureSize();
        	GLES20.glUniform2f(resolutionId, resolution.x, resolution.y);
        }
		
		// Attach any textures to the texture uniform samplers
		// This assumes texture 0 is texture slot 0.
		for(int i=0; i<textures.size(); i++) {
			Texture currentTex = textures.get(i);
			// Texture i goes to unit GL_TEXTURE0+i and sampler "tex"+i, so list order decides
			// which sampler sees which image.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, currentTex.glTextureData.glTexName);
			int location = GLES20.glGetUniformLocation(programHandle, "tex" + i);
			GLES20.glUniform1i(location, i);
		}

		// Attach any Vec3f uniforms as we might want.
		for (String key : vec3fUniforms.keySet()) {
			int keyId = GLES20.glGetUniformLocation(programHandle, key);
			if(keyId != -1) GLES20.glUniform3fv(keyId, 1, vec3fUniforms.get(key), 0);
		}
		
		// Set floating point uniforms we might want shader side.
		for (String key : floatUniforms.keySet()) {
			int keyId = GLES20.glGetUniformLocation(programHandle, key);
			if(keyId != -1) GLES20.glUniform1f(keyId,floatUniforms.get(key));
		} 
		
		// Draws the 6 indices of the two triangles.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, tris.capacity(), GLES20.GL_UNSIGNED_SHORT, tris);
		// Turn the depth test back on!
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		
		modelMat.pop();
	}
	
	
	
	public void setVariables(Map<String, String> variables) {
		// A copy, so that later changes to the caller's map do not alter the values the queued
		// command applies.
		final Map<String, String> finalVariables = new HashMap<String, String>(variables);

		// Only queued; the ShaderDB is updated when the Runnable is taken from glThreadCommands
		// and run, using shaderName as it is at that time.
		glThreadCommands.add(new Runnable() {
			@Override
			public void run() {
				getWorld().getShaderDB().updateProgramVariables(shaderName, finalVariables);
			}
		});
	}

	public void setVariable(String name, String value) {
		// Final copies so that the anonymous Runnable can capture them.
		final String finalName = name;
		final String finalValue = value;
		
		glThreadCommands.add(new Runnable() {
			@Override
			public void run() {
				getWorld().getShaderDB().updateProgramVariable(shaderName, finalName, finalValue);
			}
		});
	}
}
