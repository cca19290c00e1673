/*
 * Starts real games in small windows and checks, from the scene's side, which thread runs each
 * callback, the update rate, pausing, scene changes, resource loading and window input. start
 * builds a fresh IF3DGame and keeps it in a field so the @After method can terminate it. The tests
 * then poll with waitFor, since the game runs on its own thread named IF3DGameThread.
 * RecordingScene and SlowResource write their records on game and loader threads, so their fields
 * are atomic, volatile or concurrent for the test thread to read; input is typed into the window
 * with the xdotool program.
 */
package com.evvenix.main;

import static org.junit.Assert.*;
import static org.lwjgl.glfw.GLFW.*;

import com.evvenix.rendering.IF3DRenderer;
import com.evvenix.util.IF3DResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/**
 * Runs games in small windows on the X display in DISPLAY, as a game would drive them.
 */
public class IF3DGameTest {
	
	/**
	 * Counts the calls that the game makes and records input with the thread it came on.
	 */
	static class RecordingScene extends IF3DGameScene {
		
		final String gameTitle;
		/**
		 * Atomic because the game thread increments these while the test thread reads them.
		 */
		final AtomicInteger inits = new AtomicInteger(), updates = new AtomicInteger(), renders = new AtomicInteger();
		final AtomicInteger loadingUpdates = new AtomicInteger(), disposes = new AtomicInteger(), badLags = new AtomicInteger();
		final List<Float> progress = new CopyOnWriteArrayList<Float>();
		final List<String> input = new CopyOnWriteArrayList<String>();
		final Set<String> inputThreads = Collections.synchronizedSet(new HashSet<String>());
		volatile String initThread, initTitle, windowTitle;
		/**
		 * Set on the first update only; the loading test checks that each resource's sync load
		 * came before it.
		 */
		volatile long firstUpdateTime;
		
		RecordingScene(String title){
			this.gameTitle = title;
		}
		
		@Override
		public String getGameTitle() {
			return gameTitle;
		}
		
		@Override
		protected void init() {
			inits.incrementAndGet();
			initThread = Thread.currentThread().getName();
			initTitle = currentWindowTitle();
		}
		
		@Override
		protected void update() {
			if (updates.incrementAndGet() == 1)
				firstUpdateTime = System.nanoTime();
			// Read on each update; the first test waits until it matches, for example, "Run | fps:
			// 60", which "Run | fps: 0" does not.
			windowTitle = currentWindowTitle();
		}
		
		@Override
		protected void render(float lag) {
			renders.incrementAndGet();
			// The game is expected to pass a lag between 0 and 1; anything else is counted here
			// and must stay at 0.
			if (lag < 0 || lag > 1)
				badLags.incrementAndGet();
		}
		
		@Override
		protected void updateLoadingScreen() {
			loadingUpdates.incrementAndGet();
		}
		
		@Override
		protected void renderLoadingScreen(float lag) {
			progress.add(getResourceLoadingProgress());
		}
		
		@Override
		protected void dispose() {
			disposes.incrementAndGet();
		}
		
		@Override
		protected void keyPressed(int key, int scancode, int mods){ input("keyPressed " + key); }
		@Override
		protected void keyReleased(int key, int scancode, int mods){ input("keyReleased " + key); }
		@Override
		protected void keyRepeated(int key, int scancode, int mods){ input("keyRepeated " + key); }
		@Override
		protected void mouseScrolled(double xoffset, double yoffset){ input("mouseScrolled " + yoffset); }
		@Override
		protected void mouseCursorPositionChanged(double xpos, double ypos){ input("mouseCursorPositionChanged " + (int) xpos + "," + (int) ypos); }
		@Override
		protected void mouseButtonPressed(int button, int mods){ input("mouseButtonPressed " + button); }
		@Override
		protected void mouseButtonReleased(int button, int mods){ input("mouseButtonReleased " + button); }
		
		private void input(String event){
			input.add(event);
			inputThreads.add(Thread.currentThread().getName());
		}
		
		private static String currentWindowTitle(){
			return glfwGetWindowTitle(IF3DRenderer.getActiveRenderer().getWindowID());
		}
	}
	
