/*
 * GPU stand-in: there is no GPU or EGL here, so the GL engine (GLEngine) renders through this GL10,
 * which does nothing but hand out texture names.
 */
package net.rbgrn.android.glwallpaperservice;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class NoGL implements InvocationHandler {
    private int lastName;

    private NoGL() {
    }

    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, new NoGL());
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("glGenTextures")) {
            int count = (Integer) args[0];
            for (int i = 0; i < count; i++) {
                if (args[1] instanceof int[]) {
                    ((int[]) args[1])[(Integer) args[2] + i] = ++lastName;
                } else {
                    ((IntBuffer) args[1]).put(++lastName);
                }
            }
        }
        Class<?> type = method.getReturnType();
        if (type == int.class) {
            return 0;
        } else if (type == boolean.class) {
            return false;
        }
        return null;
    }
}
