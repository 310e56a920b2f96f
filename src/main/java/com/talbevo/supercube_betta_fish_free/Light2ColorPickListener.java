/*
 * Opens a colour picker when the second light's preference is clicked, seeded with the current
 * light2Color components packed into one int. The result goes to a Light2ColorChangeListener,
 * which writes back through the settings screen held here.
 */
package com.talbevo.supercube_betta_fish_free;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import yuku.ambilwarna.AmbilWarnaDialog;

class Light2ColorPickListener implements OnPreferenceClickListener {
    final CubeSettings settings;

    Light2ColorPickListener(CubeSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(settings,
                CubeSettings.packColor(CubeSettings.light2Color[0],
                        CubeSettings.light2Color[1], CubeSettings.light2Color[2],
                        CubeSettings.light2Color[3]),
                new Light2ColorChangeListener(this));
        dialog.show();
        // Returning true marks the click as handled.
        return true;
    }
}