	/**
	 * Takes a while on a loader thread and records where and when it was loaded.
	 */
	static class SlowResource implements IF3DResource {
		
		final AtomicInteger syncLoads = new AtomicInteger();
		volatile String asyncThread, syncThread;
		volatile long syncTime;
		
		@Override
		public void asyncLoadResourceData() {
			try {
				// The 200 ms sleep keeps loading going across many game frames, so tests can see
				// it in progress or stop it midway.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Written only after the sleep, so loaded() counts only resources whose sleep ended;
			// an interrupted sleep throws first and leaves it null.
			asyncThread = Thread.currentThread().getName();
		}
		
		@Override
		public void syncLoadResourceData() {
			syncLoads.incrementAndGet();
			syncThread = Thread.currentThread().getName();
			syncTime = System.nanoTime();
		}
	}
	
	private IF3DGame game;
	
	@After
	public void terminateGame() throws InterruptedException {
		// game stays null in tests that never call start, such as the err test.
		if (game != null)
			game.terminate();
		waitForXvfb();
	}
	
	@Test
	public void runsTheSceneOnTheGameThreadUntilTheWindowCloses() throws Exception {
		final RecordingScene scene = start(new RecordingScene("Run"));
		// Waiting for a nonzero fps lets the game settle before a second of updates is counted;
		// with about 60 expected, 40 to 80 leaves room for timing jitter.
		waitFor("the fps in the title", () -> scene.windowTitle != null && scene.windowTitle.matches("Run \\| fps: [1-9][0-9]*"));
		int updates = scene.updates.get();
		Thread.sleep(1000);
		int updatesPerSecond = scene.updates.get() - updates;
		assertTrue(updatesPerSecond + " updates in a second", updatesPerSecond > 40 && updatesPerSecond < 80);
		assertEquals(1, scene.inits.get());
		assertEquals("IF3DGameThread", scene.initThread);
		// The title already shows fps 0 during init, so it is set before init runs.
		assertEquals("Run | fps: 0", scene.initTitle);
		assertTrue(scene.renders.get() > 0);
		assertEquals(0, scene.badLags.get());
		
		// Setting the close flag is expected to end the game loop, after which the scene must be
		// disposed exactly once.
		glfwSetWindowShouldClose(IF3DRenderer.getActiveRenderer().getWindowID(), true);
		waitFor("the game thread to end", () -> !gameThreadAlive());
		assertEquals(1, scene.disposes.get());
	}
	
	@Test
	public void pauseStopsUpdatesAndRendersAndResumeGoesOnWithoutCatchingUp() throws Exception {
		final RecordingScene scene = start(new RecordingScene("Pause"));
		assertStopsAndGoesOnWithoutCatchingUp(scene, () -> game.pause(), () -> game.resume(), true);
	}
	
	@Test
	public void terminateEndsAPausedGameAndCleansUpAndStartRunsItAgain() throws Exception {
		final RecordingScene scene = start(new RecordingScene("Terminate"));
		waitFor("an update", () -> scene.updates.get() > 0);
		game.pause();
		// terminate is expected to return only once the game thread has ended, as the next line
		// checks at once.
		game.terminate();
		assertFalse(gameThreadAlive());
		assertEquals(1, scene.disposes.get());
		
		waitForXvfb();
		// The same game starts again after terminate, and the expected window is the empty
		// scene's, so the earlier scene is not kept.
		game.start();
		waitForTheEmptyScenesWindow();
	}
	
	@Test
	public void aSceneSetWhileRunningIsInitedOnTheGameThreadAndTheOldOneEnded() throws Exception {
		// With three resources per processor at 200 ms each, loading is still going on when the
		// scene is replaced; the last assert expects those loaders gone.
		final RecordingScene old = start(loadingScene(slowResources(3 * Runtime.getRuntime().availableProcessors())));
		waitFor("a loading update", () -> old.loadingUpdates.get() > 0);
		final RecordingScene next = new RecordingScene("Next");
		game.setGameScene(next);
		waitFor("an update of the new scene", () -> next.updates.get() > 0);
		assertEquals(1, next.inits.get());
		assertEquals("IF3DGameThread", next.initThread);
		assertEquals(1, old.disposes.get());
		assertFalse(Thread.getAllStackTraces().toString().contains("ResourceThread_"));
	}
	
