/*
 * The thread of one ParticleEffect: it updates the effect until the effect is stopped.
 */
package com.talbevo.supercube_betta_fish_free;

class RenderLoop implements Runnable {
	final ParticleEffect owner;

	RenderLoop(ParticleEffect owner) {
		this.owner=owner;
	}

	@Override
	public void run() {
		while(!owner.stopped) {
			owner.update();
			try {
				Thread.sleep(10);
			} catch(InterruptedException e) {
				return;
			}
		}
	}
}
