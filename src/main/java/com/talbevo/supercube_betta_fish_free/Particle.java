/*
 * One particle of a ParticleEffect: the state that the effect sets and moves, and a unit textured
 * quad that the effect scales, rotates and colours before drawing it.
 */
package com.talbevo.supercube_betta_fish_free;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

class Particle {
	private static final FloatBuffer VERTICES = AppUtils.allocateFloatBuffer(new float[] {
		-0.5f, -0.5f, 0, 0.5f, -0.5f, 0, -0.5f, 0.5f, 0, 0.5f, 0.5f, 0});
	private static final FloatBuffer TEX_COORDS = AppUtils.allocateFloatBuffer(new float[] {
		0, 1, 1, 1, 0, 0, 1, 0});

	float posX, posY, posZ;
	float velX, velY, velZ;
	float accX, accY, accZ;
	float angleX, angleY, angleZ;
	float rotVelX, rotVelY, rotVelZ;
	float scaleX, scaleY;
	float red, green, blue, alpha;
	int textureIndex;
	int flipType;
	int frameDelay;
	int lifetime;
	int fadeInTime, fadeOutTime;
	long birthTime, expireTime, lastFrameTime;

	void draw(GL10 gl, int textureId) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, VERTICES);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TEX_COORDS);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
