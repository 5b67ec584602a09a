/*
 * Draws colored rectangles, lines, quads and points through the fixed-function GL10 API using
 * client-side vertex arrays. Each draw enables the vertex array state, sets the color, points GL
 * at a static direct buffer filled from the arguments, draws, and disables the state again, so no
 * vertex state carries over between calls. The buffers and two-point vectors are static and shared
 * by every call, so draws must not overlap across threads.
 */
package com.renneza.glutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class GlRenderer 
{
  /**
   * Unit square corners (0,0), (1,0), (1,1), (0,1): four vertices of two floats, 32 bytes; native
   * byte order is needed because GL reads the direct buffer's memory as is.
   */
  private static final FloatBuffer quadVerts;
  
  static
  {
    ByteBuffer bb;
    
    bb = ByteBuffer.allocateDirect(32);
    bb.order(ByteOrder.nativeOrder());
    quadVerts = bb.asFloatBuffer();
    quadVerts.position(0);
    
    quadVerts.put(0f);
    quadVerts.put(0f);

    quadVerts.put(1f);
    quadVerts.put(0f);

    quadVerts.put(1f);
    quadVerts.put(1f);

    quadVerts.put(0f);
    quadVerts.put(1f);
    
    // GL starts reading at the buffer's position, so it is rewound after the puts.
    quadVerts.position(0);
  }
  
  private static Vector<Point2Di> POINTS   = null;
  private static Vector<Point2Df> POINTS_2DF = null;
  
  static
  {
    if (POINTS == null)
    {
      POINTS = new Vector<Point2Di>();
      // setSize(2) gives two null slots that the two-point line overloads fill with set and empty
      // again afterwards.
      POINTS.setSize(2);
    }
    
    if (POINTS_2DF == null)
    {
      POINTS_2DF = new Vector<Point2Df>();
      POINTS_2DF.setSize(2);
    }
  }
  
  private static ShortBuffer    DRAWLINE_BUF    = null;
  private static FloatBuffer    DRAWLINE2DF_BUF = null;
  private static FloatBuffer    DRAWQUAD_BUF    = null;
  
  static
  {
    // Fixed at four vertices because drawQuad2Df always writes exactly four.
    ByteBuffer bb = ByteBuffer.allocateDirect( (4 * 2 * 4) ); //4 points, 2 numDimensions, 4 bytes per float
    bb.order(ByteOrder.nativeOrder());
    DRAWQUAD_BUF = bb.asFloatBuffer();
  }
  
  private static FloatBuffer POINT_BUF = null;
  
  static
  {
    ByteBuffer bb = ByteBuffer.allocateDirect( (1 * 2 * 4) ); //1 point, 2 numDimensions, 4 bytes per float
    bb.order(ByteOrder.nativeOrder());
    POINT_BUF = bb.asFloatBuffer();
  }
  
  private GlRenderer()
  {}
  
  public static void drawRectangle(GL10 gl, Color4f color, Point2Di lowerLeft, Point2Di dim)
  {
    //Set modelview to concatenate previous transformations
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    
    gl.glPushMatrix();
    // Translate then scale maps the unit square onto lowerLeft..lowerLeft+dim; with lowerLeft (10,
    // 20) and dim (30, 5), corner (1, 1) lands at (40, 25). Push and pop restore the modelview
    // matrix, but the matrix mode is left at modelview.
    gl.glTranslatef(lowerLeft.x, lowerLeft.y, 0);
    gl.glScalef(dim.x, dim.y, 1f);
    
    gl.glColor4f(color.r, color.g, color.b, color.a);
    
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quadVerts);
    gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    
    gl.glPopMatrix();
  }
  
  //render a line between p1 and p2 of width pixels
  public static void drawLine(GL10 gl, Color4f color, int width, Point2Di p1, Point2Di p2)
  {
    POINTS.set(0, p1);
    POINTS.set(1, p2);

    drawLine(gl,color,width,POINTS);
    // Clearing the slots drops the references to the caller's points so the static vector does not
    // hold them.
    POINTS.set(0,null);
    POINTS.set(1,null);
  }
  
  //render a line of width pixels through points
  public static void drawLine(GL10 gl, Color4f color, int width, Vector<Point2Di> points)
  {
    ByteBuffer bb;

    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glColor4f(color.r, color.g, color.b, color.a);
    
    //size the buffer
    if (DRAWLINE_BUF == null || DRAWLINE_BUF.capacity() < (points.size() * 2))
    {
      bb = ByteBuffer.allocateDirect(((points.size() * 2) * 2)); //# points, 2 numDimensions, 2 bytes per short
      bb.order(ByteOrder.nativeOrder());
      DRAWLINE_BUF = bb.asShortBuffer();
    }

    DRAWLINE_BUF.position(0);

    for (Point2Di point : points)
    {
      // Coordinates are narrowed to short, so values outside -32768..32767 wrap around.
      DRAWLINE_BUF.put((short)point.x);
      DRAWLINE_BUF.put((short)point.y);
    }

    DRAWLINE_BUF.position(0);
    
    gl.glVertexPointer(2, GL10.GL_SHORT, 0, DRAWLINE_BUF);
    
    gl.glLineWidth(width);
    //draw the line
    gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, points.size());

    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
  }

  //render a line between p1 and p2 of width pixels
  public static void drawLine2Df(GL10 gl, Color4f color, int width, Point2Df p1, Point2Df p2)
  {
    POINTS_2DF.set(0, p1);
    POINTS_2DF.set(1, p2);

    drawLine2Df(gl,color,width,POINTS_2DF);
    POINTS_2DF.set(0,null);
    POINTS_2DF.set(1,null);
  }

  //render a line of width pixels through points
  public static void drawLine2Df(GL10 gl, Color4f color, int width, Vector<Point2Df> points)
  {
    ByteBuffer bb;

    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glColor4f(color.r, color.g, color.b, color.a);
    
    //size the buffer
    if (DRAWLINE2DF_BUF == null || DRAWLINE2DF_BUF.capacity() < (points.size() * 2))
    {
      bb = ByteBuffer.allocateDirect(((points.size() * 2) * 4)); //# points, 2 numDimensions, 4 bytes per float
      bb.order(ByteOrder.nativeOrder());
      DRAWLINE2DF_BUF = bb.asFloatBuffer();
    }

    DRAWLINE2DF_BUF.position(0);

    for (Point2Df point : points)
    {
      DRAWLINE2DF_BUF.put(point.x);
      DRAWLINE2DF_BUF.put(point.y);
    }

    DRAWLINE2DF_BUF.position(0);
    
    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DRAWLINE2DF_BUF);
    
    gl.glLineWidth(width);
    
    //draw the line
    gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, points.size());
    
    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
  }

  //points in order LL, LR, UR, UL
  public static void drawQuad2Df(GL10 gl, Color4f color, Vector<Point2Df> points)
  {
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glColor4f(color.r, color.g, color.b, color.a);
    
    DRAWQUAD_BUF.position(0);

    // Reads exactly the first four points; a vector with fewer throws
    // ArrayIndexOutOfBoundsException, and extra points are ignored.
    for (int i=0; i<4; ++i)
    {
      Point2Df point = points.get(i);
      DRAWQUAD_BUF.put(point.x);
      DRAWQUAD_BUF.put(point.y);
    }

    DRAWQUAD_BUF.position(0);
    
    
    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DRAWQUAD_BUF);
    
    //draw the quad
    gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
    
    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
  }

  public static void drawPoint(GL10 gl, Color4f color, Point2Df point, float pixelSize)
  {
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    POINT_BUF.position(0);

    POINT_BUF.put(point.x);
    POINT_BUF.put(point.y);

    POINT_BUF.position(0);
    
    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, POINT_BUF);

    gl.glColor4f(color.r, color.g, color.b, color.a);

    // Draws a single vertex at the given coordinates in the current color.
    gl.glDrawArrays(GL10.GL_POINTS, 0, 1);
    
    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
  }
  
  
}