	@Test
	public void inputOnTheWindowReachesTheSceneOnTheGameThread() throws Exception {
		final RecordingScene scene = start(new RecordingScene("Input"));
		waitFor("an update", () -> scene.updates.get() > 0);
		// The window title starts with the scene's title and a space, which this pattern matches.
		String window = xdotool("search", "--name", "^Input ").trim();
		xdotool("windowfocus", "--sync", window);
		// X button 1 is GLFW button 0, button 4 is a scroll up of 1.0, and holding a for a second
		// is expected to bring key repeats.
		xdotool("mousemove", "--window", window, "20", "30", "click", "1", "click", "4", "keydown", "a", "sleep", "1", "keyup", "a");
		final List<String> expected = Arrays.asList("mouseCursorPositionChanged 20,30", "mouseButtonPressed 0", "mouseButtonReleased 0",
				"mouseScrolled 1.0", "keyPressed " + GLFW_KEY_A, "keyRepeated " + GLFW_KEY_A, "keyReleased " + GLFW_KEY_A);
		// containsAll ignores order and extra events, such as further cursor moves.
		waitFor("the input " + expected, () -> scene.input.containsAll(expected));
		assertEquals(Collections.singleton("IF3DGameThread"), scene.inputThreads);
	}
	
	@Test
	public void resourcesLoadOnLoaderThreadsBeforeTheFirstUpdate() throws Exception {
		final ArrayList<IF3DResource> resources = slowResources(3);
		final RecordingScene scene = start(loadingScene(resources));
		waitFor("an update", () -> scene.updates.get() > 0);
		
		Set<String> loaders = new HashSet<String>();
		for (IF3DResource resource : resources){
			SlowResource loaded = (SlowResource) resource;
			assertTrue(loaded.asyncThread.startsWith("ResourceThread_"));
			loaders.add(loaded.asyncThread);
			assertEquals(1, loaded.syncLoads.get());
			assertEquals("IF3DGameThread", loaded.syncThread);
			assertTrue(loaded.syncTime < scene.firstUpdateTime);
		}
		// Three resources are expected to use at most one loader thread per processor.
		assertEquals(Math.min(3, Runtime.getRuntime().availableProcessors()), loaders.size());
		assertTrue(scene.loadingUpdates.get() > 0);
		// Progress is 0 on the first loading render and 1 once loading is done.
		assertEquals(0.0f, scene.progress.get(0), 0.0f);
		assertEquals(1.0f, scene.getResourceLoadingProgress(), 0.0f);
	}
	
	@Test
	public void finishLoadingWaitsForTheLoadersAndStopLoadingStopsThem() throws Exception {
		ArrayList<IF3DResource> waitedFor = slowResources(2);
		final RecordingScene scene = start(loadingScene(waitedFor));
		// Pausing first means the count below comes from finishLoading, which must return only
		// once both loads are done.
		game.pause();
		scene.finishLoading();
		assertEquals(2, loaded(waitedFor));
		// the game still finishes them on its thread before the first update
		game.resume();
		waitFor("an update", () -> scene.updates.get() > 0);
		for (IF3DResource resource : waitedFor)
			assertEquals(1, ((SlowResource) resource).syncLoads.get());
		
		// Each loader ends the resource it is on and leaves its others.
		int loaders = Runtime.getRuntime().availableProcessors();
		ArrayList<IF3DResource> stopped = slowResources(3 * loaders);
		loadingScene(stopped).stopLoading();
		assertEquals(loaders, loaded(stopped));
	}
	
	@Test
	public void withoutASceneTheEmptySceneRuns() throws Exception {
		start(null);
		waitForTheEmptyScenesWindow();
	}
	
