package com.talbevo.supercube_betta_fish_free;

import android.content.DialogInterface;

/**
 * Holds no state and does nothing: the cancel button of a yes/no dialog only closes it.
 */
class EmptyHolder implements DialogInterface.OnClickListener {

    EmptyHolder() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
