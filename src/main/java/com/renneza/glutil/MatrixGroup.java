/*
 * Keeps one global set of three 4x4 matrix stacks, for projection, view and model, each starting
 * at identity.
 */
package com.renneza.glutil;

public class MatrixGroup 
{
  private static final int MATRIX_COUNT     = 3;
  public static final int PROJECTION        = 0;
  public static final int VIEW              = 1;
  public static final int MODEL             = 2;
  
  private static MatrixGroup instance = new MatrixGroup();
  
  private MatrixStack[] stacks = null;
  
  private MatrixGroup()
  {
    this.stacks = new MatrixStack[MatrixGroup.MATRIX_COUNT];
    
    for (int i=0; i<this.stacks.length; ++i)
    {
      this.stacks[i] = new MatrixStack(4);
      this.stacks[i].setIdentity();
    }
  }
  
  public static MatrixStack get(int selector)
  {
    // An index outside 0..2 throws ArrayIndexOutOfBoundsException.
    return instance.stacks[selector];
  }
  
  public static void reset()
  {
    for (int i=0; i<instance.stacks.length; ++i)
    {
      // Discards pushed copies but leaves each current matrix as it is.
      instance.stacks[i].reset();
    }
  }
}
