/*
 * Acts as the page's JS callback and as the host for IotModule under Robolectric. Every invoke and
 * invokeAndKeepAlive lands in one queue, and next takes the oldest answer. Helpers call module
 * methods by name, fake Wi-Fi scan results and play the far end of Bluetooth links through
 * Robolectric shadows. The tests cover permissions, the Bluetooth name and switch, and answers
 * from roles never opened. They also follow the client from discovery to sending a network, and
 * the server as it joins networks and forgets the current one.
 */
package com.mt.sn_iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The host here and in the example: a page, its JS callback, the Wi-Fi scan, the far ends of links. */
@RunWith(RobolectricTestRunner.class)
public class IotModuleTest implements UniJSCallback {

    /**
     * Both callback methods feed this queue, so tests read answers in the order they were sent,
     * with no difference between one-shot and kept-alive calls.
     */
    final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * A bonded device with a fixed address; openPage names it Iot, the name that appears in device
     * lists.
     */
    final BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    Activity activity;
    WifiManager wifiManager;
    IotModule module;

    @Before
    public void openPage() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wifiManager = activity.getApplicationContext().getSystemService(WifiManager.class);
        module = new IotModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        shadowOf(paired).setName("Iot");
    }

    /**
     * Closes both roles after each test, clearing their static instances so the next test builds
     * new ones.
     */
    @After
    public void closePage() {
        module.closeIot(null, this);
        module.closeBluetoothServer(null, this);
    }

    @Override
    public void invoke(Object data) {
        answers.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        answers.add(data);
    }

    /**
     * Waits up to five seconds because some answers come from worker threads; on timeout poll
     * gives null, which serializes as the text null.
     */
    String next() throws InterruptedException {
        return JSON.toJSONString(answers.poll(5, TimeUnit.SECONDS));
    }

    /** Calls a JS method by name, as the page does, and returns its answer. */
    String call(String method, String options) throws Exception {
        // Every JS method takes a JSONObject and a UniJSCallback; a null options string parses to
        // a null object.
        IotModule.class.getMethod(method, JSONObject.class, UniJSCallback.class).invoke(module, JSONObject.parseObject(options), this);
        return next();
    }

    private Object code(String method, String options) throws Exception {
        // A null method reads the next queued answer instead of making a call; either way, only
        // the code field is returned.
        return JSON.parseObject(method == null ? next() : call(method, options)).get("code");
    }

    void grantPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Every result gets the same PSK capabilities and the default level 0, the level the client
     * test expects in the list.
     */
    void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.capabilities = "[WPA2-PSK-CCMP]";
            results.add(result);
        }
        shadowOf(wifiManager).setScanResults(results);
        module.getWifiList(null, this);
    }

    BluetoothSocket connectClient() {
        // Reaches the module's server socket by field name; deviceConnected makes the paired
        // device connect and returns the client's end.
        Object server = ReflectionHelpers.getField(module, "iotServerUtils");
        return shadowOf((BluetoothServerSocket) ReflectionHelpers.getField(server, "serverSocket")).deviceConnected(paired);
    }

    /** The far end of a link sends one line and returns the line that it receives. */
    static String talk(BluetoothSocket socket, String line) throws IOException {
        // Feeds the line into the socket's input as if the far end sent it, then blocks on its
        // output until the code under test writes a line back.
        shadowOf(socket).getInputStreamFeeder().write((line + "\n").getBytes());
        return new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink())).readLine();
    }

    /**
     * Without location permissions, both checks answer ERR, and a grant array with a -1 keeps ERR.
     * Two app-details settings screens, for this package, must have been started by then. After a
     * grant, both checks answer SUC.
     */
    @Test
    public void permissionsAndAppSettings() throws Exception {
        assertEquals("ERR", code("isAllPermissions", null));
        module.hasAllPermissions(null, this);
        String[] location = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        module.onRequestPermissionsResult(1, location, new int[]{0, -1});
        assertEquals("ERR", code(null, null));
        module.openAppSettings(null, this);
        for (int opened = 0; opened < 2; opened++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
            assertEquals("package:" + activity.getPackageName(), intent.getDataString());
        }
        grantPermissions();
        assertEquals("SUC", code("isAllPermissions", null));
        assertEquals("SUC", code("hasAllPermissions", null));
    }

    /**
     * Before any role is opened, bluetoothServerStatus answers false and each listed method
     * answers ERR rather than failing.
     */
    @Test
    public void closedRolesAnswer() throws Exception {
        assertEquals(false, code("bluetoothServerStatus", null));
        for (String method : "setHide disconnectCurrentWifi startService getIotList getWifiList closeLotConnect".split(" ")) {
            assertEquals("ERR", code(method, null));
        }
    }

    @Test
    public void bluetoothNameAndSwitch() throws Exception {
        grantPermissions();
        assertEquals(adapter.getName(), code("getIotName", null));
        module.openIotSwitch(null, this);
        assertEquals(true, code("isBluetoothEnabled", null));
        module.closeIotSwitch(null, this);
        assertEquals(false, code("isBluetoothEnabled", null));
    }

    /**
     * Shared client setup: permissions, one bonded device, then initIot must answer init and
     * startService SUC.
     */
    private void startService() throws Exception {
        grantPermissions();
        shadowOf(adapter).setBondedDevices(Set.of(paired));
        assertEquals("init", code("initIot", null));
        assertEquals("SUC", code("startService", null));
    }

    /**
     * The broadcast reaches the receiver only when the main looper runs, hence idle. The found
     * device has no name, so its entry carries only an address.
     */
    @Test
    public void startServiceListsPairedAndFoundDevices() throws Exception {
        startService();
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        String list = "{\"code\":[{\"address\":\"00:11:22:33:44:55\",\"name\":\"Iot\"},{\"address\":\"66:77:88:99:AA:BB\"}]}";
        assertEquals(list, next());
        assertEquals(list, call("getIotList", null));
    }

    /**
     * scan("A", "A", "", "Home") yields two networks, A and Home, so position 1 is Home. The sent
     * line carries pwd where the list had level. After closeIot, the same position is rejected
     * with the out-of-range message.
     */
    @Test
    public void clientConnectsAndSendsAWifiNetwork() throws Exception {
        startService();
        assertEquals("SUC", code("lotConnect", "{position:0}"));
        assertEquals(true, code("bluetoothStatus", null));
        scan("A", "A", "", "Home");
        String network = "{\"capabilities\":\"[WPA2-PSK-CCMP]\",\"level\":0,\"ssid\":\"";
        assertEquals("{\"code\":[" + network + "A\"}," + network + "Home\"}]}", next());
        module.connectWifi(JSONObject.parseObject("{position:1,pwd:'secret'}"), this);
        String answer = "{\"code\":\"SUC\",\"ssid\":\"Home\"}";
        String sent = talk(paired.createRfcommSocketToServiceRecord(IotUtils.IOT_UUID), answer);
        assertEquals(network.replace("level\":0,", "pwd\":\"secret\",") + "Home\"}", sent);
        assertEquals(answer, next());
        assertEquals("closeLotConnect", code("closeLotConnect", null));
        assertEquals(false, code("bluetoothStatus", null));
        assertEquals("closeIot", code("closeIot", null));
        assertEquals("索引不正确", code("connectWifi", "{position:1}"));
    }

    /**
     * Position 1 is past the single bonded device; with a network listed but no link connected,
     * connectWifi answers ERR.
     */
    @Test
    public void clientErrorsWithoutADeviceOrALink() throws Exception {
        startService();
        assertEquals("索引不正确", code("lotConnect", "{position:1}"));
        scan("Home");
        next();
        assertEquals("ERR", code("connectWifi", "{position:0}"));
    }

    private BluetoothSocket openBluetoothServer() throws Exception {
        grantPermissions();
        assertEquals("openBluetoothServer", code("openBluetoothServer", null));
        return connectClient();
    }

    /**
     * The line the server sends to the client must equal its answer to the page.
     */
    private String join(BluetoothSocket client, String capabilities) throws Exception {
        String answer = talk(client, "{\"ssid\":\"Home\",\"capabilities\":\"" + capabilities + "\",\"pwd\":\"secret\"}");
        assertEquals(answer, next());
        return answer;
    }

    /**
     * "[WPA2-PSK-CCMP]" is stored as an enabled PSK network with a quoted SSID and key, and
     * "[ESS]" is stored as an open network. Pointing the connection at the first network id lets
     * disconnectCurrentWifi remove it, leaving one.
     */
    @Test
    public void serverJoinsEachNetworkThatAClientSends() throws Exception {
        BluetoothSocket client = openBluetoothServer();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        assertEquals("{\"code\":\"SUC\",\"ssid\":\"Home\"}", join(client, "[WPA2-PSK-CCMP]"));
        join(client, "[ESS]");
        WifiConfiguration wpa = wifiManager.getConfiguredNetworks().get(0);
        WifiConfiguration open = wifiManager.getConfiguredNetworks().get(1);
        assertEquals("\"Home\"", wpa.SSID);
        assertEquals("\"secret\"", wpa.preSharedKey);
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(wpa.networkId));
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(true, code("bluetoothServerStatus", null));
        assertEquals("setHide", code("setHide", null));
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, adapter.getScanMode());
        WifiInfo current = wifiManager.getConnectionInfo();
        shadowOf(current).setNetworkId(wpa.networkId);
        shadowOf(wifiManager).setConnectionInfo(current);
        assertEquals("disconnectCurrentWifi", code("disconnectCurrentWifi", null));
        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        assertEquals("closeIotServer", code("closeBluetoothServer", null));
    }

    @Test
    public void refusedNetworkAnswersErr() throws Exception {
        // When addNetwork fails, the server still answers, with ERR and the ssid.
        shadowOf(wifiManager).setAddNetworkFailure();
        assertEquals("{\"code\":\"ERR\",\"ssid\":\"Home\"}", join(openBluetoothServer(), "[ESS]"));
    }
}
