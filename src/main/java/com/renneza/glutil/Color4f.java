/*
 * Holds a mutable RGBA color as floats, with static helpers that split a packed 32-bit int into
 * per-byte channels, either as 0–255 ints or as 0–1 floats.
 */
package com.renneza.glutil;

public class Color4f
{
  public float r = 0f;
  public float g = 0f;
  public float b = 0f;
  /**
   * With r, g and b at zero and a at one, a no-argument color is opaque black.
   */
  public float a = 1f;
  
  public Color4f() {}
  
  public Color4f(float pR, float pG, float pB, float pA)
  {
    set(pR,pG,pB,pA);
  }
  
  public Color4f(Color4f other)
  {
    set(other);
  }
  
  public void set(float pR, float pG, float pB, float pA)
  {
    r = pR;
    g = pG;
    b = pB;
    a = pA;
  }
  
  public void set(Color4f other)
  {
    r = other.r;
    g = other.g;
    b = other.b;
    a = other.a;
  }
  
  public static void separateChannels(int colorVal, int[] channels)
  {
    // The highest byte goes to index 0 and the lowest to index 3, so 0x11223344 gives {0x11, 0x22,
    // 0x33, 0x44}.
    channels[3] = (colorVal) & 0xff;
    channels[2] = (colorVal >> 8) & 0xff;
    channels[1] = (colorVal >> 16) & 0xff;
    channels[0] = (colorVal >> 24) & 0xff;
  }
  
  public static void separateChannelsRGB(int colorVal, float[] channels)
  {
    int a = (colorVal >> 24) & 0xff;
    int r = (colorVal >> 16) & 0xff;
    int g = (colorVal >> 8)  & 0xff;
    int b = (colorVal)       & 0xff;
    
    // Dividing by 255 maps each byte to 0..1, e.g. 0xff gives 1.0 and 0x80 about 0.502; only
    // indices 0 to 2 are written.
    channels[0] = (float)r / 255f;  //to float
    channels[1] = (float)g / 255f;
    channels[2] = (float)b / 255f;
  }
}
