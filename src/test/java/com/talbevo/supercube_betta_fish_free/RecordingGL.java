/*
 * Wraps a GL10 in a dynamic proxy so a test can hand the renderer a GL that logs each call and
 * then forwards it to NoGL. Tests look up entries with called, or clear the list between frames.
 */
package com.talbevo.supercube_betta_fish_free;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.NoGL;

/** The GPU stand-in with a log: each call, as "name[args]", is kept before NoGL handles it. */
final class RecordingGL implements InvocationHandler {
    /**
     * Synchronized because the renderer may call GL from its own threads while a test reads or
     * clears the log; entries look like glEnable[16384].
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final GL10 target = NoGL.create();
    final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, this);

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // deepToString flattens array arguments so an entry can be matched as an exact string; a
        // call without arguments logs as name[].
        calls.add(method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
        return method.invoke(target, args);
    }

    boolean called(String call) {
        // contains walks the whole list, so the list's lock is held for the full search.
        synchronized (calls) {
            return calls.contains(call);
        }
    }
}
