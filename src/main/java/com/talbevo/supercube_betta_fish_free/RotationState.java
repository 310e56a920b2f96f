/*
 * Tracks touch rotation for the renderer. Committed rotations accumulate in a GlMatrix, the
 * current drag is kept as deltas, and the fling speeds feed those deltas each frame. applyRotation
 * draws the pending drag on top of the matrix, and applyDelta folds it in when a new touch starts.
 */
package com.talbevo.supercube_betta_fish_free;

import javax.microedition.khronos.opengles.GL10;

import ro.brite.android.opengl.common.GlMatrix;

//helper class for integrating rotational velocity with the current angle(s) 
final class RotationState {
	final CubeRenderer owner;
	
	GlMatrix matrix;
			
	int mode;
	/**
	 * deltaX and deltaY hold the drag not yet folded in. flingX and flingY are per-millisecond
	 * speeds that the renderer adds to the deltas.
	 */
	float deltaX, deltaY, flingX, flingY;
	boolean active;
	
	RotationState(CubeRenderer owner) {
		this.owner=owner;
		
		matrix=new GlMatrix();
		
		active=true;
		mode=2;
	}
	
	void applyDelta() {
		
		//get the rotation angle in degrees
		float angle=(float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		final float rotationScale=0.35f;
		if(angle!=0) {				
			//compute the rotation matrix in model world
			GlMatrix delta=new GlMatrix();	
			// Uses the same scale and axis as applyRotation, so committing the pending drag does
			// not change what is drawn.
			delta.setRotation(rotationScale*angle, deltaY/angle, deltaX/angle, 0);

			//apply after the current rotation matrix
			matrix.leftMultiply(delta);			
		}
		
		deltaX=0;
		deltaY=0;
	}
	
	public void decayFling(long ms) {
		if(flingX!=0) {
			// Scales the speed by 1 - ms/1000, e.g. by 0.984 for a 16 ms frame. Values below 0.001
			// snap to 0 so the drift ends.
			flingX=flingX*(1-ms*0.001f);
			if(Math.abs(flingX)<0.001f) {
				flingX=0;
			}
		}
		if(flingY!=0) {
			flingY=flingY*(1-ms*0.001f);
			if(Math.abs(flingY)<0.001f) {
				flingY=0;
			}
		}
	}
	
	void applyRotation(GL10 gl) {
		float angle=(float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		final float rotFactor=0.35f;
				
		//apply the pending drag rotation
		if(angle!=0) {
			gl.glRotatef(rotFactor*angle, deltaY/angle, deltaX/angle, 0);
		}
		
		//apply the computed matrix
		gl.glMultMatrixf(matrix.buffer);
	}
}
