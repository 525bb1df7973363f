/*
 * Tests the CheckPermissions module by calling it through a UniSDKInstance on a Robolectric
 * activity, then checking its replies, permission requests, dialogs and started screens. Each
 * helper hides one step: call appends the collecting callback and returns the newest reply,
 * lastRequest reads the shadow's most recent permission request, grant marks permissions as
 * granted, and pressDialogButton clicks the latest dialog and returns what it opened. assertSame
 * on the last request shows that an action asked for nothing new.
 */
package com.talrabex.uniplugin_amap;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckPermissionsTest {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Every callback invocation is appended in order. call reads only the last entry.
     */
    List<Object> replies = new ArrayList<>();
    UniJSCallback callback = replies::add;
    UniSDKInstance runtime;

    @Before
    public void setUp() throws Exception {
        runtime = new UniSDKInstance(activity);
    }

    /**
     * The copy is one slot longer, so the callback is always the final argument. The cast assumes
     * the method replied synchronously with a JSONObject; with no reply, get(-1) throws.
     */
    JSONObject call(String method, Object... args) throws Exception {
        Object[] withCallback = Arrays.copyOf(args, args.length + 1);
        withCallback[args.length] = callback;
        runtime.call("CheckPermissions", method, withCallback);
        return (JSONObject) replies.get(replies.size() - 1);
    }

    ShadowActivity.PermissionsRequest lastRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    void grant(String... permissions) {
        // Grants are set on the application shadow, which is where the activity's permission
        // checks read them.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    Intent pressDialogButton() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Clearing first makes the return value only what this click started. It is null when
        // nothing handles the intent, as in the battery case.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void checkPermissionReportsOnlyWhatWasAskedFor() throws Exception {
        // Only READ_PHONE_STATE is granted, so the reply maps it to true and CAMERA to false.
        grant(READ_PHONE_STATE);
        JSONObject reply = call("checkPermission",
                JSON.parseObject("{checkGPS:true,checkWIFI:false,checkedPermissions:['" + READ_PHONE_STATE + "','" + CAMERA + "']}"));
        assertEquals(0, reply.getIntValue("code"));
        assertTrue(reply.getBooleanValue("gpsEnabled"));
        assertEquals(JSON.parseObject("{'" + READ_PHONE_STATE + "':true,'" + CAMERA + "':false}"), reply.getJSONObject("permissionEnabled"));
        // Keys for checks that were off or not requested are left out entirely, not set to false.
        for (String absent : new String[]{"wifiEnabled", "locationEnabled", "backLocationEnabled", "wakeLockEnabled", "IgnoreBatteryOptimizationsEnabled"}) {
            assertFalse(absent, reply.containsKey(absent));
        }
    }

    @Test
    public void locationChainGoesGpsThenForegroundThenBackgroundOnResume() throws Exception {
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // With GPS off, the group call still replies code 0 but requests nothing. It shows the GPS
        // dialog first.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(0, call("openLocationPermissionGroup").getIntValue("code"));
        assertNull(lastRequest());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, pressDialogButton().getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // On resume the chain continues: coarse and fine location are requested together, in that
        // order.
        runtime.onActivityResume();
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, lastRequest().requestedPermissions);

        grant(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        // Once the foreground pair is granted, the next resume asks for background location alone.
        runtime.onActivityResume();
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION}, lastRequest().requestedPermissions);

        grant(ACCESS_BACKGROUND_LOCATION);
        ShadowActivity.PermissionsRequest last = lastRequest();
        // With everything granted, two resumes request nothing, so the last request stays the same
        // object.
        runtime.onActivityResume();
        runtime.onActivityResume();
        assertSame(last, lastRequest());
    }

    @Test
    public void beforeAndroid10BackgroundLocationComesWithForeground() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 by reflection. The finally block restores it so other tests see
        // the real value even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            grant(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
            // Below API 29 there is no separate background permission. A foreground grant
            // therefore ends the chain with no request, and backLocationEnabled reads true.
            call("openLocationPermissionGroup");
            assertNull(lastRequest());
            assertTrue(call("checkPermission", JSON.parseObject("{checkBackLocation:true}")).getBooleanValue("backLocationEnabled"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void getPermissionAsksOnlyForThoseNotGranted() throws Exception {
        grant(READ_PHONE_STATE);
        assertEquals("已请求权限！", call("getPermission", JSON.parseObject("{permissions:['" + CAMERA + "','" + READ_PHONE_STATE + "']}")).getString("message"));
        // READ_PHONE_STATE was already granted, so only CAMERA is requested.
        assertArrayEquals(new String[]{CAMERA}, lastRequest().requestedPermissions);

        grant(CAMERA);
        ShadowActivity.PermissionsRequest last = lastRequest();
        // When everything passed in is already granted, no request is made at all.
        call("getPermission", JSON.parseObject("{permissions:['" + CAMERA + "']}"));
        assertSame(last, lastRequest());
    }

    @Test
    public void openLocationAndOpenBackLocationAskForTheirPermissions() throws Exception {
        call("openLocation");
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, lastRequest().requestedPermissions);
        // openBackLocation asks for background location even though the foreground pair was never
        // granted.
        call("openBackLocation");
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION}, lastRequest().requestedPermissions);
    }

    @Test
    public void settingsDialogsOpenTheirScreens() throws Exception {
        call("openGPS");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, pressDialogButton().getAction());
        call("openWIFI");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, pressDialogButton().getAction());

        // No screen handles the battery request: the button opens nothing rather than failing.
        call("setBatteryOptimizations");
        assertNull(pressDialogButton());
        // The registered handler matches this exact intent, the action plus a package: URI. Once
        // it is registered, the same button opens the screen.
        Intent battery = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                android.net.Uri.parse("package:" + activity.getPackageName()));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "com.android.settings";
        handler.activityInfo.name = "BatterySettings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(battery, handler);
        call("setBatteryOptimizations");
        Intent opened = pressDialogButton();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
        assertEquals("package:" + activity.getPackageName(), opened.getDataString());
    }

    @Test
    public void wakeLockIsHeldUntilClosedOrDestroyed() throws Exception {
        call("openWakeLock");
        // getLatestWakeLock returns the lock the module just created.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(call("checkPermission", JSON.parseObject("{checkWakeLock:true}")).getBooleanValue("wakeLockEnabled"));
        call("closeWakeLock");
        assertFalse(lock.isHeld());
        assertFalse(call("checkPermission", JSON.parseObject("{checkWakeLock:true}")).getBooleanValue("wakeLockEnabled"));

        call("openWakeLock");
        // Destroying the activity releases a lock that is still open, without a closeWakeLock
        // call.
        runtime.onActivityDestroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void deniedRequestShowsSettingsDialogAndStopsTheChain() throws Exception {
        call("openLocationPermissionGroup");
        ShadowActivity.PermissionsRequest request = lastRequest();
        // The first of the two requested permissions is granted and the second denied. One denial
        // is enough to show the app details settings dialog.
        runtime.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Intent opened = pressDialogButton();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + activity.getPackageName(), opened.getDataString());

        // After a denial the chain stops: resuming requests nothing new.
        runtime.onActivityResume();
        assertSame(request, lastRequest());
    }
}
