/*
 * Static bridge that a Unity game calls for device and app info, manifest meta-data, dialogs, and
 * launching other activities. InitContext must run first. It stores the Activity, its
 * ApplicationInfo (with meta-data) and its PackageInfo in static fields that most other methods
 * read. Alert results go back to Unity asynchronously through UnitySendMessage to one fixed
 * GameObject name. Methods that start activities mostly post that work to the UI thread with
 * runOnUiThread.
 */
package com.gardevex.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class ScorpioUtil {
	/**
	 * Name of the Unity GameObject that receives the OnAlertClick messages; UnitySendMessage
	 * delivers by this exact name.
	 */
	private static final String GameObject = "ScorpioPluginUtilNotify";
	/**
	 * Request code that both image pickers pass to startActivityForResult, so the picked image
	 * comes back to the host activity's onActivityResult under this code.
	 */
	private static final int SELECT_IMAGE = 2801;

	private static PackageInfo mPackageInfo;
	private static ApplicationInfo mApplicationInfo;
	private static Activity mContext;

	public static void InitContext(Activity activity) throws PackageManager.NameNotFoundException {
		mContext = activity;
		mApplicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		mPackageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
	}

	public static String GetManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String GetModel() {
		return Build.MODEL;
	}

	public static String GetPackageName(){
		return mContext.getPackageName();
	}

	public static String GetSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int GetSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String GetVersionName() {
		return mPackageInfo.versionName;
	}

	public static String GetVersionNumber() {
		// versionCode is an int, so concatenating it with "" returns it as text; for example, 42
		// becomes "42".
		return mPackageInfo.versionCode + "";
	}

	public static int CheckPermission(String permission) {
		return 0;

	}

	public static void RequestPermission(String permission) {
	}

	/**
	 * Opens the system's app-details settings page for this package, addressed by a URI such as
	 * package:com.example.game.
	 */
	public static void OpenSetting(){
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
		intent.setData(uri);
		mContext.startActivity(intent);
	}

	/**
	 * Starts the main activity again in a fresh task, because CLEAR_TASK with NEW_TASK clears the
	 * existing task. It then finishes this activity and ends the process, which discards all
	 * static state, so InitContext must run again after the restart.
	 */
	public static void RestartApp(){
		Intent mStartActivity = Intent.makeMainActivity(new ComponentName(mContext.getApplicationContext(), mContext.getClass()));
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(mStartActivity);
		mContext.finish();
		System.exit(0);
	}

	/**
	 * Each button reports "<index>:<key>" to Unity: 1 positive, 2 negative, 3 neutral, and 0 for a
	 * cancel by back key or outside touch. For example, key "quit" with btn2 pressed sends
	 * "2:quit". A null or empty label leaves that button out.
	 */
	public static void Alert(final String key, final String title, final String message, boolean cancelable, final String btn1, final String btn2, final String btn3) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		if (!IsNullOrEmpty(title)) builder.setTitle(title);
		if (!IsNullOrEmpty(message)) builder.setMessage(message);
		builder.setCancelable(cancelable);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				UnityPlayer.UnitySendMessage(GameObject, "OnAlertClick", "0:" + key);
			}
		});
		if (!IsNullOrEmpty(btn1)) {
			builder.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					UnityPlayer.UnitySendMessage(GameObject, "OnAlertClick", "1:" + key);
				}
			});
		}
		if (!IsNullOrEmpty(btn2)) {
			builder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					UnityPlayer.UnitySendMessage(GameObject, "OnAlertClick", "2:" + key);
				}
			});
		}
		if (!IsNullOrEmpty(btn3)) {
			builder.setNeutralButton(btn3, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					UnityPlayer.UnitySendMessage(GameObject, "OnAlertClick", "3:" + key);
				}
			});
		}
		// The builder is filled in on the calling thread, but the dialog is created and shown on
		// the UI thread.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				builder.create().show();
			}
		});
	}

	static boolean IsNullOrEmpty(String str) {
		// Treats null and "" alike; a string of only spaces counts as non-empty.
		return null == str || "".equals(str);
	}

	/**
	 * The "" fallback applies only while mApplicationInfo is unset; a missing key gives whatever
	 * Bundle.getString returns for it, which is null.
	 */
	public static String GetMetaDataString(String key){
		if (mApplicationInfo != null) {
			return mApplicationInfo.metaData.getString(key);
		}
		return "";
	}

	/**
	 * A missing key gives false from Bundle.getBoolean, the same as the fallback before
	 * InitContext.
	 */
	public static boolean GetMetaDataBool(String key){
		if (mApplicationInfo != null) {
			return mApplicationInfo.metaData.getBoolean(key);
		}
		return false;
	}

	public static void GotoUri(final String uri) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});
	}

	public static void GotoStore(final String packageName){
		mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
            }
        });
	}

	/**
	 * Works out which package installed this app. From Android R it asks getInstallSourceInfo
	 * first. When that yields null or empty, and on older versions, it falls back to
	 * getInstallerPackageName. A NameNotFoundException is swallowed and keeps what was found so
	 * far. The result is true only when the installer name matches the one string checked at the
	 * end.
	 */
	public static boolean HasAmazonMarket(Context context){
		String installPkgName = "";
		try {
			String pName = context.getPackageName();
			PackageManager packageManager = context.getPackageManager();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				InstallSourceInfo source = packageManager.getInstallSourceInfo(pName);
				if(source != null) installPkgName = source.getInstallingPackageName();
			}
			if(installPkgName == null || installPkgName.equals("")) installPkgName = packageManager.getInstallerPackageName(pName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		Log.i("AmazonAppStore", "installPkgName:" + installPkgName);
		return "com.amazon.venezia".equals(installPkgName);
	}

	public static void GotoAmazonStore(final String packageName){
		// The installer check runs on the calling thread, and only its boolean result is captured
		// for the UI-thread runnable.
		final boolean bMarket = HasAmazonMarket(mContext);
		Log.i("AmazonAppStore", "PackageName:" + packageName + " bMarket:" + bMarket);
		mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				// Uses the store's own deep link when the app came from that store; otherwise it
				// uses the web page, and both carry packageName as the p parameter.
				if(bMarket) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				} else{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
            }
        });
	}

	public static void GotoRate(final String packageName, final String marketName) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+packageName));
				if(marketName != null && !marketName.equals("")) intent.setPackage(marketName);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});
	}

	public static void GotoShare(final String title, final String message, final String url){
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/*");
				// Shares message alone when url is null or empty; otherwise it shares message, a
				// space, then url, so "Hi" and "u" become "Hi u". The chooser is titled with
				// title.
				intent.putExtra(Intent.EXTRA_TEXT, IsNullOrEmpty(url) ? message : message + " " + url);
				mContext.startActivity(Intent.createChooser(intent, title));
			}
		});
	}

	/**
	 * Opens the system picker over external images; the result arrives tagged with SELECT_IMAGE.
	 */
	public static void GotoSelectImage(){
		mContext.runOnUiThread(new Runnable() {
    		@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				mContext.startActivityForResult(intent, SELECT_IMAGE);
			}
		});
	}

	public static void GotoSelectImageClip(){
		mContext.runOnUiThread(new Runnable() {
    		@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				mContext.startActivityForResult(intent, SELECT_IMAGE);
			}
		});
	}

	/**
	 * url is a local file path. If no file exists there, it returns false and nothing is launched.
	 */
	public static boolean InstallNewApk(String url) {
		File file = new File(url);
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致, 参数3 共享的文件, 即apk包的file类
            Uri apkUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", new File(url));
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The APK MIME type routes the content URI to the package installer, which reads it
            // through the granted permission.
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        	mContext.startActivity(intent);
			return true;
		}
		return false;
	}

	public static boolean ShouldShowRequestPermissionRationale(String permission){
		return true;
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
