/*
 * Checks that update adds momentum over mass to the position: momentum (4,0,0) at mass 2 adds 2 to
 * x each time, so two updates give (5,1,1).
 */
package com.evvenix.physics;

import static org.junit.Assert.*;

import com.evvenix.mathematics.IF3DVector3;

import org.junit.Test;

public class IF3DPhysicStateTest {
	
	@Test
	public void eachUpdateMovesThePositionByMomentumOverMass(){
		IF3DPhysicState state = new IF3DPhysicState(new IF3DVector3(1, 1, 1), 2);
		state.setMomentum(new IF3DVector3(4, 0, 0));
		state.update();
		state.update();
		assertArrayEquals(new float[]{5, 1, 1}, new float[]{state.position.x, state.position.y, state.position.z}, 0);
	}
}
