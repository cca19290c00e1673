/*
 * Holds a body's position, momentum, mass and derived velocity, and moves the position by one
 * velocity step on each update.
 */
package com.evvenix.physics;

import com.evvenix.mathematics.IF3DVector3;

public class IF3DPhysicState {
	
	IF3DVector3 position;
	IF3DVector3 momentum;
	IF3DVector3 velocity;
	float mass;
	
	public IF3DPhysicState(IF3DVector3 pos, float mass){
		this.position=pos;
		this.momentum=new IF3DVector3();
		this.velocity=new IF3DVector3();
		this.mass=mass;
	}
	
	public void recalculate(){
		// Velocity is momentum divided by mass; a mass of 0 makes the float factor 1/mass
		// infinite.
		this.velocity=this.momentum.scaleVector(1/mass);
	}
	
	public void setPosition(IF3DVector3 pos){
		this.position=pos;
		this.recalculate();
	}
	
	public void setMomentum(IF3DVector3 momentum){
		this.momentum=momentum;
		this.recalculate();
	}
	
	public void update(){
		this.position=this.position.addVector(this.velocity);
	}

}
