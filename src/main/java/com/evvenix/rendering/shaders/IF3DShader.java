/*
 * Builds a GLSL program from a vertex and a fragment shader source file: the constructor creates
 * the program, compiles and attaches each shader, then links it. On any compile or link failure,
 * the GL objects created so far are deleted, the error is reported through IF3DGame.err and
 * IF3DShaderException is thrown, so a constructed instance holds a linked program. Callers bind()
 * before drawing with it, unbind() afterwards, and call dispose() once to free it.
 */
package com.evvenix.rendering.shaders;

import com.evvenix.main.IF3DGame;
import com.evvenix.util.IF3DFileUtility;

import java.io.IOException;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public class IF3DShader
{
	private int programID;
	private int vertexShaderID;
	private int fragmentShaderID;

	public IF3DShader(String vsPath, String fsPath) throws IF3DShaderException, IOException 
	{
		// Created first so each attach step has a target and every failure path can delete it.
		programID = GL20.glCreateProgram();
		attachVertexShader(vsPath);
		// Must come after the vertex step, because its failure path also deletes the vertex shader
		// created there.
		attachFragmentShader(fsPath);
		link();
	}
	
	public void bind()
	{
		GL20.glUseProgram(programID);
	}
	
	public void unbind()
	{
		GL20.glUseProgram(0);
	}
	
	public void dispose()
	{
		// Clears the current program first, since GL defers deleting a program that is still in
		// use.
		unbind();
		GL20.glDetachShader(programID, vertexShaderID);
		GL20.glDetachShader(programID, fragmentShaderID);
		GL20.glDeleteShader(vertexShaderID);
		GL20.glDeleteShader(fragmentShaderID);
		GL20.glDeleteProgram(programID);
	}
	
	// Getters
	
	public int getProgramID() 
	{
		return programID;
	}
	
	public int getVertexShaderID() 
	{
		return vertexShaderID;
	}
	
	// Private
	
	private void attachVertexShader(String path) throws IF3DShaderException, IOException 
	{
		String vertexShaderSource = IF3DFileUtility.readStringFromFile(path);

		vertexShaderID = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
		GL20.glShaderSource(vertexShaderID, vertexShaderSource);
		GL20.glCompileShader(vertexShaderID);

		if (GL20.glGetShaderi(vertexShaderID, GL20.GL_COMPILE_STATUS ) == GL11.GL_FALSE )
		{
			// The info log length is queried first to size the log that is read.
			IF3DGame.err( "[IF3DShader Error] could not compile vertex shader:\n" + GL20.glGetShaderInfoLog(vertexShaderID, GL20.glGetShaderi(vertexShaderID, GL20.GL_INFO_LOG_LENGTH)));
			GL20.glDeleteShader(vertexShaderID);
			GL20.glDeleteProgram(programID);
			throw new IF3DShaderException();
		}

		GL20.glAttachShader(programID, vertexShaderID);
	}

	private void attachFragmentShader(String path) throws IF3DShaderException, IOException 
	{
		String fragmentShaderSource = IF3DFileUtility.readStringFromFile(path);

		fragmentShaderID = GL20.glCreateShader(GL20.GL_FRAGMENT_SHADER );
		GL20.glShaderSource(fragmentShaderID, fragmentShaderSource);
		GL20.glCompileShader(fragmentShaderID);

		if (GL20.glGetShaderi(fragmentShaderID, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE)
		{
			IF3DGame.err( "[IF3DShader Error] could not compile fragment shader:\n" + GL20.glGetShaderInfoLog(fragmentShaderID, GL20.glGetShaderi(fragmentShaderID, GL20.GL_INFO_LOG_LENGTH)));
			GL20.glDeleteShader(fragmentShaderID);
			GL20.glDeleteShader(vertexShaderID);
			GL20.glDeleteProgram(programID);
			throw new IF3DShaderException();
		}

		GL20.glAttachShader(programID, fragmentShaderID);
	}

	private void link() throws IF3DShaderException 
	{
		GL20.glLinkProgram(programID);

		if (GL20.glGetProgrami(programID, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
			// Unlike the compile failures, no info log is included in this message.
			IF3DGame.err("[IF3DShader Error] could not link shader program");
			GL20.glDeleteShader(vertexShaderID);
			GL20.glDeleteShader(fragmentShaderID);
			GL20.glDeleteProgram(programID);
			throw new IF3DShaderException();
		}

		GL20.glValidateProgram(programID);
	}
}
