/*
 * Opens a colour picker when the first light's preference is clicked, seeded with the current
 * light1Color components packed into one int. The result goes to a Light1ColorChangeListener,
 * which writes back through the settings screen held here.
 */
package com.talbevo.supercube_betta_fish_free;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import yuku.ambilwarna.AmbilWarnaDialog;

class Light1ColorPickListener implements OnPreferenceClickListener {
    final CubeSettings settings;

    Light1ColorPickListener(CubeSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(settings,
                CubeSettings.packColor(CubeSettings.light1Color[0],
                        CubeSettings.light1Color[1], CubeSettings.light1Color[2],
                        CubeSettings.light1Color[3]),
                new Light1ColorChangeListener(this));
        dialog.show();
        // Returning true marks the click as handled.
        return true;
    }
}
