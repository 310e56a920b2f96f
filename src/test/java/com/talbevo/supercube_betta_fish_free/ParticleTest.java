/*
 * Exercises the renderer's particle background under Robolectric, with a GL that does no drawing.
 * A scene is started by writing the effect and light settings, then creating and sizing a
 * renderer, and its private particle fields are read by reflection. Some tests go through the
 * renderer (touch, visibility, release), and others build one ParticleEffect layer straight from
 * an asset directory to probe its private expiry and emission rules. Each layer runs its own
 * thread, so checks on moving particles poll with Host.waitFor. tearDown releases any renderer so
 * those threads end between tests.
 */
package com.talbevo.supercube_betta_fish_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;

import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.NoGL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ParticleTest {
    private Context context;
    private SharedPreferences prefs;
    /**
     * NoGL.create() supplies the GL10 passed to every renderer and lone layer in a test.
     */
    private final GL10 gl = NoGL.create();
    /**
     * Set by startScene; a test that releases it itself sets it back to null so tearDown does not
     * release it twice.
     */
    private CubeRenderer renderer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = Host.prefs(context);
    }

    @After
    public void tearDown() {
        if (renderer != null) {
            renderer.release();
        }
    }

    /**
     * Light 1 is set to pure red, 0xFFFF0000, so touch-emitted particles can be checked for red.
     * The settings are committed before the constructor because the renderer is built on the
     * stored settings. The 480x800 surface puts the touch point 240,400 used below at its centre.
     */
    private SpriteSet startScene(String effect) {
        prefs.edit().putString("bgeffect", effect).putInt("light1", 0xFFFF0000).commit();
        renderer = new CubeRenderer(context);
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 800);
        return ReflectionHelpers.getField(renderer, "particleEffect");
    }

    private static Particle[] particles(ParticleEffect effect) {
        return ReflectionHelpers.getField(effect, "particles");
    }

    /**
     * Counts the slots whose birthTime is non-zero, which the tests treat as the particles emitted
     * so far.
     */
    private static int born(ParticleEffect effect) {
        int n = 0;
        for (Particle p : particles(effect)) {
            if (p.birthTime != 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * A layer counts as running only if its stopped flag is clear and its worker thread is still
     * alive; either check alone would miss a stop that was requested but has not finished.
     */
    private static boolean running(ParticleEffect layer) {
        Thread thread = ReflectionHelpers.getField(layer, "thread");
        return !layer.stopped && thread.isAlive();
    }

    @Test
    public void layersLoadRunAndMoveParticles() throws Exception {
        // The bubbles effect has two layers, and each must have loaded its assets and started its
        // thread before anything moves.
        SpriteSet effect = startScene("bubbles");
        assertEquals(2, effect.layers.size());
        for (ParticleEffect layer : effect.layers) {
            assertTrue((Boolean) ReflectionHelpers.getField(layer, "loaded"));
            assertTrue(running(layer));
        }
        // Takes the last emitted bubble in the first layer and records its y; seeing it rise shows
        // the layer thread moves particles without any draw call.
        ParticleEffect big = effect.layers.get(0);
        Host.waitFor("a bubble", () -> born(big) > 0);
        Particle p = null;
        for (Particle candidate : particles(big)) {
            if (candidate.birthTime != 0) {
                p = candidate;
            }
        }
        float y = p.posY;
        Particle rising = p;
        Host.waitFor("it to rise", () -> rising.posY > y);
        renderer.onDrawFrame(gl);
    }

    @Test
    public void touchEmitsAtTouchInLightColour() throws Exception {
        SpriteSet effect = startScene("sparkle");
        ParticleEffect stars = effect.layers.get(0);
        renderer.onDrawFrame(gl);      // lighting hands the light colour to the effect
        // Gives the stars thread time to emit on its own if it were going to, so the zero count
        // below shows emission really waits for a touch.
        Thread.sleep(100);
        assertEquals("touchemit 3 waits for a touch", 0, born(stars));
        // The touch is at the centre of the 480x800 surface, and emission happens within this
        // call, so the count is read at once; emitnum 3..6 means 3, 4 or 5 particles.
        renderer.onTouchDown(240, 400);
        int emitted = born(stars);
        assertTrue("emitnum 3..6: " + emitted, emitted >= 3 && emitted < 6);
        for (Particle p : particles(stars)) {
            if (p.birthTime != 0) {
                // Red 1 and green 0 come from light1 = 0xFFFF0000; positions within 1 of the
                // origin show the screen centre maps near scene 0,0.
                assertEquals(1f, p.red, 0.001f);
                assertEquals(0f, p.green, 0.001f);
                assertTrue(Math.abs(p.posX) < 1 && Math.abs(p.posY) < 1);
            }
        }
        renderer.onTouchUp(240, 400);
    }

    @Test
    public void effectStopsRestartsAndReleasesWithRenderer() throws Exception {
        SpriteSet effect = startScene("bubbles");
        ParticleEffect layer = effect.layers.get(0);
        // Hiding the scene must end the layer thread, not just pause it; join waits up to 2 s for
        // that.
        renderer.setVisible(false);
        Thread thread = ReflectionHelpers.getField(layer, "thread");
        thread.join(2000);
        assertFalse(thread.isAlive());
        // Showing the scene again starts a new thread, which running reads from the current thread
        // field.
        renderer.setVisible(true);
        assertTrue(running(layer));
        // Release must stop the layers; renderer is cleared so tearDown does not release it a
        // second time.
        renderer.release();
        assertTrue(layer.stopped);
        renderer = null;
    }

    private ParticleEffect effect(String dir) {
        // A lone layer from an asset directory, sized 6x10 scene units on a 480x800 screen; the
        // height of 10 gives the edge at 5 used in the expiry test.
        ParticleEffect effect = new ParticleEffect(context, gl, dir);
        effect.setSurfaceSize(6, 10, 480, 800);
        return effect;
    }

    /**
     * isExpired is private, so it is called by reflection with the slot index.
     */
    private static boolean expired(ParticleEffect effect, int idx) throws Exception {
        Method m = ParticleEffect.class.getDeclaredMethod("isExpired", int.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(effect, idx);
    }

    @Test
    public void expiryByLifetimeOrByLeavingTheScreen() throws Exception {
        ParticleEffect stars = effect("pe/sparkle/stars");
        Particle p = particles(stars)[0];
        // With a 1000 ms lifetime, a particle born 500 ms ago is alive and one born 1500 ms ago
        // has expired.
        p.lifetime = 1000;
        p.birthTime = System.currentTimeMillis() - 500;
        assertFalse(expired(stars, 0));
        p.birthTime = System.currentTimeMillis() - 1500;
        assertTrue(expired(stars, 0));
        assertTrue("the expiry time is stamped", p.expireTime != 0);

        ParticleEffect bubbles = effect("pe/bubbles/big");    // initpos bottom, no lifetime
        Particle b = particles(bubbles)[0];
        b.lifetime = 0;
        // A y of 4.0 lies inside the half-height of 5 plus the margin of 10/6, so the bubble is
        // not expired.
        b.posY = 4.0f;
        assertFalse(expired(bubbles, 0));
        b.posY = 7.0f;          // past the top edge, 10/2 + 10/6
        assertTrue(expired(bubbles, 0));
        b.flipType = 1;         // spawned at the top, it leaves at the bottom
        assertFalse(expired(bubbles, 0));
        // -7.0 is past the bottom edge by the same 5 + 10/6 bound, so the flipped bubble has left.
        b.posY = -7.0f;
        assertTrue(expired(bubbles, 0));
    }

    @Test
    public void emissionLimits() throws Exception {
        ParticleEffect stars = effect("pe/sparkle/stars");
        stars.onTouchDown(240, 400);
        int first = born(stars);
        assertTrue(first >= 3 && first < 6);
        stars.onTouchUp(240, 400);

        ParticleEffect noTouch = effect("pe/bubbles/big");   // touchemit 0: touch does not emit
        noTouch.onTouchDown(240, 400);
        assertEquals(0, born(noTouch));

        ParticleEffect unlimited = effect("pe/sparkle/stars");
        // Setting both emit bounds to -1 makes a touch fill every free slot, which the assertion
        // compares with the pool size.
        ReflectionHelpers.setField(unlimited, "emitNumMin", -1);
        ReflectionHelpers.setField(unlimited, "emitNumMax", -1);
        unlimited.onTouchDown(240, 400);
        assertEquals("a negative emitnum fills every free slot", particles(unlimited).length, born(unlimited));
    }
}
