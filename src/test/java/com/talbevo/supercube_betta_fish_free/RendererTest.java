/*
 * Drives CubeRenderer the way its GL host would, under Robolectric: settings are written to the
 * "ffcube" preferences before start(), and GL calls are captured by RecordingGL. The tests cover
 * image and frame loading, the crossfade states and their switch rule, stepping of light colour
 * and light motion, automatic and touch rotation, and the tap and double-tap distance ladders.
 * Much of the renderer's state is private or static in CubeRenderer and CubeSettings, so tests
 * read it by reflection and reset the static trigger in setUp. tearDown releases the renderer so
 * its threads end.
 */
package com.talbevo.supercube_betta_fish_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.opengl.Matrix;

import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    private Context context;
    private SharedPreferences prefs;
    private RecordingGL recorder;
    private GL10 gl;
    private CubeRenderer renderer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = Host.prefs(context);
        recorder = new RecordingGL();
        gl = recorder.gl;
        // triggered is static, so a value left over from another test would start a crossfade
        // early.
        CubeRenderer.triggered = false;
    }

    @After
    public void tearDown() {
        if (renderer != null) {
            renderer.release();
        }
    }

    /** The GL host's part: a new renderer on the stored settings, its surface created and sized. */
    private CubeRenderer start() {
        renderer = new CubeRenderer(context);
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 800);
        return renderer;
    }

    private <T> T field(String name) {
        return ReflectionHelpers.getField(renderer, name);
    }

    /**
     * The first bitmap in the array is the image currently shown on the cube.
     */
    private Bitmap shown() {
        return this.<Bitmap[]>field("bitmaps")[0];
    }

    /**
     * A tolerance of 8 per channel allows for scaling and JPEG loss; alpha is not compared.
     */
    private static void assertColor(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 8);
        assertEquals(Color.green(expected), Color.green(actual), 8);
        assertEquals(Color.blue(expected), Color.blue(actual), 8);
    }

    @Test
    public void chosenImageLoadsAndUploads() {
        prefs.edit().putString("cubeimg", "red_fish.png").commit();
        start();
        // The centre pixel shows red_fish.png, and 3553 is GL_TEXTURE_2D bound with the first
        // texture id.
        assertColor(Color.rgb(220, 30, 40), shown().getPixel(128, 128));
        int[] ids = field("textureIds");
        Cube[] faces = field("faces");
        assertNotNull(faces[0]);
        assertTrue(recorder.called("glBindTexture[3553, " + ids[0] + "]"));
    }

    @Test
    public void frameIsDrawnOverImage() {
        prefs.edit().putString("cubeimg", "blue_fish.png").putString("frameimg", "gold_frame.png").commit();
        start();
        // The corner pixel takes the frame's colour, while the centre still shows the image under
        // it.
        assertColor(Color.rgb(212, 175, 55), shown().getPixel(4, 4));
        assertColor(Color.rgb(255, 140, 0), shown().getPixel(128, 128));
    }

    @Test
    public void ownImageIsUsed() throws Exception {
        Bitmap own = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        own.eraseColor(Color.rgb(0, 200, 0));
        // The own image is written as ownimg.jpg in app-private files for ownimg=true to load; the
        // frame is set to empty so no frame covers the green.
        try (FileOutputStream out = context.openFileOutput("ownimg.jpg", Context.MODE_PRIVATE)) {
            own.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        prefs.edit().putBoolean("ownimg", true).putString("frameimg", "").commit();
        start();
        assertColor(Color.rgb(0, 200, 0), shown().getPixel(32, 32));
    }

    @Test
    public void crackedCopyLoadsNothing() {
        prefs.edit().putBoolean("cracked", true).commit();
        // With the cracked flag stored, nothing is decoded and loadBitmaps reports 0.
        start();
        assertNull(shown());
        assertEquals(0, renderer.loadBitmaps());
    }

    @Test
    public void crossfadeRunsOnInterval() throws Exception {
        // autochange is stored as a string of milliseconds, 10000 here.
        prefs.edit().putString("cubeimg", "blue_fish.png").putString("autochange", "10000").commit();
        start();
        assertEquals(0, CubeSettings.cubeImageIndex);
        assertEquals(0, (int) field("state"));
        renderer.onDrawFrame(gl);      // never switched yet: the fade starts
        assertEquals(1, (int) field("state"));
        // Moving the fade start 3 s into the past puts the fade past its end, so the next frame
        // moves state 1 to 2.
        ReflectionHelpers.setField(renderer, "fadeStartTime", System.currentTimeMillis() - 3000);
        renderer.onDrawFrame(gl);
        assertEquals(2, (int) field("state"));
        renderer.onDrawFrame(gl);      // the loader thread decodes the next pair
        assertEquals(1, CubeSettings.cubeImageIndex);
        // Each poll draws a frame, because state returns to 0 only inside onDrawFrame once the
        // loader has finished.
        Host.waitFor("the next pair", () -> {
            renderer.onDrawFrame(gl);
            return (int) field("state") == 0;
        });
        assertColor(Color.rgb(220, 30, 40), shown().getPixel(128, 128));
        renderer.onDrawFrame(gl);
        assertEquals("the interval has not passed again", 0, (int) field("state"));
    }

    @Test
    public void pageChangeStartsCrossfadeWhenIntervalIsMinusOne() {
        // With an interval of -1 there is no timer; only the static triggered flag starts a fade,
        // and it is cleared once used.
        prefs.edit().putString("autochange", "-1").commit();
        start();
        renderer.onDrawFrame(gl);
        assertEquals(0, (int) field("state"));
        CubeRenderer.triggered = true;
        renderer.onDrawFrame(gl);
        assertEquals(1, (int) field("state"));
        assertFalse(CubeRenderer.triggered);
    }

    /**
     * Reads the four RGBA floats, then rewinds so the buffer is left at position 0 for the
     * renderer.
     */
    private static float[] read(FloatBuffer buffer) {
        float[] values = new float[4];
        buffer.get(values);
        buffer.position(0);
        return values;
    }

    @Test
    public void fixedLightColoursAndLightsOff() {
        // The ARGB ints for red and blue give diffuse arrays 1,0,0,1 and 0,0,1,1; 16384 is
        // GL_LIGHTING.
        prefs.edit().putInt("light1", 0xFFFF0000).putInt("light2", 0xFF0000FF).commit();
        start();
        renderer.onDrawFrame(gl);
        assertArrayEquals(new float[] {1, 0, 0, 1}, read(renderer.diffuseLight0), 0.001f);
        assertArrayEquals(new float[] {0, 0, 1, 1}, read(renderer.diffuseLight1), 0.001f);
        assertTrue(recorder.called("glEnable[16384]"));

        // reloadSettings picks up lighton=false without a new renderer, and the cleared log then
        // holds only this frame's calls.
        prefs.edit().putBoolean("lighton", false).commit();
        CubeSettings.reloadSettings(prefs, context);
        recorder.calls.clear();
        renderer.onDrawFrame(gl);
        assertTrue(recorder.called("glDisable[16384]"));
        assertFalse(recorder.called("glEnable[16384]"));
    }

    @Test
    public void randomAndMovingLightsStepOnAnimator() throws Exception {
        prefs.edit().putBoolean("randlight", true).putBoolean("movelight", true).commit();
        start();
        float y = CubeSettings.light1Position[1];
        float[] colour = renderer.lightColor.clone();
        // The light's y position and its RGB must both change, which shows the animator thread
        // steps both; alpha is left out of the comparison.
        Host.waitFor("the animator", () -> CubeSettings.light1Position[1] != y
                && !Arrays.equals(Arrays.copyOf(renderer.lightColor, 3), Arrays.copyOf(colour, 3)));
        // Released first so the animator stops and lightColor cannot change between the draw and
        // the check.
        renderer.release();
        // with random light the lights take the stepped colour
        renderer.onDrawFrame(gl);
        assertArrayEquals(renderer.lightColor, read(renderer.diffuseLight0), 0.001f);
    }

    @Test
    public void stepColorMovesOneUnitTowardTarget() {
        // No surface is needed, since stepColor only works on the static colour arrays and
        // lightColor.
        renderer = new CubeRenderer(context);
        CubeSettings.randomLight = true;
        CubeRenderer.currentColor[0] = 10;
        CubeRenderer.currentColor[1] = 10;
        CubeRenderer.currentColor[2] = 10;
        CubeRenderer.targetColor[0] = 12;
        CubeRenderer.targetColor[1] = 5;
        CubeRenderer.targetColor[2] = 10;
        // Each channel moves one unit toward its target: 10 goes to 11 toward 12, 10 goes to 9
        // toward 5, and 10 stays at 10; lightColor holds the channel over 255.
        renderer.stepColor();
        assertEquals(11, CubeRenderer.currentColor[0], 0);
        assertEquals(9, CubeRenderer.currentColor[1], 0);
        assertEquals(10, CubeRenderer.currentColor[2], 0);
        assertEquals(11 / 255f, renderer.lightColor[0], 0.0001f);
        CubeRenderer.currentColor[0] = 12;
        CubeRenderer.currentColor[1] = 5;
        renderer.stepColor();   // at the target: a new one is drawn, the colour stays
        assertEquals(12, CubeRenderer.currentColor[0], 0);
    }

    @Test
    public void stepSpinTurnsAtTwenty() {
        renderer = new CubeRenderer(context);
        CubeSettings.moveLight = true;
        // 20.5 plus one step gives 21.5, past 20, so the direction flips to -1 and the next step
        // comes back to 20.5.
        CubeSettings.light1Position[1] = 20.5f;
        renderer.spinDirection = 1;
        renderer.stepSpin();
        assertEquals(21.5f, CubeSettings.light1Position[1], 0.001f);
        assertEquals(-1, renderer.spinDirection);
        renderer.stepSpin();
        assertEquals(20.5f, CubeSettings.light1Position[1], 0.001f);
    }

    @Test
    public void autoRotationFollowsSettings() {
        // Per frame, rotx 3 adds 0.0375 (3 × 0.0125), roty 10 adds 0.25 (10 × 0.025) and rev 5
        // adds 0.005 (5 × 0.001); after four frames each total is four times that.
        prefs.edit().putInt("rotx", 3).putInt("roty", 10).putInt("rev", 5).commit();
        start();
        for (int i = 0; i < 4; i++) {
            renderer.onDrawFrame(gl);
        }
        assertEquals(4 * 0.0375f, (Float) field("rotationX"), 0.0001f);
        assertEquals(4 * 0.25f, (Float) field("rotationY"), 0.0001f);
        assertEquals(4 * 0.005f, (Float) field("rotationAngle"), 0.0001f);
        // glRotatef receives the accumulated x angle about the x axis, which after the third frame
        // is 3 × 0.0375.
        assertTrue(recorder.called("glRotatef[" + 3 * 0.0375f + ", 1.0, 0.0, 0.0]"));
    }

    @Test
    public void touchRotationDragFlingAndFold() throws Exception {
        prefs.edit().putBoolean("touchrot", true).commit();
        start();
        RotationState rotation = field("rotation");
        renderer.onTouchDown(100, 100);
        // A vertical move of 40 px gives deltaY 40 and deltaX 0, held as a pending drag rather
        // than folded into the matrix.
        renderer.onTouchMove(100, 140);
        assertEquals(0f, rotation.deltaX, 0);
        assertEquals(40f, rotation.deltaY, 0);

        // what is drawn now: the pending drag on top of the matrix
        float[] drawn = new float[16];
        float[] drag = new float[16];
        // The pending drag is drawn as a rotation of 0.35 degrees per pixel about x, applied
        // before the stored matrix.
        Matrix.setRotateM(drag, 0, 0.35f * 40, 1, 0, 0);
        float[] before = new float[16];
        // Rewound after reading, because the renderer reads the buffer from position 0.
        rotation.matrix.buffer.get(before);
        rotation.matrix.buffer.position(0);
        Matrix.multiplyMM(drawn, 0, drag, 0, before, 0);
        renderer.onTouchDown(0, 0);    // a new touch folds the drag in
        float[] after = new float[16];
        rotation.matrix.buffer.get(after);
        rotation.matrix.buffer.position(0);
        assertArrayEquals(drawn, after, 0.0001f);
        assertEquals(0f, rotation.deltaY, 0);

        // A horizontal fling of 1000 gives flingX 1; frames drawn with time between them add drift
        // to deltaX while flingX decays.
        renderer.onFling(1000, 0);
        assertEquals(1f, rotation.flingX, 0);
        renderer.onDrawFrame(gl);
        Thread.sleep(20);
        renderer.onDrawFrame(gl);
        assertTrue("drifts", rotation.deltaX > 0);
        assertTrue("decays", rotation.flingX < 1f);
    }

    @Test
    public void tapStepsDistanceSavesItAndPlaysSound() {
        // bubble_pop.wav is the tap sound, and the SoundPool shadow records each play.
        prefs.edit().putString("sound", "bubble_pop.wav").commit();
        start();
        float base = CubeSettings.baseDistance;
        // The ladder starts 7 below the base distance; one tap moves it up by 1 and stores the new
        // value as newdist.
        assertEquals(base - 7, renderer.targetDistance, 0.001f);
        renderer.onSingleTap(0, 0);
        assertEquals(base - 6, renderer.targetDistance, 0.001f);
        assertEquals(base - 6, prefs.getFloat("newdist", 0), 0.001f);
        SoundPool pool = field("soundPool");
        List<?> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
        assertEquals(1, played.size());
        renderer.release();

        // A second start on the same preferences reads newdist back.
        start();   // the saved distance is read back on the next surface
        assertEquals(base - 6, renderer.targetDistance, 0.001f);
    }

    @Test
    public void distanceLadders() {
        start();
        float base = CubeSettings.baseDistance;
        // Unzoomed, taps step from base-7 up to base-2 by 1, and the sixth tap wraps back to
        // base-7.
        for (int step = 1; step <= 5; step++) {
            renderer.onSingleTap(0, 0);
            assertEquals(base - 7 + step, renderer.targetDistance, 0.001f);
        }
        renderer.onSingleTap(0, 0);
        assertEquals("wraps", base - 7, renderer.targetDistance, 0.001f);

        renderer.onDoubleTap(0, 0);  // zoomed: base .. base+10 by 2
        assertEquals(base, renderer.targetDistance, 0.001f);
        for (int step = 1; step <= 5; step++) {
            renderer.onSingleTap(0, 0);
            assertEquals(base + 2 * step, renderer.targetDistance, 0.001f);
        }
        renderer.onSingleTap(0, 0);
        assertEquals("wraps", base, renderer.targetDistance, 0.001f);
        // A distance that is not on the ladder sends the next tap to its first rung.
        renderer.targetDistance = base + 1;
        renderer.onSingleTap(0, 0);
        assertEquals("off the ladder restarts", base, renderer.targetDistance, 0.001f);
    }

    @Test
    public void doubleTapZoomsAndSpreadsCubes() {
        start();
        float target = renderer.targetDistance;
        // A double tap adds 7, so the unzoomed base-7 becomes base; ten frames raise transition by
        // 0.01 each, to 0.1.
        renderer.onDoubleTap(0, 0);
        assertEquals(target + 7, renderer.targetDistance, 0.001f);
        for (int i = 0; i < 10; i++) {
            renderer.onDrawFrame(gl);
        }
        assertEquals(0.1f, (Float) field("transition"), 0.001f);
        assertTrue(renderer.distance > target - 0.001f);
        renderer.onDoubleTap(0, 0);
        assertEquals(target, renderer.targetDistance, 0.001f);
        // Zooming back out lowers transition by 0.01 per frame, so 0.1 becomes 0.09.
        renderer.onDrawFrame(gl);
        assertEquals(0.09f, (Float) field("transition"), 0.001f);
    }

    @Test
    public void isTimeToSwitchRule() throws Exception {
        renderer = new CubeRenderer(context);
        java.lang.reflect.Method rule = CubeRenderer.class.getDeclaredMethod("isTimeToSwitch", GL10.class);
        rule.setAccessible(true);
        // An interval of 0 never switches, even with the trigger set; a positive interval switches
        // only once lastSwitchTime is older than it, as 61 s against 60 s.
        CubeSettings.autoChangeInterval = 0;
        CubeRenderer.triggered = true;
        assertFalse((Boolean) rule.invoke(renderer, gl));
        CubeSettings.autoChangeInterval = 60000;
        ReflectionHelpers.setField(renderer, "lastSwitchTime", System.currentTimeMillis() - 1000);
        assertFalse((Boolean) rule.invoke(renderer, gl));
        ReflectionHelpers.setField(renderer, "lastSwitchTime", System.currentTimeMillis() - 61000);
        assertTrue((Boolean) rule.invoke(renderer, gl));
        // -1 switches on the trigger alone and clears it, so a second call returns false.
        CubeSettings.autoChangeInterval = -1;
        assertTrue((Boolean) rule.invoke(renderer, gl));
        assertFalse("the trigger is consumed", (Boolean) rule.invoke(renderer, gl));
    }

    @Test
    public void colourPacking() {
        // 0.9 × 255 = 229.5 packs as 0xE5 (229); alpha 0.6 sets the top bit, so the packed int is
        // negative.
        assertEquals(0xFFE5E5E5, CubeSettings.packColor(0.9f, 0.9f, 0.9f, 1.0f));
        assertTrue(CubeSettings.packColor(0, 0, 0, 0.6f) < 0);
        // colorFromInt splits ARGB into R, G, B, A floats, so 0x80 becomes 128/255, and an alpha
        // of 0x80 gives about 0.5.
        assertArrayEquals(new float[] {1, 0, 0x80 / 255f, 1}, CubeSettings.colorFromInt(0xFFFF0080), 0.0001f);
        assertEquals(0.5f, CubeSettings.colorFromInt(0x80000000)[3], 0.01f);
    }
}
