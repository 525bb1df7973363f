/*
 * Asks the user for the runtime permissions that recording needs and reports the outcome to a
 * single listener. requestPermissions checks four permissions and prompts only for those not yet
 * granted. When all are granted, or the activity is null, it answers true with an empty message at
 * once. Otherwise the lazily created singleton holds the listener until the host forwards the
 * result to onRequestPermissionsResult, which answers false with a message at the first denial, or
 * true when nothing was denied. Only one listener is held, so a second request made before the
 * first is answered replaces it.
 */
package com.velrotor.screenrecorder.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * Tags the prompt so that onRequestPermissionsResult can pick out its own results.
     */
    private static final int PERMISSION_REQ_ID = 39;
    private static PermissionUtil instance;

    /**
     * Set only when a prompt is actually shown, and cleared once that prompt has been answered.
     */
    private OnPermissionListener mPermissionListener;

    private PermissionUtil(){}

    /**
     * The instance is created on first use.
     */
    public static PermissionUtil getInstance(){
        if (null == instance){
            synchronized (PermissionUtil.class){
                if (null == instance){
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    public void requestPermissions(Activity activity,
                                   OnPermissionListener permissionListener){

        if (null != activity){
            List<String> permissionList = new ArrayList<>();

            // Each of the four checks adds its permission only when it is not yet granted, so a
            // fully granted set leads straight to the true answer below.
            if (ActivityCompat.checkSelfPermission(activity,
                    android.Manifest.permission.MODIFY_AUDIO_SETTINGS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
            }
            if (ActivityCompat.checkSelfPermission(activity,
                    android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(android.Manifest.permission.RECORD_AUDIO);
            }
            if (ActivityCompat.checkSelfPermission(activity,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ACCESS_NOTIFICATION_POLICY)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(android.Manifest.permission.ACCESS_NOTIFICATION_POLICY);
            }

            if (permissionList.size() > 0) {
                mPermissionListener = permissionListener;
                // Returns without answering; the answer comes later from
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity,
                        permissionList.toArray(new String[0]), PERMISSION_REQ_ID);
                return;
            }
        }

        if (null != permissionListener){
            permissionListener.onCompleted(true, "");
        }
    }

    /**
     * VelrotorScreenRecorderModule hands the host activity's results here, and only
     * PERMISSION_REQ_ID is handled. An empty grantResults array, as when the prompt is
     * interrupted, triggers no callback at all. The listener is dropped once it has answered.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode == PERMISSION_REQ_ID && grantResults != null
                && grantResults.length > 0) {
            boolean result = true;
            // Stops at the first denied entry. Example: permissions [RECORD_AUDIO,
            // WRITE_EXTERNAL_STORAGE] with results [GRANTED, DENIED] answer false with the
            // storage-write message, and nothing more is reported.
            for (int index = 0; index < grantResults.length; index++){
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    continue;
                } else {
                    result = false;
                    if (null != mPermissionListener){
                        mPermissionListener.onCompleted(false,
                                getPermissionMsg(permissions[index]));
                    }
                    break;
                }
            }
            // The true answer goes out only when the loop found no denial, so the listener hears
            // exactly one answer.
            if (result && null != mPermissionListener){
                mPermissionListener.onCompleted(true, "");
            }
            mPermissionListener = null;
        }
    }

    /**
     * Returns an empty string for any permission without a text, including MODIFY_AUDIO_SETTINGS
     * and ACCESS_NOTIFICATION_POLICY, which are requested above.
     */
    private String getPermissionMsg(String permission){

        String result = "";
        if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")){
            result = "存储卡写权限被禁止啦！";
        } else if (permission.equals("android.permission.CAMERA")){
            result = "相机权限被禁止啦！";
        } else if (permission.equals("android.permission.RECORD_AUDIO")){
            result = "麦克风权限被禁止啦！";
        } else if (permission.equals("android.permission.READ_EXTERNAL_STORAGE")){
            result = "存储卡读权限被禁止啦！";
        } else if (permission.equals("android.permission.ACCESS_FINE_LOCATION")){
            result = "定位权限被禁止啦！";
        } else if (permission.equals("android.permission.ACCESS_COARSE_LOCATION")){
            result = "定位权限被禁止啦！";
        } else if (permission.equals("android.permission.BLUETOOTH")){
            result = "蓝牙权限被禁止啦！";
        }
        return result;
    }

    /**
     * result is true when everything is granted, and msg is then empty; otherwise msg describes
     * the first denied permission.
     */
    public interface OnPermissionListener{
        void onCompleted(boolean result, String msg);
    }
}
