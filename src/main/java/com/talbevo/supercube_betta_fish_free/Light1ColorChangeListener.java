/*
 * Receives the result of the first light's colour dialog. On OK it unpacks the chosen colour into
 * CubeSettings.light1Color for immediate use and stores the packed int under "light1" through the
 * preference's editor; cancel changes nothing.
 */
package com.talbevo.supercube_betta_fish_free;

import android.content.SharedPreferences;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener;

class Light1ColorChangeListener implements OnAmbilWarnaListener {
    final Light1ColorPickListener owner;

    Light1ColorChangeListener(Light1ColorPickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog) {

    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color) {
        CubeSettings.light1Color = CubeSettings.colorFromInt(color);
        SharedPreferences.Editor sharedPref = this.owner.settings.findPreference("light1").getEditor();
        sharedPref.putInt("light1", color);
        sharedPref.commit();
    }
}
