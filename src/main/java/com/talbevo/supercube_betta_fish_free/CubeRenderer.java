/*
 * Renders a live-wallpaper scene of textured cubes with OpenGL ES 1.0, driven by the static
 * settings in CubeSettings. The GL thread calls onSurfaceCreated and onSurfaceChanged, then
 * onDrawFrame every frame, and onDrawFrame hands off to drawScene. That method runs a three-state
 * crossfade between two textures, moves the cubes along an orbit and eases the camera distance.
 * Two runnables share this object's fields: AnimationThread steps the random light colour and the
 * light positions every 30 ms, and TextureLoader decodes the next bitmaps off the GL thread, while
 * only the GL thread uploads them. Touch gestures and visibility changes arrive through
 * onSingleTap, onDoubleTap, onFling, onTouchDown/Move/Up and setVisible, and only set fields that
 * the next frame reads.
 */
package com.talbevo.supercube_betta_fish_free;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;
import net.rbgrn.android.glwallpaperservice.p;

public class CubeRenderer implements GLSurfaceView.Renderer, GLWallpaperService.Renderer {
	
	private Context context;			//context needed to load resources
	/**
	 * Crossfade state, read once per cube in drawScene: 0 shows texture 0, 1 blends texture 0 into
	 * texture 1, and 2 shows texture 1 while the next pair loads. onSurfaceCreated resets it to 0.
	 */
	private int state;					//internal animation state
	
	private Bitmap[] bitmaps;			//two bitmaps, the current and one for crossfading
	/**
	 * Set by loadBitmaps on the loader thread. In state 2 it is polled together with
	 * loaderThread.isAlive() before any upload happens.
	 */
	private boolean texturesReady;		//flag to check if the loaded bitmaps are available
	private int[] textureIds;			//OpenGL textures for the bitmaps
	private Cube[] faces;			//the cube models
	private long fadeStartTime;			//starttime of the crossfade animation
	private long lastSwitchTime;		//starttime since last cube image change
	private Thread loaderThread;		//thread for loading the bitmaps
	
	//light colors and positions
	public FloatBuffer ambientLight0;
	public FloatBuffer diffuseLight0; 
	public FloatBuffer positionLight0; 
	public FloatBuffer ambientLight1; 
	public FloatBuffer diffuseLight1; 
	public FloatBuffer positionLight1; 
	
	//flags for reloading the cube images and the lighting setup
	public boolean needsReload;
	
	//variables to remember last size for defining projection matrix
	int lastWidth, lastHeight;
	
	/**
	 * rotationX and rotationY are degrees passed to glRotatef each frame. rotationAngle goes
	 * straight into sin and cos, so it is in radians.
	 */
	private float rotationX, rotationY, rotationAngle;	//current rotation
	
	private static final float degToRad = 0.017453292f;	
	
	//variables for touch screen interaction
	private float touchDownX,touchDownY;
	private float dragX, dragY;
	/**
	 * Holds the accumulated touch rotation and the fling speeds that drawScene integrates each
	 * frame.
	 */
	private RotationState rotation;
	
	//current scene distance, animated
	public float distance = -1.0f;
	/**
	 * distance steps by 0.1 per frame toward targetDistance. The -1 defaults are replaced in
	 * onSurfaceChanged.
	 */
	public float targetDistance = -1.0f;
	
	//current particle effect
	private SpriteSet particleEffect;
	
	/**
	 * Always +1 or -1. stepSpin flips it when light 1 passes 20 or -20 on y.
	 */
	public int spinDirection = 1;
	
	/**
	 * Spread of the cubes along their orbit, from 0 to about 1. drawScene adds 0.01 per frame while
	 * zoomed and subtracts 0.01 otherwise, so a full change takes about 100 frames.
	 */
	private float transition = 0.0f;
	/**
	 * Static one-shot trigger used when autoChangeInterval is negative. isTimeToSwitch clears it
	 * when it consumes it.
	 */
	public static boolean triggered;

	/**
	 * Stays 0 until the first touch-rotate frame, so the first frame integrates no fling.
	 */
	private long lastFrameTime;
	
	private boolean zoomed=false;
	/**
	 * Offset between the unzoomed distance ladder and the zoomed one. onDoubleTap adds or removes it
	 * when it toggles zoom.
	 */
	private float zoomStep=7.0f;
	
	private Thread bgThread;
	/**
	 * Polled by AnimationThread. It is reset to false before each thread start so that a new
	 * thread does not exit at once.
	 */
	boolean stopRequested;
	private Runnable bgRunnable;
	private Runnable loadRunnable;

