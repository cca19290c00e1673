/*
 * Opens a GLFW window with an OpenGL 3.3 core context and holds the model, view and projection
 * matrices that getMVPMatrix combines. The base constructor calls initRenderer, which creates the
 * window and context and installs a default camera and perspective projection. translate, rotate
 * and scale change the model matrix in place, while pushMatrix and popMatrix save and restore
 * copies on a list used as a stack.
 */
package com.evvenix.rendering;

import static org.lwjgl.glfw.GLFW.*;

import com.evvenix.main.IF3DGame;
import com.evvenix.mathematics.IF3DMatrix4;
import com.evvenix.mathematics.IF3DVector3;

import java.nio.IntBuffer;
import java.util.ArrayList;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL;

/**
 * Class representing an instance of a renderer using 
 * OpenGL 3.3 functions.
 */
public class IF3DRendererOpenGL33 extends IF3DRenderer{
	
	/**
	 * These fields have no initializers because initRenderer fills them during the super
	 * constructor call, and an initializer would run afterwards and overwrite them.
	 */
	private IF3DMatrix4 modelMatrix;
	private IF3DMatrix4 viewMatrix;
	private IF3DMatrix4 projectionMatrix;
	
	/**
	 * Saved model matrices, with the last element on top; it is created after super() returns, so
	 * initRenderer must not use it.
	 */
	private ArrayList<IF3DMatrix4> matrixStack;
	
	private long windowID;
	
	/**
	 * Goes through the one-argument base constructor, so the window opens full screen at the
	 * primary monitor's resolution.
	 */
	public IF3DRendererOpenGL33(IF3DGame gameInstance, int screenWidth, int screenHeight){
		super(gameInstance);
		matrixStack = new ArrayList<IF3DMatrix4>();
	}
	
	public IF3DRendererOpenGL33(IF3DGame gameInstance, int desiredWindowWidth, int desiredWindowHeight, boolean fullscreen){
		super(gameInstance, desiredWindowWidth, desiredWindowHeight, fullscreen);
		matrixStack = new ArrayList<IF3DMatrix4>();
	}
	
	@Override
	protected void initRenderer(IF3DGame gameInstance) {
		// Passing -1 for both sizes sends the call into the monitor-resolution branch.
		this.initRenderer(gameInstance, -1, -1, true);
	}

	@Override
	protected void initRenderer(IF3DGame gameInstance, int desiredWindowWidth, int desiredWindowHeight, boolean fullscreen) {
		//initialize glfw
		if(!glfwInit())
			IF3DGame.err("[GLFW Error] initializing GLFW");	
		
		//set the default window hints
		glfwWindowHint(GLFW_SAMPLES, 4);
		glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
		glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
		glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GL11.GL_TRUE);
	    glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
	    glfwWindowHint(GLFW_RESIZABLE, GL11.GL_FALSE);
	    
	    //if we don't have a desired resolution, set the resolution to the screen resolution
	    //and switch fullscreen to true.
	    if (desiredWindowWidth <= 0 && desiredWindowHeight <= 0){
	    	GLFWVidMode currentVidMode = glfwGetVideoMode(glfwGetPrimaryMonitor());
	    	desiredWindowWidth = currentVidMode.width();
	    	desiredWindowHeight = currentVidMode.height();
	    	fullscreen = true;
	    }
	    
	    //if the window should be in fullscreen mode, create the window with a primary monitor, else, create
	    //a normal window
	    if (fullscreen){
	    	// Passing the primary monitor makes GLFW create a full-screen window on it.
	    	windowID = glfwCreateWindow(desiredWindowWidth, desiredWindowHeight, gameInstance.getGameScene().getGameTitle() + " | fps: 0", glfwGetPrimaryMonitor(),0);
	    }else{
	    	windowID = glfwCreateWindow(desiredWindowWidth, desiredWindowHeight, gameInstance.getGameScene().getGameTitle() + " | fps: 0", 0, 0);
	    }
	    
