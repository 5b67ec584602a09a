/*
 * Callback that a behavior calls directly, inside fireEvent, for each event it raises.
 */
package com.renneza.engine3d.entity;

public interface BehaviorListener {
	void notify(BehaviorEvent event);
}
