/*
 * Keeps a current column-major matrix plus a stack of pushed copies. invert, rotate and multiply
 * write into outputMatrix and then swap the two arrays; translate and scale change the current
 * array in place.
 */
package com.renneza.glutil;

import android.opengl.Matrix;

import java.util.LinkedList;

public class MatrixStack 
{
  private float[] currentMatrix = null;
  /**
   * Scratch destination for invert, rotate and multiply; after a swap it holds the previous
   * current matrix.
   */
  private float[] outputMatrix  = null;
  private float[] tmp           = null;
  private int size              = 0;
  private int size2             = 0; //number of elements per matrix (size squared)
  //each element is a size*size matrix that has been pushed onto the stack
  private LinkedList<float[]> stack = null;
  
  
  
  public MatrixStack(int _size)
  {
    this.stack = new LinkedList<float[]>();
    
    this.size = _size;
    this.size2 = this.size * this.size;
    this.currentMatrix  = new float[this.size2];
    this.outputMatrix   = new float[this.size2];
    this.tmp            = new float[this.size2];
  }
  
  public float[] getCurrent()
  {
    // Returns the live array, not a copy; because swap exchanges arrays, a reference kept across
    // invert, rotate or multiply ends up pointing at the scratch array.
    return this.currentMatrix;
  }
  
  public void reset()
  {
    this.stack.clear();
  }
  
  public void swap()
  {
    float[] tmp = this.currentMatrix;
    this.currentMatrix = this.outputMatrix;
    this.outputMatrix = tmp;
  }
  
  public void push()
  {
    float[] copy = new float[this.size2];
    System.arraycopy(this.currentMatrix, 0, copy, 0, this.size2);
    this.stack.addFirst(copy);
  }
  
  public void pop()
  {
    // Restores the most recent push; throws NoSuchElementException when nothing has been pushed.
    float[] top = this.stack.removeFirst();
    System.arraycopy(top, 0, this.currentMatrix, 0, this.size2);
  }
  
  public void invert()
  {
    Matrix.invertM(this.outputMatrix, 0, this.currentMatrix, 0);
    this.swap();
  }
  
  public void rotate(float angle, Point3df axis)
  {
    Matrix.setRotateM(this.tmp, 0, angle, axis.x, axis.y, axis.z);
    // The angle is in degrees; putting the rotation on the right of current applies it to vertices
    // before the existing transform.
    Matrix.multiplyMM(this.outputMatrix, 0, this.currentMatrix, 0, this.tmp, 0);
    this.swap();
  }

  public void translate(Point3df offset)
  {
    Matrix.translateM(this.currentMatrix, 0, offset.x, offset.y, offset.z);
  }
  
  public void scale(Point3df scale)
  {
    Matrix.scaleM(this.currentMatrix, 0, scale.x, scale.y, scale.z);
  }
  
  public void setIdentity()
  {
    Matrix.setIdentityM(this.currentMatrix, 0);
  }
  
  public void set(float[] source)
  {
    System.arraycopy(source, 0, this.currentMatrix, 0, this.currentMatrix.length);
  }
  
  //apply source to current and store in current
  public void multiply(float[] source)
  {
    Matrix.multiplyMM(this.outputMatrix, 0, this.currentMatrix, 0, source, 0);
    this.swap();
  }
  
  @Override
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    
    //in opengl, matrix stored columns to rows, so we transpose
    for (int y=0; y<this.size; ++y)
    {
      for (int x=0; x<this.size; ++x)
      {
        // Column-major storage puts row y, column x at x*4+y, so each printed line is a row; a
        // translation at indices 12..14 appears at the end of the first three lines.
        int index = (x * 4) + y;
        buf.append(this.currentMatrix[index]);
        buf.append(" ");
      }
      buf.append("\n");
    }
    
    return buf.toString();
  }
}
