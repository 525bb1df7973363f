/*
 * Bridges uni-app JavaScript to screen recording and one-off screenshots on API 21 and later.
 * Below that level, or when the host context is not an Activity, the calls do nothing and no
 * callback fires. Recording is handed to a ScreenRecordHelper built by init, so init must run
 * before startRecord and stopRecord. The helper reports through the listener methods at the end,
 * which answer on whichever callback is stored in mScreenRecordCallback at that moment. A
 * screenshot takes two steps: takeScreenShot opens the system capture-consent screen, and the
 * result that comes back through onActivityResult drives onHandleScreenShot, which reads one
 * mirrored frame and answers with it as a Base64 JPEG string.
 */
package com.velrotor.screenrecorder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.nanchen.screenrecordhelper.ScreenRecordHelper;
import com.velrotor.screenrecorder.util.CallbackUtil;
import com.velrotor.screenrecorder.util.ConvertUtil;
import com.velrotor.screenrecorder.util.PermissionUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.nio.ByteBuffer;

// Uniapp原生模块
public class VelrotorScreenRecorderModule extends UniModule implements ScreenRecordHelper.OnVideoRecordListener{

    // 截屏事件
    private static final int EVENT_SCREENSHOT = 99;
    /**
     * Stays null until init succeeds; while it is null, startRecord and stopRecord only store
     * their callback.
     */
    private ScreenRecordHelper mScreenRecordHelper = null;
    /**
     * Shared by startRecord and stopRecord, and each call overwrites it, so a listener event
     * answers whichever of the two was called last.
     */
    private UniJSCallback mScreenRecordCallback = null;
    /**
     * Kept from takeScreenShot because onHandleScreenShot needs the same manager to turn the
     * consent result into a MediaProjection.
     */
    private MediaProjectionManager mProjectionManager = null;
    /**
     * Overwritten by each takeScreenShot call; it later receives the Base64 JPEG string, or null
     * when consent is refused or no frame could be read.
     */
    private UniJSCallback mScreenShotCallback = null;

