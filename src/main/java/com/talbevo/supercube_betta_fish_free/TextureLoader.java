/*
 * Wraps loadBitmaps in a Runnable so the renderer can decode the next images on a worker thread,
 * then upload them itself once the thread has ended.
 */
package com.talbevo.supercube_betta_fish_free;

/*
 * Small background thread to load the next textures
 */
class TextureLoader implements Runnable {
	final CubeRenderer owner;
	
	TextureLoader(CubeRenderer owner) {
		this.owner=owner;
	}
	
	@Override
	public void run() {
		owner.loadBitmaps();
	}
}
