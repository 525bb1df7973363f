package org.cyrovio.bjtyzhapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.compat.Compatibility;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.talrabex.uniplugin_amap.ForegroundService;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import systemui.ScreenCaptureConsent;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The start: plays a uni-app page through the stand-in runtime on a Robolectric activity and
 * prints each call and its reply. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Example {
    /**
     * call() compares arguments with PRINT by identity to hide it from the printed list, so this
     * one shared instance must be passed. A fresh lambda would be printed as an argument.
     */
    static final UniJSCallback PRINT = reply -> System.out.println("    <- " + reply);

    /**
     * This is a field initialiser, and JUnit builds a new instance for each test method. Each test
     * therefore gets its own set-up activity, with its own recorded permission requests and
     * started activities.
     */
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void permissionsPlugin() throws Exception {
        // Permission requests and screens started by modules of this runtime land on this
        // activity's shadow, which the later lines read.
        UniSDKInstance runtime = new UniSDKInstance(activity);
        // fastjson accepts this relaxed syntax: unquoted keys and single-quoted strings. It turns
        // on every check flag plus one runtime permission.
        String all = "{checkWIFI:true,checkGPS:true,checkLocation:true,checkBackLocation:true,checkWakeLock:true,"
                + "checkBattery:true,checkedPermissions:['android.permission.READ_PHONE_STATE']}";
        call(runtime, "CheckPermissions", "checkPermission", JSON.parseObject(all), PRINT);
        // The check after openWakeLock and the one after closeWakeLock show wakeLockEnabled in
        // both states: true, then false.
        call(runtime, "CheckPermissions", "openWakeLock", PRINT);
        call(runtime, "CheckPermissions", "checkPermission", JSON.parseObject("{checkWakeLock:true}"), PRINT);
        call(runtime, "CheckPermissions", "closeWakeLock", PRINT);
        call(runtime, "CheckPermissions", "checkPermission", JSON.parseObject("{checkWakeLock:true}"), PRINT);
        call(runtime, "CheckPermissions", "getPermission",
                JSON.parseObject("{permissions:['android.permission.CAMERA','android.permission.READ_PHONE_STATE']}"), PRINT);
        // Only the permissions not yet granted are requested, so the printed list can be shorter
        // than the one passed in.
        System.out.println("    asked for: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        call(runtime, "CheckPermissions", "openGPS", PRINT);
        // openGPS shows a dialog whose positive button starts the location settings screen. That
        // action is printed.
        pressDialogButton();
        call(runtime, "CheckPermissions", "openLocationPermissionGroup", PRINT);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("    asked for: " + Arrays.toString(asked.requestedPermissions));
        System.out.println("  the user denies them");
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        runtime.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        pressDialogButton();
        runtime.onActivityResume();
        // Prints false when the resume asked for nothing new, because the shadow still returns the
        // same request object.
        System.out.println("  back on the page, asked again: " + (shadowOf(activity).getLastRequestedPermission() != asked));
    }

    @Test
    public void screenRecorderPlugin() throws Exception {
        // The app targets 28, where a projection needs no registered callback; Robolectric enforces it for all.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<>(), new HashSet<>(Collections.singleton(269849258L))));
        UniSDKInstance runtime = new UniSDKInstance(activity);
        call(runtime, "VelrotorScreenRecorder", "checkPermissions", PRINT);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("    asked for: " + Arrays.toString(asked.requestedPermissions) + "; the user allows them");
        // Left at its default zeros, every entry equals PERMISSION_GRANTED.
        int[] granted = new int[asked.requestedPermissions.length];
        runtime.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        // init joins this folder and the file name into the recorder's output path.
        String folder = activity.getExternalFilesDir(null).getPath();
        // init takes no callback, so PRINT is not passed. It must come before startRecord, which
        // records to this path.
        call(runtime, "VelrotorScreenRecorder", "init", folder, "record.mp4");
        call(runtime, "VelrotorScreenRecorder", "startRecord", PRINT);
        answerConsent(runtime, true);
        // Reads private fields by reflection, so the names must match the module's and the
        // helper's fields. The recorder is fetched before stopRecord, because release sets the
        // helper's field back to null.
        Object helper = ReflectionHelpers.getField(runtime.getModule("VelrotorScreenRecorder"), "mScreenRecordHelper");
        MediaRecorder recorder = ReflectionHelpers.getField(helper, "recorder");
        System.out.println("    recording to " + shadowOf(recorder).getOutputPath());
        call(runtime, "VelrotorScreenRecorder", "stopRecord", PRINT);
        // The kept reference is checked, since the helper no longer holds it after the stop.
        System.out.println("    recorder released: " + (shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RELEASED));
        call(runtime, "VelrotorScreenRecorder", "startRecord", PRINT);
        // Refusing consent makes startRecord reply with a failure, and no recorder is created.
        answerConsent(runtime, false);

        call(runtime, "VelrotorScreenRecorder", "takeScreenShot", PRINT);
        answerConsent(runtime, true);
        // The screenshot reply comes only after a delayed step on the main looper. Idling 100 ms
        // lets it run before the next call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        call(runtime, "VelrotorScreenRecorder", "takeScreenShot", PRINT);
        answerConsent(runtime, false);
    }

    @Test
    public void serviceAndWeChatScreens() throws Exception {
        System.out.println("ForegroundService started");
        // The service is created, then sent one start command with flags 0 and start id 1.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class,
                new Intent(activity, ForegroundService.class)).create().startCommand(0, 1);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The first notification posted is taken. ForegroundServiceTest shows it is posted under
        // id 1.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        System.out.println("    notification: channel " + shown.getChannelId() + ", title " + shadowOf(shown).getContentTitle()
                + ", text " + shadowOf(shown).getContentText() + ", icon is the app's: " + (shown.getSmallIcon().getResId() == R.drawable.icon));
        // Destroying the service removes its notification, so the next line prints 0.
        service.destroy();
        System.out.println("ForegroundService stopped\n    notifications left: " + shadowOf(notifications).getAllNotifications().size());

        for (String name : new String[]{"WXEntryActivity", "WXPayEntryActivity"}) {
            Intent intent = new Intent().setClassName(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID + ".wxapi." + name);
            // resolveActivity returns null when the manifest declares no matching screen, and this
            // line would then throw. The class is loaded by the name the manifest gives.
            String resolved = activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            Activity screen = Robolectric.buildActivity(Class.forName(resolved).asSubclass(Activity.class), intent).setup().get();
            // Only the pay screen sets a result. The screen tests expect RESULT_CANCELED, which
            // prints as unpaid.
            System.out.println("WeChat opens " + resolved + "\n    finished: " + screen.isFinishing() + (name.contains("Pay")
                    ? ", payment: " + (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? "paid" : "unpaid") : ""));
        }
    }

    /**
     * getNextStartedActivityForResult consumes the oldest started request, so each call must
     * follow exactly one consent request; if there is none, request is null and the line throws.
     * Allowing passes RESULT_OK with a granted intent; refusing passes RESULT_CANCELED and null
     * data.
     */
    void answerConsent(UniSDKInstance runtime, boolean allow) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("  screen-capture consent (request " + request.requestCode + "): " + (allow ? "allowed" : "refused"));
        runtime.onActivityResult(request.requestCode, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                allow ? new ScreenCaptureConsent().grant() : null);
    }

    void call(UniSDKInstance runtime, String module, String method, Object... args) throws Exception {
        // Only the printed copy drops PRINT. runtime.call gets the untouched args, so the module
        // still receives its callback.
        Object[] shown = Arrays.stream(args).filter(a -> a != PRINT).toArray();
        System.out.println(module + "." + method + Arrays.toString(shown));
        runtime.call(module, method, args);
    }

    /**
     * Started activities are cleared first, so the returned intent is the one this button opened
     * and not an earlier one. Idling the main looper runs work the click posted.
     */
    void pressDialogButton() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("    dialog: " + shadowOf(dialog).getMessage().toString().replace("\n", " "));
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // If the button started nothing, opened is null and this line throws.
        System.out.println("    its button opened: " + opened.getAction() + (opened.getData() == null ? "" : " " + opened.getData()));
    }
}
