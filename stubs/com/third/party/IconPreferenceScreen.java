/*
 * Stand-in for the icon preference: a Preference whose row shows its icon beside its title.
 */
package com.third.party;

import android.content.Context;
import android.preference.Preference;

public class IconPreferenceScreen extends Preference {

    public IconPreferenceScreen(Context context) {
        super(context);
    }
}
