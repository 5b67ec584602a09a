/*
 * Records whether a timed acquire of a ReentrantLock succeeded, so the release unlocks only in
 * that case.
 */
package com.renneza.glutil;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LockHelper 
{
  private ReentrantLock     lock = null;
  private boolean           locked = false;
  
  public LockHelper(ReentrantLock source)
  {
    this.lock = source; 
  }
  
  public boolean tryLock(long timeoutMS)
  {
    try
    {
      if (lock.tryLock(timeoutMS, TimeUnit.MILLISECONDS))
      {
        this.locked = true;
      }
      else
      {
        this.locked = false;
      }
    } 
    catch (InterruptedException e)
    {
      // Interruption while waiting counts as a failed acquire.
      this.locked = false;
    }
    
    return this.locked;
  }
  

  /**
   * Unlocks once per call, so pair each successful tryLock with one release.
   */
  public boolean releaseIfLocked()
  {
    boolean return_val = false;

    if (this.locked)
    {
      this.lock.unlock();
      this.locked = false;
      return_val = true;
    }
    
    return return_val;
  }
}
