package com.renneza.engine3d;

/**
 * Implemented by objects driven with the current tick and the one before it; World passes milliseconds.
 */
public interface Updater {
    public void update(long tick, long lastTick);
}
