/*
 * Runs the receiving side of a Wi-Fi hand-off. A single instance, created on first use, makes the
 * adapter discoverable, opens an RFCOMM server socket under IotUtils.IOT_UUID and starts a
 * background thread that accepts one client at a time. Each line the client sends is parsed as a
 * JSON network and joined through WifiManager. The result is sent both to the client and to the
 * page callback, as code SUC or ERR plus the ssid. The accept thread and the page-facing methods
 * share the socket field, so bluetoothStatus reports on whichever client is current.
 */
package com.mt.sn_iot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.BufferedReader;
import java.io.IOException;

/** Server role: the device joins each Wi-Fi network that a client sends over Bluetooth. */
public class IotServerUtils {

    /**
     * Kept until closeIotServer; while it exists, getInstance returns it and ignores the context
     * and callback of later calls.
     */
    private static IotServerUtils instance;

    private final UniJSCallback callback;
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private final WifiManager wifiManager;
    private BluetoothServerSocket serverSocket;
    private BluetoothSocket socket;

    /**
     * Reports to the callback once: code openBluetoothServer when the listener opens and the
     * accept thread starts, or ERR when listening throws IOException.
     */
    private IotServerUtils(Context context, UniJSCallback callback) {
        this.callback = callback;
        wifiManager = context.getApplicationContext().getSystemService(WifiManager.class);
        // Made discoverable before listening so a scanning client can find this device; if the
        // reflective call fails, it is only logged.
        setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        JSONObject jsonObject = new JSONObject().fluentPut("code", "openBluetoothServer");
        try {
            serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord("IotServer", IotUtils.IOT_UUID);
            new Thread(this::acceptClients).start();
        } catch (IOException e) {
            jsonObject.put("code", "ERR");
        }
        callback.invokeAndKeepAlive(jsonObject);
    }

    /**
     * Synchronized so two concurrent first calls cannot each build a server and open two
     * listeners.
     */
    public static synchronized IotServerUtils getInstance(Context context, UniJSCallback callback) {
        if (instance == null) {
            instance = new IotServerUtils(context, callback);
        }
        return instance;
    }

    // One client at a time, read until it goes.
    private void acceptClients() {
        // Ends only when accept throws, which happens once closeIotServer closes serverSocket.
        while (true) {
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            try {
                BufferedReader reader = IotUtils.reader(socket);
                String line;
                // readLine returns null when the client closes its end; the loop then closes this
                // socket and goes back to accept the next client.
                while ((line = reader.readLine()) != null) {
                    JSONObject network = JSONObject.parseObject(line);
                    // The same object goes to the client first and then to the page, e.g.
                    // {"code":"SUC","ssid":"Home"}.
                    JSONObject jsonObject = new JSONObject().fluentPut("code", joinWifi(network) ? "SUC" : "ERR")
                            .fluentPut("ssid", network.getString("ssid"));
                    IotUtils.sendLine(socket, jsonObject);
                    callback.invokeAndKeepAlive(jsonObject);
                }
            } catch (IOException ignored) {
            }
            IotUtils.close(socket);
        }
    }

    /**
     * Wraps ssid and pwd in double quotes, as WifiConfiguration expects for text values.
     * "[WPA2-PSK-CCMP]" contains PSK and sets the pre-shared key. "[ESS]" has neither PSK nor WEP,
     * so key management is NONE with no key. Returns false when addNetwork answers -1 or
     * enableNetwork fails.
     */
    private boolean joinWifi(JSONObject network) {
        String capabilities = network.getString("capabilities");
        String pwd = "\"" + network.getString("pwd") + "\"";
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + network.getString("ssid") + "\"";
        if (capabilities.contains("PSK")) {
            config.preSharedKey = pwd;
        } else {
            if (capabilities.contains("WEP")) {
                config.wepKeys[0] = pwd;
            }
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = wifiManager.addNetwork(config);
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    public void bluetoothStatus(UniJSCallback cb) {
        IotUtils.answer(cb, socket != null && socket.isConnected());
    }

    public void setHide() {
        setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
    }

    // BluetoothAdapter.setScanMode(int) is hidden API.
    private void setScanMode(int mode) {
        try {
            // Any ReflectiveOperationException, including a missing method, leaves the mode as it
            // was.
            BluetoothAdapter.class.getMethod("setScanMode", int.class).invoke(bluetoothAdapter, mode);
        } catch (ReflectiveOperationException e) {
            Log.e("IotServerUtils", "setScanMode", e);
        }
    }

    /**
     * getNetworkId is -1 when no network is connected, and then nothing is disconnected or
     * removed.
     */
    public void disconnectAndForgetCurrentWifi() {
        int networkId = wifiManager.getConnectionInfo().getNetworkId();
        if (networkId != -1) {
            wifiManager.disconnect();
            wifiManager.removeNetwork(networkId);
        }
    }

    public void closeIotServer() {
        IotUtils.close(socket);
        IotUtils.close(serverSocket);
        // Cleared so the next getInstance opens a new listener rather than returning this closed
        // one.
        instance = null;
    }
}
