package com.evvenix.main;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

import com.evvenix.rendering.IF3DRenderer;

import java.util.ArrayList;
import java.util.Date;

import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWKeyCallback;
import org.lwjgl.glfw.GLFWMouseButtonCallback;
import org.lwjgl.glfw.GLFWScrollCallback;
import org.lwjgl.system.MemoryUtil;

/**
 * Runs a scene on its own thread: start() spawns it, pause() and resume() block and wake the loop
 * through this object's monitor, and terminate() stops and joins it.
 */
public class IF3DGame implements Runnable{
	
	private static final String GAME_THREAD_NAME = "IF3DGameThread";
	
	private Thread gameThread;
	
	private GLFWErrorCallback errorCallback;
	private GLFWScrollCallback scrollCallback;
	private GLFWCursorPosCallback cursorPosCallback;
	private GLFWMouseButtonCallback mouseButtonCallback;
	private GLFWKeyCallback keyCallback;
	private IF3DGameScene gameScene;
	// a scene set while the game thread runs; the game thread takes it over at its next frame
	private IF3DGameScene nextGameScene;
	
	
	/* game settings */	
	private int desiredUps;
	private int desiredWindowWidth;
	private int desiredWindowHeight;
	private boolean fullscreen;
	
	/* game loop */
	private boolean gameLoopPaused;
	private boolean gameLoopShouldStop;
	private float deltatimeThreshold;
	
	/* errors / debugging */
	private static ArrayList<String> errorLog = new ArrayList<String>();
	
	
	/*********************
	 * PUBLIC METHODS
	 */
	
	public static void err(final String errorMessage, final Object... args){
		System.err.printf(errorMessage, args);
		errorLog.add(String.format(new Date().toString() + ": " + errorMessage, args));
	}
	
	public IF3DGame(){
		setup(60, 0, 0, true);
	}
	
	public IF3DGame(int width, int height, boolean fullscreen){
		setup(60, width, height, fullscreen);		
	}
	
	public IF3DGame(int desiredUps){
		setup(desiredUps, 0, 0, true);
	}
	
	public IF3DGame(int desiredUps, int desiredWindowWidth, int desiredWindowHeight, boolean fullscreen){
		setup(desiredUps, desiredWindowWidth, desiredWindowHeight, fullscreen);
	}
	
	@Override
	public void run() {
		setup();
		gameLoop();
	}
	
	
	/*********************
	 * PRIVATE METHODS
	 */
	
	private void setup(int desiredUps, int desiredWindowWidth, int desiredWindowHeight, boolean fullscreen){
		this.desiredUps = desiredUps;
		this.desiredWindowWidth = desiredWindowWidth;
		this.desiredWindowHeight = desiredWindowHeight;
		this.fullscreen = fullscreen;
		
		gameThread = null;
		// The loop runs unpaused only after start() clears this; while no thread exists, pause()
		// and resume() do nothing.
		gameLoopPaused = true;
		gameLoopShouldStop = false;
		// Any value not above zero turns off frame dropping in gameLoop().
		deltatimeThreshold = -1;
		
		// The placeholder scene keeps the callbacks and the loop from ever meeting a null scene
		// before a real one is set.
		setGameScene(null);
	}
	
