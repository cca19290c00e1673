/*
 * Opens a real OpenGL 3.3 renderer and checks its default matrix, version check, matrix stack,
 * full-screen size and shader loading. makeRenderer installs a fresh renderer of the asked size;
 * @After disposes it, terminates GLFW and waits for Xvfb so the next test can open a window again.
 * assertPoint multiplies a matrix by a point, and IF3DMatrix4Test uses it as well.
 */
package com.evvenix.rendering;

import static org.junit.Assert.*;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL20.*;

import com.evvenix.example.ExampleGame;
import com.evvenix.main.IF3DGame;
import com.evvenix.main.IF3DGameTest;
import com.evvenix.mathematics.IF3DMatrix4;
import com.evvenix.mathematics.IF3DVector3;
import com.evvenix.rendering.shaders.IF3DShader;
import com.evvenix.rendering.shaders.IF3DShaderException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * Makes the OpenGL 3.3 renderer on the test's own thread, on the X display in DISPLAY.
 */
public class IF3DRendererTest {
	
	private static IF3DRenderer makeRenderer(int width, int height){
		IF3DRenderer.setActiveRenderer(new IF3DGame(), "3", "3", width, height, false);
		return IF3DRenderer.getActiveRenderer();
	}
	
	@After
	public void closeWindow() throws InterruptedException {
		IF3DRenderer.getActiveRenderer().dispose();
		glfwTerminate();
		IF3DGameTest.waitForXvfb();
	}
	
	@Test
	public void onlyVersion33MakesARenderer(){
		final IF3DRenderer renderer = makeRenderer(320, 240);
		assertEquals(320, renderer.getScreenWidth());
		// The expected MVP comes from f = 1 / tan(22.5°) ≈ 2.4142, f / (4/3) ≈ 1.8107, (300 + 0.1)
		// / (0.1 - 300) ≈ -1.00067 and 2·300·0.1 / (0.1 - 300) ≈ -0.20007; the eye's move of -1
		// along z then gives a z offset of 1.00067 - 0.20007 ≈ 0.8006 and a w of 1.
		assertEquals(240, renderer.getScreenHeight());
		// 45 degrees at 4:3 from 0.1 to 300, times the eye moved from (0,0,1) to the origin
		assertArrayEquals(new float[]{1.8106601f, 0, 0, 0, 0, 2.4142137f, 0, 0, 0, 0, -1.0006669f, -1, 0, 0, 0.8006002f, 1},
				renderer.getMVPMatrix().getValues(), 1e-5f);
		
		String printed = IF3DGameTest.standardErrorOf(() -> {
			// Both calls are expected only to print that the version isn't supported and to leave
			// the 3.3 renderer active.
			IF3DRenderer.setActiveRenderer(new IF3DGame(), "3", "2", 320, 240, false);
			IF3DRenderer.setActiveRenderer(new IF3DGame(), "4", "0", 320, 240, false);
		});
		assertTrue(printed, printed.contains("OpenGL version 3.2 not supported") && printed.contains("OpenGL version 4.0 not supported"));
		assertSame(renderer, IF3DRenderer.getActiveRenderer());
	}
	
	@Test
	public void transformsArePostMultipliedOntoTheModelMatrix(){
		IF3DRenderer renderer = makeRenderer(320, 240);
		// a projection and view that only turn z round
		renderer.setOrthogonalProjection(-1, 1, 1, -1, -1, 1);
		renderer.setLookAt(new IF3DVector3(0, 0, 0), new IF3DVector3(0, 0, -1), new IF3DVector3(0, 1, 0));
		assertPoint(renderer.getMVPMatrix(), 1, 0, 0, 1, 0, 0);
		
		renderer.translate(1, 2, 3);
		renderer.pushMatrix();
		// (1,0,0) is scaled to (2,0,0), turned to (0,2,0), moved to (1,4,3)
		renderer.rotate(90, 0, 0, 2);
		renderer.scale(2, 2, 2);
		assertPoint(renderer.getMVPMatrix(), 1, 0, 0, 1, 4, -3);
		
		renderer.popMatrix();
		// Popping drops the turn and scale but keeps the translate: (1,0,0) goes to (2,2,3), shown
		// with z = -3.
		assertPoint(renderer.getMVPMatrix(), 1, 0, 0, 2, 2, -3);
		renderer.loadIdentity();
		// loadIdentity clears the translate too.
		assertPoint(renderer.getMVPMatrix(), 1, 0, 0, 1, 0, 0);
	}
	
	@Test
	public void fullScreenTakesTheMonitorsVideoMode(){
		// A 0 by 0 size is expected to open full screen at the primary monitor's video mode.
		IF3DRenderer renderer = makeRenderer(0, 0);
		assertNotEquals(0, renderer.getWindowID());
		assertEquals(glfwGetVideoMode(glfwGetPrimaryMonitor()).width(), renderer.getScreenWidth());
		assertEquals(glfwGetVideoMode(glfwGetPrimaryMonitor()).height(), renderer.getScreenHeight());
	}
	
	@Test
	public void shadersCompileLinkAndBind() throws Exception {
		makeRenderer(320, 240);
		IF3DShader shader = new IF3DShader(ExampleGame.VERTEX_SHADER_PATH, ExampleGame.FRAGMENT_SHADER_PATH);
		assertEquals(GL_TRUE, glGetProgrami(shader.getProgramID(), GL_LINK_STATUS));
		shader.bind();
		assertEquals(shader.getProgramID(), glGetInteger(GL_CURRENT_PROGRAM));
		shader.unbind();
		// unbind leaves no program in use.
		assertEquals(0, glGetInteger(GL_CURRENT_PROGRAM));
		shader.dispose();
		
		File broken = File.createTempFile("broken", ".vert");
		broken.deleteOnExit();
		Files.write(broken.toPath(), "#version 330 core\nvoid main() { gl_Position = ; }\n".getBytes(StandardCharsets.UTF_8));
		try {
			new IF3DShader(broken.getPath(), ExampleGame.FRAGMENT_SHADER_PATH);
			fail("a broken vertex shader compiled");
		} catch (IF3DShaderException expected) {
		}
		try {
			// A missing file must fail as an IOException, not as a shader error.
			new IF3DShader("no/such/shader.vert", ExampleGame.FRAGMENT_SHADER_PATH);
			fail("a missing shader file was read");
		} catch (IOException expected) {
		}
	}
	
	/**
	 * Asserts that the matrix takes the point (x, y, z, 1) to (toX, toY, toZ, 1).
	 */
	public static void assertPoint(IF3DMatrix4 matrix, float x, float y, float z, float toX, float toY, float toZ){
		float[] m = matrix.getValues();
		float[] point = {x, y, z, 1};
		float[] result = new float[4];
		for (int row = 0; row < 4; row++)
			for (int column = 0; column < 4; column++)
				result[row] += m[column * 4 + row] * point[column];
		// m[column * 4 + row] reads the column-major layout; w must come out as 1, so only
		// matrices without a perspective row pass.
		assertArrayEquals(new float[]{toX, toY, toZ, 1}, result, 1e-5f);
	}
}
