package com.evvenix.mathematics;

/**
 * A 4x4 float matrix kept in column-major order, as OpenGL reads it: the element in row r and
 * column c is at index c * 4 + r. The factories build the matrices of glOrtho, gluPerspective,
 * gluLookAt, glTranslate, glRotate and glScale.
 */
public class IF3DMatrix4 {
	
	private float[] values = new float[16];
	
	/**
	 * @param diagonal The value on the diagonal, all others are 0; 1.0f gives the identity.
	 */
	public IF3DMatrix4(float diagonal){
		for (int i = 0; i < 4; i++)
			values[i * 5] = diagonal;
	}
	
	
	/*********************
	 * FACTORIES
	 */
	
	public static IF3DMatrix4 getOrthographicMatrix(float left, float right, float bottom, float top, float near, float far){
		IF3DMatrix4 matrix = new IF3DMatrix4(1.0f);
		matrix.set(0, 0, 2 / (right - left));
		matrix.set(1, 1, 2 / (top - bottom));
		matrix.set(2, 2, -2 / (far - near));
		matrix.set(0, 3, -(right + left) / (right - left));
		matrix.set(1, 3, -(top + bottom) / (top - bottom));
		matrix.set(2, 3, -(far + near) / (far - near));
		return matrix;
	}
	
	/**
	 * @param fov The vertical field of view in degrees.
	 */
	public static IF3DMatrix4 getPerspectiveMatrix(float fov, float aspect, float near, float far){
		float f = (float) (1 / Math.tan(Math.toRadians(fov) / 2));
		IF3DMatrix4 matrix = new IF3DMatrix4(0.0f);
		matrix.set(0, 0, f / aspect);
		matrix.set(1, 1, f);
		matrix.set(2, 2, (far + near) / (near - far));
		matrix.set(2, 3, 2 * far * near / (near - far));
		matrix.set(3, 2, -1);
		return matrix;
	}
	
	public static IF3DMatrix4 getLookAtMatrix(IF3DVector3 eye, IF3DVector3 center, IF3DVector3 up){
		// forward = normalised (center - eye), side = normalised (forward x up), up = side x forward
		float[] forward = normalise(center.x - eye.x, center.y - eye.y, center.z - eye.z);
		float[] side = normalise(forward[1] * up.z - forward[2] * up.y, forward[2] * up.x - forward[0] * up.z, forward[0] * up.y - forward[1] * up.x);
		float[] newUp = {side[1] * forward[2] - side[2] * forward[1], side[2] * forward[0] - side[0] * forward[2], side[0] * forward[1] - side[1] * forward[0]};
		
		IF3DMatrix4 matrix = new IF3DMatrix4(1.0f);
		for (int column = 0; column < 3; column++){
			matrix.set(0, column, side[column]);
			matrix.set(1, column, newUp[column]);
			matrix.set(2, column, -forward[column]);
		}
		// The eye is moved to the origin before the axes are turned.
		matrix.multiply(getTranslationMatrix(-eye.x, -eye.y, -eye.z));
		return matrix;
	}
	
	public static IF3DMatrix4 getTranslationMatrix(float x, float y, float z){
		IF3DMatrix4 matrix = new IF3DMatrix4(1.0f);
		matrix.set(0, 3, x);
		matrix.set(1, 3, y);
		matrix.set(2, 3, z);
		return matrix;
	}
	
	/**
	 * @param angle The angle in degrees, counter-clockwise about the axis (x, y, z), which is
	 *              normalised first.
	 */
	public static IF3DMatrix4 getRotationMatrix(float angle, float x, float y, float z){
		float[] axis = normalise(x, y, z);
		x = axis[0];
		y = axis[1];
		z = axis[2];
		float c = (float) Math.cos(Math.toRadians(angle));
		float s = (float) Math.sin(Math.toRadians(angle));
		
		IF3DMatrix4 matrix = new IF3DMatrix4(1.0f);
		matrix.set(0, 0, x * x * (1 - c) + c);
		matrix.set(0, 1, x * y * (1 - c) - z * s);
		matrix.set(0, 2, x * z * (1 - c) + y * s);
		matrix.set(1, 0, y * x * (1 - c) + z * s);
		matrix.set(1, 1, y * y * (1 - c) + c);
		matrix.set(1, 2, y * z * (1 - c) - x * s);
		matrix.set(2, 0, z * x * (1 - c) - y * s);
		matrix.set(2, 1, z * y * (1 - c) + x * s);
		matrix.set(2, 2, z * z * (1 - c) + c);
		return matrix;
	}
	
	public static IF3DMatrix4 getScaleMatrix(float x, float y, float z){
		IF3DMatrix4 matrix = new IF3DMatrix4(1.0f);
		matrix.set(0, 0, x);
		matrix.set(1, 1, y);
		matrix.set(2, 2, z);
		return matrix;
	}
	
	
	/*********************
	 * OPERATIONS
	 */
	
	/**
	 * Sets this matrix to this x matrix, as glMultMatrix does.
	 */
	public void multiply(IF3DMatrix4 matrix){
		values = getMultiplicationResult(matrix).values;
	}
	
	/**
	 * @return this x matrix; this matrix stays as it is.
	 */
	public IF3DMatrix4 getMultiplicationResult(IF3DMatrix4 matrix){
		IF3DMatrix4 result = new IF3DMatrix4(0.0f);
		for (int row = 0; row < 4; row++)
			for (int column = 0; column < 4; column++)
				for (int i = 0; i < 4; i++)
					result.values[column * 4 + row] += values[i * 4 + row] * matrix.values[column * 4 + i];
		return result;
	}
	
	public IF3DMatrix4 getCopy(){
		IF3DMatrix4 copy = new IF3DMatrix4(0.0f);
		copy.values = values.clone();
		return copy;
	}
	
	public void loadIdentity(){
		values = new IF3DMatrix4(1.0f).values;
	}
	
	/**
	 * @return The 16 values in column-major order, as glUniformMatrix4fv takes them.
	 */
	public float[] getValues(){
		return values.clone();
	}
	
	
	/*********************
	 * PRIVATE METHODS
	 */
	
	private void set(int row, int column, float value){
		values[column * 4 + row] = value;
	}
	
	private static float[] normalise(float x, float y, float z){
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		return new float[]{x / length, y / length, z / length};
	}
}
