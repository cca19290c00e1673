package com.evvenix.main;

import com.evvenix.util.IF3DResource;
import com.evvenix.util.IF3DResourceThread;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads its resources on worker threads from construction on. updateScene() shows the loading
 * screen until all of them end, then runs the per-resource sync load once and switches to
 * update().
 */
public abstract class IF3DGameScene {
	
		private IF3DResourceThread[] resourceLoadThreads;
		private ArrayList<IF3DResource> resources = new ArrayList<IF3DResource>();
		
		/*
		 * resourcesLoading is an atomic boolean because the scene is constructed on one thread and updated on another.
		 * if it was a normal boolean, the constructor would place the memory access in a cache
		 * which could cause updateScene() to enter wrong states.
		 * enforcing synchronized access to this field solves the problem.
		 */
		private AtomicBoolean resourcesLoading = new AtomicBoolean(true);
		private int resourceLoadingProgress;
		private long loadingDelta = 0;
		
		
		/**************
		 * constructor
		 */
		
		public IF3DGameScene(){
			// getResources() is called from here, so an override runs before the subclass's field
			// initializers and constructor body.
			loadResources();
		}
		
		/********************
		 * private functions
		 */
		
		private void loadResources(){
			loadingDelta = System.currentTimeMillis();
			
			//get resources from getResources()
			ArrayList<IF3DResource> resources = getResources();
			if (resources != null)
				this.resources = resources;
			
			//number of threads is number of available cores (at most one per resource)
			int cores = Runtime.getRuntime().availableProcessors();
			// At most one thread per resource. With no resources no thread starts, and the first
			// updateScene() ends loading.
			if (this.resources.size() < cores)
				cores = this.resources.size();
			resourceLoadThreads = new IF3DResourceThread[cores];
			
			//distribute resources to the threads
			int resourceIndex = 0;
			
			//distribute resources evenly
			for (int i = 0; i < cores; i++){
				resourceLoadThreads[i] = new IF3DResourceThread("ResourceThread_" + i);			
				// For example, 10 resources on 4 threads: each thread gets 2, and the last one
				// also takes the 2 left over, ending with 4.
				int resourcesPerThread = this.resources.size() / cores;
				
				for (int j = 0; j < resourcesPerThread; j++){
					resourceLoadThreads[i].addResource(this.resources.get(resourceIndex++));
					
				}
				
				if (resourceIndex != this.resources.size() && i == cores - 1){
					//there are still some resources unassigned: put them in the last thread
					for (int j = resourceIndex; j < this.resources.size(); j++){
						resourceLoadThreads[i].addResource(this.resources.get(j));
					}
				}
				
				resourceLoadThreads[i].start();
			}
		}
		
		protected void updateScene(){
			if (resourcesLoading.get()){
				updateLoadingScreen();
				
				boolean stillRunning = false;
				
				//check if something is still running
				resourceLoadingProgress = 0;
				for (int i = 0; i < resourceLoadThreads.length; i++){
					if (resourceLoadThreads[i].isAlive())
						stillRunning = true;
					
					//update progress
					synchronized (this){
						resourceLoadingProgress+= resourceLoadThreads[i].getResourcesProcessedCount();
					}
				}				
				
				//set field: whether resources are still loading
				resourcesLoading.set(stillRunning);
				
				// Reached only once, since the flag is now false. The sync load runs on the
				// updating thread, and that tick skips update().
				if (!stillRunning){
					//all threads finished: call sync. resource loading
					System.out.println("time delta for loading: " + ((System.currentTimeMillis() - loadingDelta) / 1000.0f) + "s");
					for (IF3DResource resource : resources)
						resource.syncLoadResourceData();
				}
				return;
			}			
			
			update();
		}
		
		protected void renderScene(float lag){
			if (!resourcesLoading.get())
				render(lag);
			else
				renderLoadingScreen(lag);
		}
		
		public synchronized float getResourceLoadingProgress(){
			// For example, 3 of 12 processed gives 0.25. With no resources this is 0/0, which is
			// NaN.
			return (float) resourceLoadingProgress / resources.size();
		}
		
		
		/*******************
		 * public functions
		 */
		
		public void finishLoading(){
			//wait for all the threads to finish
			for (int i = 0; i < resourceLoadThreads.length; i++){
				// Blocks the caller until every loader ends. The flag stays set, so the next
				// updateScene() still runs syncLoadResourceData() for each resource.
				try {
					resourceLoadThreads[i].join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void stopLoading(){
			//tell the threads to stop running
			for (int i = 0; i < resourceLoadThreads.length; i++){
				// All threads are told to stop before any join, so they wind down in parallel.
				resourceLoadThreads[i].terminateThread();
			}
			
			//wait for the threads to terminate
			for (int i = 0; i < resourceLoadThreads.length; i++){
				try {
					resourceLoadThreads[i].join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}			
		}
		
		/*******************
		 * abstract methods
		 */
		
		public abstract String getGameTitle();
				
		/**
		 * Returning null keeps the empty list, so no loader threads are started.
		 */
		protected ArrayList<IF3DResource> getResources() { 
			/*
			 * override and return list containing all resources to load using resource threads (will be loaded NON-synchronous)
			 */
			
			return null;
		};
		
		protected abstract void init();		
		
		protected abstract void updateLoadingScreen();
		protected abstract void renderLoadingScreen(float lag);
		
		protected abstract void update();
		protected abstract void render(float lag);
		
		
		//-----Inputs-----
		protected void keyPressed(int key, int scancode, int mods){};
		/**
		 * Input hooks default to doing nothing. IF3DGame calls them on its game thread during
		 * event polling.
		 */
		protected void keyReleased(int key, int scancode, int mods){};
		protected void keyRepeated(int key, int scancode, int mods){};
		
		protected void mouseScrolled(double xoffset, double yoffset){};
		protected void mouseCursorPositionChanged(double xpos, double ypos){};
		protected void mouseButtonPressed(int button, int mods){};
		protected void mouseButtonReleased(int button, int mods){};
		protected void mouseButtonRepeated(int button, int mods){};
		
		
		//----- Disposal -----
		protected abstract void dispose();		
}
