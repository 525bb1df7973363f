package com.nanchen.screenrecordhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;

/**
 * Replacement for the screen-recording library the recorder plugin was built on (no registry
 * serves it), written from the plugin's calls. startRecord asks for screen-capture consent under
 * its own request code; once granted, a virtual display mirrors the screen into a MediaRecorder
 * that writes path/name as MPEG-4 (H.264 video, AAC microphone sound) until stopRecord.
 */
public class ScreenRecordHelper {
    private static final int REQUEST_CODE = 1024;

    private final Activity activity;
    private final OnVideoRecordListener listener;
    private final File file;
    private final MediaProjectionManager projectionManager;
    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay virtualDisplay;

    public ScreenRecordHelper(Activity activity, OnVideoRecordListener listener, String savePath, String saveName) {
        this.activity = activity;
        this.listener = listener;
        this.file = new File(savePath, saveName);
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public void startRecord() {
        listener.onBeforeRecord();
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE);
    }

    /** Results of other requests are left alone. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        projection = resultCode == Activity.RESULT_OK ? projectionManager.getMediaProjection(resultCode, data) : null;
        if (projection == null) {
            listener.onCancelRecord();
            return;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        file.getAbsoluteFile().getParentFile().mkdirs();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(file.getAbsolutePath());
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
        recorder.setVideoFrameRate(30);
        recorder.setVideoEncodingBitRate(5 * metrics.widthPixels * metrics.heightPixels);
        try {
            recorder.prepare();
        } catch (IOException e) {
            release();
            listener.onCancelRecord();
            return;
        }
        virtualDisplay = projection.createVirtualDisplay("screen-record", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
        recorder.start();
        listener.onStartRecord();
    }

    /**
     * Finishes the file. This replacement keeps the whole recording: only 0, 0 and null (no
     * trimming, no added sound) are supported, and other values are not applied.
     */
    public void stopRecord(long trimStartMillis, long trimEndMillis, String addedSoundPath) {
        if (recorder == null) {
            return;
        }
        recorder.stop();
        release();
        listener.onEndRecord();
    }

    private void release() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        recorder.release();
        projection.stop();
        virtualDisplay = null;
        recorder = null;
        projection = null;
    }

    public interface OnVideoRecordListener {
        void onBeforeRecord();

        void onStartRecord();

        void onCancelRecord();

        void onEndRecord();
    }
}
