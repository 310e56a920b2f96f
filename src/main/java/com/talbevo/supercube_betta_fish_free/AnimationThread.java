/*
 * Runs the renderer's slow animation steps on a separate thread. It first makes the alpha of the
 * shared colours opaque, then calls stepColor and stepSpin every 30 ms until the renderer sets
 * stopRequested.
 */
package com.talbevo.supercube_betta_fish_free;

//small background thread for triggering animation steps (movement and color)
class AnimationThread implements Runnable {
	
	final CubeRenderer owner;

	AnimationThread(CubeRenderer owner) {
		this.owner=owner;
	}
	
	@Override
	public void run() {
		try {
			AppUtils.logMessage("**** bgThread started with ID="+Thread.currentThread().getId());
			// Alpha is fixed to opaque once here. stepColor only changes the RGB channels.
			CubeRenderer.targetColor[3]=CubeRenderer.currentColor[3]=255.0f;
			owner.lightColor[3]=1.0f;
			while(!owner.stopRequested) {
				owner.stepColor();
				owner.stepSpin();
				try {
					Thread.sleep(30);
				} catch(Exception e) {
					//irrelevant
				}
			}
			AppUtils.logMessage("**** bgThread stopped with ID="+Thread.currentThread().getId());
		} catch(Exception e) {
			//ignored
		}
	}
}
