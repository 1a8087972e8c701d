/*
 * Keeps one shared instance that finds nearby Bluetooth devices, opens a serial RFCOMM link to one
 * of them and sends it the Wi-Fi network to join. startService lists the bonded devices and starts
 * discovery; a receiver registered at construction appends each newly found device and pushes the
 * whole list to the JS callback. lotConnect opens the socket to a device chosen by its index in
 * that list. connectWifi then writes one JSON line over that socket and hands the device's
 * one-line JSON reply back. closeIot undoes the setup so that the next getInstance builds a fresh
 * instance.
 */
package com.mt.sn_iot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Client role: finds the device over Bluetooth and sends it a Wi-Fi network, one JSON object a line. */
public class IotUtils {

    /** The serial-port UUID of the RFCOMM link. */
    public static final UUID IOT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface IotCallback {
        void openResult(List<ScanResult> mResultList);
    }

    /**
     * Created by the first getInstance and cleared only by closeIot.
     */
    private static IotUtils instance;

    private final Context context;
    private final UniJSCallback callback;
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Holds bonded devices first, then discovered ones in order of arrival; lotConnect positions
     * index into this order, and startService rebuilds it.
     */
    private final List<BluetoothDevice> deviceList = new ArrayList<>();
    /**
     * Replaced by every lotConnect and read by connectWifi, bluetoothStatus and the close methods.
     */
    private BluetoothSocket socket;

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Skips repeated broadcasts for the same device and devices already seeded from the
            // bonded set.
            if (!deviceList.contains(device)) {
                deviceList.add(device);
                if (callback != null) {
                    // Keeps the JS callback alive so it can be called again for every later
                    // device.
                    callback.invokeAndKeepAlive(deviceListJson());
                }
            }
        }
    };

    private IotUtils(Context context, UniJSCallback callback) {
        this.context = context;
        this.callback = callback;
        // This registration lasts until closeIot unregisters it.
        ContextCompat.registerReceiver(context, foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND),
                ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Only the first call's context and callback are kept; later arguments are ignored until
     * closeIot clears the instance.
     */
    public static synchronized IotUtils getInstance(Context context, UniJSCallback callback) {
        if (instance == null) {
            instance = new IotUtils(context, callback);
        }
        return instance;
    }

    public void startService(UniJSCallback cb) {
        deviceList.clear();
        // With two bonded devices, the first discovered device lands at position 2.
        deviceList.addAll(bluetoothAdapter.getBondedDevices());
        // Reports only whether discovery started; the devices themselves arrive through
        // foundReceiver.
        answer(cb, bluetoothAdapter.startDiscovery() ? "SUC" : "ERR");
    }

    public void getIotList(UniJSCallback cb) {
        cb.invoke(deviceListJson());
    }

    private JSONObject deviceListJson() {
        JSONArray devices = new JSONArray();
        for (BluetoothDevice device : deviceList) {
            devices.add(new JSONObject().fluentPut("name", device.getName()).fluentPut("address", device.getAddress()));
        }
        return new JSONObject().fluentPut("code", devices);
    }

    public void lotConnect(int position, UniJSCallback cb) {
        if (position < 0 || position >= deviceList.size()) {
            // Sends an error text instead of "SUC" or "ERR" when the index is outside the current
            // list.
            answer(cb, "索引不正确");
            return;
        }
        BluetoothDevice device = deviceList.get(position);
        new Thread(() -> {
            // Discovery is stopped before connecting, as Android advises, because it slows
            // connections.
            bluetoothAdapter.cancelDiscovery();
            // Closes any earlier link, so at most one socket is held.
            close(socket);
            try {
                socket = device.createRfcommSocketToServiceRecord(IOT_UUID);
                socket.connect();
                answer(cb, "SUC");
            } catch (IOException e) {
                answer(cb, "ERR");
            }
        }).start();
    }

    public void bluetoothStatus(UniJSCallback cb) {
        // The answer is a boolean rather than a status string.
        answer(cb, socket != null && socket.isConnected());
    }

    public void closeLotConnect(UniJSCallback cb) {
        close(socket);
        answer(cb, "closeLotConnect");
    }

    public void scanWifi(IotCallback callback) {
        WifiManager wifiManager = context.getApplicationContext().getSystemService(WifiManager.class);
        // getScanResults returns the latest results the system holds, which may come from an
        // earlier scan.
        wifiManager.startScan();
        callback.openResult(wifiManager.getScanResults());
    }

    public void connectWifi(ScanResult result, String pwd, UniJSCallback cb) {
        // Requires a link opened by a successful lotConnect.
        if (socket == null || !socket.isConnected()) {
            answer(cb, "ERR");
            return;
        }
        new Thread(() -> {
            JSONObject network = new JSONObject().fluentPut("ssid", result.SSID)
                    .fluentPut("capabilities", result.capabilities).fluentPut("pwd", pwd);
            try {
                sendLine(socket, network);
                String line = reader(socket).readLine();
                if (line == null) {
                    // A null line means the stream ended; the catch below turns it into "ERR".
                    throw new IOException("the device closed the link");
                }
                cb.invoke(JSONObject.parseObject(line));
            } catch (IOException e) {
                answer(cb, "ERR");
            }
        }).start();
    }

    public void closeIot() {
        bluetoothAdapter.cancelDiscovery();
        context.unregisterReceiver(foundReceiver);
        close(socket);
        // Lets the next getInstance build a fresh instance, which registers the receiver again.
        instance = null;
    }

    static void answer(UniJSCallback cb, Object code) {
        cb.invoke(new JSONObject().fluentPut("code", code));
    }

    static BufferedReader reader(BluetoothSocket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    static void sendLine(BluetoothSocket socket, JSONObject message) throws IOException {
        // The trailing newline ends the message, so the device can read it as one line.
        socket.getOutputStream().write((message.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    /**
     * Accepts null and ignores close errors, so callers can close a socket that was never opened.
     */
    static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
