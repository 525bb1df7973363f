package org.cyrovio.bjtyzhapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The start: plays a uni-app page through the stand-in runtime on a Robolectric activity and
 * prints each call and its reply. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static final UniJSCallback PRINT = reply -> System.out.println("    <- " + reply);

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void run() throws Exception {
        UniSDKInstance runtime = new UniSDKInstance(activity);
        String all = "{checkWIFI:true,checkGPS:true,checkLocation:true,checkBackLocation:true,checkWakeLock:true,"
                + "checkBattery:true,checkedPermissions:['android.permission.READ_PHONE_STATE']}";
        call(runtime, "CheckPermissions", "checkPermission", JSON.parseObject(all), PRINT);
        call(runtime, "CheckPermissions", "openWakeLock", PRINT);
        call(runtime, "CheckPermissions", "checkPermission", JSON.parseObject("{checkWakeLock:true}"), PRINT);
        call(runtime, "CheckPermissions", "closeWakeLock", PRINT);
        call(runtime, "CheckPermissions", "checkPermission", JSON.parseObject("{checkWakeLock:true}"), PRINT);
        call(runtime, "CheckPermissions", "getPermission",
                JSON.parseObject("{permissions:['android.permission.CAMERA','android.permission.READ_PHONE_STATE']}"), PRINT);
        System.out.println("    asked for: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        call(runtime, "CheckPermissions", "openGPS", PRINT);
        pressDialogButton();
        call(runtime, "CheckPermissions", "openLocationPermissionGroup", PRINT);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        System.out.println("    asked for: " + Arrays.toString(asked));
        System.out.println("  the user denies them");
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        runtime.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, denied);
        pressDialogButton();
        runtime.onActivityResume();
        System.out.println("  back on the page, asked again: " + (shadowOf(activity).getLastRequestedPermission().requestedPermissions != asked));
    }

    void call(UniSDKInstance runtime, String module, String method, Object... args) throws Exception {
        Object[] shown = Arrays.stream(args).filter(a -> a != PRINT).toArray();
        System.out.println(module + "." + method + Arrays.toString(shown));
        runtime.call(module, method, args);
    }

    void pressDialogButton() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("    dialog: " + shadowOf(dialog).getMessage().toString().replace("\n", " "));
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        System.out.println("    its button opened: " + opened.getAction() + (opened.getData() == null ? "" : " " + opened.getData()));
    }
}
