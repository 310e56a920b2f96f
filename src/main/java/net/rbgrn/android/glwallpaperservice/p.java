/*
 * The app's edition checks. a: this is the free edition (its package name holds "_free").
 * b: this is a genuine copy, which is no longer so once the "cracked" flag is stored.
 */
package net.rbgrn.android.glwallpaperservice;

import android.content.Context;

public final class p {

    private p() {
    }

    public static boolean a(Context ctx) {
        return ctx.getPackageName().contains("_free");
    }

    public static boolean b(Context ctx) {
        return !ctx.getSharedPreferences("ffcube", Context.MODE_PRIVATE).getBoolean("cracked", false);
    }
}
