/*
 * Settings screen whose options live in public static fields, so other code can read the current
 * values without an instance. reloadSettings fills those fields from the "ffcube" preferences, the
 * asset folders and settings.ini. While this screen is registered, onSharedPreferenceChanged
 * copies each single edited key into its field. onCreate binds the preference screen to the same
 * "ffcube" file, builds the list choices from asset file names, removes options ruled out by
 * settings.ini, the package name or the asset counts, and wires the listeners. Choosing an own
 * image runs a chain: checkOwnImageFile starts a picker with request 0, handlePickedImage copies
 * the pick and starts a cropper with request 1, and handleCroppedImage writes the final file, with
 * failures unchecking the "ownimg" box.
 */
package com.talbevo.supercube_betta_fish_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.LinearLayout;

import com.droid4you.util.cropimage.CropImage;
import com.google.android.gms.ads.AdView;
import com.third.party.IconPreferenceScreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

public class CubeSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These values hold only until reloadSettings overwrites them from preferences, and its
     * defaults can differ: rotSpeed starts at 0.025 here, but an absent "rev" gives 5 / 1000 =
     * 0.005 there.
     */
    public static boolean lightOn = true;               
    public static boolean randomLight = false;
    /**
     * -1 is also what reloadSettings stores when no "newdist" float exists.
     */
    public static float newDistance = -1;
    
    public static boolean cracked = false;
    
    /**
     * Colors are RGBA components in 0..1. reloadSettings and onSharedPreferenceChanged replace
     * these arrays with new ones from colorFromInt, while the position arrays are edited in place.
     */
    public static float light1Color[] = {0.9f, 0.9f, 0.9f, 1.0f};
    public static float defaultBlackColor[] = {0.0f, 0.0f, 0.0f, 1.0f};
    /**
     * onSharedPreferenceChanged writes exactly these position values back when moving light is
     * switched off, so both places must change together.
     */
    public static float light1Position[] = {0.0f, 20.0f, 20.0f, 1.0f};
    
    public static float light2Color[] = {0.5f, 0.5f, 0.5f, 1.0f};
    public static float defaultBlackColor2[] = {0.0f, 0.0f, 0.0f, 1.0f};
    public static float light2Position[] = {20.0f, -20.0f, 20.0f, 1.0f};
    
    /**
     * Values are asset file names. cubeImage falls back to the first "im" asset when nothing is
     * stored, and an empty frameImage or sound means none is chosen.
     */
    public static String cubeImage = "";
    public static String frameImage = "";
    public static String bgEffect = "";
    public static String sound = "";
    
    public static boolean bgEffectOn = true;
    public static boolean ownImage = false;

    public static float baseDistance = 9.5f;
    public static float viewAngle = 45.0f;
    public static boolean touchRotate = false;

    public static float rotX = 0.0f;
    public static float rotY = 0.0f;    
    public static boolean syncRotate = false;
    public static float rotSpeed = 0.025f;

    public static float cubeScale = 1.0f;
    public static boolean moveLight = false;

    public static int cubeCount = 3;

    public static boolean transparent = true;
    public static float transparency = 0.8f;

    public static boolean notification = false;

    /**
     * null means the asset lists have not been read yet. reloadSettings reads them only while this
     * is null, and onCreate calls reloadSettings when any list is null. Being static, the lists
     * stay loaded for the life of the process.
     */
    public static String cubeImageNames[] = null;
    /**
     * Position of cubeImage in cubeImageNames. It is left unchanged when the stored name matches
     * no asset.
     */
    public static int cubeImageIndex = 0;
    public static String frameNames[] = null;
    public static String bgEffectNames[] = null;

    public static String soundNames[] = null;
    
    /**
     * Parsed from the string value of the "autochange" list preference.
     */
    public static int autoChangeInterval = 0;

    public static boolean changeStyle = true;
    public static boolean changeView = true;
    
    /**
     * Read from the "depth" and "promo" properties of settings.ini on the first asset load. promo
     * becomes true only for the exact text 1.
     */
    public static int depth = 0;
    public static boolean promo = false;    
    public static boolean pending = false;

    /**
     * Counts onCreate runs across all instances in this process.
     */
    public static int createCount = 0;

    /**
     * Value read from opencount.dat before this run's increment; showRateDialog compares against
     * it.
     */
    int openCount = 0;
    
    /**
     * Packs 0..1 floats into an ARGB int, one byte each, with alpha in the top byte. Each value is
     * scaled by 255 and truncated, so 0.9 becomes 229, and an alpha of 1.0 sets the sign bit. A
     * component above 1 would carry past its byte into the next channel. colorFromInt reverses
     * this.
     */
    public static int packColor(float red, float green, float blue, float alpha) {
    
        return (((int)(alpha * 255f)) << 24) 
                | (((int)(red * 255f)) << 16)
                | (((int)(green * 255f)) << 8)
                | (((int)(blue * 255f)) << 0);
    }

    /**
     * Returns 1 when the image fits both bounds. Otherwise it returns the rounded ratio of one
     * dimension to its bound, using height for landscape and width for portrait or square images.
     * Example: a 4000x3000 image with bounds 1024x1024 is landscape, so 3000 / 1024 = 2.93 rounds
     * to 3.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if(height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            if(width > height) {
                inSampleSize = Math.round((float)height / reqHeight);                
            } else {
                inSampleSize = Math.round((float)width / reqWidth);
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and outHeight
     * without allocating pixels. The second decodes using the sample size computed from them, so a
     * large picture is never loaded at full size.
     */
    private static Bitmap decodeSampledBitmap(String filepath, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
                
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filepath, options);
    }     
    
    /**
     * Absolute path inside the app's private files directory, the same directory openFileOutput
     * and openFileInput use. This lets files written by name be handed on by path.
     */
    public static String getFilePath(Context ctx, String fname) {
        File f = ctx.getFilesDir();
        File fout = new File(f, fname);
        return fout.getAbsolutePath();
    }

    /**
     * Removes the preferences listed in the "hide" property of the settings.ini asset, written as
     * comma-separated category:key pairs such as visual:bgeffect,general:sound. A pair is skipped
     * when its category or key is not found on the screen.
     */
    private void hideSettingsFromIni() {

        AssetManager mgr = this.getAssets();

        InputStream input = null;
        
        try {

          input = mgr.open("settings.ini");

          Properties prop = new Properties();
          prop.load(input);
          
          String hideList = prop.getProperty("hide");
          
          if (null != hideList && hideList.length() > 0) {
              String hideEntries[] = hideList.split(",");
              for (int i=0; i<hideEntries.length; ++i) {
                  // An entry without a colon makes index 1 throw; the outer catch then ends the
                  // whole loop, so later entries are not processed.
                  String categoryAndKey[] = hideEntries[i].split(":");
                  PreferenceCategory cat = (PreferenceCategory)this.findPreference(categoryAndKey[0]);
                  if (null != cat) {
                      Preference p = this.findPreference(categoryAndKey[1]);
                      if (null != p) {
                          cat.removePreference(p);
                      }
                  }
              }
          }

        } catch(Exception e) {
            // Do nothing
        } finally {
            // input stays null if the asset could not be opened, and the resulting exception is
            // swallowed here.
            try { input.close(); } catch(Exception e) {}
        }
    }
    
    /**
     * Same as showAlertDialog, using the app name resource as the title.
     */
    public static void showAppDialog(Activity ctx, String msg, Intent intent, boolean askYesNo, boolean killApp) {
        showAlertDialog(ctx, ctx.getString(R.string.app_name), msg, intent, askYesNo, killApp);
    }
    
    /**
     * With askYesNo, the dialog gets an OK button handled by IntentDialogListener, which receives
     * the intent and killApp flag, plus a Cancel button. Otherwise it cannot be dismissed with the
     * back key and offers only OK, so the user has to go through that listener.
     */
    public static void showAlertDialog(Activity ctx, String appName, String msg, Intent intent, boolean askYesNo, boolean killApp) {

        AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();

        alertDialog.setMessage(msg);
        alertDialog.setTitle(appName);

        if (askYesNo) {
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(android.R.string.ok), new IntentDialogListener(intent, ctx, killApp));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(android.R.string.cancel), new EmptyHolder());
        } else {
            alertDialog.setCancelable(false);
            alertDialog.setButton(ctx.getString(android.R.string.ok), new IntentDialogListener(intent, ctx, killApp));
        }

        alertDialog.show();
    }
    
    /**
     * Writes into the same "ffcube" file that onCreate binds the screen to, so reloadSettings
     * picks the value up when key is "newdist".
     */
    public static void saveNewDistance(Context ctx, String key, float newdist) {
        
        SharedPreferences sp = ctx.getSharedPreferences("ffcube", Context.MODE_PRIVATE);
        sp.edit().putFloat(key, newdist).apply();
        sp.edit().commit();
            
        AppUtils.logMessage("*** save Newdist=" + newdist);            
    }
    
    /**
     * Fills the static fields from prefs; the asset lists and settings.ini are read only on the
     * first call in a process. It must run before cubeImageNames and bgEffectNames are indexed,
     * because with nothing stored it takes cubeImageNames[0] and bgEffectNames[0].
     */
    public static void reloadSettings(SharedPreferences prefs, Context ctx) {
                    
        AppUtils.logMessage("### reload all settings ###");
        
        AssetManager mgr = ctx.getAssets();
                
        try {
            
            // The asset folder lists are fixed for the installed app, so they are loaded only
            // once.
            if (null == cubeImageNames) {
                
                cubeImageNames = mgr.list("im");
                frameNames = mgr.list("fm");
                bgEffectNames = mgr.list("pe");
                soundNames = mgr.list("au");
                
                InputStream input = null;
                
                try {

                  input = mgr.open("settings.ini");

                  Properties prop = new Properties();
                  prop.load(input);
                  
                  // A non-numeric depth leaves the previous value in place.
                  String d = prop.getProperty("depth");
                  if (null != d && d.length() > 0) {
                      try {
                          depth = Integer.parseInt(d);
                      } catch (Exception e) {
                          // not a number
                      }
                  }
                  
                  d = prop.getProperty("promo");
                  if (null != d && d.length() > 0) {
                      promo = "1".equals(d);
                  }                  
                                  
                } catch(Exception e) {
                    //Do nothing
                } finally {
                    try { input.close(); } catch(Exception e) {}
                }
            }
                    
        } catch (Exception ex) {
            ex.printStackTrace();        
        }
                
        // Passing contains(key) as the default makes an absent key read as false, because a
        // present key returns its stored value and ignores the default. The same pattern is used
        // for the booleans below.
        notification = prefs.getBoolean("noti", prefs.contains("noti"));
        
        cubeImage = prefs.getString("cubeimg", "");
        // A stored name is looked up to set cubeImageIndex; an empty value selects the first asset
        // at index 0.
        if (!"".equals(cubeImage)) {
            for (int i=0; i<cubeImageNames.length; ++i) {
                if (cubeImageNames[i].equals(cubeImage)) {
                    cubeImageIndex = i;
                    break;
                }
            }            
        } else {
            cubeImage = cubeImageNames[0];
            cubeImageIndex = 0;
        }
        
        ownImage = prefs.getBoolean("ownimg", prefs.contains("ownimg")); 
        frameImage = prefs.getString("frameimg", "");
        
        bgEffect = prefs.getString("bgeffect", bgEffectNames[0]);
        bgEffectOn = prefs.getBoolean("bgeffecton", true);        
                        
        sound = prefs.getString("sound", "");
        
        cubeCount = prefs.getInt("cubenum", 3);
        
        // List preferences keep their values as strings, hence the parse, with "0" as the default.
        autoChangeInterval = Integer.parseInt(prefs.getString("autochange", "0"));
        
        randomLight = prefs.getBoolean("randlight", prefs.contains("randlight"));
        moveLight = prefs.getBoolean("movelight", prefs.contains("movelight"));
        transparent = prefs.getBoolean("transparent", prefs.contains("transparent"));
        touchRotate = prefs.getBoolean("touchrot", prefs.contains("touchrot"));
        
        // Slider integers become rotation rates through rotationFromInt. With nothing stored, rotX
        // is 0 and rotY comes from 10: level (10 - 1) / 5 = 1, div 40, giving 0.25.
        rotX = rotationFromInt(prefs.getInt("rotx", 0));
        rotY = rotationFromInt(prefs.getInt("roty", 10));
        // "rev" is divided by 1000, so the default of 5 gives 0.005.
        rotSpeed = prefs.getInt("rev", 5) / 1000.0f;
        syncRotate = prefs.getBoolean("syncrot", prefs.contains("syncrot"));
        
        changeStyle = prefs.getBoolean("changestyle", prefs.contains("changestyle"));
        changeView = prefs.getBoolean("changeview", prefs.contains("changeview"));

        lightOn = prefs.getBoolean("lighton", prefs.contains("lighton"));
                                       
        // Without stored colors, the current arrays are packed as the default and unpacked again.
        // A missing key therefore keeps the color to byte precision, with 0.9 coming back as 229 /
        // 255 ≈ 0.898.
        light1Color = colorFromInt(prefs.getInt("light1", packColor(light1Color[0], light1Color[1], light1Color[2], light1Color[3])));
        light2Color = colorFromInt(prefs.getInt("light2", packColor(light2Color[0], light2Color[1], light2Color[2], light2Color[3])));
        
        newDistance = prefs.getFloat("newdist", -1);
                
        cracked = prefs.getBoolean("cracked", false);
        
        AppUtils.logMessage("### all settings reloaded ###");        
    }

    /**
     * Inverse of packColor, returning {r, g, b, a} in 0..1. Alpha uses the unsigned shift because
     * the top byte sets the sign bit; a signed shift would turn alpha 0xff into -1 / 255.
     */
    public static float[] colorFromInt(int c) {

        float r = ((c & 0x00ff0000) >> 16) / 255f;
        float g = ((c & 0x0000ff00) >> 8) / 255f;
        float b = ((c & 0x000000ff) >> 0) / 255f;
        float a = ((c & 0xff000000) >>> 24) / 255f;
        
        return new float[] {r, g, b, a};
    }
    
    /**
     * Maps a signed step count to a rotation rate. 0 gives 0; otherwise the step is divided by 80,
     * halved once for each full group of five steps after the first. Examples: 3 gives 3 / 80 =
     * 0.0375, 7 gives 7 / 40 = 0.175, and -12 gives level 2 and -12 / 20 = -0.6. The sign is kept,
     * and larger steps grow faster than linearly.
     */
    private static float rotationFromInt(int rot) {
                
        float ret = 0f;
        
        if (0 != rot) {
            
            int idx = (Math.abs(rot) -1);
            int level = idx / 5;
            
            float div = 80.0f;
            
            for (int i=0; i<level; ++i) {
                div = div / 2.0f;
            }
            
            ret = rot / div;
        }
        
        return ret;                
    }
        
    /**
     * Derives the other package name by cutting at the last "_free", so
     * com.talbevo.supercube_betta_fish_free becomes com.talbevo.supercube_betta_fish. It then
     * shows a Yes/No dialog that carries a market details view intent for that package.
     */
    final void openFullVersion() {
    
        String pname = getPackageName();
        String pname2 = pname.substring(0, pname.lastIndexOf("_free"));                        
        
        final Intent goFull = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pname2));                                    
        
        showAppDialog(this, this.getString(R.string.getfullver), goFull, true, false);        
    }
    
    /**
     * Returns the count stored in the one-byte opencount.dat and writes back that count plus one,
     * capped at 100 so it fits one byte. On the first run there is no file, so the read fails, i
     * stays 0, 1 is written and 0 is returned. Once the count reaches 100 it stays there.
     */
    private int readOpenCount() {
        
        int i = 0;
        
        FileInputStream fis = null;
        
        try {
                                                
            byte b[] = new byte[1];
            
            fis = this.openFileInput("opencount.dat");
            fis.read(b);
            
            // b[0] is a signed byte; values written by this method never exceed 100, so they read
            // back unchanged.
            i = b[0];
        
        } catch (Exception e) {
            //Do nothing
        } finally {
            try { fis.close(); } catch(Exception e) {}
        }
        
        FileOutputStream fos = null;

        try { 

            fos = this.openFileOutput("opencount.dat", Context.MODE_PRIVATE);
            int nc = i + 1;
            if (nc > 100) {
                nc = 100;   // maximum value
            }
            // write(int) stores only the low eight bits of nc.
            fos.write(nc);
            
        } catch (Exception e) {
            // Do nothing
        } finally {
            try { fos.close(); } catch(Exception e) {}
        }
                
        return i;
    }

    /**
     * Shows a non-cancelable rate prompt when openCount is at least the threshold and below 99.
     * The threshold is 10 opens, or 5 when p.a(this) returns true. Because onResume calls this,
     * the prompt can reappear on every resume while the count stays in range.
     */
    private void showRateDialog() {
        
        int diff = 10; // show dialog from the tenth open on
        
        if (net.rbgrn.android.glwallpaperservice.p.a(this)) {
            diff = 5;
        }
        
        if (openCount >= diff && openCount < 99) {
            
            AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(false).setPositiveButton(getString(R.string.rateapptitle), 
                    new RateClickListener2(this)).setNegativeButton(getString(android.R.string.cancel), new OpenCountResetListener(this)).create();
            
            alertDialog.setMessage(getString(R.string.rateappdetail));
            alertDialog.setTitle(getString(R.string.rateapptitle));
            alertDialog.show();            
        }
    }

    /**
     * Reads numbered entries ad.title.N, ad.url.N and ad.icon.N from ad/ad.ini when the INTERNET
     * permission is held, otherwise from ad/adpaid.ini, and adds one clickable icon entry per
     * index starting at 0. It stops at the first index missing a title, URL or loadable icon, so
     * the numbering must be contiguous. Entries go to the top category with the permission and to
     * the bottom one without it.
     */
    private void loadRecommendations() {

        boolean hasInternet = AppUtils.hasPermission(this, "INTERNET");
        
        AssetManager mgr = this.getAssets();

        InputStream input = null;

        int i = 0;
        
        PreferenceCategory catTop = (PreferenceCategory)this.findPreference("recommend_top");
        PreferenceCategory catBottom = (PreferenceCategory)this.findPreference("recommend_bottom");
        
        catTop.setTitle("By Bluepine Studio");
        catBottom.setTitle("By Bluepine Studio");

        String ini = hasInternet ? "ad/ad.ini" : "ad/adpaid.ini";

        try {

            input = mgr.open(ini);

            Properties prop = new Properties();
            prop.load(input);

            // i serves both as the next index to read and as the count of added entries checked
            // after the loop.
            while (true) {

                String title = prop.getProperty("ad.title." + i);
                String url = prop.getProperty("ad.url." + i);
                String iconName = prop.getProperty("ad.icon." + i);
                Bitmap bmp = AppUtils.loadBitmap(this, "ad/" + iconName);

                if (null != title &&
                    null != url &&
                    null != bmp) {

                    Bitmap icon = AppUtils.scaleBitmap(bmp, 352, 720);

                    IconPreferenceScreen pf = new IconPreferenceScreen(this);

                    pf.setTitle(title);
                    pf.setIcon(new BitmapDrawable(icon));

                    pf.setOnPreferenceClickListener(new UrlClickListener(this, url));

                    if (hasInternet) {
                        catTop.addPreference(pf);
                    } else {
                        catBottom.addPreference(pf);
                    }

                    ++i;

                } else {
                    
                    System.out.println("******************** title=" + title);
                    System.out.println("******************** url=" + url);
                    System.out.println("******************** bmp=" + bmp);
                    
                    break;
                }
            }

        } catch(Exception e) {
            // Do nothing
        } finally {
            // input is null when the ini could not be opened, and that exception is swallowed.
            try { input.close(); } catch(Exception e) {}
        }

        PreferenceScreen ps = (PreferenceScreen)this.findPreference("prefmain");
        
        // With nothing added both categories are removed; otherwise only the one not used for this
        // permission state is removed.
        if (0 == i) {
            ps.removePreference(catTop);
            ps.removePreference(catBottom);
        } else {
            if (hasInternet) {
                ps.removePreference(catBottom);
            } else {
                ps.removePreference(catTop);
            }
        }
    }
    
    /**
     * Checks that ownimgtmp.jpg can be created in the private files directory before starting the
     * image picker with request code 0. If that fails, the ownimg checkbox is unchecked and no
     * picker starts. Only exists() is checked, so a file left from an earlier attempt also counts
     * as success.
     */
    final void checkOwnImageFile() {
        
        boolean failed = true;
        
        try {
            
            File f = new File(getFilePath(this, "ownimgtmp.jpg"));
            f.createNewFile();
            if (f.exists()) {
                failed = false;
            }
            
        } catch (Exception e) {
            //Do nothing
        }
                                
        if (failed) {
            
            CheckBoxPreference chp = (CheckBoxPreference)this.findPreference("ownimg");
            if (null != chp) {
                chp.setChecked(false);
            }
            
        } else {
     
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
        
            startActivityForResult(intent, 0);        
        }
    }
    
    /**
     * Handles request 0. It first tries the URI path as a file, then queries the MediaStore DATA
     * column for content URIs. The file it finds is decoded downsampled toward 1024x1024, saved as
     * JPEG quality 80 to ownimgtmp.jpg, and passed by path to CropImage with request code 1 and
     * square 1024 aspect and output extras. Null data or any exception unchecks ownimg.
     */
    public void handlePickedImage(Intent data) {

        boolean failed = true;

        if (null != data) {

            FileOutputStream fos = null;

            try {

                Uri selectedImage = data.getData();

                String picturePath = selectedImage.getPath();

                if ((null == picturePath) || (!new File(picturePath).exists())) {

                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    try {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                }

                if ((null != picturePath) && (new File(picturePath).exists())) {

                    fos = this.openFileOutput("ownimgtmp.jpg", MODE_PRIVATE);
                    Bitmap bmp = decodeSampledBitmap(picturePath, 1024, 1024);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    // Closed here so the file is complete before the cropper opens it. The close
                    // in finally covers the paths where an exception comes before this line.
                    fos.close();

                    Intent intent = new Intent(this, CropImage.class);

                    intent.putExtra("image-path", getFilePath(this, "ownimgtmp.jpg"));

                    intent.putExtra("scale", true);

                    intent.putExtra("aspectX", 1024);
                    intent.putExtra("aspectY", 1024);
                    intent.putExtra("outputX", 1024);
                    intent.putExtra("outputY", 1024);
                    
                    this.startActivityForResult(intent, 1);

                    failed = false;
                } else {
                    // No file found: the checkbox is left as it is
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try { fos.close(); } catch(Exception e) {}
            }
        }

        if (failed) {

            CheckBoxPreference chp = (CheckBoxPreference) this.findPreference("ownimg");
            if (null != chp) {
                chp.setChecked(false);
            }
        }
    }
    
    /**
     * Handles request 1 without reading data. The image is taken again from ownimgtmp.jpg, scaled
     * by AppUtils.scaleBitmap with bounds 1024x1024 and saved as ownimg.jpg at JPEG quality 95.
     * The checkbox is unchecked only when ownimg.jpg does not exist afterwards, so an ownimg.jpg
     * left from an earlier pick keeps it checked.
     */
    public void handleCroppedImage(Intent data) {
        File f = new File(getFilePath(this, "ownimg.jpg"));
        
        try {
            
            Bitmap tmp = BitmapFactory.decodeFile(getFilePath(this, "ownimgtmp.jpg"));
            if (null != tmp) {
                Bitmap scaled = AppUtils.scaleBitmap(tmp, 1024, 1024);
                
                FileOutputStream fos = this.openFileOutput("ownimg.jpg", MODE_PRIVATE);
                scaled.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                fos.close();
                
                scaled.recycle();
            }
            
            tmp.recycle();
            
        } catch (Exception e) {
            //Do nothing
        }

        if (null == f || (!f.exists())) {
            CheckBoxPreference chp = (CheckBoxPreference)this.findPreference("ownimg");
            if (null != chp) {
                chp.setChecked(false);
            }
        }
    }
    
    /**
     * Dispatches on the request codes used by checkOwnImageFile (0) and handlePickedImage (1). Any
     * result other than RESULT_OK, such as backing out of the picker or cropper, unchecks ownimg
     * so an abandoned pick does not leave the box on.
     */
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if (resultCode == RESULT_OK) {
            
            if (requestCode == 0) {
                handlePickedImage(data);
           } else if (requestCode == 1) {
                handleCroppedImage(data);
           }
            
        } else {

            CheckBoxPreference chp = (CheckBoxPreference) this.findPreference("ownimg");
            if (null != chp) {
                chp.setChecked(false);
            }
        }
    }
    
    /**
     * The setup order matters. The preferences name must be set before addPreferencesFromResource
     * so the screen reads and writes "ffcube", the file that reloadSettings and saveNewDistance
     * use. The asset name lists must be loaded before the list preferences below are built from
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
                 
        this.getPreferenceManager().setSharedPreferencesName("ffcube");
                                
        this.addPreferencesFromResource(R.xml.preferencescreen);  
        
        final SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);
    	    
        this.setContentView(R.layout.settings);
        
        String list[] = {"general", "visual", "lighting", "rotation"};
        
        // Gives every preference in these four categories the custom row layout.
        for (int i=0; i<list.length; ++i) {
        
            PreferenceCategory cat = (PreferenceCategory)this.findPreference(list[i]);
            final int c = cat.getPreferenceCount();
            for (int k=0; k<c; ++k) {
                cat.getPreference(k).setLayoutResource(R.layout.preference_layout);
            }
        }
        
        if (null == cubeImageNames || null == frameNames || null == bgEffectNames) {            
            reloadSettings(this.getPreferenceManager().getSharedPreferences(), this);            
        }
        
        // Each creation increments the stored open count; showRateDialog later compares against
        // the value read here.
        this.openCount = readOpenCount();
                
        Button shareButton = (Button)this.findViewById(R.id.sharethis);
        shareButton.setOnClickListener(new ShareClickListener(this));
        
        // Packages whose name contains ".simplecube_" get no cube count option.
        if (this.getPackageName().contains(".simplecube_")) {
            PreferenceCategory cat = (PreferenceCategory)this.findPreference("general");
            Preference p = this.findPreference("cubenum");
            cat.removePreference(p);
        }
        
        // The full version entry is kept only when p.a(this) returns true; otherwise it is removed
        // from "general".
        Preference pv = this.findPreference("fullver");
        if (net.rbgrn.android.glwallpaperservice.p.a(this)) {
            pv.setOnPreferenceClickListener(new FullVersionClickListener(this));
        } else {            
            PreferenceCategory cat = (PreferenceCategory)this.findPreference("general");
            cat.removePreference(pv);
        }
                                    
        ListPreference soundList = (ListPreference)this.findPreference("sound");    
        // With no files in the "au" asset folder, the sound option is removed.
        if (null != soundNames && soundNames.length != 0) {        
            
            soundList.setOnPreferenceChangeListener(new ProPreferenceChangeListener(this));
            
            // One extra slot holds the "No Sound" choice at index 0, whose empty value matches the
            // empty default read for "sound". Labels replace underscores with spaces and drop the
            // extension, so rain_drops.mp3 shows as "rain drops".
            CharSequence entries[] = new CharSequence[soundNames.length + 1];
            CharSequence entryValues[] = new CharSequence[soundNames.length + 1];

            entries[0] = "No Sound";
            entryValues[0] = "";            

            for (int i=0; i<soundNames.length; ++i) {
                String fileName = soundNames[i];
                entryValues[i + 1] = fileName;
                String label = fileName.replaceAll("_", " ");
                entries[i + 1] = label.substring(0, label.lastIndexOf("."));               
            }                
        
            soundList.setEntries(entries);
            soundList.setEntryValues(entryValues);        
        
        } else {
            
            PreferenceCategory cat = (PreferenceCategory)this.findPreference("general");
            cat.removePreference(soundList);
        }    
        
        ListPreference cubeImageList = (ListPreference)this.findPreference("cubeimg");
                        
        cubeImageList.setOnPreferenceChangeListener(new ProPreferenceChangeListener(this));                    
                
        // Cube image choices map one to one to "im" assets, with no empty entry. The option is
        // hidden when fewer than two exist, since there would be nothing to choose.
        CharSequence entries[] = new CharSequence[cubeImageNames.length];
        CharSequence entryValues[] = new CharSequence[cubeImageNames.length];
        
        for (int i=0; i<cubeImageNames.length; ++i) {
            String fileName = cubeImageNames[i];
            entryValues[i] = fileName;
            String label = fileName.replaceAll("_", " ");
            entries[i] = label.substring(0, label.lastIndexOf("."));            
        }                
        
        cubeImageList.setEntries(entries);
        cubeImageList.setEntryValues(entryValues);
        if (cubeImageNames.length < 2) {
            PreferenceCategory cat = (PreferenceCategory)this.findPreference("visual");
            cat.removePreference(cubeImageList);
        }
        
        
        ListPreference frameList = (ListPreference)this.findPreference("frameimg");
                
        frameList.setOnPreferenceChangeListener(new ProPreferenceChangeListener(this));
        
        // Index 0 is "No Frame" with an empty value, matching the empty default of frameImage.
        CharSequence entries2[] = new CharSequence[frameNames.length + 1];
        CharSequence entryValues2[] = new CharSequence[frameNames.length + 1];
        
        entries2[0] = "No Frame";
        entryValues2[0] = "";
        
        for (int i=0; i<frameNames.length; ++i) {
            String fileName = frameNames[i];
            entryValues2[i + 1] = fileName;
            String label = fileName.replaceAll("_", " ");
            entries2[i + 1] = label.substring(0, label.lastIndexOf("."));            
        }
        
        frameList.setEntries(entries2);
        frameList.setEntryValues(entryValues2);
        
        
        ListPreference bgEffectList = (ListPreference)this.findPreference("bgeffect");
                        
        bgEffectList.setOnPreferenceChangeListener(new ProPreferenceChangeListener(this));
                
        CharSequence entries3[] = new CharSequence[bgEffectNames.length];
        CharSequence entryValues3[] = new CharSequence[bgEffectNames.length];

        // Background effect labels keep the whole name, extension included, unlike the other
        // lists.
        for (int i=0; i<bgEffectNames.length; ++i) {
            String fileName = bgEffectNames[i];
            entryValues3[i] = fileName;
            entries3[i] = fileName.replaceAll("_", " ");
        }

        bgEffectList.setEntries(entries3);
        bgEffectList.setEntryValues(entryValues3);
        // The effect choice is also hidden when there are fewer than two cube images.
        if (bgEffectNames.length < 2 || cubeImageNames.length < 2) {
            PreferenceCategory cat = (PreferenceCategory)this.findPreference("visual");
            cat.removePreference(bgEffectList);
        }
            
            
        ListPreference autoChangeList = (ListPreference)this.findPreference("autochange");
        autoChangeList.setOnPreferenceChangeListener(new ProPreferenceChangeListener(this));
        
        Preference pref = this.findPreference("light1");
        
        pref.setOnPreferenceClickListener(new Light1ColorPickListener(this));                    
        
        pref = this.findPreference("light2");
        
        pref.setOnPreferenceClickListener(new Light2ColorPickListener(this));                            

        CheckBoxPreference chp = (CheckBoxPreference)this.findPreference("ownimg");
        chp.setOnPreferenceChangeListener(new PreferenceChangeListener(this));
        
        // The light sub-options follow lightOn, the same rule onSharedPreferenceChanged applies
        // when "lighton" changes.
        if (!lightOn) {            
            pref = this.findPreference("randlight");
            pref.setEnabled(false);
            pref = this.findPreference("movelight");
            pref.setEnabled(false);        
        } else {
            pref = this.findPreference("randlight");
            pref.setEnabled(true);
            pref = this.findPreference("movelight");
            pref.setEnabled(true);
        }

        // Runs after the removals above, so the settings.ini hide list applies to the screen as
        // already built.
        hideSettingsFromIni();
        
        // The ad banner and the recommendations are each wrapped so that a failure in either
        // leaves the rest of the screen working.
        try {
            adView = AppUtils.addAdBanner(this, (LinearLayout)this.findViewById(R.id.adholder), 0);
        } catch (Exception e) {
            // Do nothing
        }

        try {
            loadRecommendations();
        } catch (Exception e) {
            //Do nothing
        }
    
        ++createCount;
}

    /**
     * Set in onCreate and stays null if the banner could not be added. The lifecycle methods below
     * forward destroy, pause and resume to it only when present.
     */
    AdView adView;
    
    @Override
    public void onDestroy() {
        
        if (null != adView) {
            adView.destroy();
        }
        
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        
        if (null != adView) {
            adView.pause();
        }
        
        super.onPause();
    }

    @Override
    public void onResume() {
        
        super.onResume();                        

        // Runs on every resume, not only after creation.
        showRateDialog();
        
        if (null != adView) {
            adView.resume();
        }
    }
    
    /**
     * Copies just the changed key into its static field. Some defaults differ from reloadSettings,
     * e.g. "transparent" falls back to true here but false there; they apply only when a key has
     * been removed.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
         
        // Turning notifications off also cancels notification id 1.
        if ("noti".equals(key)) {
                        
            notification = sharedPreferences.getBoolean("noti", false);
            if (!notification) {
                final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1);
            }
        
        } else if ("sound".equals(key)) {
                        
            sound = sharedPreferences.getString("sound", "");            

        } else if ("cubeimg".equals(key)) {
                                    
            cubeImage = sharedPreferences.getString("cubeimg", "");
            
            // An unknown name leaves cubeImageIndex unchanged.
            for (int i=0; i<cubeImageNames.length; ++i) {
                if (cubeImageNames[i].equals(cubeImage)) {
                    cubeImageIndex = i;
                    break;
                }
            }
        
        } else if ("ownimg".equals(key)) {

            ownImage = sharedPreferences.getBoolean("ownimg", false);            
            
        } else if ("frameimg".equals(key)) {

            frameImage = sharedPreferences.getString("frameimg", "");
                
        } else if ("bgeffecton".equals(key)) {
                                    
            bgEffectOn = sharedPreferences.getBoolean("bgeffecton", true);
            
        } else if ("bgeffect".equals(key)) {
                                                
            bgEffect = sharedPreferences.getString("bgeffect", "");
                                    
        } else if ("cubenum".equals(key)) {
            
            cubeCount = sharedPreferences.getInt("cubenum", 3);

        } else if ("autochange".equals(key)) {
            
            autoChangeInterval = Integer.parseInt(sharedPreferences.getString("autochange", "0"));
            
        } else if ("lighton".equals(key)) {
                        
            lightOn = sharedPreferences.getBoolean("lighton", true);   
            
            if (!lightOn) {            
                Preference pref = this.findPreference("randlight");
                pref.setEnabled(false);
                pref = this.findPreference("movelight");
                pref.setEnabled(false);        
            } else {
                Preference pref = this.findPreference("randlight");
                pref.setEnabled(true);
                pref = this.findPreference("movelight");
                pref.setEnabled(true);
            }
        
        } else if ("randlight".equals(key)) {
            
            randomLight = sharedPreferences.getBoolean("randlight", false);   
            
            // Turning random light off restores both colors from the stored light1 and light2
            // values, keeping the current arrays when none are stored.
            if (!randomLight) {                            
                light1Color = colorFromInt(sharedPreferences.getInt("light1", packColor(light1Color[0], light1Color[1], light1Color[2], light1Color[3])));

                light2Color = colorFromInt(sharedPreferences.getInt("light2", packColor(light2Color[0], light2Color[1], light2Color[2], light2Color[3])));
            } 
        
        } else if ("movelight".equals(key)) {
            
            moveLight = sharedPreferences.getBoolean("movelight", false);   
            
            // Turning moving light off puts both positions back to their field initializers.
            if (!moveLight) {
                
                light1Position[0] = 0f;
                light1Position[1] = 20f;
                light1Position[2] = 20f;
                light1Position[3] = 1f;
                
                light2Position[0] = 20f;
                light2Position[1] = -20f;
                light2Position[2] = 20f;
                light2Position[3] = 1f;
            }   
            
        } else if ("transparent".equals(key)) {
            
            transparent = sharedPreferences.getBoolean("transparent", true);
                    
        } else if ("touchrot".equals(key)) {
            
            touchRotate = sharedPreferences.getBoolean("touchrot", false);
            
        } else if ("rotx".equals(key)) {
            
            rotX = rotationFromInt(sharedPreferences.getInt("rotx", 0));
            
        } else if ("roty".equals(key)) {

            rotY = rotationFromInt(sharedPreferences.getInt("roty", 10));
            
        } else if ("rev".equals(key)) {
            
            rotSpeed = sharedPreferences.getInt("rev", 5) / 1000.0f;
            
        } else if ("syncrot".equals(key)) {
            
            syncRotate = sharedPreferences.getBoolean("syncrot", false);

        } else if ("changestyle".equals(key)) {
            
            changeStyle = sharedPreferences.getBoolean("changestyle", true);

        } else if ("changeview".equals(key)) {

            changeView = sharedPreferences.getBoolean("changeview", true);
        }
    }
}