	@Test
	public void framesSlowerThanTheThresholdAreDroppedUntilItIsTurnedOff() throws Exception {
		final RecordingScene scene = start(new RecordingScene("Threshold"));
		// 1e-9 is below any real frame time, so every frame counts as too slow and updates stop;
		// renders aren't checked here.
		assertStopsAndGoesOnWithoutCatchingUp(scene, () -> game.setDeltatimeThreshold(1e-9f), () -> game.setDeltatimeThreshold(0), false);
	}
	
	@Test
	public void errPrintsTheFormattedMessageToStandardError(){
		// The exact match shows that err adds no line break of its own.
		assertEquals("[Test] 3 of four", standardErrorOf(() -> IF3DGame.err("[Test] %d of %s", 3, "four")));
	}
	
	
	/*********************
	 * HELPERS
	 */
	
	/**
	 * Xvfb at times refuses a connection that comes right after another one closed, so the next
	 * glfwInit() waits a little.
	 */
	public static void waitForXvfb() throws InterruptedException {
		Thread.sleep(50);
	}
	
	public static String standardErrorOf(Runnable action){
		PrintStream standardError = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends each print straight to the buffer; the finally puts System.err back even
		// if the action throws.
		System.setErr(new PrintStream(printed, true));
		try {
			action.run();
		} finally {
			System.setErr(standardError);
		}
		return printed.toString();
	}
	
	private <T extends IF3DGameScene> T start(T scene){
		game = new IF3DGame(60, 320, 240, false);
		if (scene != null)
			game.setGameScene(scene);
		game.start();
		return scene;
	}
	
	private static void waitForTheEmptyScenesWindow() throws Exception {
		// xdotool prints nothing when no window matches, so the wait ends once the title appears;
		// the pipe is escaped for the regex.
		waitFor("the empty scene's window", () -> !xdotool("search", "--name", "^No IF3DScene set! \\| fps: ").isEmpty());
	}
	
	private void assertStopsAndGoesOnWithoutCatchingUp(RecordingScene scene, Runnable stop, Runnable goOn, boolean rendersStop) throws Exception {
		waitFor("an update", () -> scene.updates.get() > 0);
		stop.run();
		// lets the frame that is running end
		Thread.sleep(200);
		final int updates = scene.updates.get();
		int renders = scene.renders.get();
		Thread.sleep(1000);
		assertEquals(updates, scene.updates.get());
		if (rendersStop)
			assertEquals(renders, scene.renders.get());
		
		goOn.run();
		waitFor("updates to go on", () -> scene.updates.get() > updates);
		// Making up the roughly 1.2 s stopped, at 60 updates a second, would add about 70 updates;
		// fewer than 20 shows that time was dropped.
		assertTrue("a second made up", scene.updates.get() - updates < 20);
	}
	
	private static RecordingScene loadingScene(final ArrayList<IF3DResource> resources){
		// Anonymous subclass whose only change is the resource list.
		return new RecordingScene("Loading"){
			@Override
			protected ArrayList<IF3DResource> getResources() {
				return resources;
			}
		};
	}
	
	private static ArrayList<IF3DResource> slowResources(int count){
		ArrayList<IF3DResource> resources = new ArrayList<IF3DResource>();
		for (int i = 0; i < count; i++)
			resources.add(new SlowResource());
		return resources;
	}
	
	private static int loaded(ArrayList<IF3DResource> resources){
		int loaded = 0;
		for (IF3DResource resource : resources)
			if (((SlowResource) resource).asyncThread != null)
				loaded++;
		return loaded;
	}
	
	/**
	 * Scans every live thread by name.
	 */
	private static boolean gameThreadAlive(){
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("IF3DGameThread"))
				return true;
		return false;
	}
	
	private interface Condition {
		boolean holds() throws Exception;
	}
	
	/**
	 * Polls every 10 ms and fails after 10 s, naming what it was waiting for.
	 */
	private static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()){
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
	
	private static String xdotool(String... arguments) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(arguments));
		command.add(0, "xdotool");
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		// stdout is read to the end before waitFor, so a full pipe can't block the child; stderr
		// goes straight to the test's own.
		for (int read; (read = process.getInputStream().read(buffer)) > 0;)
			output.write(buffer, 0, read);
		process.waitFor();
		return output.toString();
	}
}
