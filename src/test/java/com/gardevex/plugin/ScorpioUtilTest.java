/*
 * Tests ScorpioUtil's plugin calls on a Robolectric activity, which is passed to InitContext
 * before each test. Calls that open another screen are checked through started(), which idles the
 * main looper and then takes the next started intent. Each such call must therefore be followed by
 * exactly one started() for the intents to line up. Messages for the engine are read back as the
 * latest log entry under the "UnityPlayer" tag.
 */
package com.gardevex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScorpioUtilTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScorpioUtil.InitContext(activity);
    }

    private Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private String lastEngineMessage() {
        // Takes the last entry logged under that tag, so each assertion sees the message from the
        // action just performed.
        return ShadowLog.getLogsForTag("UnityPlayer").get(ShadowLog.getLogsForTag("UnityPlayer").size() - 1).msg;
    }

    @Test
    public void readsPackageVersionAndMetaData() {
        // These values come from the app's manifest and build config used by this test run.
        assertEquals("com.cynono.global", ScorpioUtil.GetPackageName());
        assertEquals("2.81.0", ScorpioUtil.GetVersionName());
        assertEquals("2008100", ScorpioUtil.GetVersionNumber());
        assertEquals("google", ScorpioUtil.GetMetaDataString("game_channel"));
        assertTrue(ScorpioUtil.GetMetaDataBool("unityplayer.SkipPermissionsDialog"));
    }

    @Test
    public void alertClickAndCancelReachTheEngine() throws Exception {
        // The result reaches the engine as "ScorpioPluginUtilNotify.OnAlertClick(code:id)": the
        // negative button gives 2, cancelling gives 0 and the positive button gives 1, with the id
        // taken from the first argument.
        ScorpioUtil.Alert("quit", "Title", "Message", true, "Yes", "No", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ScorpioPluginUtilNotify.OnAlertClick(2:quit)", lastEngineMessage());

        ScorpioUtil.Alert("again", null, "Message", true, "Ok", null, null);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ScorpioPluginUtilNotify.OnAlertClick(0:again)", lastEngineMessage());

        // The engine calls from its own thread, which has no looper.
        Thread engine = new Thread(() -> ScorpioUtil.Alert("late", null, "Message", true, "Ok", null, null));
        engine.start();
        engine.join();
        // Alert called from a thread with no looper has the dialog built on the main thread, so
        // the main looper is idled after join and before the dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ScorpioPluginUtilNotify.OnAlertClick(1:late)", lastEngineMessage());
    }

    @Test
    public void storeRateShareAndSettingsStartTheirIntents() {
        ScorpioUtil.GotoUri("https://example.com/news");
        assertEquals("https://example.com/news", started().getDataString());
        ScorpioUtil.GotoStore("com.cynono.global");
        assertEquals("market://details?id=com.cynono.global", started().getDataString());
        ScorpioUtil.GotoRate("com.cynono.global", "com.android.vending");
        assertEquals("com.android.vending", started().getPackage());
        ScorpioUtil.GotoShare("Share", "Play with me", null);
        // Sharing goes through a chooser whose EXTRA_INTENT carries the send intent with the text.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
        ScorpioUtil.OpenSetting();
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.cynono.global", settings.getDataString());
    }

    @Test
    public void selectImageAsksForAResult() {
        ScorpioUtil.GotoSelectImage();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick =
                shadowOf(activity).getNextStartedActivityForResult();
        // The pick request uses code 2801 and the external images URI.
        assertEquals(2801, pick.requestCode);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
    }

    @Test
    public void installNewApkSharesAnExistingFileThroughTheFileProvider() throws Exception {
        File apk = new File(activity.getFilesDir(), "update.apk");
        new FileOutputStream(apk).close();
        // An existing file under getFilesDir() is shared as a content URI under the
        // "<package>.fileProvider" authority with the APK MIME type; a missing file makes
        // InstallNewApk return false, and no intent is read for that call.
        assertTrue(ScorpioUtil.InstallNewApk(apk.getPath()));
        Intent install = started();
        assertEquals("content://com.cynono.global.fileProvider/files/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertFalse(ScorpioUtil.InstallNewApk(new File(activity.getFilesDir(), "missing.apk").getPath()));
    }

    @Test
    public void amazonMarketIsTheInstaller() {
        assertFalse(ScorpioUtil.HasAmazonMarket(activity));
        // Recording the given installer package for this app turns the check true, and
        // NativeVibrate's own HasAmazonMarket gives the same answer.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo("com.cynono.global", null, "com.amazon.venezia");
        assertTrue(ScorpioUtil.HasAmazonMarket(activity));
        assertTrue(com.wellaza.NativeVibrate.HasAmazonMarket(activity));
    }
}
