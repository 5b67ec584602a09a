package com.renneza.glutil;

import com.renneza.glutil.texture.GlTextureData;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Class to help us manage "sprites", small rendered surfaces with a texture mapped onto them.
 */
public class Sprite2D {
	/** Shared vertex array for non-rotated sprites */
	private static final float [] NON_ROTATED_VERTS = {
		 0.5f, 0.5f,
		-0.5f, 0.5f,
		-0.5f,-0.5f,
		 0.5f,-0.5f
	};
	/** Shared vertex array for clockwise rotated sprites */
	private static final float [] ROTATE_CLOCKWISE = {
		 0.5f,-0.5f,
		 0.5f, 0.5f,
		-0.5f, 0.5f,
		-0.5f,-0.5f
	};

	/** Center point of our sprite in the display area */
	public Point2Di center = new Point2Di();
	/** Dimensions of the sprite */
	public Point2Df dimension = new Point2Df();
	/** Scale the sprite by this amount */
	public float scale = 1.0f;
	/** Color to modulate the texture over */
	public Color4f color = new Color4f(1,1,1,1);
	/** The texture atlas that we are using */
	public GlTextureData atlas = null;
	/** Vertex VBO */ 
	private IntBuffer vertexVBO = IntBuffer.allocate(1);
	/** Texture VBO */
	private IntBuffer textureVBO = IntBuffer.allocate(1);
	
	/**
	 * Allocate our OpenGL resources and map the sprite to the texture.
	 * @param gl GL context.
	 * @param textureAtlas The texture atlas we are associating. 
	 * @param spriteLL Lower left pixel in the texture for this sprite.
	 * @param spriteDim Dimensions in pixels of sprite.
	 */
	public void setSpriteData(GL10 gl, GlTextureData textureAtlas, Point2Di spriteLL, Point2Di spriteDim) {
		setSpriteData(gl, textureAtlas, spriteLL, spriteDim, false);
	}
	
	/**
	 * Allocate our OpenGL resources and map the sprite to the texture.
	 * @param gl GL context.
	 * @param textureAtlas The texture atlas we are associating. 
	 * @param spriteLL Lower left pixel in the texture for this sprite.
	 * @param spriteDim Dimensions in pixels of sprite.
	 * @param rotateClockwise Indicate that the sprite is packed clockwise in the texture.
	 */
	public void setSpriteData(GL10 gl, GlTextureData textureAtlas, Point2Di spriteLL, Point2Di spriteDim, boolean rotateClockwise) {
        this.atlas = textureAtlas;
        this.dimension.set((float) spriteDim.getX(), (float) spriteDim.getY());
        float [] squareVerts = NON_ROTATED_VERTS;
        
        if (rotateClockwise) {
        	squareVerts = ROTATE_CLOCKWISE;
        }
        
  		FloatBuffer vertexBuf = FloatBuffer.wrap(squareVerts);
  		vertexBuf.position(0);
  		
        // The context must also implement GL11, because the vertex buffer object calls below need
        // it; any other context throws ClassCastException.
        GL11 gl11 = (GL11) gl;
        gl11.glGenBuffers(1, vertexVBO);
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVBO.get(0));
        // The size is in bytes: 32 bits / 8 = 4 bytes per float, so 8 floats need 32 bytes.
        gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vertexBuf.capacity() * Float.SIZE / 8,
                vertexBuf, GL11.GL_STATIC_DRAW);
        
        //Get the lower left and upper right texture coordinates of our sprite.
  		float llx = (float) spriteLL.getX() / this.atlas.texDim.getX();
  		float lly = (float) spriteLL.getY() / this.atlas.texDim.getY();
  		// For example, spriteLL (32,0) and spriteDim (16,16) in a 256x256 atlas give llx 0.125,
  		// lly 0, urx 0.1875 and ury 0.0625.
  		float urx = (float) (spriteLL.getX() + spriteDim.getX()) / this.atlas.texDim.getX();
  		float ury = (float) (spriteLL.getY() + spriteDim.getY()) / this.atlas.texDim.getY();
  				
  		FloatBuffer textureBuf = FloatBuffer.allocate(8);
  		// The corners are written in the order upper-right, upper-left, lower-left, lower-right,
  		// which matches NON_ROTATED_VERTS. ROTATE_CLOCKWISE shifts the vertex corners by one
  		// against these same texture corners, and that shift is what turns the image.
  		textureBuf.put(urx);
  		textureBuf.put(ury);
  		textureBuf.put(llx);
  		textureBuf.put(ury);
  		textureBuf.put(llx);
  		textureBuf.put(lly);
  		textureBuf.put(urx);
  		textureBuf.put(lly);
  		textureBuf.position(0);

  		gl11.glGenBuffers(1, textureVBO);
  		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, textureVBO.get(0));
  		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, textureBuf.capacity() * Float.SIZE / 8,
  				textureBuf, GL11.GL_STATIC_DRAW);
	}
	
	/** Draw our sprite to the currently bound GL surface. */
	public void draw(GL10 gl) {
		GL11 gl11 = (GL11) gl;

		// The accumulated modelviews have been established for us at the 
		// top of the stack.  We accept this and transform/scale/rotate 
		// into position for this object.
		// Save the current modelview to keep from contaminating it.
		gl.glPushMatrix();
		// Move and scale our relative strip to its position in the scene.
		gl.glTranslatef(center.x, center.y, 0f);
		// The vertices span -0.5..0.5, so this scale makes the quad dimension*scale units wide,
		// centred on center.
		gl.glScalef(dimension.x * scale, dimension.y
				* scale, 1.0f);
		
		// We use the square
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, atlas.glTexName);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glColor4f(color.r, color.g, color.b, color.a);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVBO.get(0));
		// While a buffer is bound, the last argument is a byte offset into that buffer, so each
		// bind must come before its pointer call.
		gl11.glVertexPointer(2, GL10.GL_FLOAT, 0, 0);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, textureVBO.get(0));
		gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);

		// Four vertices drawn as a fan make two triangles that cover the quad.
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
		// Shut the state off.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
        // Unbinding stops later draws that use client-side arrays from reading out of this
        // sprite's buffer.
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		// Restore the original modelview.
		gl.glPopMatrix();
	}
}