	/**
	 * Runs on the game thread. The renderer must exist first because every callback is bound to
	 * its window. Callbacks are kept in fields so they can be released after the loop.
	 */
	private void setup(){
		
		//init renderer
		IF3DRenderer.setActiveRenderer(this, "3", "3", desiredWindowWidth, desiredWindowHeight, fullscreen);
		final long windowID = IF3DRenderer.getActiveRenderer().getWindowID();
		
		
		
		//scroll callback
		scrollCallback = new GLFWScrollCallback(){
			@Override
			public void invoke(long window, double xoffset, double yoffset) {
				gameScene.mouseScrolled(xoffset, yoffset);
			}			
		};
		glfwSetScrollCallback(windowID, scrollCallback);
		
		
		//cursor pos callback
		cursorPosCallback = new GLFWCursorPosCallback(){
			@Override
            public void invoke(long window, double xpos, double ypos) {
               gameScene.mouseCursorPositionChanged(xpos, ypos);                
            }
		};
		glfwSetCursorPosCallback(windowID, cursorPosCallback);
		
		
		//mouse button callback
		mouseButtonCallback = new GLFWMouseButtonCallback(){
			@Override
			public void invoke(long window, int button, int action, int mods) {
				switch(action){
				case GLFW_RELEASE:
					gameScene.mouseButtonReleased(button, mods);
					break;
				case GLFW_PRESS:
					gameScene.mouseButtonPressed(button, mods);
					break;
				case GLFW_REPEAT:
					gameScene.mouseButtonRepeated(button, mods);
					break;
				default:
					err("ERROR: Unknown keyCallback action %i", action);
				}					
			}
        };
        glfwSetMouseButtonCallback(windowID, mouseButtonCallback);
        
        
        //key callback
		keyCallback = new GLFWKeyCallback(){		
			
            @Override
			public void invoke(long window, int key, int scancode, int action, int mods) {
            	switch(action){
				case GLFW_RELEASE:
					gameScene.keyReleased(key, scancode, mods);
					break;
				case GLFW_PRESS:
					gameScene.keyPressed(key, scancode, mods);
					break;
				case GLFW_REPEAT:
					gameScene.keyRepeated(key, scancode, mods);
					break;
				default:
					err("ERROR: Unknown keyCallback action %i", action);
				}
			}
         };
		 glfwSetKeyCallback(windowID, keyCallback);
		 
		 
		 //error callback
		 errorCallback = new GLFWErrorCallback(){			
				@Override
				public void invoke(int error, long description) {
					//prints and logs the error when it occurs
					err("[GLFW ERROR]" + error + ": " + MemoryUtil.memUTF8(description));
				}
		 };
		 glfwSetErrorCallback(errorCallback);
		 
		 
		 //init game scene
		 gameScene.init();		 
		
	}
	
	private synchronized boolean getGameLoopShouldStop(){
		return gameLoopShouldStop;
	}
	
	private synchronized void setGameLoopShouldStop(boolean value){
		gameLoopShouldStop = value;
	}
	
