/*
 * Exposes Wi-Fi and Bluetooth IoT operations to uni-app JavaScript. Client work goes to an
 * IotUtils instance, and server or open-Wi-Fi work goes to an IotServerUtils instance. Most JS
 * methods first check location permissions and fire a request under code 1 without waiting for it.
 * The answer arrives in onRequestPermissionsResult, which replies through a stored permsCallback.
 * initIot creates the client helper used by the scan, connect and status methods, and getWifiList
 * fills mWifiList so that connectWifi can pick a network by index. openBluetoothServer creates the
 * server helper used by setHide, disconnectCurrentWifi and closeBluetoothServer.
 */
package com.mt.sn_iot;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.mt.sn_iot.bean.IotBean;
import com.mt.sn_iot.utils.IotSwitchUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IotModule extends UniModule {

    private IotUtils iotUtils;//如果作为客户端
    private IotServerUtils iotServerUtils;//如果作为服务端（实现开放wifi功能）

    /**
     * Holds the deduplicated scan results in the same order as iotBeanList, so a position the JS
     * side picks from the returned bean array selects the matching ScanResult in connectWifi.
     */
    private List<ScanResult> mWifiList;
    private List<IotBean> iotBeanList;

    /**
     * Set when any permission in a result is denied, so app settings open once after the loop, and
     * then reset.
     */
    private boolean permissionsFlag = false;
    /**
     * Coarse and fine location are requested together under request code 1.
     */
    private String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Returns false at the first permission not granted, and true only when every entry in perms
     * is granted.
     */
    private boolean hasAllPermissions() {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds the JS callback from the JS-exposed hasAllPermissions while its request is pending;
     * onRequestPermissionsResult answers it and clears it. Other methods request permissions
     * without setting it.
     */
    private UniJSCallback permsCallback;

    @UniJSMethod
    public void hasAllPermissions(JSONObject options, UniJSCallback callback) {
        // When everything is already granted, SUC is answered at once; otherwise the answer waits
        // for the permission result.
        if (!hasAllPermissions()) {
            // Request code 1 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
            permsCallback = callback;
        } else {
            IotUtils.answer(callback, "SUC");
        }

    }

    @UniJSMethod
    public void getIotName(JSONObject options, UniJSCallback callback) {
        // The request is not awaited, so the name is returned whether or not it is granted.
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", IotSwitchUtil.getIotName());
        callback.invoke(jsonObject);
    }


    @UniJSMethod
    public void isAllPermissions(JSONObject options, UniJSCallback callback) {

        // Only reports the current state and never triggers a permission request.
        if (hasAllPermissions()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code","SUC");
            callback.invoke(jsonObject);
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code","ERR");
            callback.invoke(jsonObject);
        }

    }

    @UniJSMethod
    public void openAppSettings(JSONObject options, UniJSCallback callback) {
        openAppSettings();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package-scheme URI opens this app's own details page, where the user can grant
        // permissions by hand.
        intent.setData(Uri.fromParts("package", mUniSDKInstance.getContext().getPackageName(), null));
        mUniSDKInstance.getContext().startActivity(intent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) { // 与请求权限时使用的请求码一致
            // 遍历请求的权限列表
            for (int i = 0; i < permissions.length; i++) {
                // grantResults is read by the same index as permissions, one result per requested
                // permission.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code","SUC");
                    // SUC is sent only when the last permission is granted, so the JS side gets at
                    // most one answer. With both granted, only index 1 sends SUC. With coarse
                    // denied and fine granted, index 0 sends ERR and nulls the callback, and index
                    // 1 then finds it null and sends nothing.
                    if (permsCallback != null && i == permissions.length - 1) {
                        permsCallback.invoke(jsonObject);
                    }
                    // 权限被授予
                    Log.d("Permission", "Permission granted for: " + permissions[i]);
                } else {

                    permissionsFlag = true;
                    // 权限被拒绝
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code","ERR");
                    if (permsCallback != null) {
                        permsCallback.invoke(jsonObject);
                        // Cleared so that a grant later in the same loop cannot send a second
                        // answer.
                        permsCallback = null;
                    }
                    Log.d("Permission", "Permission denied for: " + permissions[i]);
                }
            }
            // Also cleared when nothing was sent, for example when permissions is empty, so the
            // loop never runs and the callback is dropped without an answer.
            permsCallback = null;
            // Any denial sends the user to the app settings page.
            if (permissionsFlag){
                openAppSettings();
                permissionsFlag = false;
            }
        }
    }

    @UniJSMethod
    public void openBluetoothServer(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        // Replaces any earlier server helper and hands it this call's callback.
        iotServerUtils = IotServerUtils.getInstance(mUniSDKInstance.getContext(), callback);
    }

    @UniJSMethod
    public void bluetoothServerStatus(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        // Reports false when no server has been opened, or after closeBluetoothServer.
        if (iotServerUtils == null) {
            IotUtils.answer(callback, false);
            return;
        }
        iotServerUtils.bluetoothStatus(callback);
    }

    @UniJSMethod
    public void setHide(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        JSONObject jsonObject = new JSONObject();
        // The JS side is answered before setHide runs; it receives ERR when no server exists.
        jsonObject.put("code", iotServerUtils == null ? "ERR" : "setHide");
        callback.invoke(jsonObject);
        if (iotServerUtils != null) {
            iotServerUtils.setHide();
        }
    }

    @UniJSMethod
    public void disconnectCurrentWifi(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", iotServerUtils == null ? "ERR" : "disconnectCurrentWifi");
        callback.invoke(jsonObject);
        if (iotServerUtils != null) {
            iotServerUtils.disconnectAndForgetCurrentWifi();
        }
    }


    @UniJSMethod
    public void closeBluetoothServer(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        // When no server exists, no answer is sent.
        if (iotServerUtils != null) {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "closeIotServer");
            callback.invoke(jsonObject);

            iotServerUtils.closeIotServer();
            // Nulled so that later status calls report false and setHide and disconnectCurrentWifi
            // answer ERR.
            iotServerUtils = null;
        }
    }

    @UniJSMethod
    public void initIot(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        // invokeAndKeepAlive keeps the callback usable after this first "init" reply, so the same
        // callback can be invoked again later.
        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "init");
            callback.invokeAndKeepAlive(jsonObject);
        }
        iotUtils = IotUtils.getInstance(mUniSDKInstance.getContext(), callback);
    }

    @UniJSMethod
    public void closeLotConnect(JSONObject options, UniJSCallback callback) {
        // Answers ERR when initIot has not run or closeIot has already run.
        if (iotUtils == null) {
            IotUtils.answer(callback, "ERR");
            return;
        }
        iotUtils.closeLotConnect(callback);
    }

    @UniJSMethod
    public void startService(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        if (iotUtils == null) {
            IotUtils.answer(callback, "ERR");
            return;
        }
        iotUtils.startService(callback);

    }

    @UniJSMethod
    public void bluetoothStatus(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        iotUtils.bluetoothStatus(callback);
    }

    @UniJSMethod
    public void isBluetoothEnabled(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", IotSwitchUtil.isBluetoothEnabled());
        callback.invoke(jsonObject);
    }

    @UniJSMethod
    public void openIotSwitch(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        IotSwitchUtil.openIotSwitch();
    }

    @UniJSMethod
    public void closeIotSwitch(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        IotSwitchUtil.closeIotSwitch();
    }

    @UniJSMethod
    public void getIotList(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        if (iotUtils == null) {
            IotUtils.answer(callback, "ERR");
            return;
        }
        iotUtils.getIotList(callback);
    }


    @UniJSMethod
    public void lotConnect(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        // fastjson's getIntValue yields 0 when the key is absent, so a missing position selects
        // the first entry.
        int position = options.getIntValue("position");
        iotUtils.lotConnect(position, callback);
    }

    //查找wifi热点，然后连接
    @UniJSMethod
    public void getWifiList(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        // Both lists are replaced before the null check, so even an ERR reply discards the indexes
        // from an earlier scan.
        mWifiList = new ArrayList<>();
        iotBeanList = new ArrayList<>();
        if (iotUtils == null) {
            IotUtils.answer(callback, "ERR");
            return;
        }
        iotUtils.scanWifi(new IotUtils.IotCallback() {
            @Override
            public void openResult(List<ScanResult> mResultList) {
                Set<String> uniqueSSIDs = new HashSet<>();

                for (ScanResult result : mResultList) {
                    // Drops entries with an empty SSID and keeps only the first result for each
                    // SSID. For example, results A, A, B produce two entries, A and B, in that
                    // order.
                    if (!result.SSID.isEmpty() && !uniqueSSIDs.contains(result.SSID)) {
                        uniqueSSIDs.add(result.SSID);
                        // 添加 result 到 mWifiList
                        mWifiList.add(result);
                        iotBeanList.add(new IotBean(result.SSID, result.capabilities, result.level));
                    }
                }

                // The bean array sent as code mirrors mWifiList index for index.
                IotBean[] mWifiListBeanArray = iotBeanList.toArray(new IotBean[0]);
                Log.e("mWifiList", Arrays.toString(mWifiListBeanArray));
                JSONObject jsonObject = new JSONObject();
// 将 iotBeanList 数组作为 code 参数返回
                jsonObject.put("code", mWifiListBeanArray);
                callback.invoke(jsonObject);
            }
        });
    }

    // 根据点击连接
    @UniJSMethod
    public void connectWifi(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        int position = options.getIntValue("position");
        String pwd = options.getString("pwd");
        // Positions are checked against the last scan. With two entries, position 2 or -1 is
        // rejected with an error text instead of reaching IotUtils.
        if (mWifiList == null || position < 0 || position >= mWifiList.size()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "索引不正确");
            callback.invoke(jsonObject);
            return;
        }
        // pwd is null when the options carry no pwd key.
        iotUtils.connectWifi(mWifiList.get(position), pwd, callback);
    }

    // 关闭iot
    @UniJSMethod
    public void closeIot(JSONObject options, UniJSCallback callback) {
        if (!hasAllPermissions()) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), perms, 1);
        }
        // When no client helper exists, no answer is sent.
        if (iotUtils != null) {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "closeIot");
            callback.invoke(jsonObject);

            iotUtils.closeIot();
            iotUtils = null;
            // Emptying the scan lists makes connectWifi reject every position until getWifiList
            // runs again.
            if (iotBeanList != null) {
                iotBeanList.clear();
            }
            if (mWifiList != null) {
                mWifiList.clear();
            }
        }
    }

    /**
     * The activity lifecycle hooks only delegate to the base module; neither helper is closed
     * here.
     */
    @Override
    public void onActivityStop() {
        super.onActivityStop();

    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();


    }
}
