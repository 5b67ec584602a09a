/*
 * Mutable 2D point of floats whose arithmetic methods change it in place.
 */
package com.renneza.glutil;

public class Point2Df
{
  public float x = 0;
  public float y = 0;
  
  public Point2Df()
  {}
  
  public Point2Df(float _x, float _y)
  {
    this.set(_x,_y);
  }

  public Point2Df(Point2Df source)
  {
    this.deepCopy(source);
  }
  
  //given an x & y represented as boxed Number objects, set x and y
  public Point2Df(Object _x, Object _y)
  {
    this.set(_x,_y);
  }
  
  public void set(float pX, float pY)
  {
    this.x = pX;
    this.y = pY;
  }
  
  //given an x & y represented as boxed Number objects, set x and y
  public void set(Object pX, Object pY)
  {
    if (!(pX instanceof Number))
    {
      // A null argument is not a Number, so it reaches getClass() and throws NullPointerException
      // instead of this exception.
      throw new IllegalArgumentException("Cannot cast '" + pX.getClass().getName() + "' to Number.");
    }

    if (!(pY instanceof Number))
    {
      throw new IllegalArgumentException("Cannot cast '" + pY.getClass().getName() + "' to Number.");
    }
    
    // Any Number subclass is accepted and converted with floatValue, so a large Double or Long may
    // lose precision.
    this.x = ((Number)pX).floatValue();
    this.y = ((Number)pY).floatValue();
  }
  
  public void scale(float scale)
  {
    this.x *= scale;
    this.y *= scale;
  }
  
  public void deepCopy(Point2Df source)
  {
    this.x = source.x;
    this.y = source.y;
  }

  public void add(Point2Df rhs)
  {
    this.x = this.x + rhs.x;
    this.y = this.y + rhs.y;
  }
  
  public float magnitude()
  {
    // Euclidean length from the origin, e.g. (3, 4) gives 5.
    return(float)Math.sqrt((x * x) + (y * y));
  }
  
  @Override
  public String toString()
  {
    return String.format("(%f, %f)", this.x, this.y);
  }
}
