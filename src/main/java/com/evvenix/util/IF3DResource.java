/*
 * Resource with two load phases; IF3DResourceThread calls asyncLoadResourceData on its own thread.
 */
package com.evvenix.util;

public interface IF3DResource
{
	public void asyncLoadResourceData();
	public void syncLoadResourceData();
}
