/*
 * Stand-in for the image-cropping screen: it crops the image at "image-path" to the centred
 * aspectX:aspectY part, scales it to outputX x outputY when "scale" is set, writes it back to the
 * same path and returns RESULT_OK.
 */
package com.droid4you.util.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;

public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String path = in.getStringExtra("image-path");
        Bitmap src = path == null ? null : BitmapFactory.decodeFile(path);
        int result = RESULT_CANCELED;
        if (src != null) {
            int w = src.getWidth(), h = src.getHeight();
            int aspectX = in.getIntExtra("aspectX", w), aspectY = in.getIntExtra("aspectY", h);
            int cw = w, ch = (int) ((long) w * aspectY / aspectX);
            if (ch > h) {
                ch = h;
                cw = (int) ((long) h * aspectX / aspectY);
            }
            Bitmap out = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
            if (in.getBooleanExtra("scale", false)) {
                out = Bitmap.createScaledBitmap(out, in.getIntExtra("outputX", cw), in.getIntExtra("outputY", ch), true);
            }
            try (FileOutputStream fos = new FileOutputStream(path)) {
                out.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                result = RESULT_OK;
            } catch (Exception e) {
                // left as RESULT_CANCELED
            }
        }
        setResult(result);
        finish();
    }
}
