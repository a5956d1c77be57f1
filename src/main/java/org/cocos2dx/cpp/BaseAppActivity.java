/*
 * Bridges native game code to Android services through static helpers on a Cocos2d-x activity,
 * which reach the platform through the static instance sActivity or the framework's getContext().
 * onCreate initialises IAP and sets sActivity only when this activity is the task root, then
 * reapplies the stored multi-touch flag; onDestroy tears IAP down under the same root check. Local
 * notifications are scheduled and cancelled through AlarmManager with a broadcast PendingIntent
 * aimed at LocalNotificationReceiver, and onResume cancels the pending one. Dialogs, window flags
 * and the review flow are posted to the UI thread.
 */
package org.cocos2dx.cpp;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.rennoto.plugin.Platform;
import com.rennoto.plugin.iap.IAP;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.jaredrummler.android.device.DeviceName;

import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BaseAppActivity extends Cocos2dxActivity {
	protected static final String TAG = BaseAppActivity.class.getSimpleName();
	/**
	 * Static helpers read this directly; only runOnMainThread, setMultiTouchEnabled and
	 * showRateMeDialog test it for null first.
	 */
	protected static BaseAppActivity sActivity = null;
	
	/**
	 * Remembers the requested multi-touch state so onCreate can apply it to the GL view even when
	 * setMultiTouchEnabled ran before sActivity existed.
	 */
	protected static boolean multiTouchesEnabled = false;

	/**
	 * The package counts as openable when the package manager knows it; an uninstalled package
	 * throws NameNotFoundException, which maps to false.
	 */
	public static boolean canOpenApplication(String packageName) {
		Context context = getContext();
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Rebuilds the PendingIntent that showLocalNotification scheduled. Request code 0 and
	 * PendingIntent matching, which ignores extras, mean the id and the null message do not change
	 * which alarm matches, so any id cancels the one pending alarm.
	 */
	public static void cancelLocalNotification(int id) {
		Log.d("notification", "Cancel pending notification");
		PendingIntent pendingIntent = getPendingIntent(null, id);
		AlarmManager alarmManager = ((AlarmManager)sActivity.getSystemService(ALARM_SERVICE));
		alarmManager.cancel(pendingIntent);
	}

	public String getAppName() {
		return "";
	}

	/**
	 * Returns the versionName of the running package, or an empty string if the lookup fails.
	 */
	public static String getApplicationVersion() {
		Context context = getContext();
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), PackageManager.GET_ACTIVITIES);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}

	/**
	 * Formats name and code together, e.g. versionName 1.2 with versionCode 7 gives 1.2(7); if the
	 * lookup fails the result is (-1) with an empty name.
	 */
	public static String getCurrentBuildVersion() {
		String versionName = "";
		int versionCode = -1;
		try {
			PackageInfo pInfo = sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return String.format("%s(%s)", versionName, versionCode);
	}

	public static String getDeviceModel() {
		return DeviceName.getDeviceName();
	}

	/**
	 * Every call resolves to one shared PendingIntent because the component and request code never
	 * change; FLAG_UPDATE_CURRENT overwrites its extras with this call's id and message.
	 */
	private static PendingIntent getPendingIntent(String message, int id) {
		Intent intent = new Intent(sActivity.getApplicationContext(), LocalNotificationReceiver.class);
		intent.putExtra("notification_id", id);
		intent.putExtra("message", message);
		return PendingIntent.getBroadcast(sActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static String getSystemVersion() {
		Log.d(TAG, "getSystemVersion()");

		return Build.VERSION.RELEASE;
	}

	/**
	 * Looks for a process whose name equals this package and whose importance is
	 * IMPORTANCE_FOREGROUND; a null process list counts as background.
	 */
	public static boolean isAppForeground() {
		ActivityManager am = (ActivityManager) getContext().getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = am.getRunningAppProcesses();

		if(runningAppProcessInfo == null) {
			return false;
		}

		String packageName = getContext().getPackageName();
		for(ActivityManager.RunningAppProcessInfo process: runningAppProcessInfo) {
			if(process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(packageName)) {
				return true;
			}
		}

		return false;
	}

	public static boolean isDeviceTablet() {
		// Compute screen size
		DisplayMetrics dm = new DisplayMetrics();
		sActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float screenWidth  = dm.widthPixels / dm.xdpi;
		float screenHeight = dm.heightPixels / dm.ydpi;
		// Diagonal in inches from pixel counts divided by physical dots per inch, e.g. 1200x1920
		// px at 240 dpi on both axes gives 5 x 8 in and a diagonal of about 9.43 in, which counts
		// as a tablet.
		double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));

		// The threshold is 6.5 in, lowered to 5.5 in when Build.MANUFACTURER matches the string
		// below; the comparison is inclusive, so a diagonal exactly at the threshold counts as a
		// tablet.
		double screenSize = 6.5;
		if (Build.MANUFACTURER.equals("Amazon")) {
			screenSize = 5.5;
		}
		return (size >= screenSize);
	}

	public static boolean isFireTV() {
		if (getContext().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isInternetAvailable() {
		Log.d(TAG, "isInternetAvailable()");
		try {
			// A DNS lookup of the host blocks the calling thread; any exception it raises, such as
			// UnknownHostException, gives false.
			InetAddress ipAddr = InetAddress.getByName("google.com");
			return !ipAddr.equals("");

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Picks the settings screen by API level: the public app-notification action from Oreo on, the
	 * same action string with package and uid extras from Lollipop through Nougat, and the app
	 * details screen before that.
	 */
	public static void manageNotifications() {
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, sActivity.getApplicationContext().getPackageName());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("app_package", sActivity.getApplicationContext().getPackageName());
			intent.putExtra("app_uid", sActivity.getApplicationContext().getApplicationInfo().uid);
		} else {
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + sActivity.getApplicationContext().getPackageName()));
		}
		sActivity.startActivity(intent);
	}

	public static void openApplication(String packageName, String appStoreLink) {
		Log.d(TAG, "openApplication(" + packageName + ", " + appStoreLink + ")");
		// A null launch intent means the package is not installed or has no launcher entry, so the
		// store link is opened instead; startActivity throws ActivityNotFoundException if nothing
		// handles that URI.
		Intent intent = sActivity.getPackageManager().getLaunchIntentForPackage(packageName);
		if(intent != null) {
			sActivity.startActivity(intent);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
			sActivity.startActivity(intent);
		}
	}

	/**
	 * Posts to the UI thread when an activity exists; before that the runnable runs synchronously
	 * on the caller's thread.
	 */
	public static void runOnMainThread(Runnable runnable) {
		if(sActivity != null) {
			sActivity.runOnUiThread(runnable);
		} else {
			Log.d("IAP", "Runnable executed in current thread.");
			runnable.run();
		}
	}

	public static boolean saveImageToGallery(String sourcePath)
	{
		// On Marshmallow and later, missing storage permission makes this ask for it with request
		// code 1 and return false without saving; nothing in this class retries the save after the
		// user answers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (sActivity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED)
			{
				Log.v(TAG,"Permission is revoked");
				sActivity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				return false;
			}
			else {
				Log.v(TAG,"Permission is granted");
			}
		}

		Log.d(TAG, "-------------SAVE IMAGE TO Gallery");
		Uri uriTarget = null;
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.TITLE, "drawing_image");
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "image");
		image.put(MediaStore.Images.Media.DESCRIPTION, "desc");
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, matching the units those
		// MediaStore columns use.
		image.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		image.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

		// A null bitmap from a missing or unreadable file leads to the inserted row being deleted
		// and false returned.
		Bitmap bmSourceImage = BitmapFactory.decodeFile(sourcePath);

		try {
			uriTarget = sActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
			if(bmSourceImage != null)
			{
				OutputStream imageFileOS = sActivity.getContentResolver().openOutputStream(uriTarget);
				try {
					// PNG is lossless, so the quality argument 50 does not affect the output.
					bmSourceImage.compress(Bitmap.CompressFormat.PNG, 50, imageFileOS);
				}
				finally {
					imageFileOS.close();
				}

				return true;

			} else {
				sActivity.getContentResolver().delete(uriTarget, null, null);
			}
		} catch (Exception e)
		{

			// Any failure after the insert removes the gallery row so no empty entry is left
			// behind.
			if (uriTarget != null) {
				sActivity.getContentResolver().delete(uriTarget, null, null);
			}
		}

		return false;
	}

	public static void setHardwareAccelerated(final boolean _accelerated) {
		// Window flags are changed on the UI thread; enabling sets FLAG_HARDWARE_ACCELERATED and
		// disabling clears it.
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Window window = sActivity.getWindow();
				Log.d(TAG, "Set hardware acceleration " + (_accelerated ? "enabled" : "disabled"));
				if (_accelerated) {
					window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				} else {
					window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				}
			}
		});
	}

	public static void setIdleTimerDisabled(Boolean shouldDisable)
	{
		// While true, keeping the GL view's screen on stops the display from sleeping.
		sActivity.getGLSurfaceView().setKeepScreenOn(shouldDisable);
	}

	public static void setLandscapeOrientation() {
		sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	public static void setMultiTouchEnabled(boolean enabled) {
		// The flag is stored before the null check so onCreate can reapply it once an activity
		// exists.
		multiTouchesEnabled = enabled;
		if(sActivity == null) {
			return;
		}
		sActivity.getGLSurfaceView().setMultipleTouchEnabled(enabled);
	}

	public static void setPortraitOrientation() {
		sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	public static void showAlert(String message, String buttonText) {
		// The dialog is built on the caller's thread but shown on the UI thread; its single button
		// only dismisses it.
		final AlertDialog.Builder dialogRef = new AlertDialog.Builder(sActivity);
		dialogRef.setTitle("".replaceAll("%APPNAME%", sActivity.getAppName()));
		dialogRef.setMessage(message);
		dialogRef.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialogRef.show();
			}
		});
	}

	public static void showLocalNotification(String message,int seconds, int id) {
		Log.d("notification", "Schedule notification: \"" + message + "\" after " + seconds + " sec.");
		PendingIntent pendingIntent = getPendingIntent(message, id);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Fire time is now plus seconds, e.g. 3600 fires one hour after the call; RTC_WAKEUP wakes
		// the device, and since the PendingIntent is shared, a new call replaces any earlier
		// pending alarm.
		calendar.add(Calendar.SECOND, seconds);
		AlarmManager alarmManager = ((AlarmManager)sActivity.getSystemService(ALARM_SERVICE));
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	public static void showRateMeDialog(final String link, final String storeName, final String title, final String message, final String rateButtonTitle, final String maybeLaterButtonTitle) {
		if(sActivity == null) {
			return;
		}
		// Uses the in-app review flow on Lollipop and later unless IAP reports the platform
		// constant compared here, in which case a custom dialog is shown instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !IAP.getTargetPlatform().equals(Platform.AMAZON.toString())) {
			sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final ReviewManager mgr = ReviewManagerFactory.create(sActivity);
					Task<ReviewInfo> request = mgr.requestReviewFlow();
					request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
						@Override
						public void onComplete(Task<ReviewInfo> task) {
							// The review UI launches only when requesting ReviewInfo succeeds; a
							// failed request shows nothing, and the link and texts go unused on
							// this path.
							if (task.isSuccessful()) {
								ReviewInfo reviewInfo = task.getResult();
								Task<Void> flow = mgr.launchReviewFlow(sActivity, reviewInfo);
								flow.addOnCompleteListener(new OnCompleteListener<Void>() {
									@Override
									public void onComplete(Task<Void> task) {
										// Nothing to do once the review flow has finished.
									}
								});
							}
						}
					});
				}
			});
		} else {
			final AlertDialog.Builder rateDialogRef = new AlertDialog.Builder(sActivity);

			// The %APPNAME% and %STORE% placeholders are substituted with replaceAll, which reads
			// the replacement as a regex replacement string, so a $ or backslash in the
			// substituted name is interpreted rather than copied.
			rateDialogRef.setTitle(title.replaceAll("%APPNAME%", sActivity.getAppName()));
			rateDialogRef.setMessage(message.replaceAll("%STORE%", storeName));
			final Uri uri = Uri.parse(link);

			rateDialogRef.setNeutralButton(maybeLaterButtonTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			rateDialogRef.setPositiveButton(rateButtonTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// A link that no app can handle is ignored rather than propagating the
					// exception.
					try {
						sActivity.startActivity(intent);
					} catch (ActivityNotFoundException e) {}
				}
			});

			sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rateDialogRef.show();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Root activity workaround
		if(!isTaskRoot()) {
			return;
		}

		// IAP is initialised and sActivity assigned only for the task root, so a non-root instance
		// leaves the existing static state untouched.
		IAP.init(this);
		sActivity = this;

		// Applies any multi-touch setting requested before the activity existed.
		setMultiTouchEnabled(multiTouchesEnabled);
	}

	@Override
	protected void onDestroy() {
		// Root activity workaround
		if(isTaskRoot()) {
			// Only the root instance, the one that ran IAP.init, tears IAP down; sActivity is not
			// cleared here.
			IAP.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Returning to the app drops the pending notification; because all notifications share one
		// PendingIntent, id 1 cancels it whatever id it was scheduled with.
		cancelLocalNotification(1);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
