/*
 * Offers one lazily created shared instance that vibrates the device through the activity given to
 * Init, plus a static check of which package installed the app. Init must run before
 * StartVibrator, which reads the stored activity.
 */
package com.wellaza;

import android.app.Activity;
import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class NativeVibrate
{
    /**
     * Class initialization of this holder creates the single instance on the first Instance()
     * call.
     */
    private static class SingletonHolder
    {
        private static final NativeVibrate INSTANCE = new NativeVibrate();
    }

    private Activity activity;

    private NativeVibrate()
    {
    }

    public static NativeVibrate Instance()
    {
        return SingletonHolder.INSTANCE;
    }

    public void Init(Activity activity)
    {
        this.activity = activity;
    }

    public void StartVibrator(int type, int ms, int amplitude)
    {
        Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Type 1 on API 26 or later uses a one-shot effect with the amplitude; any other case
        // vibrates for ms and ignores amplitude.
        if (type == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            VibrationEffect effect = VibrationEffect.createOneShot(ms, amplitude);
            vibrator.vibrate(effect);
        }
        else
        {
            vibrator.vibrate(ms);
        }
    }

    //비어있거나 amazon마켓(com.amazon.venezia)이 아닌경우false
    public static boolean HasAmazonMarket(Context context) {
        String installer = "";
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
                if (installSourceInfo != null) {
                    installer = installSourceInfo.getInstallingPackageName();
                }
            }

            // Falls back to the older installer query when the newer API is unavailable or gave no
            // name.
            if (installer == null || installer.equals("")) {
                installer = packageManager.getInstallerPackageName(packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {}

        return "com.amazon.venezia".equals(installer);
    }


}
