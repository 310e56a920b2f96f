/*
 * Receives the result of the second light's colour dialog. On OK it unpacks the chosen colour into
 * CubeSettings.light2Color for immediate use and stores the packed int under "light2" through the
 * preference's editor; cancel changes nothing.
 */
package com.talbevo.supercube_betta_fish_free;

import android.content.SharedPreferences;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener;

class Light2ColorChangeListener implements OnAmbilWarnaListener {
    final Light2ColorPickListener owner;

    Light2ColorChangeListener(Light2ColorPickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {

    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        CubeSettings.light2Color = CubeSettings.colorFromInt(color);
        SharedPreferences.Editor sharedPref = this.owner.settings.findPreference("light2").getEditor();
        sharedPref.putInt("light2", color);
        sharedPref.commit();
    }
}
