/*
 * Copies a ShortBuffer, FloatBuffer or HashMap into local arrays, and logs the capacity of buffers
 * at debug level.
 */
package com.renneza.glutil;

import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

public class DataExplorer 
{
  /**
   * Reads from index 0 up to the limit. The caller's position is restored afterwards.
   */
  public static void examineBuffer(ShortBuffer buffer)
  {
    int pos = buffer.position();
    buffer.position(0);

    short[] vals = new short[buffer.limit()];
    // Each relative get advances the position by one, so pass i reads index i; the array is sized
    // by limit while the log reports capacity.
    for (int i = 0; i < buffer.limit(); ++i)
    {
      vals[i] = buffer.get();
    }
    
    buffer.position(pos);
    
    Log.d("[DataExplorer.examineBuffer] len is:", String.valueOf(buffer.capacity()));
  }
  
  public static void examineBuffer(FloatBuffer buffer)
  {
    // Saved so the position can be put back after the rewind to 0 below, leaving the caller's read
    // state unchanged.
    int pos = buffer.position();
    buffer.position(0);

    float[] vals = new float[buffer.limit()];
    for (int i = 0; i < buffer.limit(); ++i)
    {
      vals[i] = buffer.get();
    }
    
    buffer.position(pos);
    
    Log.d("[DataExplorer.examineBuffer] len is:", String.valueOf(buffer.capacity()));
  }
  
  public static void examineMap(HashMap<?,?> map)
  {
    Object[] keys = new Object[map.size()];
    Object[] data = new Object[map.size()];
    
    int iter = 0;
    
    // Each key and its value land at the same index in the two arrays, in the map's iteration
    // order, which HashMap does not define.
    for (Object key : map.keySet())
    {
      keys[iter] = key;
      data[iter] = map.get(key);
      ++iter;
    }
  }
}
