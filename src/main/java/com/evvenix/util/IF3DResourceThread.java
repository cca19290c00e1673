/*
 * Loads queued resources one at a time on its own thread, in insertion order, by calling
 * asyncLoadResourceData. addResource may run concurrently, and the loop rereads the list size on
 * each pass, so resources added before the loop reaches the end are loaded too.
 * getResourcesProcessedCount reports progress, and terminateThread stops the loop.
 */
package com.evvenix.util;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class IF3DResourceThread extends Thread
{
	private ArrayList<IF3DResource> resources;
	private AtomicInteger resourceIndexPointer = new AtomicInteger(0);
	private AtomicBoolean running = new AtomicBoolean(true);
	
	public IF3DResourceThread(String name) 
	{
		super(name);
		resources = new ArrayList<IF3DResource>();
	}
	
	private synchronized ArrayList<IF3DResource> getResources()
	{
		return resources;
	}
	
	public void terminateThread()
	{
		running.set(false);
	}
	
	public synchronized void addResource(IF3DResource resource)
	{
		resources.add(resource);
	}
	
	public synchronized int getResourcesProcessedCount()
	{
		return resourceIndexPointer.get();
	}
	
	@Override
	public void run()
	{
		super.run();
		
		resourceIndexPointer.set(0);
		while (resourceIndexPointer.get() < getResources().size())
		{
			IF3DResource resource;
			// Taken under the lock that addResource() holds; loaded outside it.
			synchronized (this)
			{
				resource = resources.get(resourceIndexPointer.get());
			}
			resource.asyncLoadResourceData();
			
			// Checked after loading, so a stop lets the current resource finish but leaves it out
			// of the processed count.
			if (running.get() == false)
				break;
			
			resourceIndexPointer.incrementAndGet();
		}
	}
}
