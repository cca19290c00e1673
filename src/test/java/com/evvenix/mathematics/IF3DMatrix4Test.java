package com.evvenix.mathematics;

import static com.evvenix.rendering.IF3DRendererTest.assertPoint;
import static org.junit.Assert.*;

import org.junit.Test;

public class IF3DMatrix4Test {
	
	@Test
	public void projectionAndLookAtMatchTheirOpenGLCounterparts(){
		// the box from (0,0,-1) to (4,2,-3) fills the unit cube
		IF3DMatrix4 orthographic = IF3DMatrix4.getOrthographicMatrix(0, 4, 0, 2, 1, 3);
		assertPoint(orthographic, 0, 0, -1, -1, -1, -1);
		assertPoint(orthographic, 4, 2, -3, 1, 1, 1);
		
		// 90 degrees at 2:1 from 1 to 3: x' = x / 2, y' = y, z' = -2z - 3, w = -z
		assertArrayEquals(new float[]{0.5f, 0, 0, 0, 0, 1, 0, 0, 0, 0, -2, -1, 0, 0, -3, 0},
				IF3DMatrix4.getPerspectiveMatrix(90, 2, 1, 3).getValues(), 1e-6f);
		
		// from (1,0,0) towards +x with a long up vector: +x lies ahead (-z), +z to the right
		IF3DMatrix4 lookAt = IF3DMatrix4.getLookAtMatrix(new IF3DVector3(1, 0, 0), new IF3DVector3(3, 0, 0), new IF3DVector3(0, 5, 0));
		assertPoint(lookAt, 6, 0, 1, 1, 0, -5);
		assertPoint(lookAt, 1, 2, 0, 0, 2, 0);
	}
}