	private SoundPool soundPool;
	private int soundId;
	
	/**
	 * Name of the effect that was last built. onSurfaceChanged rebuilds the effect when
	 * CubeSettings.bgEffect changes, even if the size stays the same.
	 */
	String lastBackground="";
	
	//member variables needed for implementing random light				
	static float[] targetColor = new float[4];
	/**
	 * Static so that AnimationThread can reach them. Values are RGBA in 0..255, while lightColor
	 * holds the same colour scaled to 0..1 for GL.
	 */
	static float[] currentColor = new float[4];
	float[] lightColor = new float[4];
	Random random;
	

	/*
	 * The constructor does some basic initialization
	 * The model and bitmap initialization is deferred to "onSurfaceCreated()",
	 * after the GL context has been generated.
	 */
	public CubeRenderer(Context context) {
	    super();

	    random=new Random(System.currentTimeMillis());
	    bgRunnable=new AnimationThread(this);
	    loadRunnable=new TextureLoader(this);
	    
		this.context = context;
		AppUtils.logMessage("CubeRenderer()");
		
		transition=0.0f;
		zoomed=false;
		
		rotation = new RotationState(this);
		
		// Allows up to 8 simultaneous streams on the music stream. loadSound sets soundId and
		// onSingleTap plays it.
		soundPool=new SoundPool(8,AudioManager.STREAM_MUSIC,0);
		// Settings are read before any surface exists because every GL callback reads CubeSettings
		// directly.
		CubeSettings.reloadSettings(context.getSharedPreferences("ffcube", Context.MODE_PRIVATE),context);
	}

	
	//If the background feature has been enabled, generate/recreate it at the right position and size
	private void recreateEffect(GL10 gl,float vWidth,float vHeight,int scrW,int scrH) {
		//delete/deallocate all memory of our SpriteSets 
		if(particleEffect!=null) {
			particleEffect.release(gl);
		}
		
		if(CubeSettings.bgEffectOn) {
			// Effect assets come from the pe/ asset folder named by the setting. The effect is
			// sized both to the view area at base distance and to the screen in pixels.
			particleEffect=new SpriteSet(context,gl,"pe/"+CubeSettings.bgEffect);
			particleEffect.setSurfaceSize(vWidth,vHeight,scrW,scrH);
			particleEffect.start();
		} else {
			particleEffect=null;
		}
	}
	
	//deletes the texture at the given index and uploads its bitmap again
	private void deleteTexture(GL10 gl,int index) {
		// Must run on the GL thread. Callers use it after each bitmap reload, so the same texture
		// id then shows the new image.
		gl.glDeleteTextures(1, textureIds, index);
		AppUtils.uploadTexture(gl,bitmaps[index], textureIds[index]);
	}
	
	private void startBackgroundThread() {
		//start background thread if it isn't running
		if(bgThread==null || !bgThread.isAlive()) {
			bgThread=new Thread(bgRunnable);
			stopRequested=false;
			bgThread.start();
		}
	}
	
