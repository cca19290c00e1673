/*
 * A game object whose update, render and dispose all do nothing.
 */
package com.evvenix.rendering;

import com.evvenix.main.IF3DGameObject;

public class IF3DMesh extends IF3DGameObject{

	@Override
	public void update() {}

	@Override
	public void render(float lag) {}

	@Override
	public void dispose() {}

}
