/*
 * A unit cube of six textured faces for GL ES 1.0. The renderer sets the colour before each draw;
 * a transparent cube is blended over what is behind it.
 */
package com.talbevo.supercube_betta_fish_free;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

class Cube {
	private static final float[] VERTICES = {
		-1,-1, 1,  1,-1, 1, -1, 1, 1,  1, 1, 1,	//front
		 1,-1,-1, -1,-1,-1,  1, 1,-1, -1, 1,-1,	//back
		-1,-1,-1, -1,-1, 1, -1, 1,-1, -1, 1, 1,	//left
		 1,-1, 1,  1,-1,-1,  1, 1, 1,  1, 1,-1,	//right
		-1, 1, 1,  1, 1, 1, -1, 1,-1,  1, 1,-1,	//top
		-1,-1,-1,  1,-1,-1, -1,-1, 1,  1,-1, 1,	//bottom
	};
	private static final float[] NORMALS = {
		0,0,1, 0,0,1, 0,0,1, 0,0,1,
		0,0,-1, 0,0,-1, 0,0,-1, 0,0,-1,
		-1,0,0, -1,0,0, -1,0,0, -1,0,0,
		1,0,0, 1,0,0, 1,0,0, 1,0,0,
		0,1,0, 0,1,0, 0,1,0, 0,1,0,
		0,-1,0, 0,-1,0, 0,-1,0, 0,-1,0,
	};

	private final FloatBuffer vertexBuffer;
	private final FloatBuffer normalBuffer;
	private final FloatBuffer texCoordBuffer;
	private boolean transparent;
	private int textureId;

	//the renderer's colour alpha sets how much shows through, so transparency needs no field here
	Cube(float transparency) {
		float[] texCoords = new float[6 * 8];
		float[] quad = {0, 1, 1, 1, 0, 0, 1, 0};
		for(int face = 0; face < 6; face++) {
			System.arraycopy(quad, 0, texCoords, face * 8, 8);
		}
		vertexBuffer = AppUtils.allocateFloatBuffer(VERTICES);
		normalBuffer = AppUtils.allocateFloatBuffer(NORMALS);
		texCoordBuffer = AppUtils.allocateFloatBuffer(texCoords);
	}

	void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	void setTexture(int textureId) {
		this.textureId = textureId;
	}

	void draw(GL10 gl) {
		if(transparent) {
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		} else {
			gl.glDisable(GL10.GL_BLEND);
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		for(int face = 0; face < 6; face++) {
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, face * 4, 4);
		}
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