	    //if we couldn't create a window
	    if (windowID == 0)
	    	IF3DGame.err("[GLFW ERROR] could not create a window");
	    
	    //setup the window context
	    glfwMakeContextCurrent(windowID);
		// This must follow glfwMakeContextCurrent, since LWJGL loads GL functions for the current
		// context; swap interval 1 waits for vertical sync.
		GL.createCapabilities();	    
	    glfwSwapInterval(1);
	    
	    //enable depth testing
	    GL11.glEnable(GL11.GL_DEPTH_TEST);
	    // LEQUAL lets fragments at the same depth as the stored value pass.
	    GL11.glDepthFunc(GL11.GL_LEQUAL);
	    
	    //set default clear color
	    GL11.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);
	    
	    //setup default model, view and projection matrices
	    modelMatrix = new IF3DMatrix4(1.0f);
	    // The default camera sits at z=1 looking down the negative z axis, with y up.
	    setLookAt(new IF3DVector3(0,0,1), new IF3DVector3(0,0,-20), new IF3DVector3(0,1,0));
	    // The aspect ratio comes from the window created above, so 1920x1080 gives about 1.78.
	    setPerspectiveProjectionMatrix(45.0f, (float)getScreenWidth()/(float)getScreenHeight(), 0.1f, 300f);
	}

	@Override
	public void setOrthogonalProjection(float left, float right, float top, float bot, float near, float far) {
		// The helper takes bottom before top.
		projectionMatrix = IF3DMatrix4.getOrthographicMatrix(left, right, bot, top, near, far);
	}

	@Override
	public void setPerspectiveProjectionMatrix(float fov, float aspect, float near, float far) {
		projectionMatrix = IF3DMatrix4.getPerspectiveMatrix(fov, aspect, near, far);	
	}

	@Override
	public void setLookAt(IF3DVector3 eye, IF3DVector3 center, IF3DVector3 up) {
		viewMatrix = IF3DMatrix4.getLookAtMatrix(eye, center, up);
	}

	@Override
	public void translate(float x, float y, float z) {
		// Each call accumulates into the current model matrix, so translate, rotate and scale
		// compose until loadIdentity or popMatrix.
		modelMatrix.multiply(IF3DMatrix4.getTranslationMatrix(x, y, z));
	}

	@Override
	public void rotate(float angle, float x, float y, float z) {
		modelMatrix.multiply(IF3DMatrix4.getRotationMatrix(angle, x, y, z));
	}

	@Override
	public void scale(float x, float y, float z) {
		modelMatrix.multiply(IF3DMatrix4.getScaleMatrix(x, y, z));
	}

	@Override
	public void pushMatrix() {
		// A copy is stored, so later in-place changes to modelMatrix leave the saved entry
		// untouched.
		matrixStack.add(modelMatrix.getCopy());
	}

	@Override
	public void popMatrix() {
		// Popping an empty stack does nothing and keeps the current model matrix.
		if (matrixStack.size() > 0){
			modelMatrix = matrixStack.remove(matrixStack.size()-1);
		}
	}

	@Override
	public void loadIdentity() {
		modelMatrix.loadIdentity();
	}
	
	@Override
	public IF3DMatrix4 getMVPMatrix(){
		// The matrices are combined as projection times (view times model).
		return projectionMatrix.getMultiplicationResult(viewMatrix.getMultiplicationResult(modelMatrix));
	}

	@Override
	public long getWindowID() {
		return this.windowID;
	}
	
	@Override
	public int getScreenWidth(){
		// GLFW is asked for the window size on each call, with null passed for the unneeded
		// dimension.
		IntBuffer width = BufferUtils.createIntBuffer(1);
		glfwGetWindowSize(this.windowID, width, null);
		return width.get(0);
	}
	
	@Override
	public int getScreenHeight(){
		IntBuffer height = BufferUtils.createIntBuffer(1);
		glfwGetWindowSize(this.windowID, null, height);
		return height.get(0);
	}
	
	@Override
	public void dispose(){
		glfwDestroyWindow(this.windowID);
	}
}
