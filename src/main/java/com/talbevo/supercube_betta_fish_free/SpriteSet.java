/*
 * The background effect of one asset folder pe/<name>: one ParticleEffect layer for each
 * subfolder that holds a settings.ini, all driven together by the renderer.
 */
package com.talbevo.supercube_betta_fish_free;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

class SpriteSet {
	/**
	 * Filled only by the constructor and stays empty when no subfolder has a settings.ini or the
	 * first listing fails, in which case every method below does nothing.
	 */
	final List<ParticleEffect> layers = new ArrayList<ParticleEffect>();

	/**
	 * Each entry of assetDir is listed in turn, and it becomes a layer only when its own listing
	 * contains settings.ini; any other entry is skipped, so layers follow the order of the asset
	 * listing.
	 */
	SpriteSet(Context context, GL10 gl, String assetDir) {
		try {
			for(String name : context.getAssets().list(assetDir)) {
				String dir = assetDir + "/" + name;
				if(Arrays.asList(context.getAssets().list(dir)).contains("settings.ini")) {
					layers.add(new ParticleEffect(context, gl, dir));
				}
			}
		} catch(Exception e) {
			// A failed listing or a layer that throws while loading is only logged, and layers
			// added before it are kept, so the set can end up partial.
			AppUtils.logMessage("SpriteSet " + assetDir + ": " + e);
		}
	}

	//stops the layers and deletes their textures
	void release(GL10 gl) {
		for(ParticleEffect layer : layers) layer.release(gl);
	}

	/**
	 * Each method from here on forwards the same call to every layer in list order.
	 */
	void setSurfaceSize(float viewWidth, float viewHeight, int surfaceWidth, int surfaceHeight) {
		for(ParticleEffect layer : layers) layer.setSurfaceSize(viewWidth, viewHeight, surfaceWidth, surfaceHeight);
	}

	void start() {
		for(ParticleEffect layer : layers) layer.start();
	}

	void setLightColor(float r, float g, float b) {
		for(ParticleEffect layer : layers) layer.setLightColor(r, g, b);
	}

	void draw(GL10 gl) {
		for(ParticleEffect layer : layers) layer.draw(gl);
	}

	void stop() {
		for(ParticleEffect layer : layers) layer.stop();
	}

	void restart() {
		for(ParticleEffect layer : layers) layer.restart();
	}

	void onTouchDown(float x, float y) {
		for(ParticleEffect layer : layers) layer.onTouchDown(x, y);
	}

	void onTouchMove(float x, float y) {
		for(ParticleEffect layer : layers) layer.onTouchMove(x, y);
	}

	void onTouchUp(float x, float y) {
		for(ParticleEffect layer : layers) layer.onTouchUp(x, y);
	}
}
