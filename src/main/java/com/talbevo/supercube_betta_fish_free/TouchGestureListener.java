/*
 * Passes the renderer's gestures on: a single tap to onSingleTap, a double tap to onDoubleTap
 * and a fling's speed to onFling.
 */
package com.talbevo.supercube_betta_fish_free;

import android.view.GestureDetector;
import android.view.MotionEvent;

class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
	final CubeRenderer owner;

	TouchGestureListener(CubeRenderer owner) {
		this.owner=owner;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		owner.onSingleTap(e.getX(), e.getY());
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		owner.onDoubleTap(e.getX(), e.getY());
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		owner.onFling(velocityX, velocityY);
		return true;
	}
}