    @UniJSMethod
    public void checkPermissions(UniJSCallback jsCallback) {

        // Only an Activity can show the permission prompt; with any other context, jsCallback is
        // never invoked.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity context = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(context,
                    new PermissionUtil.OnPermissionListener() {
                        @Override
                        public void onCompleted(boolean result, String msg) {
                            if (null != jsCallback) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("result", result);
                                jsonObject.put("msg", msg);
                                jsCallback.invoke(jsonObject);
                            }
                        }
                    });
        }
    }

    @UniJSMethod
    public void init(String videoSavePath, String videoSaveName) {

        // Each call replaces any earlier helper, so a new save path or file name takes effect from
        // the next recording on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mUniSDKInstance.getContext() instanceof Activity) {
                Activity context =  (Activity) mUniSDKInstance.getContext();
                mScreenRecordHelper = new ScreenRecordHelper(context,
                        this, videoSavePath, videoSaveName);
            }

        }
    }

    @UniJSMethod
    public void startRecord(UniJSCallback jsCallback) {

        // The callback is stored before the checks, so even a call that starts nothing replaces
        // the previous callback.
        mScreenRecordCallback = jsCallback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (null != mScreenRecordHelper) {
                mScreenRecordHelper.startRecord();
            }
        }
    }

    @UniJSMethod
    public void stopRecord(UniJSCallback jsCallback) {

        mScreenRecordCallback = jsCallback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (null != mScreenRecordHelper) {
                mScreenRecordHelper.stopRecord(0, 0, null);
            }
        }
    }

    @UniJSMethod
    public void takeScreenShot(UniJSCallback jsCallback) {

        mScreenShotCallback = jsCallback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mUniSDKInstance.getContext() instanceof Activity) {
                Activity context = (Activity) mUniSDKInstance.getContext();
                mProjectionManager = (MediaProjectionManager)
                        context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // The consent result returns in onActivityResult under EVENT_SCREENSHOT; nothing
                // is answered from here.
                context.startActivityForResult(
                        mProjectionManager.createScreenCaptureIntent(), EVENT_SCREENSHOT);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every request code is forwarded; PermissionUtil ignores all but its own.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 录屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Every result goes to the recorder helper, whatever the request code, so it sees
            // screenshot results too. A refusal carries no data and must still reach it.
            if (mScreenRecordHelper != null) {
                mScreenRecordHelper.onActivityResult(requestCode, resultCode, data);
            }
        }

        // 截屏
        if (requestCode == EVENT_SCREENSHOT) {
            // Only the consent requested by takeScreenShot is turned into a capture.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                onHandleScreenShot(requestCode, resultCode, data);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onHandleScreenShot(int requestCode, int resultCode, Intent intent) {

        // The reader and the virtual display both take the default display's pixel size and
        // density, so one frame covers the whole screen at its native resolution.
        final DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)
                mUniSDKInstance.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int screenDensity = metrics.densityDpi;
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // RGBA_8888 stores four bytes per pixel, which is the same layout the ARGB_8888 bitmap
        // below copies from.
        final ImageReader imageReader = ImageReader.newInstance(
                screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        final MediaProjection mediaProjection =
                mProjectionManager.getMediaProjection(resultCode, intent);
        // 用户拒绝截屏授权时没有MediaProjection
        if (null == mediaProjection) {
            // The reader is released here because the finally block below only runs once a
            // projection exists.
            imageReader.close();
            if (null != mScreenShotCallback) {
                mScreenShotCallback.invoke(null);
            }
            return;
        }
        // AUTO_MIRROR makes the virtual display copy the default display's content into the
        // reader's surface.
        final VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay(
                "screen-mirror", screenWidth, screenHeight, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, null);

        // A Handler made without a Looper uses the current thread's Looper, and onActivityResult
        // runs on the main thread, so this capture also runs there. The 100 ms delay gives the
        // mirror time to deliver a frame.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                String screenShot = null;
                Image image = null;
                try {
                    // acquireLatestImage returns null when no frame has arrived yet; in that case
                    // the callback gets null.
                    image = imageReader.acquireLatestImage();
                    if (null != image) {
                        Image.Plane[] planes = image.getPlanes();
                        // RGBA data sits in a single plane, so plane 0 holds the whole frame.
                        ByteBuffer buffer = planes[0].getBuffer();
                        int width = image.getWidth();
                        int height = image.getHeight();
                        int pixelStride = planes[0].getPixelStride();
                        // Rows can be longer than width * pixelStride. Example: width 1080,
                        // pixelStride 4, rowStride 4352 gives rowPadding 32, so the bitmap is 1080
                        // + 32 / 4 = 1088 pixels wide. copyPixelsFromBuffer can then consume the
                        // buffer row by row, and the padding columns are cropped off after.
                        int rowPadding = planes[0].getRowStride() - pixelStride * width;
                        Bitmap bitmap = Bitmap.createBitmap(
                                width + rowPadding / pixelStride, height,
                                Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);
                        // Keeps the first width pixels of every row, dropping the padding columns.
                        Bitmap dstBmp =
                                Bitmap.createBitmap(bitmap, 0, 0, width, height);
                        if (null != dstBmp) {
                            // Encodes as a JPEG at quality 100, then as Base64.
                            screenShot = ConvertUtil.convertBitmap(dstBmp);
                        }
                        dstBmp.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Everything is torn down on every path, so each screenshot is a single frame
                    // and the next one needs a fresh consent from takeScreenShot.
                    if (image != null) {
                        image.close();
                    }
                    if (imageReader != null) {
                        imageReader.close();
                    }
                    if (null != virtualDisplay) {
                        virtualDisplay.release();
                    }
                    imageReader.setOnImageAvailableListener(null, null);
                    mediaProjection.stop();
                }

                // Runs after cleanup; screenShot stays null if no frame was available or reading
                // it threw.
                if (null != mScreenShotCallback) {
                    mScreenShotCallback.invoke(screenShot);
                }

            }
        }, 100);
    }

    /**
     * Nothing is reported before recording starts.
     */
    @Override
    public void onBeforeRecord() {

    }

    @Override
    public void onCancelRecord() {
        // Answers with type "onFailed" and no data.
        CallbackUtil.onCallback("onFailed", null, mScreenRecordCallback);
    }

    @Override
    public void onEndRecord() {
        // Start and end both send type "onSuccess", so JavaScript tells them apart only by which
        // call's callback receives the event.
        CallbackUtil.onCallback("onSuccess", null, mScreenRecordCallback);
    }

    @Override
    public void onStartRecord() {
        // Reaches the startRecord caller unless a later stopRecord has already replaced the
        // callback.
        CallbackUtil.onCallback("onSuccess", null, mScreenRecordCallback);
    }
}
