/*
 * Stand-in for the colour dialog's listener: a(dialog) on cancel, a(dialog, color) on OK.
 */
package yuku.ambilwarna;

public interface h {
    void a(a dialog);

    void a(a dialog, int color);
}
