/*
 * Static helpers shared by the screens and the renderers: logging, the permission check, the
 * banner ad, bitmap loading and editing, texture upload and float buffers for GL.
 */
package com.talbevo.supercube_betta_fish_free;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.opengl.GLUtils;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

final class AppUtils {

	private AppUtils() {
	}

	static void logMessage(String msg) {
		Log.d("FFCube", msg);
	}

	//true when the named android.permission is granted to this app
	static boolean hasPermission(Context ctx, String name) {
		return ctx.checkCallingOrSelfPermission("android.permission." + name) == PackageManager.PERMISSION_GRANTED;
	}

	//adds a banner at the given index of the holder and starts loading it
	static AdView addAdBanner(Activity activity, LinearLayout holder, int index) {
		AdView adView = new AdView(activity);
		holder.addView(adView, index);
		adView.loadAd(new AdRequest.Builder().build());
		return adView;
	}

	//binds the texture id and uploads the bitmap into it
	static void uploadTexture(GL10 gl, Bitmap bitmap, int id) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	//decodes an image from the assets, null when it can't be read
	static Bitmap loadBitmap(Context ctx, String assetPath) {
		try {
			InputStream in = ctx.getAssets().open(assetPath);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch(Exception e) {
			return null;
		}
	}

	//decodes an image from the app's files dir, null when there is none
	static Bitmap loadFileBitmap(Context ctx, String name) {
		return BitmapFactory.decodeFile(CubeSettings.getFilePath(ctx, name));
	}

	//a new bitmap: the frame, stretched to the image's size, laid over the image by its alpha
	static Bitmap overlayBitmap(Bitmap image, Bitmap frame) {
		int w = image.getWidth(), h = image.getHeight();
		if(frame.getWidth() != w || frame.getHeight() != h) {
			frame = scaleBitmap(frame, w, h);
		}
		int[] below = new int[w * h];
		int[] above = new int[w * h];
		image.getPixels(below, 0, w, 0, 0, w, h);
		frame.getPixels(above, 0, w, 0, 0, w, h);
		for(int i = 0; i < below.length; i++) {
			int a = Color.alpha(above[i]);
			below[i] = Color.argb(Math.max(a, Color.alpha(below[i])),
					(Color.red(above[i]) * a + Color.red(below[i]) * (255 - a)) / 255,
					(Color.green(above[i]) * a + Color.green(below[i]) * (255 - a)) / 255,
					(Color.blue(above[i]) * a + Color.blue(below[i]) * (255 - a)) / 255);
		}
		return Bitmap.createBitmap(below, w, h, Bitmap.Config.ARGB_8888);
	}

	static FloatBuffer allocateFloatBuffer(float[] values) {
		ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = bb.asFloatBuffer();
		fillBuffer(buffer, values);
		return buffer;
	}

	static void fillBuffer(FloatBuffer buffer, float[] values) {
		buffer.clear();
		buffer.put(values);
		buffer.position(0);
	}

	//mode 1 mirrors left-right, mode 2 top-bottom
	static Bitmap flipBitmap(Bitmap bitmap, int mode) {
		Matrix m = new Matrix();
		if(mode == 1) {
			m.preScale(-1, 1);
		} else if(mode == 2) {
			m.preScale(1, -1);
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
	}

	static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