	private void gameLoop(){
		
		final long windowID = IF3DRenderer.getActiveRenderer().getWindowID();	
		
		// Fixed update step in seconds; 60 ups gives about 0.0167 s. With 0 ups the step is
		// infinite and no update ever runs.
		final float updateTimeIntervall = 1.0f / desiredUps;
		
		//fps + delta time
		int fps = 0;
		float fpsTime = 0, now, last, delta;
		
		//count up from 0 to updateTimeIntervall. if the counter is greater than the intervall --> update game state
		float updateLag = 0.0f;		
		
		last = (float) glfwGetTime();
		
		
		//gameLoop
		while(!getGameLoopShouldStop() && !glfwWindowShouldClose(windowID)){
			
			//swap in a new scene: the old one ends and the new one starts on this thread, and the
			//time its init() takes is kept out of the next delta
			IF3DGameScene nextScene;
			synchronized(this){
				nextScene = nextGameScene;
				nextGameScene = null;
			}
			if (nextScene != null){
				gameScene.stopLoading();
				gameScene.dispose();
				gameScene = nextScene;
				gameScene.init();
				last = (float) glfwGetTime();
			}
			
			//get current time and calculate the time in between the last and this frame
			now = (float) glfwGetTime();
			delta = now - last;
			last = now;
			
			// A frame slower than the threshold is dropped whole: no fps count, input poll, update
			// or render. Since last has already moved on, its time is never made up.
			if (getDeltatimeThreshold() > 0.0f && delta > getDeltatimeThreshold()){
				continue;
			}
			
			//update fps : one second has passed
			fpsTime += delta;
			fps++;
			if (fpsTime > 1.0f){
				glfwSetWindowTitle(windowID, gameScene.getGameTitle() + " | fps: " + fps);
				fps = 0;
				// Subtracting rather than zeroing keeps the overshoot, so the count stays aligned
				// to whole seconds.
				fpsTime -= 1.0f;
			}

			// update the game logic <desiredUps> times every second
			
			//accumulate the elapsed seconds and run one update per full intervall
			updateLag += delta;
					
			// Input is polled only here, so callbacks fire on the game thread just before an
			// update, and never in a frame that has no update.
			while (updateLag > updateTimeIntervall){	
				//preprocess input		
				glfwPollEvents();
				
				gameScene.updateScene();
							
				//decrease the updateLag
				updateLag -= updateTimeIntervall;
			}	
			
			//render the scene (as often as possible)
			glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);					
			// This is the part of a step not yet simulated, from 0 to 1. For example, 0.008 s left
			// of a 0.0167 s step gives about 0.48.
			gameScene.renderScene(updateLag / updateTimeIntervall);
						
			//swap the current display buffer with the one which was rendered to		
			glfwSwapBuffers(windowID);
			
			
			//should the game pause?
			synchronized(this){
				// The loop guards against spurious wakeups. The outer loop checks the stop flag
				// again after resuming.
				while (gameLoopPaused){
					try {
						wait();
						
						// Restarting the clock keeps paused time out of the next delta, which
						// would otherwise set off a burst of catch-up updates.
						last = (float) glfwGetTime();
						now = (float) glfwGetTime();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}			
		}
		
		
		//clean up	
		//if the game was loading when the while loop exits, let the threads stop
		gameScene.stopLoading();
		// Loader threads are stopped before the scene is disposed. The renderer goes before
		// glfwTerminate(), and the callbacks are released last.
		gameScene.dispose();
		gameScene = null;
		IF3DRenderer.getActiveRenderer().dispose();
		// GLFW keeps its error callback after glfwTerminate(), so it must not be left pointing at a freed one.
		glfwSetErrorCallback(null);
		errorCallback.free();
		scrollCallback.free();
		mouseButtonCallback.free();
		cursorPosCallback.free();
		keyCallback.free();
		glfwTerminate();		
	}
	
	
	/*********************
	 * PUBLIC METHODS
	 */
	
	public void start(){
		// A second call while the thread exists does nothing.
		if (gameThread == null){
			// After terminate() the old scene is gone, so the empty one runs until a new one is set.
			if (gameScene == null)
				setGameScene(null);
			// These are set before Thread.start(), so the new thread sees them.
			gameLoopShouldStop = false;
			gameLoopPaused = false;
			gameThread = new Thread(this, GAME_THREAD_NAME);
			gameThread.start();
		}
	}
	
	public synchronized void pause(){
		//this must be synchronized, otherwise there can be multiple resume() and pause() calls or notify() can be called *before* wait()
		if (gameThread == null || gameLoopPaused)
			return;
		
		// This only raises the flag; the loop finishes its current frame and waits after swapping
		// buffers.
		gameLoopPaused = true;		
	}
	
	public synchronized void resume(){
		if (gameThread == null || !gameLoopPaused)
			return;
		
		gameLoopPaused = false;
		// Wakes the game thread waiting in gameLoop().
		notify();
	}
	
	/**
	 * Must not be called from the game thread, because joining itself would block forever.
	 */
	public void terminate(){
		if (gameThread != null){
			setGameLoopShouldStop(true);
			
			// Wakes a paused loop so it can see the stop flag and exit.
			resume();
			
			try {
				gameThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			gameThread = null;
		}
	}
	
	public IF3DGameScene getGameScene(){
		return gameScene;
	}
	
	public synchronized void setGameScene(IF3DGameScene scene){
		if (scene == null) {
			// With no scene given, an empty one with no resources is used. Its loading phase ends
			// on the first update.
			scene = new IF3DGameScene(){

				@Override
				public String getGameTitle() {
					return "No IF3DScene set!";
				}

				@Override
				protected void init() {					
				}

				@Override
				protected void update() {
					
				}

				@Override
				protected void render(float lag) {
					
				}

				@Override
				protected void updateLoadingScreen() {
					
				}

				@Override
				protected void renderLoadingScreen(float lag) {
					
				}

				@Override
				protected void dispose() {					
				}				
			};
		}
		if (gameThread == null)
			gameScene = scene;
		else
			nextGameScene = scene;
	}
	
	/**
	 * Synchronized because the game thread reads it every frame while other threads may set it.
	 */
	public synchronized float getDeltatimeThreshold() {
		return deltatimeThreshold;
	}

	public synchronized void setDeltatimeThreshold(float deltatimeThreshold) {
		this.deltatimeThreshold = deltatimeThreshold;
	}	
}
