package com.evvenix.rendering;

import com.evvenix.main.IF3DGame;
import com.evvenix.mathematics.IF3DMatrix4;
import com.evvenix.mathematics.IF3DVector3;

/**
 * Class retrieving an instance of the selected renderer or setting 
 * the active renderer.
 * 
 * <br><b>Function sets available:</b><br>
 * <ul><li>3.3</li></ul>
 */
public abstract class IF3DRenderer {
	
	/**
	 * Stays null until setActiveRenderer builds a renderer; an unsupported version leaves it
	 * unchanged.
	 */
	private static IF3DRenderer activeRenderer;
	
	/**
	 * Gets the active renderer (currently active)
	 * 
	 * @return The active renderer
	 */
	public static IF3DRenderer getActiveRenderer(){
		return IF3DRenderer.activeRenderer;
	}
	
	/**
	 * Sets the active renderer for the game instance.
	 * 
	 * @param glMajor The major version of the renderer to set.
	 * @param glMinor The minor version of the renderer to set.
	 */
	public static void setActiveRenderer(IF3DGame gameInstance, String glMajor, String glMinor, int desiredWidth, int desiredHeight, boolean enableFullscreen){
		// Versions are matched as exact strings, so "3" and "3" work but "3.0" or " 3" fall to the
		// error branch. A null major or minor version throws NullPointerException from the switch.
		switch(glMajor){
		
		case "3":
			switch(glMinor){
			
			case "1":
				IF3DGame.err("[IF3DRenderer Error] OpenGL version " + glMajor + "." + glMinor + " not supported.");
				break;
			case "2":
				IF3DGame.err("[IF3DRenderer Error] OpenGL version " + glMajor + "." + glMinor + " not supported.");
				break;
			case "3":
				// 3.3 is the only combination that creates a renderer.
				activeRenderer = new IF3DRendererOpenGL33(gameInstance, desiredWidth, desiredHeight, enableFullscreen);
				break;
			default:IF3DGame.err("[IF3DRenderer Error] OpenGL version " + glMajor + "." + glMinor + " not supported.");
			
			}
			
			break;
		
		
		// Any major version other than "3" is reported and no renderer is created.
		default:IF3DGame.err("[IF3DRenderer Error] OpenGL version " + glMajor + "." + glMinor + " not supported.");
		
		}
	}
	
	/**
	 * Constructor. Initializes the renderer.
	 * 
	 * @param gameInstance The instance of the parent game.
	 */
	public IF3DRenderer(IF3DGame gameInstance){
		// initRenderer runs from this constructor, before a subclass constructor body runs.
		// Overrides must not rely on fields that the subclass assigns in its own constructor.
		initRenderer(gameInstance);
	}
	
	/**
	 * Constructor. Initializes the renderer.
	 * 
	 * @param gameInstance 		The instance of the parent game.
	 * @param desiredWindowWidth  The desired screen width for the main game window.
	 * @param desiredWindowHeight The desired screen height for the main game window.
	 * @param fullscreen 		  Whether or not the game window should span the entire screen.
	 */
	public IF3DRenderer(IF3DGame gameInstance, int desiredWindowWidth, int desiredWindowHeight, boolean fullscreen){
		// Same ordering rule as the other constructor: the window and matrices are set up before
		// the subclass constructor body runs.
		initRenderer(gameInstance, desiredWindowWidth, desiredWindowHeight, fullscreen);
	}
	
	/**
	 * Initialize the renderer with the main window at full-screen resolution.
	 * 
	 * @param gameInstance	The instance of the parent game.
	 */
	protected abstract void initRenderer(IF3DGame gameInstance);
	
	/**
	 * Initialize the renderer with the main window at a different resolution.
	 * 
	 * <br><br><table border=1><tr><td><i><b>NOTE: </b></i></td><td>
	 * IF BOTH 'desiredWindowWidth' AND 'desiredWindowHeight' ARE 0 OR BELOW, 'fullscreen' IS SWITCHED TO TRUE</td></tr></table>
	 * 
	 * @param gameInstance 		  The instance of the parent game.
	 * @param desiredWindowWidth  The desired screen width for the main game window.
	 * @param desiredWindowHeight The desired screen height for the main game window.
	 * @param fullscreen 		  Whether or not the game window should span the entire screen.
	 * 
	 */
	protected abstract void initRenderer(IF3DGame gameInstance, int desiredWindowWidth, int desiredWindowHeight, boolean fullscreen);
	
	/**
	 * Sets up an orthographic projection matrix for the renderer.
	 * 
	 * @param left	Left edge of the 2D space.
	 * @param right	Right edge of the 2D space.
	 * @param top	Upper edge of the 2D space.
	 * @param bot	Lower edge of the 2D space.
	 * @param near	Near plane of the view.
	 * @param far	Far plane of the view.
	 */
	public abstract void setOrthogonalProjection(float left, float right, float top, float bot, float near, float far);
	
	/**
	 * Sets up a perspective projection matrix for the renderer.
	 * 
	 * @param fov		The field of view of the perspective.
	 * @param aspect	The aspect ratio of the view.
	 * @param zNear		The near plane of the view.
	 * @param zFar		The far plane of the view.
	 */
	public abstract void setPerspectiveProjectionMatrix(float fov, float aspect, float zNear, float zFar);
	
	/**
	 * Sets up a "LookAt" matrix for the renderer.
	 * 
	 * @param eye 		The eye of the view.
	 * @param center	The camera target.
	 * @param up		The camera's up vector.
	 */
	public abstract void setLookAt(IF3DVector3 eye, IF3DVector3 center, IF3DVector3 up);
	
	/**
	 * Translate the current model matrix.
	 * 
	 * @param x Translation along the x axis.
	 * @param y Translation along the y axis.
	 * @param z Translation along the z axis.
	 */
	public abstract void translate(float x, float y, float z);
	
	/**
	 * Rotate the current model matrix.
	 * 
	 * @param angle Angle to rotate the projection.
	 * @param x 	Rotation about the x axis.
	 * @param y 	Rotation about the y axis.
	 * @param z 	Rotation about the z axis.
	 */
	public abstract void rotate(float angle, float x, float y, float z);
	
	/**
	 * Scale the current model matrix.
	 * 
	 * @param x Scale along the x axis.
	 * @param y Scale along the y axis.
	 * @param z Scale along the z axis.
	 */
	public abstract void scale(float x, float y, float z);
	
	/**
	 * "Pushes" a matrix copy to a matrix stack, keeping a copy of the current 
	 * model matrix for later. (useful in hierarchical)
	 */
	public abstract void pushMatrix();
	
	/**
	 * "Pops" the last added matrix off of the matrix stack, restoring access 
	 * to a matrix previously added using pushMatrix().
	 */
	public abstract void popMatrix();
	
	/**
	 * Sets the active transformation matrix to an identity matrix. Useful for 
	 * starting from a neutral transformation when combining model, view, and 
	 * projection matrices.
	 **/
	public abstract void loadIdentity();
	
	/**
	 * Gets the model-view-projection matrix representing the combination of 
	 * the model, view, and projection transformations.
	 * 
	 * @return The MVP matrix of the renderer.
	 */
	public abstract IF3DMatrix4 getMVPMatrix();
	
	/**
	 * @return Gets the unique ID of the GLFW window decorated by the renderer.
	 */
	public abstract long getWindowID();
	
	/**
	 * @return Gets the screen width.
	 */
	public abstract int getScreenWidth();
	
	/**
	 * @return Gets the screen height.
	 */
	public abstract int getScreenHeight();
	
	/**
	 * Disposes of the renderer, C-style :P
	 */
	public abstract void dispose();
}
