/*
 * Tests the VelrotorScreenRecorder module. It covers the permission check, recording to the file
 * given to init, and screenshots, each gated by screen-capture consent that answerConsent feeds
 * back through runtime.onActivityResult. Replies pile up in order in replies. recorder() reaches
 * the helper's private MediaRecorder by reflection so tests can check its state and output path.
 */
package com.velrotor.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import systemui.ScreenCaptureConsent;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VelrotorScreenRecorderModuleTest {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    List<Object> replies = new ArrayList<>();
    UniJSCallback callback = replies::add;
    ScreenCaptureConsent consent = new ScreenCaptureConsent();
    UniSDKInstance runtime;

    @Before
    public void setUp() throws Exception {
        // The app targets 28, where a projection needs no registered callback; Robolectric enforces it for all.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<>(), new HashSet<>(Collections.singleton(269849258L))));
        // The override must be set before the runtime is built, so that module creation already
        // sees it.
        runtime = new UniSDKInstance(activity);
    }

    /**
     * The request code is returned so tests can tell which flow asked. Screenshots use 99, and the
     * recorder helper uses 1024.
     */
    int answerConsent(boolean allow) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        runtime.onActivityResult(request.requestCode, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                allow ? consent.grant() : null);
        return request.requestCode;
    }

    /**
     * Field names must match the module and the helper. The value is null until a recording
     * consent is granted, and again after a refusal or a stop.
     */
    MediaRecorder recorder() {
        Object helper = ReflectionHelpers.getField(runtime.getModule("VelrotorScreenRecorder"), "mScreenRecordHelper");
        return ReflectionHelpers.getField(helper, "recorder");
    }

    /**
     * Four permissions are expected, and no reply before the result is delivered. results needs
     * one entry per permission, and the first reply is returned.
     */
    JSONObject answerPermissions(int... results) throws Exception {
        runtime.call("VelrotorScreenRecorder", "checkPermissions", callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4, request.requestedPermissions.length);
        assertTrue(replies.isEmpty());
        runtime.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return (JSONObject) replies.get(0);
    }

    @Test
    public void checkPermissionsAnswersWhenAllAreGranted() throws Exception {
        int granted = PackageManager.PERMISSION_GRANTED;
        JSONObject reply = answerPermissions(granted, granted, granted, granted);
        assertEquals(true, reply.get("result"));
        // When everything is allowed, the message is an empty string rather than absent.
        assertEquals("", reply.get("msg"));
    }

    @Test
    public void checkPermissionsReportsTheFirstDenial() throws Exception {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // Entries 1 and 2 are denied. The reply carries the message for entry 1 only, and exactly
        // one reply is sent.
        JSONObject reply = answerPermissions(granted, denied, denied, granted);
        assertEquals(false, reply.get("result"));
        assertEquals("麦克风权限被禁止啦！", reply.get("msg"));
        assertEquals(1, replies.size());
    }

    @Test
    public void recordsToTheInitFileUntilStopped() throws Exception {
        File folder = activity.getExternalFilesDir(null);
        runtime.call("VelrotorScreenRecorder", "init", folder.getPath(), "clip.mp4");
        runtime.call("VelrotorScreenRecorder", "startRecord", callback);
        answerConsent(true);
        // The helper's start notice reaches the callback as a typed success payload.
        assertEquals("{\"type\":\"onSuccess\"}", replies.get(0).toString());
        MediaRecorder recorder = recorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The output path is the init folder joined with the file name.
        assertEquals(new File(folder, "clip.mp4").getPath(), shadowOf(recorder).getOutputPath());

        // The screenshot's consent reaches the recorder too, which leaves it alone.
        runtime.call("VelrotorScreenRecorder", "takeScreenShot", callback);
        answerConsent(true);
        // The helper ignores request code 99 because it is not 1024, so the same recorder keeps
        // running.
        assertSame(recorder, recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());

        runtime.call("VelrotorScreenRecorder", "stopRecord", callback);
        // stopRecord stops and releases the recorder, then sends a second success reply.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals("{\"type\":\"onSuccess\"}", replies.get(1).toString());
    }

    @Test
    public void refusedRecordingConsentFails() throws Exception {
        runtime.call("VelrotorScreenRecorder", "init", activity.getCacheDir().getPath(), "clip.mp4");
        runtime.call("VelrotorScreenRecorder", "startRecord", callback);
        answerConsent(false);
        // A refusal sends onFailed, and no recorder is ever created.
        assertEquals("{\"type\":\"onFailed\"}", replies.get(0).toString());
        assertNull(recorder());
    }

    @Test
    public void screenshotMirrorsTheScreenThenReleasesIt() throws Exception {
        runtime.call("VelrotorScreenRecorder", "takeScreenShot", callback);
        assertEquals(99, answerConsent(true));
        DisplayManager displays = activity.getSystemService(DisplayManager.class);
        // A second display appears, mirroring the screen at its full pixel size.
        Display mirror = displays.getDisplays()[1];
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels, mirror.getWidth());
        assertEquals(screen.heightPixels, mirror.getHeight());
        assertTrue(replies.isEmpty());

        // The reply is delayed: the list stays empty until 100 ms of main-looper time pass. Then
        // one null reply arrives, the mirror display is gone, and consent.stopped is true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Collections.singletonList(null), replies);
        assertEquals(1, displays.getDisplays().length);
        assertTrue(consent.stopped);
    }

    @Test
    public void refusedScreenshotAnswersNull() throws Exception {
        runtime.call("VelrotorScreenRecorder", "takeScreenShot", callback);
        // A refusal replies at once with null, without waiting for the looper.
        assertEquals(99, answerConsent(false));
        assertEquals(Collections.singletonList(null), replies);
    }
}