	/*
	 * Checks if the time interval since the last cube image change is exceeded
	 */
	private boolean isTimeToSwitch(GL10 gl) {
		// A positive interval compares milliseconds since lastSwitchTime, so 60000 switches about
		// once a minute. A negative interval switches only when triggered was set, and consumes
		// it. Zero never switches.
		if(CubeSettings.autoChangeInterval>0) {
			return System.currentTimeMillis()-lastSwitchTime > CubeSettings.autoChangeInterval;	
		} else if(CubeSettings.autoChangeInterval<0) {
			if(triggered) {
				triggered=false;
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	
	//stops the background thread and blocks until it's stopped!
	private void stopBackgroundThread() {
		// The animator checks this flag once per 30 ms step, so the wait lasts up to one step.
		stopRequested=true;
		if(bgThread!=null) {
			while(bgThread.isAlive());	
		}
	}

		
	/*
	 * loads a new sample of the image at the beginning of the interval
	 */
	private void loadTextures(GL10 gl) {
		
	    /*
	     * Bitmap[] for storing the two cube images that are crossfaded.
	     * All other images are loaded locally only for updating the Bitmaps we use.
	     */
		if(bitmaps==null) {
			bitmaps=new Bitmap[2];
		}
		
		//generate a cube model each. we can switch transparency at runtime this way
		if(faces==null) {
			faces=new Cube[6];
		}
		// The six models are created once and reused across reloads. Only their transparency flag
		// is refreshed on each call.
		for(int i=0;i<6;i++) {
			if(faces[i]==null) {
				faces[i]=new Cube(CubeSettings.transparency);
			}
			faces[i].setTransparent(CubeSettings.transparent);
		}
		
		if(textureIds==null) {
			textureIds=new int[2];
			// Texture names are generated once per renderer. Slot 0 holds the image being shown
			// and slot 1 the crossfade target.
			gl.glGenTextures(2, textureIds, 0);
		}
		
		// Waits for a running loader, then drops it so that state 2 starts a fresh load.
		if(loaderThread!=null) {
			try {
				loaderThread.join();
			} catch(InterruptedException e) {
				//drop it anyway
			}
		}
		loaderThread=null;
		texturesReady=false;
		
		// With an own image only slot 0 is filled, and drawScene never starts a crossfade in that
		// mode.
		if(CubeSettings.ownImage) {
			// An empty frameImage setting means no frame. Otherwise the frame from fm/ is drawn
			// over the image.
			if("".equals(CubeSettings.frameImage)) {
				bitmaps[0]=AppUtils.loadFileBitmap(context,"ownimg.jpg");
			} else {
				bitmaps[0]=AppUtils.overlayBitmap(AppUtils.loadFileBitmap(context,"ownimg.jpg"),AppUtils.loadBitmap(context,"fm/"+CubeSettings.frameImage));
			}
			deleteTexture(gl,0);
		} else {
			// loadBitmaps returns how many slots it filled: 0 on failure, 1 without auto change,
			// and 2 when a crossfade target was loaded.
			int n=loadBitmaps();
			if(n>0) deleteTexture(gl,0);
			if(n>1) deleteTexture(gl,1);
		}
				
		//assign the current bitmap as texture to the cube model
		for(int i=0;i<6;i++) {
			faces[i].setTexture(textureIds[0]);
		}
	}
	
	/*
	 * Computes the crossfade fading value depending on the elapsed time.
	 * Start, duration and ending value 0.9 hardcoded
	 */
	private float fadeProgress() {
		// Example: 1500 ms after fadeStartTime this gives 0.5. The 0.9 cap is reached after 2700
		// ms, which moves state 1 to state 2.
		float result=(System.currentTimeMillis()-fadeStartTime) / 3000.0f;
		if(result>0.9f) result=0.9f;
		return result;
	}
	
	private void setupLighting(GL10 gl) {
		// Buffers are allocated once and refilled on every call. That way changes to the settings
		// arrays and to lightColor reach GL on every frame that has lighting on.
		if(ambientLight0==null) {
			ambientLight0=AppUtils.allocateFloatBuffer(CubeSettings.defaultBlackColor);
		}
		if(diffuseLight0==null) { 
			// With randomLight both diffuse lights share lightColor, which AnimationThread keeps
			// stepping.
			diffuseLight0= AppUtils.allocateFloatBuffer(CubeSettings.randomLight?lightColor:CubeSettings.light1Color);
		}
		if(positionLight0==null) { 
			positionLight0 = AppUtils.allocateFloatBuffer(CubeSettings.light1Position); 
		}
		
		AppUtils.fillBuffer(ambientLight0,CubeSettings.defaultBlackColor);
		AppUtils.fillBuffer(diffuseLight0,CubeSettings.randomLight?lightColor:CubeSettings.light1Color);
		AppUtils.fillBuffer(positionLight0,CubeSettings.light1Position);
		
		if(ambientLight1==null) { 
			ambientLight1 = AppUtils.allocateFloatBuffer(CubeSettings.defaultBlackColor2); 
		}
		if(diffuseLight1==null) { 
			diffuseLight1= AppUtils.allocateFloatBuffer(CubeSettings.randomLight?lightColor:CubeSettings.light2Color);
		}
		if(positionLight1==null) { 
			positionLight1 = AppUtils.allocateFloatBuffer(CubeSettings.light2Position); 
		}
		
		AppUtils.fillBuffer(ambientLight1,CubeSettings.defaultBlackColor2);
		AppUtils.fillBuffer(diffuseLight1,CubeSettings.randomLight?lightColor:CubeSettings.light2Color);
		AppUtils.fillBuffer(positionLight1,CubeSettings.light2Position);
		
		gl.glEnable(GL10.GL_LIGHTING);
		
		gl.glEnable (GL10.GL_LIGHT0); 
		gl.glLightfv (GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambientLight0);
		gl.glLightfv (GL10.GL_LIGHT0, GL10.GL_DIFFUSE, diffuseLight0);
		// GL transforms the position by the current modelview matrix. drawScene calls this method
		// right after loading the identity, so the positions are in eye space.
		gl.glLightfv (GL10.GL_LIGHT0, GL10.GL_POSITION, positionLight0); 
		
		gl.glEnable (GL10.GL_LIGHT1); 
		gl.glLightfv (GL10.GL_LIGHT1, GL10.GL_AMBIENT, ambientLight1);
		gl.glLightfv (GL10.GL_LIGHT1, GL10.GL_DIFFUSE, diffuseLight1);
		gl.glLightfv (GL10.GL_LIGHT1, GL10.GL_POSITION, positionLight1); 
		
		gl.glLightModelf(GL10.GL_LIGHT_MODEL_TWO_SIDE, 0);		

		//update effect colors
		if(particleEffect!=null) {
			// The effect is tinted with the RGB of the same colour that light 0 uses.
			if(CubeSettings.randomLight) {
				particleEffect.setLightColor(lightColor[0],lightColor[1],lightColor[2]);
			} else {
				particleEffect.setLightColor(CubeSettings.light1Color[0],CubeSettings.light1Color[1],CubeSettings.light1Color[2]);
			}
		}
	}
	
	
	private void advanceDistance() {
			// Zoomed ladder: base, base+2, and so on up to base+10, then back to base. Any other
			// value, including the odd offsets that onDoubleTap can leave, restarts at base. Example
			// with base 8.8: 8.8, then 10.8, then 12.8.
			if(zoomed) {
				if(CubeSettings.baseDistance==targetDistance) {
					targetDistance=CubeSettings.baseDistance+2.0f;
				} else if(CubeSettings.baseDistance+2.0f==targetDistance) {
					targetDistance=CubeSettings.baseDistance+4.0f;
				} else if(CubeSettings.baseDistance+4.0f==targetDistance) {
					targetDistance=CubeSettings.baseDistance+6.0f;
				} else if(CubeSettings.baseDistance+6.0f==targetDistance) {
					targetDistance=CubeSettings.baseDistance+8.0f;
				} else if(CubeSettings.baseDistance+8.0f==targetDistance) {
					targetDistance=CubeSettings.baseDistance+10.0f;
				} else {
					targetDistance=CubeSettings.baseDistance;
				}
			} else {
				//alternate the distance along the z-axis
				if(targetDistance==CubeSettings.baseDistance-zoomStep) {
					targetDistance=CubeSettings.baseDistance-zoomStep+1.0f;
				} else if(targetDistance==CubeSettings.baseDistance-zoomStep+1.0f) {
					targetDistance=CubeSettings.baseDistance-zoomStep+2.0f;
				} else if(targetDistance==CubeSettings.baseDistance-zoomStep+2.0f) {
					targetDistance=CubeSettings.baseDistance-zoomStep+3.0f;
				} else if(targetDistance==CubeSettings.baseDistance-zoomStep+3.0f) {
					targetDistance=CubeSettings.baseDistance-zoomStep+4.0f;
				} else if(targetDistance==CubeSettings.baseDistance-zoomStep+4.0f) {
					targetDistance=CubeSettings.baseDistance-zoomStep+5.0f;
				} else {
					targetDistance=CubeSettings.baseDistance-zoomStep;
				}
			}
	}
	
	
	/**
	 * Called on TextureLoader's thread and also directly from loadTextures on the GL thread. It
	 * only decodes bitmaps and never calls GL.
	 */
	final int loadBitmaps() {
		int result=0;
		try {
			texturesReady=false;
	 		
			// When p.b(context) is false nothing is loaded and 0 is returned.
			if(p.b(context)) {
								
				// Settings may not be loaded yet in this process, so the image list is read again
				// before it is indexed.
				if(CubeSettings.cubeImageNames==null) {
					CubeSettings.reloadSettings(context.getSharedPreferences("ffcube", Context.MODE_PRIVATE),context);
				}
				
				int imageIndex=CubeSettings.cubeImageIndex;
				
				//reload the current texture
				if(bitmaps[0]!=null && !bitmaps[0].isRecycled()) {
					try {
						bitmaps[0].recycle();	
					} catch(Exception e) {
						//just ignore it
					}
				}
				if("".equals(CubeSettings.frameImage)) {
					bitmaps[0]=AppUtils.loadBitmap(context,"im/"+CubeSettings.cubeImageNames[imageIndex]);
				} else {
					bitmaps[0]=AppUtils.overlayBitmap(AppUtils.loadBitmap(context,"im/"+CubeSettings.cubeImageNames[imageIndex]),AppUtils.loadBitmap(context,"fm/"+CubeSettings.frameImage));
				}
				
				if(CubeSettings.autoChangeInterval==0) {
					//we are done here, crossfade is turned off
					texturesReady=true;
					result=1;
				} else {
					// The crossfade target is the following image, wrapping around. With 5 names
					// and index 4 it loads index 0.
					imageIndex=imageIndex+1;
					if(imageIndex>=CubeSettings.cubeImageNames.length) {
						imageIndex=0;
					}
					
					if(bitmaps[1]!=null && !bitmaps[1].isRecycled()) {
						try {
							bitmaps[1].recycle();
						} catch(Exception e) {
							//just ignore it
						}
					}
					
					if("".equals(CubeSettings.frameImage)) {
						bitmaps[1]=AppUtils.loadBitmap(context,"im/"+CubeSettings.cubeImageNames[imageIndex]);
					} else {
						bitmaps[1]=AppUtils.overlayBitmap(AppUtils.loadBitmap(context,"im/"+CubeSettings.cubeImageNames[imageIndex]),AppUtils.loadBitmap(context,"fm/"+CubeSettings.frameImage));
					}
					
					texturesReady=true;
					result=2;
				}
			}
		} catch(Exception e) {
			//loading errors are ignored
		}
		return result;

	}
	
	
	private void loadSound() {
		// The sound is read from the au/ asset folder. Any failure leaves soundId unset, and the
		// wallpaper plays silently.
		if(CubeSettings.sound!=null && CubeSettings.sound.length()>0) {
			try {
				AssetFileDescriptor afd=context.getAssets().openFd("au/"+CubeSettings.sound);
				soundId=soundPool.load(afd, 1);
				afd.close();
			} catch(Exception e) {
				//play without sound
			}
		}
	}
	
	/**
	 * Called every 30 ms by AnimationThread. Each RGB channel moves one unit per call toward a
	 * random 0..255 target, and a new target is chosen only when all three match. A distance of 90
	 * therefore takes 90 calls, about 2.7 s. lightColor changes only on stepping calls.
	 */
	final void stepColor() {
		if(CubeSettings.randomLight) {
			//check if we have reached the targetcolor, and compute a new target
			if(targetColor[0]==currentColor[0] && targetColor[1]==currentColor[1] && targetColor[2]==currentColor[2]) {
				targetColor[0]=random.nextInt(256);
				targetColor[1]=random.nextInt(256);
				targetColor[2]=random.nextInt(256);
			} else {
				//we were not at the target already, incrementally move our current color towards the target color
				for(int i=0;i<3;i++) {
					if(targetColor[i]>currentColor[i])
						currentColor[i]=currentColor[i]+1.0f;
					else if(targetColor[i]<currentColor[i])
						currentColor[i]=currentColor[i]-1.0f;

					lightColor[i]=currentColor[i]/255.0f;
				}
			}
		}
	}
	
	/**
	 * Moves light 1 along y and light 2 along x by cubeScale per call. When light 1 passes 20
	 * going up or -20 going down, the direction flips, so both lights swing together.
	 */
	final void stepSpin() {
		if(CubeSettings.moveLight) {
			//update the position of the light
			CubeSettings.light1Position[1]=CubeSettings.light1Position[1]+CubeSettings.cubeScale*spinDirection;
			CubeSettings.light2Position[0]=CubeSettings.light2Position[0]+CubeSettings.cubeScale*spinDirection;
			if(spinDirection>0 && CubeSettings.light1Position[1]>20.0f || spinDirection<0 && CubeSettings.light1Position[1]<-20.0f) {
				spinDirection=spinDirection*-1;
			}
		}
	}
	
	
	
	/**
	 * Stops the animator and waits for it, then releases the particle effect and the sound pool.
	 */
	public void release() {
		stopBackgroundThread();
		if(particleEffect!=null) {
			particleEffect.stop();
		}
		soundPool.release();
	}



	/**
	 * dragX scales the vertical orbit offset in drawScene. A value of 0.5 gives zero and 1 gives
	 * plus or minus 1.5.
	 */
	public void setOffsets(float x, float y) {
		dragX=x;
		dragY=y;
	}
	
	
	/* 
	 * Main drawing method.
	 */
	public void drawScene(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		gl.glEnable(GL10.GL_LIGHTING);
		
		// needsReload is set from outside. Lights and textures are rebuilt here because their GL
		// calls must run on this thread.
		if(needsReload) {
			setupLighting(gl);
			loadTextures(gl);
			needsReload=false;
		}
		
		final int cubeCount=CubeSettings.cubeCount;
				
		// While the image list is missing, a frame only clears the screen.
		if(CubeSettings.cubeImageNames!=null) {
						
			//need to disable depth test, when drawing transparently
			if(CubeSettings.transparent) {
				gl.glDisable(GL10.GL_DEPTH_TEST);
			} else {
				gl.glEnable(GL10.GL_DEPTH_TEST);
			}
	

			if(CubeSettings.lightOn) {
				setupLighting(gl);
			} else {
				gl.glDisable (GL10.GL_LIGHTING); 
				gl.glDisable(GL10.GL_LIGHT0);
				gl.glDisable(GL10.GL_LIGHT1);
			}
			
			//step for each cube successively along the previous
			float factor=360.0f/cubeCount;

			//angle step for spread out rotation
			float rotStep=90.0f/cubeCount;
			// Example with cubeCount 4: factor 90 spaces the cubes a quarter orbit apart, and
			// rotStep 22.5 tilts each cube 22.5 degrees more than the previous one.
			float offsetX=0.0f, offsetY=0.0f, offsetZ=0.0f;
			
			for(int i=0;i<cubeCount;i++) {
				
				// With syncRotate and no spread, later cubes reuse cube 0's offsets. Transition is
				// 0 in that case, so every cube translates to the same point anyway.
				if(i==0 || transition>0 || !CubeSettings.syncRotate) {
					//for each cube compute a base translation along its circular path
					offsetX =(float) (Math.sin(rotationAngle+i*factor*degToRad)*3);
					float cosValue=(float) Math.cos(rotationAngle+i*factor*degToRad);
					offsetY = (dragX * 3f - 3/2.0f) * cosValue;
					offsetZ = cosValue * 6;
				}
				
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();
				
				//translate along all axes depending on the transition, and along z by the current distance
				gl.glTranslatef(transition * offsetX,transition * offsetY,transition * offsetZ-distance);
								
				if(CubeSettings.touchRotate) {
					//spin the cube against the half turn of the all other cubes to rotate its own side
					gl.glRotatef(CubeSettings.syncRotate?0:i*rotStep,1.0f,0,0);
					gl.glRotatef(CubeSettings.syncRotate?0:i*rotStep,0,1.0f,0);

					rotation.applyRotation(gl);

					
				} else {
					//auto-rotation with fix rotation pendulum per coordinate axis
					
					if(CubeSettings.rotX!=0.0f) {
						gl.glRotatef((CubeSettings.syncRotate?0:i*rotStep)+rotationX, 1.0f, 0, 0);
					}
					if(CubeSettings.rotY!=0.0f) {
						gl.glRotatef((CubeSettings.syncRotate?0:i*rotStep)+rotationY, 0, 1.0f, 0);
					}
				}
				
				// state is read per cube, so a change made while drawing cube i already applies to
				// the later cubes in the same frame.
				switch (state) {
				case 0:
					gl.glColor4f(0.9f, 0.9f, 0.9f, 0.9f);
					faces[i].setTexture(textureIds[0]);
					faces[i].draw(gl);
					
					//check if time has passed, start transition in this case
					if(!CubeSettings.ownImage && isTimeToSwitch(gl)) {
						fadeStartTime=System.currentTimeMillis();
						state=1;
						
					}
					break;
				case 1:
					//in case of an active crossfade animation, draw the two partially faded out textures
					float aFader=fadeProgress();
					//first draw at different transparent levels
					gl.glColor4f(1.0f-aFader, 1.0f-aFader, 1.0f-aFader, 1.0f-aFader); 
					faces[i].setTexture(textureIds[0]);
					faces[i].draw(gl);
					
					gl.glColor4f(aFader, aFader, aFader, aFader); 
					faces[i].setTexture(textureIds[1]);
					faces[i].draw(gl);
					
					if(aFader>=0.9f) {
						state=2;
					}
					break;
				case 2:
					
					gl.glColor4f(0.9f, 0.9f, 0.9f, 0.9f);
					faces[i].setTexture(textureIds[1]);
					faces[i].draw(gl);

					//check if loading of new images has been triggered yet
					if(loaderThread==null) {
						// The index wraps to 0 after the last name. loadBitmaps reads it as the
						// image now shown and loads the following one as the new crossfade target.
						CubeSettings.cubeImageIndex++;
						if(CubeSettings.cubeImageNames.length==CubeSettings.cubeImageIndex) {
							CubeSettings.cubeImageIndex=0;
						}
						loaderThread=new Thread(loadRunnable);
						loaderThread.start();
					} else {
						if(texturesReady && !loaderThread.isAlive()) {
							//upload the newly loaded first bitmap
							deleteTexture(gl,0);
	
							//without crossfade only the first one is loaded, so skip the second one
							if(CubeSettings.autoChangeInterval!=0) {
								deleteTexture(gl,1);
							}

							loaderThread=null;
							state=0;
							//remember now as time point of last texture switch
							lastSwitchTime=System.currentTimeMillis();
						}
					}
					break;
				}
			}
			
			
			
			/*
			 * global rotation of the scene during the animation frame
			 * involves simply incrementing the base rotation angle(s)
			 */
			rotationX+=CubeSettings.rotX;
			rotationY+=CubeSettings.rotY; 						
			rotationAngle+=CubeSettings.rotSpeed;
			
			//global z movement
			if(targetDistance>distance+0.1f) {
				// distance eases by 0.1 per frame and stops within 0.1 of the target. For example,
				// going from 2.5 to 3.5 takes 10 frames.
				distance=distance+0.1f;
			} else if(targetDistance<distance-0.1f) {
				distance=distance-0.1f;
			}
			if(zoomed) {
				if(transition<1.0f) {
					transition+=0.01f;
				}
			} else {
				if(transition>0.0f) {
					transition-=0.01f;	
				}
			}
			
			if(CubeSettings.bgEffectOn && particleEffect!=null) {
				particleEffect.draw(gl);
			}
			
			if(CubeSettings.touchRotate) {
				//update ball rotation angle if fling is active
				long newTime=System.currentTimeMillis();
				
				// Fling speeds are per millisecond (see onFling), so multiplying by the frame time
				// gives the drag offset added this frame.
				if(lastFrameTime!=0) {
					long delta=newTime-lastFrameTime;
					
					rotation.deltaX+=rotation.flingX*delta;
					rotation.deltaY+=rotation.flingY*delta;
					
					rotation.decayFling(delta);
				}
				
				lastFrameTime=newTime;
			}
		}
				
	}
	
	/*
	 * Called when the visibility of the wallpaper changes.
	 */
	public void setVisible(boolean isVisible) {
	
		// When hidden it releases the effect and stops the animator. When visible it clears the
		// effect and restarts the animator.
		if(particleEffect!=null) {
			if(isVisible) {
				particleEffect.restart();
			} else {
				particleEffect.stop();
			}
		}
		if(isVisible) {
			startBackgroundThread();
		} else {
			stopBackgroundThread();
		}
	}
	
	/*
	 * Gesture triggered by single tap.
	 * Cycle through a set of scene distances
	 */
	public void onSingleTap(float x,float y) {
		
		if(CubeSettings.changeView) {
			advanceDistance();
			//store the latest distance as default
			CubeSettings.saveNewDistance(context,"newdist",targetDistance);
		}
		
		// Plays soundId at full volume on both channels, with no loop and at normal rate.
		if(CubeSettings.sound!=null && CubeSettings.sound.length()>0) {
			soundPool.play(soundId,1.0f, 1.0f, 1, 0, 1.0f);
		}
	}
	
	/*
	 * Gesture triggered by a double tap.
	 * Toggle between standard scene distance and a closup.
	 */
	public void onDoubleTap(float x,float y) {
		// Adding zoomStep maps the unzoomed ladder base-7..base-2 onto base..base+5, and
		// subtracting maps it back. For example, base-5 becomes base+2.
		if(CubeSettings.changeStyle) {
			if(zoomed) {
				targetDistance=targetDistance-zoomStep;
				zoomed=false;
			} else {
				targetDistance=targetDistance+zoomStep;
				zoomed=true;
			}
		}
	}
	
	/*
	 * Gesture triggered by the rotational fling.
	 * Initialize the inertia speed for rotational drift.
	 */
	public void onFling(float x,float y) {
		if(CubeSettings.touchRotate) {
			//set speed at the end of the fling, which will drift during successive render cycles
			rotation.flingX=x/1000.0f;
			rotation.flingY=y/1000.0f;
		}
	}
	
	/*
	 * Gesture triggered by the latest touch/pointer down event.
	 * Stops the current inertia and applies the pending rotation
	 */
	public void onTouchDown(float x,float y) {
		if(CubeSettings.touchRotate) {
			//stop the current rotation drift
			rotation.flingX=rotation.flingY=0;
			
			// Folds the pending drag into the accumulated matrix before a new drag starts, so the
			// next deltas are measured from this touch.
			rotation.applyDelta();
			//store current position for computing the drag distance
			touchDownX=x;
			touchDownY=y;
		}
		
		//is effect active?
		if(particleEffect!=null) {
			//notify all particle effects
			particleEffect.onTouchDown(x,y);
		}

		
	}
	
	/*
	 * Gesture triggered when one of the touches moves.
	 */
	public void onTouchMove(float x,float y) {
		if(CubeSettings.touchRotate) {
			// Deltas are measured from the touch-down point, not from the previous move, and they
			// replace the old values rather than add to them.
			rotation.deltaX=x-touchDownX;
			rotation.deltaY=y-touchDownY;			
		}
		
		//is effect active?
		if(particleEffect!=null) {
			//notify all particles and check if they are tapped
			particleEffect.onTouchMove(x,y);
		}

	}
	
	public void onTouchUp(float x,float y) {
		if(particleEffect!=null) {
			//let all visible particle effects fly
			particleEffect.onTouchUp(x,y);
		}		
	}

	
	@Override
	public void onDrawFrame(GL10 gl) {
		// Any exception in a frame is swallowed, so one failed frame does not end the rendering
		// callbacks.
		try {
			drawScene(gl);
		} catch(Exception ex) {
			//rendering errors are ignored
		}
	}

	
	@Override
	public  void onSurfaceChanged(GL10 gl, int width, int height) {
		AppUtils.logMessage("CubeRenderer.onSurfaceChanged()");
			
		// Distances are reset only when the size changes, so a repeated call with the same size
		// keeps the current zoom.
		if(lastWidth!=width || lastHeight!=height) {
			//base distance depends on the orientation
			CubeSettings.baseDistance=width>height?8.8f:9.5f;
			distance=CubeSettings.baseDistance-zoomStep+CubeSettings.depth;
			
			targetDistance=CubeSettings.newDistance;
			if(targetDistance==-1.0f) {
				//if nothing was saved
				targetDistance=distance;
			}
		}
		
		AppUtils.logMessage("*** Newdist="+targetDistance);
		
		float ratio = (float) width/(float) height;
        
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		// The near plane at 0.1 and the far plane at 100 bound what is visible.
		GLU.gluPerspective(gl, CubeSettings.viewAngle, ratio, 0.1f, 100.0f);
		
		gl.glViewport(0, 0, width, height);
		
		
		/*
		 * compute the width and height of the viewport at the base distance along the x and y axis, so that the underlying
		 * graphic primitives can be arranged accordingly in the new perspective view
		 */
		float verticalAngle=(float) Math.tan(CubeSettings.viewAngle * 0.0174532925 / 2.0);
		float viewHeight=verticalAngle * CubeSettings.baseDistance * 2.0f;
		float viewWidth=viewHeight*ratio;

		//is the effect active?
		if(lastWidth!=width || lastHeight!=height || !lastBackground.equals(CubeSettings.bgEffect)) {
			//reposition and resize all particles if area has changed
			recreateEffect(gl,viewWidth,viewHeight,width,height);
		}
		
		// These are stored after the checks above so that the next call compares against this
		// surface.
		lastWidth=width;
		lastHeight=height;
		lastBackground=CubeSettings.bgEffect;
	}

	
	/*
	 * onSurfaceCreated
	 * 
	 * Initialize OpenGL globals and the model and bitmaps.
	 * Also launch the animation thread
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		AppUtils.logMessage("CubeRenderer.onSurfaceCreated()");
		
		gl.glClearColor(0,0,0, 0);
		gl.glShadeModel(GL10.GL_SMOOTH);                       
		
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);
		gl.glEnable(GL10.GL_COLOR_MATERIAL);
		
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		
		// Each setup step has its own try, so a failure in one does not skip the others.
		try {
			setupLighting(gl);
		} catch(Exception e) {
			//ignored
		}
		try {
			loadTextures(gl);
		} catch(Exception e) {
			//ignored
		}
		try {
			loadSound();
		} catch(Exception e) {
			//ignored
		}
		state=0; //make sure the internal state is back to 0 when the surface are recreated
		
		//schedule the background thread triggering the animations and randomizations
		startBackgroundThread();
	}
		
}
