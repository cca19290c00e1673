/*
 * Declares the update, render and dispose steps each game object must implement.
 */
package com.evvenix.main;

public abstract class IF3DGameObject {	
	
	public abstract void update();
	public abstract void render(float lag);	
	public abstract void dispose();
}
