/*
 * Runs a configurable particle effect under OpenGL ES 1.x. The constructor reads settings.ini from
 * an asset folder, uploads the listed images as textures (plus flipped copies when enabled) and
 * allocates a fixed pool of particles. update() advances each particle by the elapsed milliseconds
 * and recycles expired ones, emit() recycles them on touch, and draw() renders every slot with its
 * own transform, tint and fade. Recycled particles take fresh random values from min/max ranges in
 * resetParticle(), whose spawn positions depend on sizes given by setSurfaceSize() and on touch
 * coordinates stored by the touch handlers. If loading fails, loaded stays false and update(),
 * draw() and setSurfaceSize() do nothing.
 */
package com.talbevo.supercube_betta_fish_free;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class ParticleEffect
{

	/**
	 * Used only to open assets: images, the settings file and the sound.
	 */
	private Context context;
	/**
	 * Holds the emission sound loaded in loadSettings(), played by emit() and freed in release().
	 */
	private SoundPool soundPool;
	/**
	 * Folder inside the assets prefixed to every asset path, e.g. assetDir + "/settings.ini".
	 */
	private String assetDir;
	/**
	 * Set between onTouchDown and onTouchUp; with touchEmit above 1, update() only auto-emits
	 * while this is true.
	 */
	private boolean touching;
	/**
	 * True only after settings, textures and the particle pool all loaded without error.
	 */
	private boolean loaded;

	/**
	 * GL texture names in the order of the comma-separated "img" list; a particle's textureIndex
	 * indexes this array.
	 */
	private int[] textureIds;
	/**
	 * Flipped copies at the same indices; stays null unless flipImg is set and flipMode is
	 * nonzero.
	 */
	private int[] flipTextureIds;
	/**
	 * Pixel sizes of the decoded images, refilled on every loadTextures pass; heights offset the
	 * quad in rotate-loop mode.
	 */
	private int[] imageWidths;
	private int[] imageHeights;

	private String[] imageNames;
	/**
	 * An empty name means no sound is loaded or played.
	 */
	private String soundName;
	private int soundId;

	// 属性
	private float viewWidth;
	/**
	 * With viewWidth, the visible area in particle position units, centred on the origin, so x
	 * spans -viewWidth/2 to viewWidth/2.
	 */
	private float viewHeight;
	/**
	 * In the same units as touch coordinates; used to turn touch points and image pixels into view
	 * units.
	 */
	private int   surfaceWidth;
	private int   surfaceHeight;
	/**
	 * Time of the last applied step; 0 means none yet, so the first update() only records the
	 * time.
	 */
	private long lastUpdate;

	/**
	 * Fixed pool size from "count", which has no default, so a missing key makes parseInt throw
	 * and loading fail.
	 */
	private int particleCount;
	private float sizeMin;
	private float sizeMax;
	/**
	 * Spawn region: full, top, bottom, left, right, user or touch; any other value leaves the
	 * position as it was.
	 */
	private String initPos;
	/**
	 * When true, angles swing back and forth between the angle min and max instead of spinning
	 * freely, and they are not re-randomised on rebirth.
	 */
	private boolean rotateLoop;
	private float angleXMin;
	private float angleXMax;
	private float angleYMin;
	private float angleYMax;
	private float angleZMin;
	private float angleZMax;

	/**
	 * Fractions of the view (0 = left or bottom edge, 1 = right or top) bounding the spawn range;
	 * in touch mode they are offsets added to the normalised touch point.
	 */
	private float initX1;
	private float initX2;
	private float initY1;
	private float initY2;
	/**
	 * Motion, acceleration and rotation ranges are per millisecond, since update() multiplies them
	 * by the elapsed milliseconds.
	 */
	private float movXMin;
	private float movXMax;
	private float movYMin;
	private float movYMax;
	private float movZMin;
	private float movZMax;
	private float accXMin;
	private float accXMax;
	private float accYMin;
	private float accYMax;
	private float accZMin;
	private float accZMax;
	private float rotXMin;
	private float rotXMax;
	private float rotYMin;
	private float rotYMax;
	private float rotZMin;
	private float rotZMax;
	/**
	 * Per-particle tint and opacity ranges fed to glColor4f; with GL_MODULATE they multiply the
	 * texture colour.
	 */
	private float filterRMin;
	private float filterRMax;
	private float filterGMin;
	private float filterGMax;
	private float filterBMin;
	private float filterBMax;
	private float opacityMin;
	private float opacityMax;
	/**
	 * Milliseconds between animation frames; 0 means the particle keeps one randomly chosen image.
	 */
	private int flenMin;
	private int flenMax;
	/**
	 * Lifetime in milliseconds; 0 or less means the particle lives until it leaves the screen.
	 */
	private int lifetimeMin;
	private int lifetimeMax;
	/**
	 * Minimum gap in milliseconds between emission batches.
	 */
	private int emitDelayMin;
	private int emitDelayMax;
	/**
	 * Particles per batch; a negative value means no limit.
	 */
	private int emitNumMin;
	private int emitNumMax;
	/**
	 * Milliseconds a particle waits after expiring before update() may reuse it.
	 */
	private int rebirthDelayMin;
	private int rebirthDelayMax;
	/**
	 * 0 emits continuously, 1 on touch down, 2 on move and while held, 3 on down, move and while
	 * held.
	 */
	private int touchEmit;
	/**
	 * 0 disables blending, 2 uses standard alpha blending, any other value is additive.
	 */
	private int blendFunc;
	
	/**
	 * Nonzero lets about half of the spawns mirror: they start on the opposite side, and 1 negates
	 * X motion while 2 negates Y motion.
	 */
	private int  flipMode;
	private boolean flipImg;
	/**
	 * Fractions of the lifetime: fade-in ends at lifetime * fadeIn, fade-out starts at lifetime *
	 * fadeOut.
	 */
	private float fadeIn;
	private float fadeOut;
	/**
	 * When 1, the random tint is replaced by lightR/G/B from setLightColor().
	 */
	private int   useLightColor;
	private float lightR;
	private float lightG;
	private float lightB;
	/**
	 * stop() sets it and start() clears it; nothing in this class reads it.
	 */
	boolean stopped;
	private Particle[] particles;
	/**
	 * 0 at first, so the first batch always passes the delay check.
	 */
	private long lastEmit;
	private Thread thread;
	/**
	 * Latest touch point in surface pixels with y growing downward, which resetParticle flips for
	 * touch spawns.
	 */
	private float touchX;
	private float touchY;
	
	
	/**
	 * One generator shared by all instances, seeded from the clock.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	
	/**
	 * A RenderLoop built around this instance; each start() runs it on a new thread.
	 */
	private Runnable runnable = new RenderLoop(this);

	/**
	 * Makes GL calls, so it needs a current GL context; any exception is swallowed and leaves
	 * loaded false.
	 */
	public ParticleEffect(Context context, GL10 gl, String assetDir)
	{
		thread = null;
		this.context = context;
		this.assetDir = assetDir;
		loaded = false;

		// 创建音效池
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

		try
		{
			// 读取配置
			if (loadSettings())
			{
				// 读取普通朝向贴图
				if (loadTextures(gl, 0))
				{
					// Flipped textures are loaded only when both flipimg is 1 and flipmode is
					// nonzero; if that fails, the early return leaves the pool null and loaded
					// false.
					if (flipImg && flipMode != 0)
					{
						if (loadTextures(gl, flipMode) == false)
						{
							return;
						}
					}

					// 创建粒子
					this.particles = new Particle[particleCount];
					for (int i = 0;i < particleCount;i++)
					{
						this.particles[i] = new Particle();
					}

					loaded = true;
				}
			}
		}
		catch (Exception exp)
		{
		}
	}

	/**
	 * Orders the bounds, then returns a value in [min, max); equal bounds return min. E.g.
	 * randomInt(1000, 2000) gives 1000..1999, randomInt(5, 2) gives 2..4, and randomInt(-1, -1)
	 * gives -1, which keeps emitNum unlimited.
	 */
	private int randomInt(int min, int max)
	{
		if (min >= max)
		{
			int tmp = min;
			min = max;
			max = tmp;
		}
		return min + (int) ((max - min) * random.nextFloat());
	}

	/**
	 * Turns slot idx into a fresh particle: uniform scale, image, spawn position, motion, tint and
	 * timing, then stamps birthTime and clears expireTime.
	 */
	private void resetParticle(int idx)
	{
		particles[idx].scaleX = randomFloat(sizeMin, sizeMax);
		particles[idx].scaleY = particles[idx].scaleX;
		particles[idx].textureIndex = randomInt(0, textureIds.length - 1);
		
		String posName = this.initPos;
		particles[idx].flipType = 0;
		
		// With a nonzero flipMode, a coin flip mirrors the spawn edge and marks the particle so
		// its motion is negated below.
		if (this.flipMode != 0)
		{
			int nRnd = random.nextInt(2);
			if (nRnd != 0)
			{
				// 修改出生位置
				if ("top".equals(this.initPos))
				{
					posName = "bottom";
				}				
				else if ("bottom".equals(this.initPos))
				{
					posName = "top";
				}
				else if ("left".equals(this.initPos))
				{
					posName = "right";
				}
				else if ("right".equals(this.initPos))
				{
					posName = "left";
				}

				particles[idx].flipType = this.flipMode;
			}
		}

		// Anywhere inside the view, on the z = 0 plane.
		if ("full".equals(posName))
		{
			particles[idx].posX = randomFloat(-viewWidth / 2, viewWidth / 2);
			particles[idx].posY = randomFloat(-viewHeight / 2, viewHeight / 2);
			particles[idx].posZ = randomInt(0, 0);
		}
		else if ("top".equals(posName))
		{
			// Spawns in a band from viewHeight/6 to viewHeight/4 above the top edge; e.g.
			// viewWidth 2 with initX1 0.25 and initX2 0.75 gives x between -0.5 and 0.5.
			particles[idx].posX = randomFloat(initX1 * viewWidth - viewWidth / 2,
					initX2 * viewWidth - viewWidth / 2);
			particles[idx].posY = randomFloat(viewHeight / 2 + viewHeight / 6,
					viewHeight / 2 + viewHeight / 4);
			particles[idx].posZ = randomInt(0, 0);
		}
		else if ("bottom".equals(posName))
		{
			particles[idx].posX = randomFloat(initX1 * viewWidth - viewWidth / 2,
					initX2 * viewWidth - viewWidth / 2);
			particles[idx].posY = randomFloat(-viewHeight / 2 - viewHeight / 4,
					-viewHeight / 2 - viewHeight / 6);
			particles[idx].posZ = randomInt(0, 0);
		}
		else if ("left".equals(posName))
		{
			particles[idx].posX = randomFloat(-viewWidth / 2 - viewWidth / 4,
					-viewWidth / 2 - viewWidth / 6);
			particles[idx].posY = randomFloat(initY1 * viewHeight - viewHeight / 2,
					initY2 * viewHeight - viewHeight / 2);
			particles[idx].posZ = randomInt(0, 0);
		}
		else if ("right".equals(posName))
		{
			particles[idx].posX = randomFloat(viewWidth / 2 + viewWidth / 6,
					viewWidth / 2 + viewWidth / 4);
			particles[idx].posY = randomFloat(initY1 * viewHeight - viewHeight / 2,
					initY2 * viewHeight - viewHeight / 2);
			particles[idx].posZ = randomInt(0, 0);
		}
		else if ("user".equals(posName))
		{
			particles[idx].posX = randomFloat(initX1 * viewWidth - viewWidth / 2,
					initX2 * viewWidth - viewWidth / 2);
			particles[idx].posY = randomFloat(initY1 * viewHeight - viewHeight / 2,
					initY2 * viewHeight - viewHeight / 2);
			particles[idx].posZ = randomInt(0, 0);
		}
		else if ("touch".equals(posName))
		{
			// Converts the touch point to 0..1 fractions, flipping y because it grows downward,
			// then adds the offsets. E.g. surfaceWidth 1080, touchX 540 and offsets -0.05/0.05
			// give 0.45..0.55, or x from -0.1 to 0.1 when viewWidth is 2.
			float startXNorm = touchX / surfaceWidth + this.initX1;
			float endXNorm = touchX / surfaceWidth + this.initX2;
			float startYNorm = 1 - touchY / surfaceHeight + this.initY1;
			float endYNorm = 1 - touchY / surfaceHeight + this.initY2;
			particles[idx].posX = randomFloat(startXNorm * viewWidth - viewWidth / 2, endXNorm * viewWidth - viewWidth / 2);
			particles[idx].posY = randomFloat(startYNorm * viewHeight - viewHeight / 2, endYNorm * viewHeight - viewHeight / 2);
			particles[idx].posZ = randomInt(0, 0);
		}

		// frameDelay still holds the value from the previous life (0 for a new particle), because
		// it is reassigned further down.
		if (textureIds.length > 1 && particles[idx].frameDelay == 0)
		{
			particles[idx].textureIndex = random.nextInt(textureIds.length);
		}

		particles[idx].velX = randomFloat(movXMin, movXMax);
		particles[idx].velY = randomFloat(movYMin, movYMax);
		particles[idx].velZ = randomFloat(movZMin, movZMax);
		// Mirrored particles move the other way so they still cross the screen from their mirrored
		// edge.
		if (particles[idx].flipType == 1)
		{
			particles[idx].velX *= -1;
		}
		else if (particles[idx].flipType == 2)
		{
			particles[idx].velY *= -1;
		}
		
		particles[idx].accX = randomFloat(accXMin, accXMax);
		particles[idx].accY = randomFloat(accYMin, accYMax);
		particles[idx].accZ = randomFloat(accZMin, accZMax);
		if (particles[idx].flipType == 1)
		{
			particles[idx].accX *= -1;
		}
		else if (particles[idx].flipType == 2)
		{
			particles[idx].accY *= -1;
		}

		// In rotate-loop mode the angle carries over so the swing continues without a jump.
		if (!this.rotateLoop)
		{
			particles[idx].angleX = randomFloat(angleXMin, angleXMax);
			particles[idx].angleY = randomFloat(angleYMin, angleYMax);
			particles[idx].angleZ = randomFloat(angleZMin, angleZMax);
		}

		particles[idx].rotVelX = randomFloat(rotXMin, rotXMax);
		particles[idx].rotVelY = randomFloat(rotYMin, rotYMax);
		particles[idx].rotVelZ = randomFloat(rotZMin, rotZMax);

		particles[idx].red = randomFloat(filterRMin, filterRMax);
		particles[idx].green = randomFloat(filterGMin, filterGMax);
		particles[idx].blue = randomFloat(filterBMin, filterBMax);
		particles[idx].alpha = randomFloat(opacityMin, opacityMax);
		if (useLightColor == 1)
		{
			particles[idx].red = lightR;
			particles[idx].green = lightG;
			particles[idx].blue = lightB;
		}

		// The per-life frame delay and lifetime are drawn here; the fade times below depend on
		// this lifetime.
		particles[idx].frameDelay = randomInt(flenMin, flenMax);
		particles[idx].lifetime = randomInt(lifetimeMin, lifetimeMax);

		// E.g. lifetime 1500 with fadeIn 0.2 and fadeOut 0.8 gives a 300 ms fade-in and a fade-out
		// starting at 1200 ms.
		particles[idx].fadeInTime = (int) (particles[idx].lifetime * fadeIn);
		particles[idx].fadeOutTime = (int) (particles[idx].lifetime * fadeOut);

		particles[idx].birthTime = System.currentTimeMillis();
		particles[idx].expireTime = 0;
	}

	/**
	 * Starts a thread only when none is running; resetting lastUpdate keeps the first step from
	 * spanning the idle time.
	 */
	public void start()
	{
		if (thread == null || !thread.isAlive())
		{
			lastUpdate = System.currentTimeMillis();
			thread = new Thread(runnable);
			stopped = false;
			thread.start();
		}
	}

	public void onTouchDown(float x, float y)
	{
		touching = true;
		touchX = x;
		touchY = y;
		// Touch-down emission happens here at once; touch spawns read the coordinates just stored.
		if (touchEmit == 1 || touchEmit == 3)
		{
			emit();
		}
	}

	/**
	 * Ignored until loading has succeeded, so a failed effect keeps zero sizes.
	 */
	public synchronized void setSurfaceSize(float width, float height, int surfaceWidth, int surfaceHeight)
	{
		if (loaded)
		{
			this.viewWidth = width;
			this.viewHeight = height;

			this.surfaceWidth = surfaceWidth;
			this.surfaceHeight = surfaceHeight;
		}
	}

	public void setLightColor(float r, float g, float b)
	{
		this.lightR = r;
		this.lightG = g;
		this.lightB = b;
	}

	/**
	 * flipMode 0 fills textureIds; any other value fills flipTextureIds with images passed through
	 * AppUtils.flipBitmap. Returns false on the first failure, leaving earlier textures allocated.
	 */
	private boolean loadTextures(GL10 gl, int flipMode)
	{
		// 读取贴图
		try
		{
			if (flipMode == 0)
			{
				textureIds = new int[imageNames.length];
				gl.glGenTextures(imageNames.length, textureIds, 0);
			}
			else
			{
				flipTextureIds = new int[imageNames.length];
				gl.glGenTextures(imageNames.length, flipTextureIds, 0);
			}
			
			// Sized from textureIds, so the flipMode 0 pass must run first, as the constructor
			// does.
			imageWidths = new int[textureIds.length];
			imageHeights = new int[textureIds.length];
			for (int i = 0;i < imageNames.length;i++)
			{
				if (flipMode == 0)
				{
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[i]);
				}
				else
				{
					gl.glBindTexture(GL10.GL_TEXTURE_2D, flipTextureIds[i]);
				}
				// Nearest filtering when shrunk, linear when enlarged, and edges clamped so texels
				// do not wrap at the quad border.
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(
						GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_WRAP_S,
						GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(
						GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_WRAP_T,
						GL10.GL_CLAMP_TO_EDGE);
				// GL_MODULATE multiplies texels by the current colour, which is how drawParticle's
				// tint and fade take effect.
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
				InputStream in = null;
				try
				{
					in = context.getAssets().open(assetDir + "/" + imageNames[i]);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes to 16-bit RGB with no alpha channel, so transparency comes only from
					// the colour alpha and blending.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
					try
					{
						// Closed right after decoding; setting in to null keeps the finally block
						// from closing it again.
						in.close();
					}
					catch (IOException e)
					{
					}
					in = null;
					if (flipMode == 0)
					{
						GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
					}
					else
					{
						// 要翻转图片
						Bitmap flipBmp = AppUtils.flipBitmap(bmp, flipMode);
						GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, flipBmp, 0);
						// GL keeps its own copy after texImage2D, so the bitmap can be freed at
						// once.
						flipBmp.recycle();
					}
					
					imageWidths[i] = bmp.getWidth();
					imageHeights[i] = bmp.getHeight();
					bmp.recycle();
				}
				catch (Exception exp)
				{
					return false;
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (IOException e)
						{
						}
					}
				}
			}
		}
		catch (Exception exp)
		{
			return false;
		}
		return true;
	}

	public void deleteTextures(GL10 gl)
	{
		// Needs textureIds, so it assumes a successful first texture pass.
		gl.glDeleteTextures(textureIds.length, textureIds, 0);
		if (flipTextureIds != null)
		{
			gl.glDeleteTextures(flipTextureIds.length, flipTextureIds, 0);
		}
	}

	public void stop()
	{
		stopped = true;
	}

	public void onTouchMove(float x, float y)
	{
		touchX = x;
		touchY = y;
		if (touchEmit == 2 || touchEmit == 3)
		{
			emit();
		}
	}

	public void release(GL10 gl)
	{
		// Must run on the GL thread because it deletes textures.
		stop();
		deleteTextures(gl);
		soundPool.release();
	}

	/**
	 * Synchronized so it cannot interleave with setSurfaceSize on this instance.
	 */
	public synchronized void restart()
	{
		start();
	}

	public void onTouchUp(float x, float y)
	{
		touchX = x;
		touchY = y;
		touching = false;
	}

	/**
	 * With a positive lifetime a particle expires by age; otherwise it expires once it passes
	 * viewHeight/6 (or viewWidth/6) beyond the edge opposite its spawn side, or beyond its own
	 * spawn edge when mirrored. Particles with no lifetime that spawn full, user or touch never
	 * expire.
	 */
	private boolean isExpired(int idx)
	{
		boolean expired = true;
		long time = System.currentTimeMillis() - particles[idx].birthTime;
		if (particles[idx].lifetime > 0)
		{
			expired = time > particles[idx].lifetime;
		}
		else
		{
			// 无寿命时按是否移出屏幕判断
			if ("top".equals(initPos))
			{
				if (particles[idx].flipType != 0)
				{
					expired = particles[idx].posY > viewHeight / 2
							+ viewHeight / 6;
				}
				else
				{
					expired = particles[idx].posY < -viewHeight / 2
							- viewHeight / 6;
				}
			}
			else if ("bottom".equals(initPos))
			{
				if (particles[idx].flipType != 0)
				{
					expired = particles[idx].posY < -viewHeight / 2
							- viewHeight / 6;
				}
				else
				{
					expired = particles[idx].posY > viewHeight / 2
							+ viewHeight / 6;
				}
			}
			else if ("right".equals(initPos))
			{
				if (particles[idx].flipType != 0)
				{
					expired = particles[idx].posX > viewWidth / 2 + viewWidth / 6;
				}
				else
				{
					expired = particles[idx].posX < -viewWidth / 2
							- viewWidth / 6;
				}
			}
			else if ("left".equals(initPos))
			{
				if (particles[idx].flipType != 0)
				{
					expired = particles[idx].posX < -viewWidth / 2
							- viewWidth / 6;
				}
				else
				{
					expired = particles[idx].posX > viewWidth / 2 + viewWidth / 6;
				}
			}
			else
			{
				expired = false;
			}
		}

		// Recorded only on first detection, so rebirthDelay is measured from the moment of expiry;
		// resetParticle sets it back to 0.
		if (expired && particles[idx].expireTime == 0)
		{
			particles[idx].expireTime = System.currentTimeMillis();
		}

		return expired;
	}

	/**
	 * Orders the bounds and returns a value in [min, max); equal bounds return min, so a range
	 * like 1/1 gives a fixed value.
	 */
	private float randomFloat(float min, float max)
	{
		if (!(min < max))
		{
			float tmp = min;
			min = max;
			max = tmp;
		}
		return (max - min) * random.nextFloat() + min;
	}

	/**
	 * Places the quad at its position with z = -9.5 + posZ, rotates it about X, then Y, then Z,
	 * and scales z by 0 to keep it flat.
	 */
	private void drawParticle(GL10 gl, int idx)
	{
		gl.glPushMatrix();

		gl.glTranslatef(particles[idx].posX, particles[idx].posY, -9.5f
				+ particles[idx].posZ);
		gl.glRotatef(particles[idx].angleX, 1.0f, 0.0f, 0.0f);
		gl.glRotatef(particles[idx].angleY, 0.0f, 1.0f, 0.0f);
		gl.glRotatef(particles[idx].angleZ, 0.0f, 0.0f, 1.0f);

		// After rotating, moves the quad along its rotated y axis by the image height in view
		// units, so it swings about the particle position. E.g. a 64 px image with viewHeight 4
		// and surfaceHeight 800 moves 0.32.
		if (this.rotateLoop)
		{
			gl.glTranslatef(0,
				    -imageHeights[particles[idx].textureIndex] * viewHeight
					/ surfaceHeight, 0);
		}
		gl.glScalef(particles[idx].scaleX, particles[idx].scaleY, 0.0f);

		// 设置颜色
		if (particles[idx].lifetime > 0)
		{
			long time = System.currentTimeMillis() - particles[idx].birthTime;
			if (time < particles[idx].fadeInTime)
			{
				float dot = (float) time / particles[idx].fadeInTime;
				gl.glColor4f(particles[idx].red, particles[idx].green,
						particles[idx].blue, particles[idx].alpha * dot);
			}
			else
			{
				if (time > particles[idx].fadeOutTime)
				{
					float dot = 1.0f - (float) (time - particles[idx].fadeOutTime)
							/ (particles[idx].lifetime - particles[idx].fadeOutTime);
					gl.glColor4f(particles[idx].red, particles[idx].green,
							particles[idx].blue, particles[idx].alpha * dot);
				}
				else
				{
					gl.glColor4f(particles[idx].red, particles[idx].green,
							particles[idx].blue, particles[idx].alpha);
				}
			}
		}
		else
		{
			gl.glColor4f(particles[idx].red, particles[idx].green,
					particles[idx].blue, particles[idx].alpha);
		}

		// Uses the flipped image only when the particle is mirrored and flipped textures were
		// loaded.
		if (particles[idx].flipType != 0 && flipImg)
		{
			particles[idx].draw(gl, flipTextureIds[particles[idx].textureIndex]);
		}
		else
		{
			particles[idx].draw(gl, textureIds[particles[idx].textureIndex]);
		}

		gl.glPopMatrix();
	}

	// 效果器的渲染
	public void draw(GL10 gl)
	{
		// Resets the modelview each frame and draws all particleCount slots in pool order.
		if (loaded)
		{
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();

			// 禁止光照
			gl.glDisable(GL10.GL_LIGHTING);

			// 颜色融合
			if (blendFunc == 0)
			{
				gl.glDisable(GL10.GL_BLEND);
			}
			else
			{
				if (blendFunc == 2)
				{
					// Standard alpha blending: the particle covers what lies beneath in proportion
					// to its alpha.
					gl.glBlendFunc(GL10.GL_SRC_ALPHA,
							GL10.GL_ONE_MINUS_SRC_ALPHA);
				}
				else
				{
					// Additive blending: colours add up, so overlapping particles brighten.
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				}
				gl.glEnable(GL10.GL_BLEND);
			}

			gl.glDisable(GL10.GL_CULL_FACE);
			// With depth testing off, later slots in the pool draw over earlier ones.
			gl.glDisable(GL10.GL_DEPTH_TEST);

			// 渲染粒子
			for (int i = 0;i < particleCount;i++)
			{
				drawParticle(gl, i);
			}
		}
	}

	/**
	 * Recycles free or expired slots right away for touch input; unlike update(), it ignores
	 * touchEmit and rebirthDelay and does not advance motion.
	 */
	private void emit()
	{
		// 初始化
		int delay = randomInt(emitDelayMin, emitDelayMax);
		int emitNum = randomInt(emitNumMin, emitNumMax);
		int counter = 0;

		// 复活粒子
		for (int i = 0;i < particleCount;i++)
		{
			if (particles[i].birthTime == 0 || isExpired(i))
			{
				if (emitNum < 0 || counter < emitNum)
				{
					// Every slot checks the same lastEmit, which is updated only after the loop,
					// so one batch can reset up to emitNum slots.
					if (System.currentTimeMillis() - lastEmit > delay)
					{
						resetParticle(i);
						counter++;
					}
				}
			}
		}

		// 粒子发射音效
		if (counter > 0)
		{
			lastEmit = System.currentTimeMillis();
			if (soundName.length() > 0)
			{
				soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
			}
		}
	}

	/**
	 * Does nothing until 30 ms have passed since the last step; lastUpdate stays unchanged
	 * meanwhile, so time accumulates. E.g. calls every 16 ms apply one 32 ms step on every second
	 * call.
	 */
	public void update()
	{
		if (!loaded)
		{
			return;
		}

		// 初始化
		int delay = randomInt(emitDelayMin, emitDelayMax);
		int emitNum = randomInt(emitNumMin, emitNumMax);
		int rebirDelay = randomInt(rebirthDelayMin, rebirthDelayMax);
		int counter = 0;

		if (lastUpdate != 0)
		{
			long update = System.currentTimeMillis();
			long updateDelay = update - lastUpdate;
			if (updateDelay >= 30)
			{
				// 重复利用粒子
				for (int i = 0;i < particleCount;i++)
				{
					// 本帧是否已重新发射
					boolean busy = false;

					// 重新利用
					if (particles[i].birthTime == 0 || isExpired(i))
					{
						// Auto-emits when touchEmit is 0, or when touchEmit is above 1 while a
						// finger is down.
						if ((touchEmit > 1 && touching) || touchEmit == 0)
						{
							if (emitNum < 0 || counter < emitNum)
							{
								if (System.currentTimeMillis() - lastEmit > delay)
								{
									// A never-born slot has expireTime 0, so this gap is the whole
									// clock value and the check passes.
									if ((System.currentTimeMillis() - particles[i].expireTime) > rebirDelay)
									{
										resetParticle(i);

										counter++;
										busy = true;
									}
								}
							}
						}
					}

					// A slot reset in this step keeps its spawn state until the next step.
					if (busy)
					{
						continue;
					}

					// 更新速度和位置
					particles[i].posX += particles[i].velX * updateDelay;
					particles[i].posY += particles[i].velY * updateDelay;
					particles[i].posZ += particles[i].velZ * updateDelay;
					particles[i].velX += particles[i].accX * updateDelay;
					particles[i].velY += particles[i].accY * updateDelay;
					particles[i].velZ += particles[i].accZ * updateDelay;

					if (!this.rotateLoop)
					{
						// 更新旋转角
						particles[i].angleX += particles[i].rotVelX * updateDelay;
						particles[i].angleY += particles[i].rotVelY * updateDelay;
						particles[i].angleZ += particles[i].rotVelZ * updateDelay;
					}
					else
					{
						// Ping-pong swing: e.g. with angleXMin -10, angleXMax 10 and rotVelX 0.05
						// per ms, the angle rises until it reaches 10, which it may pass by up to
						// one step, then the rate turns negative.
						if (particles[i].rotVelX > 0)
						{
							if (particles[i].angleX < this.angleXMax)
							{
								particles[i].angleX += particles[i].rotVelX * updateDelay;
							}
							else
							{
								particles[i].rotVelX *= -1;
							}
						}
						else if (particles[i].rotVelX < 0)
						{
							if (particles[i].angleX > this.angleXMin)
							{
								particles[i].angleX += particles[i].rotVelX * updateDelay;
							}
							else
							{
								particles[i].rotVelX *= -1;
							}
						}

						if (particles[i].rotVelY > 0)
						{
							if (particles[i].angleY < this.angleYMax)
							{
								particles[i].angleY += particles[i].rotVelY * updateDelay;
							}
							else
							{
								particles[i].rotVelY *= -1;
							}
						}
						else if (particles[i].rotVelY < 0)
						{
							if (particles[i].angleY > this.angleYMin)
							{
								particles[i].angleY += particles[i].rotVelY * updateDelay;
							}
							else
							{
								particles[i].rotVelY *= -1;
							}
						}

						if (particles[i].rotVelZ > 0)
						{
							if (particles[i].angleZ < this.angleZMax)
							{
								particles[i].angleZ += particles[i].rotVelZ * updateDelay;
							}
							else
							{
								particles[i].rotVelZ *= -1;
							}
						}
						else if (particles[i].rotVelZ < 0)
						{
							if (particles[i].angleZ > this.angleZMin)
							{
								particles[i].angleZ += particles[i].rotVelZ * updateDelay;
							}
							else
							{
								particles[i].rotVelZ *= -1;
							}
						}
					}

					// Animated particles step through all images in order and wrap to 0 after the
					// last one.
					if (textureIds.length > 1 && particles[i].frameDelay > 0)
					{
						if (particles[i].lastFrameTime == 0)
						{
							particles[i].lastFrameTime = System.currentTimeMillis();
						}
						else if ((System.currentTimeMillis() - particles[i].lastFrameTime) >= particles[i].frameDelay)
						{
							particles[i].textureIndex++;
							if (particles[i].textureIndex >= textureIds.length)
							{
								particles[i].textureIndex = 0;
							}
							particles[i].lastFrameTime = System.currentTimeMillis();
						}
					}
				}

				lastUpdate = System.currentTimeMillis();

				// lastEmit moves only when this step emitted, so the delay counts from the last
				// real batch.
				if (counter > 0)
				{
					lastEmit = System.currentTimeMillis();
				}
			}
		}
		else
		{
			lastUpdate = System.currentTimeMillis();
		}
	}

	/**
	 * Loads settings.ini as Java properties; "count" and "img" have no defaults, so a missing or
	 * malformed value throws and the method returns false.
	 */
	private boolean loadSettings()
	{
		String filePath = assetDir + "/settings.ini";
		AssetManager am = context.getAssets();
		InputStream in = null;
		try
		{
			in = am.open(filePath);
			Properties prop = new Properties();
			prop.load(in);

			flipImg = true;
			
			flipMode = 1;

			// 粒子效果器属性
			particleCount = Integer.parseInt(prop.getProperty("count"));
			sizeMin = Float.parseFloat(prop.getProperty("size.min", "1"));
			sizeMax = Float.parseFloat(prop.getProperty("size.max", "1"));
			initPos = prop.getProperty("initpos", "full");
			initX1 = Float.parseFloat(prop.getProperty("initpos.x1", "0"));
			initX2 = Float.parseFloat(prop.getProperty("initpos.x2", "0"));
			initY1 = Float.parseFloat(prop.getProperty("initpos.y1", "0"));
			initY2 = Float.parseFloat(prop.getProperty("initpos.y2", "0"));
			movXMin = Float.parseFloat(prop.getProperty("movx.min", "0"));
			movXMax = Float.parseFloat(prop.getProperty("movx.max", "0"));
			movYMin = Float.parseFloat(prop.getProperty("movy.min", "0"));
			movYMax = Float.parseFloat(prop.getProperty("movy.max", "0"));

			movZMin = Float.parseFloat(prop.getProperty("movz.min", "0"));
			movZMax = Float.parseFloat(prop.getProperty("movz.max", "0"));
			accXMin = Float.parseFloat(prop.getProperty("accx.min", "0"));
			accXMax = Float.parseFloat(prop.getProperty("accx.max", "0"));
			accYMin = Float.parseFloat(prop.getProperty("accy.min", "0"));
			accYMax = Float.parseFloat(prop.getProperty("accy.max", "0"));

			accZMin = Float.parseFloat(prop.getProperty("accz.min", "0"));
			accZMax = Float.parseFloat(prop.getProperty("accz.max", "0"));
			this.rotateLoop = (Integer.parseInt(prop.getProperty("rotate.loop", "0")) == 1);
			
			this.angleXMax = Float.parseFloat(prop.getProperty("anglex.max", "0"));
			this.angleXMin = Float.parseFloat(prop.getProperty("anglex.min", "0"));

			this.angleYMax = Float.parseFloat(prop.getProperty("angley.max", "0"));
			this.angleYMin = Float.parseFloat(prop.getProperty("angley.min", "0"));
			this.angleZMax = Float.parseFloat(prop.getProperty("anglez.max", "0"));
			this.angleZMin = Float.parseFloat(prop.getProperty("anglez.min", "0"));
			rotXMax = Float.parseFloat(prop.getProperty("rotx.max", "0"));
			rotXMin = Float.parseFloat(prop.getProperty("rotx.min", "0"));
			rotYMax = Float.parseFloat(prop.getProperty("roty.max", "0"));
			
			rotYMin = Float.parseFloat(prop.getProperty("roty.min", "0"));
			rotZMax = Float.parseFloat(prop.getProperty("rotz.max", "0"));
			rotZMin = Float.parseFloat(prop.getProperty("rotz.min", "0"));
			
			filterRMin = Float.parseFloat(prop.getProperty("filter.r.min", "1"));
			filterRMax = Float.parseFloat(prop.getProperty("filter.r.max", "1"));
			filterGMin = Float.parseFloat(prop.getProperty("filter.g.min", "1"));
			filterGMax = Float.parseFloat(prop.getProperty("filter.g.max", "1"));
			filterBMin = Float.parseFloat(prop.getProperty("filter.b.min", "1"));
			filterBMax = Float.parseFloat(prop.getProperty("filter.b.max", "1"));
			opacityMin = Float.parseFloat(prop.getProperty("opacity.min", "1"));
			opacityMax = Float.parseFloat(prop.getProperty("opacity.max", "1"));
			useLightColor = Integer.parseInt(prop.getProperty("filter.uselightcolor", "0"));
			flenMin = Integer.parseInt(prop.getProperty("flen.min", "0"));
			flenMax = Integer.parseInt(prop.getProperty("flen.max", "0"));
			lifetimeMin = Integer.parseInt(prop.getProperty("lifetime.min", "1000"));
			lifetimeMax = Integer.parseInt(prop.getProperty("lifetime.max", "2000"));
			emitDelayMin = Integer.parseInt(prop.getProperty("emitdelay.min", "30"));
			emitDelayMax = Integer.parseInt(prop.getProperty("emitdelay.max", "30"));
			emitNumMin = Integer.parseInt(prop.getProperty("emitnum.min", "-1"));
			emitNumMax = Integer.parseInt(prop.getProperty("emitnum.max", "-1"));
			rebirthDelayMin = Integer.parseInt(prop.getProperty("rebirthdelay.min", "0"));
			rebirthDelayMax = Integer.parseInt(prop.getProperty("rebirthdelay.max", "0"));
			touchEmit = Integer.parseInt(prop.getProperty("touchemit", "0"));
			blendFunc = Integer.parseInt(prop.getProperty("blendfunc", "1"));
			
			// These settings replace the preset flip values above.
			flipMode = Integer.parseInt(prop.getProperty("flipmode", "0"));
			flipImg = (Integer.parseInt(prop.getProperty("flipimg", "0")) == 1);
			
			fadeIn = Float.parseFloat(prop.getProperty("fadein", "0"));
			fadeOut = Float.parseFloat(prop.getProperty("fadeout", "1"));

			// 读取生成图片
			String imgNames = prop.getProperty("img");
			// Image names are split on commas with no trimming, so spaces become part of the asset
			// path.
			imageNames = imgNames.split(",");
			
			// 读取发射音效
			soundName = prop.getProperty("snd", "");
			// A missing or unreadable sound is ignored, and loading continues without it.
			if (soundName.length() > 0)
			{
				try
				{
					// 加载音效，失败时忽略
					AssetFileDescriptor afd = context.getAssets().openFd(
							assetDir + "/" + soundName);
					soundId = soundPool.load(afd, 1);
					afd.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception exp)
		{
			// Logs the cause and reports failure so the constructor leaves loaded false.
			AppUtils.logMessage("ParticleEffect.loadSettings() exp: " + exp.toString());
			return false;
		}
		finally
		{
			try
			{
				// If opening the file threw, in is still null and the resulting exception is
				// swallowed here.
				in.close();
			}
			catch (Exception exp)
			{
			}
		}
		return true;
	}
}
