/*
 * Robolectric tests of the settings screen CubeSettings in the free edition. Each test opens a
 * fresh activity with open(). It then taps list rows, calls preference listeners or presses dialog
 * buttons. The checks cover static CubeSettings fields, stored preferences, started intents and
 * files in the app's files dir. The list entries come from the test assets. The one-byte file
 * opencount.dat holds the opening count that drives the rate prompt.
 */
package com.talbevo.supercube_betta_fish_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.google.android.gms.ads.AdView;
import com.droid4you.util.cropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CubeSettingsTest {
    private CubeSettings settings;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
    }

    private CubeSettings open() {
        // Every call builds a new activity, so calling open twice runs onCreate twice and counts
        // two openings.
        settings = Robolectric.buildActivity(CubeSettings.class).setup().get();
        return settings;
    }

    /** A tap on the item's row of the settings list. */
    private void click(String key) {
        // The row is found by identity in the list adapter because an item click on that position
        // is what routes to the preference's own click handling.
        Preference pref = settings.findPreference(key);
        ListAdapter adapter = settings.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                settings.getListView().performItemClick(null, i, i);
                // Lets posted work, such as dialogs and listener effects, run before the caller
                // checks anything.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A preference that is not in the list, for example one removed from the screen, fails
        // here instead of being clicked silently.
        throw new AssertionError(key + " is not listed");
    }

    private static AlertDialog dialog() {
        // Returns the most recently shown dialog; the callers only expect AlertDialogs here.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // The buttons exist only once the dialog is showing, so this is used only on dialogs
        // already shown.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Intent nextStarted() {
        return shadowOf(settings).getNextStartedActivity();
    }

    private void assertFullVersionOffered() {
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals(settings.getString(R.string.getfullver), shadowOf(d).getMessage().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Full-version offers drop "_free" from the package name, so the link names
        // com.talbevo.supercube_betta_fish.
        assertEquals("market://details?id=com.talbevo.supercube_betta_fish", nextStarted().getDataString());
    }

    @Test
    public void listsHoldAssetsAndProChoicesOfferFullVersion() {
        open();
        ListPreference images = (ListPreference) settings.findPreference("cubeimg");
        // Labels are derived from asset file names: red_fish.png is listed as "red fish", with the
        // file name kept as the value.
        assertEquals(Arrays.asList("blue fish", "red fish"), Arrays.asList(images.getEntries()));
        assertEquals("red_fish.png", images.getEntryValues()[1].toString());
        // The frame and sound lists add a "No Frame" or "No Sound" choice in front of the asset
        // names, such as gold_frame.png shown as "gold frame".
        assertEquals(Arrays.asList("No Frame", "gold frame"),
                Arrays.asList(((ListPreference) settings.findPreference("frameimg")).getEntries()));
        assertEquals(Arrays.asList("bubbles", "sparkle"),
                Arrays.asList(((ListPreference) settings.findPreference("bgeffect")).getEntries()));
        assertEquals(Arrays.asList("No Sound", "bubble pop"),
                Arrays.asList(((ListPreference) settings.findPreference("sound")).getEntries()));

        // Each pair is a choice beyond the free default; the change listener must refuse it by
        // returning false and must offer the full version.
        String[][] choices = {{"cubeimg", "red_fish.png"}, {"frameimg", "gold_frame.png"},
                {"bgeffect", "sparkle"}, {"sound", "bubble_pop.wav"}, {"autochange", "60000"}};
        for (String[] choice : choices) {
            Preference pref = settings.findPreference(choice[0]);
            assertFalse(choice[0], pref.getOnPreferenceChangeListener().onPreferenceChange(pref, choice[1]));
            assertFullVersionOffered();
            // This passes when the key is absent or its stored value differs from the refused
            // choice.
            assertFalse(pref.getSharedPreferences().contains(choice[0]) && choice[1].equals(
                    pref.getSharedPreferences().getString(choice[0], "")));
        }
        // "0", meaning auto change is off, is the one autochange value accepted in the free
        // edition.
        assertTrue("off stays free", settings.findPreference("autochange").getOnPreferenceChangeListener()
                .onPreferenceChange(settings.findPreference("autochange"), "0"));

        // The fullver row leads to the same full-version dialog as the refused choices.
        click("fullver");
        assertFullVersionOffered();
    }

    @Test
    public void lightsToggleAndChangesReachStaticSettings() {
        open();
        NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        // randlight starts enabled, so lighton starts ticked; each click on its row toggles the
        // checkbox.
        assertTrue(settings.findPreference("randlight").isEnabled());
        click("lighton");
        assertFalse(CubeSettings.lightOn);
        // Turning the light off disables its dependent items randlight and movelight, and turning
        // it on again re-enables them.
        assertFalse(settings.findPreference("randlight").isEnabled());
        assertFalse(settings.findPreference("movelight").isEnabled());
        click("lighton");
        assertTrue(settings.findPreference("movelight").isEnabled());

        click("transparent");
        assertFalse(CubeSettings.transparent);
        click("noti");
        assertTrue(CubeSettings.notification);
        // A notification with id 1 is posted by hand, so that unticking noti can be seen to cancel
        // id 1.
        nm.notify(1, new Notification());
        click("noti");
        assertFalse(CubeSettings.notification);
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void colourDialogSetsLightColour() {
        open();
        // The colour is preset to a non-white value so that a change by the cancelled dialog would
        // be detectable.
        CubeSettings.light1Color = new float[] {0.9f, 0.9f, 0.9f, 1.0f};
        click("light1");
        touchTopLeft(dialog().findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri));
        // The negative button discards the picked colour, so light1Color keeps 0.9.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0.9f, CubeSettings.light1Color[0], 0.001f);

        // The square's top left corner is full brightness with no saturation: white.
        click("light2");
        touchTopLeft(dialog().findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new float[] {1, 1, 1, 1}, CubeSettings.light2Color, 0.001f);
        // The colour is stored as an ARGB int under "light2"; white is 0xFFFFFFFF, which as r, g,
        // b, a floats in 0..1 is {1,1,1,1}.
        assertEquals(0xFFFFFFFF, settings.getSharedPreferences("ffcube", Context.MODE_PRIVATE).getInt("light2", 0));
    }

    private static void touchTopLeft(View view) {
        // Down and up at the view's (0,0) make one tap at its top left.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void ownImagePickAndCrop() throws Exception {
        open();
        CheckBoxPreference own = (CheckBoxPreference) settings.findPreference("ownimg");
        click("ownimg");
        assertFullVersionOffered();
        // In the free edition a tap on ownimg only offers the full version and never ticks the
        // box.
        assertFalse("the free edition keeps it off", own.isChecked());

        File picture = new File(settings.getCacheDir(), "picture.jpg");
        // A 200x100 JPEG in the cache dir stands in for the picture that the user picks.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        own.setChecked(true);
        // With the box ticked by hand, checkOwnImageFile starts an ACTION_PICK for a result.
        settings.checkOwnImageFile();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returning the picture's file Uri makes the screen start CropImage for a result.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());

        // The crop activity is run with the intent it was given before the OK result is delivered;
        // together they leave ownimg.jpg in the files dir and the box still ticked.
        Robolectric.buildActivity(CropImage.class, crop.intent).setup();
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertTrue(new File(settings.getFilesDir(), "ownimg.jpg").exists());
        assertTrue(own.isChecked());

        // A second check starts a new pick even though ownimg.jpg already exists.
        settings.checkOwnImageFile();
        pick = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertFalse("a cancelled pick unticks it", own.isChecked());
    }

    @Test
    public void shareButtonOpensChooser() {
        open();
        settings.findViewById(R.id.sharethis).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, which is read back from its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(settings.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Unlike the full-version offers, the shared link keeps this app's own package name,
        // "_free" included.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + settings.getPackageName()));
    }

    private void storeOpenCount(int count) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("opencount.dat", Context.MODE_PRIVATE)) {
            // write(int) stores a single byte, so counts written this way stay in 0..255.
            out.write(count);
        }
    }

    private int openCount() throws Exception {
        try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("opencount.dat")) {
            // read() returns that byte, or -1 when the file is empty.
            return in.read();
        }
    }

    @Test
    public void ratePromptFromFifthOpening() throws Exception {
        // A stored count of 4 becomes 5 on this opening, and no prompt is shown yet.
        storeOpenCount(4);
        open();
        // No dialog has been shown earlier in this test, so any dialog here would come from this
        // opening.
        assertNull("not yet", ShadowAlertDialog.getLatestDialog());
        assertEquals(5, openCount());

        // At a stored count of 5, this opening shows the rate prompt.
        open();
        AlertDialog rate = dialog();
        assertEquals(settings.getString(R.string.rateappdetail), shadowOf(rate).getMessage().toString());
        press(rate, DialogInterface.BUTTON_NEGATIVE);
        // "Later" writes 0, so the count starts over.
        assertEquals("later resets the count", 0, openCount());

        storeOpenCount(7);
        open();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive button stores 100 and opens the store page of this app's own package.
        assertEquals(100, openCount());
        assertEquals("market://details?id=" + settings.getPackageName(), nextStarted().getDataString());
    }

    @Test
    public void recommendationsHiddenItemsAndBanner() {
        open();
        PreferenceCategory top = (PreferenceCategory) settings.findPreference("recommend_top");
        // Exactly one recommendation is kept at the top, and it has an icon.
        assertEquals(1, top.getPreferenceCount());
        assertEquals("More wallpapers from the publisher", top.getPreference(0).getTitle().toString());
        assertNotNull(top.getPreference(0).getIcon());
        assertNull(settings.findPreference("recommend_bottom"));
        top.getPreference(0).getOnPreferenceClickListener().onPreferenceClick(top.getPreference(0));
        // The item opens the same publisher search link as the launcher's More button.
        assertEquals("market://search?q=pub:Bluepine%20Studio", nextStarted().getDataString());

        assertNull("settings.ini hides it", settings.findPreference("syncrot"));
        LinearLayout holder = settings.findViewById(R.id.adholder);
        // As on the launcher, the banner sits at index 0 of the ad holder.
        assertTrue(holder.getChildAt(0) instanceof AdView);
    }
}
