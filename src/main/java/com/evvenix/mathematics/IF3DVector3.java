package com.evvenix.mathematics;

/**
 * An immutable three-component float vector: every operation returns a new vector and leaves
 * this one as it is.
 */
public class IF3DVector3 {
	
	public final float x;
	public final float y;
	public final float z;
	
	/**
	 * The zero vector.
	 */
	public IF3DVector3(){
		this(0, 0, 0);
	}
	
	public IF3DVector3(float x, float y, float z){
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public IF3DVector3 scaleVector(float factor){
		return new IF3DVector3(x * factor, y * factor, z * factor);
	}
	
	public IF3DVector3 addVector(IF3DVector3 vector){
		return new IF3DVector3(x + vector.x, y + vector.y, z + vector.z);
	}
}
