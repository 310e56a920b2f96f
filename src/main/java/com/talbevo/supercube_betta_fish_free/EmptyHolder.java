package com.talbevo.supercube_betta_fish_free;

/**
 * Holds no state and does nothing.
 */
class EmptyHolder {

    EmptyHolder() {
    }
}
