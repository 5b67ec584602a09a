package com.renneza.engine3d;

/**
 * Implemented by objects driven with a time value and a delta; the caller chooses the units.
 */
public interface Updater {
    public void update(long time, long delta);
}
