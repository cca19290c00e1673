/*
 * Checked exception for a shader compile or link failure; it carries no message.
 */
package com.evvenix.rendering.shaders;

public class IF3DShaderException extends Exception 
{
	private static final long serialVersionUID = 1L;
}
