/*
 * Mutable 2D integer point whose arithmetic methods change it in place, with value-based equality
 * and hashing so it can serve as a hash key.
 */
package com.renneza.glutil;

public class Point2Di
{
  public int x = 0;
  public int y = 0;
  
  public Point2Di()
  {}
  
  public Point2Di(Point2Di source)
  {
    this.deepCopy(source);
  }
  
  public Point2Di(int pX, int pY)
  {
    this.x = pX;
    this.y = pY;
  }
  
  //given an x & y represented as boxed Number objects, set x and y
  public Point2Di(Object pX, Object pY)
  {
    this.set(pX,pY);
  }
  
  public void set(int pX, int pY)
  {
    this.x = pX;
    this.y = pY;
  }
  
  public void set(Point2Di source)
  {
    this.x = source.x;
    this.y = source.y;
  }
  
  //given an x & y represented as boxed Number objects, set x and y
  public void set(Object pX, Object pY)
  {
    if (!(pX instanceof Number))
    {
      throw new IllegalArgumentException("Cannot cast '" + pX.getClass().getName() + "' to Number.");
    }

    if (!(pY instanceof Number))
    {
      throw new IllegalArgumentException("Cannot cast '" + pY.getClass().getName() + "' to Number.");
    }
    
    // intValue truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2; a null argument throws
    // NullPointerException at the getClass call above.
    this.x = ((Number)pX).intValue();
    this.y = ((Number)pY).intValue();
  }
  
  public int getX()
  {
    return this.x;
  }
  
  public void setX(int source)
  {
    this.x = source;
  }
  
  public int getY()
  {
    return this.y;
  }
  
  public void setY(int source)
  {
    this.y = source;
  }
  
  public void scale(int scale)
  {
    // Multiplication can overflow int and wrap silently.
    this.x *= scale;
    this.y *= scale;
  }
  
  public void divide(int divisor)
  {
    // Integer division truncates toward zero, e.g. (7, -7) divided by 2 gives (3, -3); a divisor
    // of 0 throws ArithmeticException.
    this.x /= divisor;
    this.y /= divisor;
  }
  
  public void deepCopy(Point2Di source)
  {
    this.x = source.x;
    this.y = source.y;
  }
  
  public void add(Point2Di rhs)
  {
    this.x = this.x + rhs.x;
    this.y = this.y + rhs.y;
  }
  
  public void subtract(Point2Di rhs)
  {
    this.x = this.x - rhs.x;
    this.y = this.y - rhs.y;
  }
  
  public float distanceTo(Point2Di rhs)
  {
    // The difference is taken in int before widening to float; from (0, 0) to (3, 4) gives 5.
    float tmpX = rhs.x - this.x;
    float tmpY = rhs.y - this.y;
    return (float)Math.sqrt((tmpX * tmpX) + (tmpY * tmpY));
  }
  
  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof Point2Di))
    {
      return false;
    }
    Point2Di rhs = (Point2Di)other;
    // Equal exactly when both coordinates match, which keeps it consistent with hashCode.
    return ((this.x == rhs.x) && (this.y == rhs.y));
  }
  
  @Override
  public int hashCode()
  {
    // (1, 2) hashes to 33; since x and y are mutable, changing a point used as a set element or
    // map key makes it unfindable there.
    return (31 * this.x) + this.y;
  }
  
  @Override
  public String toString()
  {
    return String.format("(%d, %d)", this.x, this.y);
  }
}
