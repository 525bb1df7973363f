package com.talrabex.uniplugin_amap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class CheckPermissionsActivity extends UniModule {
    /**
     * Held as a plain string and passed to the same request and check helpers as the Manifest
     * constants.
     */
    private static String BACKGROUND_LOCATION_PERMISSION = "android.permission.ACCESS_BACKGROUND_LOCATION";
    /**
     * Every runtime request in this class uses this one code, and onRequestPermissionsResult
     * handles only this code.
     */
    private static final int PERMISSON_REQUESTCODE = 0;
    private boolean needCheckGPS = false;
    private boolean needCheckLocation = false;

    private boolean needCheckBackLocation = false;
    private boolean needIgnoreBatteryOptimization = false;
    private boolean needCheckWakeLock = false;


    private PowerManager.WakeLock wakeLock = null;

    protected String[] needPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Set to false after any denial and never set back to true here. After that, onActivityResume
     * stops restarting the location chain for the life of this module.
     */
    private boolean isNeedCheck = true;
    /**
     * True while openLocationPermissions has stopped at an unmet step, so the chain picks up again
     * when the user comes back to the page.
     */
    private boolean checkGroup = false;

    private boolean wakeLockEnabled = false;
    private boolean IgnoreBatteryOptimizationsEnabled = false;
    private boolean gpsEnabled = false;
    private boolean locationEnabled = false;
    private boolean backLocationEnabled = false;
    private boolean permissionEnabled = false;
    private boolean wifiEnabled = false;


    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        releaseWakeLock();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // Returning from a settings page or a permission dialog resumes the activity. Re-running
        // here moves the chain on to the next step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkGroup && isNeedCheck) {
            openLocationPermissions();
        }
    }

    @Override
    public void onActivityStop() {
        super.onActivityStop();
    }

    /**
     * Strict order: the location service must be on, then coarse and fine location, then
     * background location. Each call handles only the first unmet step. Background location is
     * asked for only after foreground location is granted, as the platform expects.
     */
    private void openLocationPermissions() {
        gpsEnabled = checkGPS();
        if (!gpsEnabled) {
            showGpsDialog();
            checkGroup = true;
        } else {
            locationEnabled = checkLocation();
            if (!locationEnabled) {
                checkPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                checkGroup = true;
            } else {
                backLocationEnabled = checkBackLocation();
                if (!backLocationEnabled) {
                    checkPermissions(BACKGROUND_LOCATION_PERMISSION);
                    checkGroup = true;
                } else {
                    checkGroup = false;
                }
            }
        }

    }

    @JSMethod(uiThread = true)
    public void openLocationPermissionGroup(JSCallback callback) {
        JSONObject param = new JSONObject();
        // The user acts later and asynchronously, so the reply below carries no result. Call
        // checkPermission afterwards to learn the state.
        openLocationPermissions();
        param.put("code", 0);
        param.put("message", "打开定位权限组！");

        callback.invoke(param);
    }

    @JSMethod(uiThread = true)
    public void getPermission(JSONObject options, JSCallback callback) {

        JSONArray permissionsArray = null;
        if (options.containsKey("permissions")) {
            permissionsArray = options.getJSONArray("permissions");
        }

        JSONObject param = new JSONObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionsArray != null) {
                List<String> permissionList = new ArrayList<>();
                for (int i = 0; i < permissionsArray.size(); i++) {
                    permissionList.add(permissionsArray.getString(i));
                }
                // Permissions that are already granted are filtered out before the request.
                checkPermissions(permissionList.toArray(new String[permissionList.size()]));
            }

            param.put("code", 0);
            param.put("message", "已请求权限！");
        } else {
            param.put("code", 1);
            param.put("message", "未请求权限，Build.VERSION.SDK_INT < 23 || getApplicationInfo().targetSdkVersion < 23！");
        }

        callback.invoke(param);
    }

    @JSMethod(uiThread = true)
    public void openWIFI(JSCallback callback) {
        JSONObject param = new JSONObject();
        showWifiDialog();
        param.put("code", 0);
        param.put("message", "打开WIFI模块！");

        callback.invoke(param);
    }


    @JSMethod(uiThread = true)
    public void openGPS(JSCallback callback) {
        JSONObject param = new JSONObject();
        showGpsDialog();
        param.put("code", 0);
        param.put("message", "打开GPS！");

        callback.invoke(param);
    }

    @JSMethod(uiThread = true)
    public void openLocation(JSCallback callback) {
        JSONObject param = new JSONObject();
        checkPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        param.put("code", 0);
        param.put("message", "打开定位！");

        callback.invoke(param);
    }

    @JSMethod(uiThread = true)
    public void openBackLocation(JSCallback callback) {
        JSONObject param = new JSONObject();
        checkPermissions(BACKGROUND_LOCATION_PERMISSION);
        param.put("code", 0);
        param.put("message", "打开后台定位！");

        callback.invoke(param);
    }

    @JSMethod(uiThread = true)
    public void openWakeLock(JSCallback callback) {
        JSONObject param = new JSONObject();
        acquireWakeLock();
        param.put("code", 0);
        param.put("message", "打开后台唤醒！");

        callback.invoke(param);
    }

    @JSMethod(uiThread = true)
    public void closeWakeLock(JSCallback callback) {
        JSONObject param = new JSONObject();
        releaseWakeLock();
        param.put("code", 0);
        param.put("message", "关闭后台唤醒！");

        callback.invoke(param);
    }

    @JSMethod(uiThread = true)
    public void setBatteryOptimizations(JSCallback callback) {
        JSONObject param = new JSONObject();
        showBatteryOptimizationDialog();
        param.put("code", 0);
        param.put("message", "设置电池优化！");

        callback.invoke(param);
    }

    /**
     * Runs off the UI thread because it only reads state and shows no dialog. Each check is
     * opt-in: a missing key means false, and a result key appears only for checks that were asked
     * for.
     */
    @JSMethod(uiThread = false)
    public void checkPermission(JSONObject options, JSCallback callback) {
        boolean checkWifi = false;
        boolean checkGps = false;
        boolean checkLocation = false;
        boolean checkBackLocation = false;
        boolean checkWakeLock = false;
        boolean checkBattery = false;
        JSONArray permissionsArray = null;

        if (options.containsKey("checkWIFI")) {
            checkWifi = options.getBooleanValue("checkWIFI");
        }
        if (options.containsKey("checkGPS")) {
            checkGps = options.getBooleanValue("checkGPS");
        }
        if (options.containsKey("checkLocation")) {
            checkLocation = options.getBooleanValue("checkLocation");
        }
        if (options.containsKey("checkBackLocation")) {
            checkBackLocation = options.getBooleanValue("checkBackLocation");
        }
        if (options.containsKey("checkWakeLock")) {
            checkWakeLock = options.getBooleanValue("checkWakeLock");
        }
        if (options.containsKey("checkBattery")) {
            checkBattery = options.getBooleanValue("checkBattery");
        }
        if (options.containsKey("checkedPermissions")) {
            permissionsArray = options.getJSONArray("checkedPermissions");
        }

        JSONObject param = new JSONObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            param.put("code", 0);
            param.put("message", "权限已检查！");
            if (checkWifi) {
                wifiEnabled = checkWIFI();
                param.put("wifiEnabled", wifiEnabled);
            }
            if (checkGps) {
                gpsEnabled = checkGPS();
                param.put("gpsEnabled", gpsEnabled);
            }
            if (checkLocation) {
                locationEnabled = checkLocation();
                param.put("locationEnabled", locationEnabled);
            }
            if (checkBackLocation) {
                backLocationEnabled = checkBackLocation();
                param.put("backLocationEnabled", backLocationEnabled);
            }
            if (checkWakeLock) {
                wakeLockEnabled = checkWakeLock();
                param.put("wakeLockEnabled", wakeLockEnabled);
            }
            if (checkBattery) {
                IgnoreBatteryOptimizationsEnabled = checkIgnoringBatteryOptimization();
                param.put("IgnoreBatteryOptimizationsEnabled", IgnoreBatteryOptimizationsEnabled);
            }
            if (permissionsArray != null) {
                List<String> permissionList = new ArrayList<>();
                for (int i = 0; i < permissionsArray.size(); i++) {
                    permissionList.add(permissionsArray.getString(i));
                }
                String[] permissions = permissionList.toArray(new String[permissionList.size()]);

                List<String> deniedPermissionList = findDeniedPermissions(permissions);
                JSONObject permissionObject = new JSONObject();

                for (String permission : permissions) {
                    // A permission counts as enabled only when findDeniedPermissions leaves it
                    // out. Repeated names collapse into one key.
                    permissionObject.put(permission, !deniedPermissionList.contains(permission));
                }
                param.put("permissionEnabled", permissionObject);
            }
        } else {
            param.put("code", 1);
            param.put("message", "权限未检查，方法不支持 Build.VERSION.SDK_INT < 23 || getApplicationInfo().targetSdkVersion < 23！");
        }

        callback.invoke(param);
    }

    private Context getContext() {
        return mUniSDKInstance.getContext();
    }

    private ApplicationInfo getApplicationInfo() {
        return mUniSDKInstance.getContext().getApplicationInfo();
    }

    /**
     * Does nothing while a lock is already held.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PostLocationService");
            // Not reference-counted, so one release() frees it however often acquire() ran. It has
            // no timeout and stays held until closeWakeLock or onActivityDestroy.
            wakeLock.setReferenceCounted(false);
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * Clearing the field lets the next acquireWakeLock build a new lock. Repeated calls do
     * nothing.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * check后台唤醒锁持有情况
     */
    public boolean checkWakeLock() {
        // When no lock object exists, no lock is held.
        wakeLockEnabled = wakeLock != null && wakeLock.isHeld();
        return wakeLockEnabled;
    }


    /**
     * 是否忽略电池优化
     */
    private boolean checkIgnoringBatteryOptimization() {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // Below API 23 the stored value is returned, which is false unless set earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IgnoreBatteryOptimizationsEnabled = powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName());
        }
        return IgnoreBatteryOptimizationsEnabled;
    }

    /**
     * 显示电池优化的dialog
     */
    private void showBatteryOptimizationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("提示");
        builder.setMessage("若您希望app后台保活，请忽略电池优化（即电池优化设置为未优化），部分设备需设置省电策略为【无限制】。");
        builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startBatteryOptimizationSettings();
            }
        });
        // With no cancel, back or outside taps cannot close the dialog; only its button does.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 启动 电池优化页面
     */
    private void startBatteryOptimizationSettings() {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        // Some builds have no screen for this intent. Without this guard, startActivity would
        // throw ActivityNotFoundException.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        }
    }

    /**
     * GPS开启状态检查
     */
    private boolean checkGPS() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gpsEnabled;
    }

    private void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("提示");
        // This dialog has only a positive button, so leaving it always opens the location
        // settings.
        builder.setMessage("您还没有开启位置服务，无法获取位置信息，请开启位置服务");
        builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startGpsSettings();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 启动 GPS系统页面
     */
    private void startGpsSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        getContext().startActivity(intent);
    }

    /**
     * 定位权限检查
     */
    private boolean checkLocation() {
        // Both coarse and fine must pass. One denied permission makes the result false.
        List<String> deniedPermissionList = findDeniedPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        locationEnabled = !(deniedPermissionList.size() > 0);
        return locationEnabled;
    }


    /**
     * 后台定位权限检查
     */
    private boolean checkBackLocation() {
        List<String> deniedPermissionList = findDeniedPermissions(new String[]{BACKGROUND_LOCATION_PERMISSION});
        backLocationEnabled = !(deniedPermissionList.size() > 0);
        return backLocationEnabled;
    }


    /**
     * 具体权限检查
     */
    private boolean checkPermission(String[] permissions) {
        List<String> deniedPermissionList = findDeniedPermissions(permissions);
        permissionEnabled = !(deniedPermissionList.size() > 0);
        return permissionEnabled;
    }

    /**
     * 具体权限申请
     */
    private void checkPermissions(String... permissions) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> needRequestPermissionList = findDeniedPermissions(permissions);
                if (null != needRequestPermissionList
                        && needRequestPermissionList.size() > 0) {
                    String[] array = needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]);
                    ActivityCompat.requestPermissions((Activity) getContext(), array, PERMISSON_REQUESTCODE);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取权限集中需要申请权限的列表
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                for (String perm : permissions) {
                    // Before Android 10 there is no background permission: fine location covers it.
                    String checked = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && BACKGROUND_LOCATION_PERMISSION.equals(perm)
                            ? Manifest.permission.ACCESS_FINE_LOCATION : perm;
                    boolean checkSelfPermission = getContext().checkSelfPermission(checked) == PackageManager.PERMISSION_GRANTED;
                    boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), checked);
                    if (!checkSelfPermission || shouldShowRequestPermissionRationale) {
                        needRequestPermissionList.add(perm);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return needRequestPermissionList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSON_REQUESTCODE) {
            // An empty grantResults, which the platform delivers when a request is interrupted,
            // passes as fully granted here.
            if (!verifyPermissions(grantResults)) {
                showMissingPermissionDialog();
                // Stops the resume-driven re-prompting so a denial does not loop the user through
                // dialogs.
                isNeedCheck = false;
            }
        }
    }

    private boolean verifyPermissions(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 显示提示信息
     */
    private void showMissingPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("提示");
        builder.setMessage("当前应用缺少必要权限。\n\n请点击\"设置\"-\"权限\"-打开所需权限。");
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startAppSettings();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 启动应用的设置
     */
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        getContext().startActivity(intent);
    }


    /**
     * WIFI开启状态检查
     */
    private boolean checkWIFI() {
        // Taken from the application context. A null manager is reported as Wi-Fi off.
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * 启动 Wi_FI系统页面
     */
    private void startWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        getContext().startActivity(intent);
    }

    private void showWifiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("提示");
        builder.setMessage("开启WIFI模块会提升定位的准确性");
        // Closes the dialog without any further action.
        builder.setNegativeButton("不了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startWifiSettings();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
}
