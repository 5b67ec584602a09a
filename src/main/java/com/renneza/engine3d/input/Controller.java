/*
 * Holds the entity a controller acts on. Its update hook is empty, so it does nothing each tick.
 */
package com.renneza.engine3d.input;

import com.renneza.engine3d.entity.Entity;

public class Controller {
    private Entity player = null;
    
	public Controller(){}
	
	public Controller(Entity _player) {
        this.setPlayer(_player);
    }

    public void setPlayer(Entity player) {
        this.player = player;
    }

    public Entity getPlayer() {
        return player;
    }

    public void update(long tick, long lastTick) {
	}
}
