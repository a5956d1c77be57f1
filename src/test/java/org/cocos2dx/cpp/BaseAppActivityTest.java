/*
 * Robolectric tests of BaseAppActivity's static entry points on the ANDROID platform as the game
 * calls them: local notifications and their alarms, app and device queries, opening other apps,
 * saving images, window settings, alerts and the rate-me flow. @Before launches the activity
 * through Game.start, and each test reads the outcome from Robolectric shadows of the system
 * services. Work posted to the main thread runs only when the main looper idles, so tests that
 * wait for a broadcast or a posted dialog wrap their action in Game.call.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import com.google.android.play.core.review.ReviewManager;
import com.rennoto.plugin.iap.IAP;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BaseAppActivityTest {
    private ActivityController<BaseAppActivity> controller;
    private BaseAppActivity activity;

    @Before
    public void start() {
        // ANDROID selects the Google Play paths, both for IAP and for the rate-me flow.
        System.setProperty("iap.platform", "ANDROID");
        // Set before the activity exists: onCreate re-applies it.
        BaseAppActivity.setMultiTouchEnabled(false);
        controller = Game.start();
        activity = controller.get();
    }

    /**
     * Shadow of the activity's AlarmManager, where scheduled local notifications can be inspected
     * and fired.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void startShowsTheEngineViewInitsIAPAndCancelsThePendingNotification() {
        // The engine's GLSurfaceView is the whole content view, and the multi-touch flag set
        // before launch is already applied to it.
        assertEquals(activity.getGLSurfaceView(), shadowOf(activity).getContentView());
        assertFalse(activity.getGLSurfaceView().isMultipleTouchEnabled());
        assertEquals(List.of("onInitialized(true)"), Game.call(IAP::initIAP));

        // A pending notification scheduled while the game runs is cancelled by the pause/resume
        // cycle, so no alarm remains.
        BaseAppActivity.showLocalNotification("Come back", 60, 1);
        controller.pause().resume();
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void localNotificationIsPostedWhenItsAlarmFires() {
        // now is read before scheduling, so the trigger time is expected at now + 3600 s × 1000 =
        // 3,600,000 ms, with 5 s of tolerance for the time between the two reads.
        long now = System.currentTimeMillis();
        BaseAppActivity.showLocalNotification("Your crops are ready", 3600, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // RTC_WAKEUP counts wall-clock time and wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 3600_000, alarm.getTriggerAtMs(), 5_000);

        // Firing inside Game.call idles the main looper, so the broadcast reaches
        // LocalNotificationReceiver and the notification is posted under id 7.
        Game.call(() -> alarms().fireAlarm(alarm));
        Notification notification = shadowOf((NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        // The title is the app's label and the text is the message given when scheduling.
        assertEquals("Rennoto Game", shadowOf(notification).getContentTitle());
        assertEquals("Your crops are ready", shadowOf(notification).getContentText());
    }

    @Test
    public void localNotificationIsCanceledAndItsSettingsOpen() {
        BaseAppActivity.showLocalNotification("Your crops are ready", 3600, 7);
        // Cancelling with the same id 7 removes the alarm that showLocalNotification set.
        BaseAppActivity.cancelLocalNotification(7);
        assertNull(alarms().peekNextScheduledAlarm());

        // Opens the system notification settings for this app's own package.
        BaseAppActivity.manageNotifications();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.rennoto.game", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void appAndDeviceFacts() {
        // The build version joins the version name with the version code in parentheses, here
        // "1.0" and 1 giving "1.0(1)".
        assertEquals("1.0", BaseAppActivity.getApplicationVersion());
        assertEquals("1.0(1)", BaseAppActivity.getCurrentBuildVersion());
        // getDeviceModel gives a display name for the Build.DEVICE value, not the raw device
        // string.
        ShadowBuild.setDevice("hammerhead");
        assertEquals("Nexus 5", BaseAppActivity.getDeviceModel());
        // Fire TV is detected only through the amazon.hardware.fire_tv system feature.
        assertFalse(BaseAppActivity.isFireTV());
        shadowOf(activity.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        assertTrue(BaseAppActivity.isFireTV());

        // A foreground process counts only when its name equals the package name exactly, so
        // "com.rennoto.game:service" fails until it is renamed to "com.rennoto.game".
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "com.rennoto.game:service", 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        assertFalse(BaseAppActivity.isAppForeground());
        process.processName = "com.rennoto.game";
        assertTrue(BaseAppActivity.isAppForeground());
    }

    @Test
    @Config(qualifiers = "w480dp-h840dp")
    public void aSixInchScreenIsATabletOnlyOnAmazon() {
        assertFalse(BaseAppActivity.isDeviceTablet());
        ShadowBuild.setManufacturer("Amazon");
        assertTrue(BaseAppActivity.isDeviceTablet());
    }

    @Test
    public void otherAppsOpenOrTheirStoreLinkDoes() {
        // Registers another installed app with a launcher activity, which is what
        // canOpenApplication and openApplication look up.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        shadowOf(activity.getPackageManager()).installPackage(other);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.game");
        ResolveInfo launcherActivity = new ResolveInfo();
        launcherActivity.activityInfo = new ActivityInfo();
        launcherActivity.activityInfo.packageName = "com.other.game";
        launcherActivity.activityInfo.name = "com.other.game.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, launcherActivity);

        // Only a package with a resolvable launcher counts; an uninstalled id gives false.
        assertTrue(BaseAppActivity.canOpenApplication("com.other.game"));
        assertFalse(BaseAppActivity.canOpenApplication("com.missing.game"));
        // An installed app is started through its own launcher component and the store link is not
        // used.
        BaseAppActivity.openApplication("com.other.game", "market://details?id=com.other.game");
        assertEquals("com.other.game", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // For a missing app the store link is opened with ACTION_VIEW instead.
        BaseAppActivity.openApplication("com.missing.game", "market://details?id=com.missing.game");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.missing.game"), store.getData());
    }

    @Test
    public void imageIsSavedToTheGalleryOnceStorageIsGranted() throws Exception {
        File image = File.createTempFile("drawing", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8×8 PNG file serves as the image to save.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Without the storage permission the save returns false and requests
        // WRITE_EXTERNAL_STORAGE instead of writing.
        assertFalse(BaseAppActivity.saveImageToGallery(image.getPath()));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, the save succeeds and inserts one row into the media store with mime_type
        // image/png.
        assertTrue(BaseAppActivity.saveImageToGallery(image.getPath()));
        assertEquals("image/png", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString("mime_type"));
    }

    @Test
    public void screenSettings() {
        // Hardware acceleration sets and clears the window's FLAG_HARDWARE_ACCELERATED bit.
        BaseAppActivity.setHardwareAccelerated(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0);
        BaseAppActivity.setHardwareAccelerated(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Disabling the idle timer keeps the screen on through the GLSurfaceView.
        BaseAppActivity.setIdleTimerDisabled(true);
        assertTrue(activity.getGLSurfaceView().getKeepScreenOn());
        // Orientation uses the sensor variants, so either landscape or either portrait direction
        // is allowed.
        BaseAppActivity.setLandscapeOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        BaseAppActivity.setPortraitOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        BaseAppActivity.setMultiTouchEnabled(true);
        assertTrue(activity.getGLSurfaceView().isMultipleTouchEnabled());
    }

    @Test
    public void alertShowsTheMessageAndItsButtonDismissesIt() {
        // showAlert posts its dialog to the main thread, so an empty Game.call idles the looper
        // before the dialog can be found.
        BaseAppActivity.showAlert("Image saved", "OK");
        Game.call(() -> { });
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Image saved", shadowOf(alert).getMessage());
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The positive button alone dismisses the alert.
        Game.call(alert.getButton(AlertDialog.BUTTON_POSITIVE)::performClick);
        assertFalse(alert.isShowing());
    }

    @Test
    public void rateMeOnGooglePlayLaunchesTheReviewFlow() {
        // launched is a static field and is cleared first, so only this call can set it.
        ReviewManager.launched = null;
        // On Google Play no dialog is built; the in-app review flow is launched directly.
        BaseAppActivity.showRateMeDialog("market://details?id=com.rennoto.game", "Google Play", "Rate %APPNAME%",
                "Rate us on %STORE%", "Rate", "Later");
        assertNotNull(ReviewManager.launched);
    }

    @Test
    public void rateMeOnAmazonShowsADialogWhoseRateButtonOpensTheStore() {
        // The platform is switched after launch and still takes effect, so showRateMeDialog reads
        // iap.platform on each call.
        System.setProperty("iap.platform", "AMAZON");
        String link = "amzn://apps/android?p=com.rennoto.game";
        BaseAppActivity.showRateMeDialog(link, "Amazon Appstore", "Rate %APPNAME%", "Rate us on %STORE%", "Rate", "Later");
        // Unlike showAlert, this dialog exists right after the call without idling the looper.
        AlertDialog later = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // %APPNAME% is replaced by the app's name and %STORE% by the store name passed in.
        assertEquals("Rate " + activity.getAppName(), shadowOf(later).getTitle());
        assertEquals("Rate us on Amazon Appstore", shadowOf(later).getMessage());
        // The neutral "Later" button dismisses without starting anything.
        Game.call(later.getButton(AlertDialog.BUTTON_NEUTRAL)::performClick);
        assertFalse(later.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        BaseAppActivity.showRateMeDialog(link, "Amazon Appstore", "Rate %APPNAME%", "Rate us on %STORE%", "Rate", "Later");
        AlertDialog rate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive "Rate" button dismisses the dialog and opens the store link.
        Game.call(rate.getButton(AlertDialog.BUTTON_POSITIVE)::performClick);
        assertFalse(rate.isShowing());
        assertEquals(Uri.parse(link), shadowOf(activity).getNextStartedActivity().getData());
    }
}
