package com.talbevo.supercube_betta_fish_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CubeMainTest {

    @Test
    public void startsWithMainMenuAndHiddenSecondMenu() {
        CubeMain main = Robolectric.buildActivity(CubeMain.class).setup().get();
        assertEquals(View.VISIBLE, main.menuLayout.getVisibility());
        assertEquals(View.GONE, main.secondMenuLayout.getVisibility());
        assertEquals("Set wallpaper", ((Button) main.findViewById(R.id.setwall)).getText().toString());
        assertTrue(main.findViewById(R.id.removead).isShown());
        System.out.println("INTERNET " + AppUtils.hasPermission(main, "INTERNET"));
    }
}
