/*
 * Stand-in for the colour dialog: a plain dialog in which the user types the colour as
 * #RRGGBB or #AARRGGBB. OK hands the colour to the listener; cancel, or a colour that can't be
 * read, leaves it as it was.
 */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;

public class a implements DialogInterface.OnClickListener {
    private final h listener;
    private final EditText input;
    private final AlertDialog dialog;

    public a(Context context, int color, h listener) {
        this.listener = listener;
        input = new EditText(context);
        input.setText(String.format("#%08X", color));
        input.setBackgroundColor(color | 0xFF000000);
        input.setTextColor(Color.luminance(color | 0xFF000000) > 0.5f ? Color.BLACK : Color.WHITE);
        dialog = new AlertDialog.Builder(context)
                .setView(input)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }

    public void c() {
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        int color;
        try {
            color = Color.parseColor(input.getText().toString().trim());
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            which = DialogInterface.BUTTON_NEGATIVE;
            color = 0;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.a(this, color);
        } else {
            listener.a(this);
        }
    }
}
