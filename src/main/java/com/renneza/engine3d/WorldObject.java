package com.renneza.engine3d;

public class WorldObject {
	
	/** Every WorldObject has knowledge of the World it's in.
	 */
	private World world = null;
	
	public WorldObject() {
		
	}
	
	public WorldObject( World _world ) {
		this.world = _world;
	}
	
	public World getWorld() {
		return world;
	}
	
	public void setWorld(World _world) {
		this.world = _world;
	}

}
