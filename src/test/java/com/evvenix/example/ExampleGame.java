/*
 * Runs a game whose one scene spins a triangle about the y axis. getResources hands the game the
 * triangle, whose corners are worked out in asyncLoadResourceData and put into a vertex array in
 * syncLoadResourceData. init compiles the shader, update adds 2 degrees a step, and render turns
 * the triangle and draws it with that shader. render and dispose both use the shader, so they need
 * init to have run first.
 */
package com.evvenix.example;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

import com.evvenix.main.IF3DGame;
import com.evvenix.main.IF3DGameScene;
import com.evvenix.rendering.IF3DRenderer;
import com.evvenix.rendering.shaders.IF3DShader;
import com.evvenix.rendering.shaders.IF3DShaderException;
import com.evvenix.util.IF3DResource;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An example game: a triangle, loaded as a resource, turns in front of the camera. Escape closes
 * the window. Paths are relative to the project root, where the README starts it.
 */
public class ExampleGame extends IF3DGameScene {
	
	/**
	 * IF3DRendererTest compiles these same two files, so both break if the files move.
	 */
	public static final String VERTEX_SHADER_PATH = "src/test/resources/shaders/example.vert";
	public static final String FRAGMENT_SHADER_PATH = "src/test/resources/shaders/example.frag";
	
	// Set by getResources(), which runs from the super constructor: an initializer here would
	// run after it and clear it.
	private Triangle triangle;
	private IF3DShader shader;
	private float angle;
	
	public static void main(String[] args){
		IF3DGame game = new IF3DGame(60, 640, 480, false);
		game.setGameScene(new ExampleGame());
		game.start();
	}
	
	@Override
	public String getGameTitle() {
		return "IF3D example";
	}
	
	@Override
	protected ArrayList<IF3DResource> getResources() {
		triangle = new Triangle();
		ArrayList<IF3DResource> resources = new ArrayList<IF3DResource>();
		resources.add(triangle);
		return resources;
	}
	
	@Override
	protected void init() {
		try {
			// init declares no checked exceptions, so a shader that fails to build or a file that
			// can't be read comes out as a RuntimeException.
			shader = new IF3DShader(VERTEX_SHADER_PATH, FRAGMENT_SHADER_PATH);
		} catch (IF3DShaderException | IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected void update() {
		angle += 2;
	}
	
	@Override
	protected void render(float lag) {
		IF3DRenderer renderer = IF3DRenderer.getActiveRenderer();
		// The push saves the model matrix so popMatrix undoes this frame's move and turn; without
		// the pair they would pile up from frame to frame.
		renderer.pushMatrix();
		renderer.translate(0, 0, -3);
		// Adding 2 * lag carries the turn on between updates: at angle 10 and lag 0.5 the triangle
		// is drawn at 11 degrees.
		renderer.rotate(angle + 2 * lag, 0, 1, 0);
		shader.bind();
		// The uniform is set after bind because glUniform writes to the program in use; transpose
		// is false since getValues is already column-major.
		glUniformMatrix4fv(glGetUniformLocation(shader.getProgramID(), "mvp"), false, renderer.getMVPMatrix().getValues());
		triangle.draw();
		shader.unbind();
		renderer.popMatrix();
	}
	
	@Override
	protected void updateLoadingScreen() {
	}
	
	@Override
	protected void renderLoadingScreen(float lag) {
	}
	
	@Override
	protected void keyPressed(int key, int scancode, int mods) {
		if (key == GLFW_KEY_ESCAPE)
			glfwSetWindowShouldClose(IF3DRenderer.getActiveRenderer().getWindowID(), true);
	}
	
	@Override
	protected void dispose() {
		shader.dispose();
		triangle.dispose();
	}
	
	/**
	 * Works out its corners on a loader thread and uploads them on the game thread.
	 */
	private static class Triangle implements IF3DResource {
		
		private float[] vertices;
		private int vertexArrayID;
		private int bufferID;
		
		@Override
		public void asyncLoadResourceData() {
			vertices = new float[9];
			for (int i = 0; i < 3; i++){
				// Corners at 90, 210 and 330 degrees on the unit circle: (0, 1), about (-0.87,
				// -0.5) and (0.87, -0.5), counter-clockwise, with z left at 0.
				double corner = Math.PI / 2 + i * 2 * Math.PI / 3;
				vertices[i * 3] = (float) Math.cos(corner);
				vertices[i * 3 + 1] = (float) Math.sin(corner);
			}
		}
		
		@Override
		public void syncLoadResourceData() {
			vertexArrayID = glGenVertexArrays();
			glBindVertexArray(vertexArrayID);
			bufferID = glGenBuffers();
			glBindBuffer(GL_ARRAY_BUFFER, bufferID);
			glBufferData(GL_ARRAY_BUFFER, vertices, GL_STATIC_DRAW);
			// Attribute 0 takes three tightly packed floats per vertex from the start of the bound
			// buffer; the vertex array keeps this, and unbinding it afterwards stops later calls
			// from changing it.
			glVertexAttribPointer(0, 3, GL_FLOAT, false, 0, 0);
			glEnableVertexAttribArray(0);
			glBindVertexArray(0);
		}
		
		void draw() {
			glBindVertexArray(vertexArrayID);
			glDrawArrays(GL_TRIANGLES, 0, 3);
			glBindVertexArray(0);
		}
		
		void dispose() {
			glDeleteBuffers(bufferID);
			glDeleteVertexArrays(vertexArrayID);
		}
	}
}
