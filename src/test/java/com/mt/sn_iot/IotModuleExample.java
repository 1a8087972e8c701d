/*
 * Walks the whole module in one run, as a page would, printing each answer. It covers permissions
 * and the Bluetooth switch, then the client role from discovery to sending a network, then the
 * server role from opening to closing. IotModuleTest acts as host: it queues every callback and
 * plays the far end of each Bluetooth link. Each printed answer is the next item the host
 * received.
 */
package com.mt.sn_iot;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/** Calls the module as a page does and prints each answer (see README). */
@RunWith(RobolectricTestRunner.class)
public class IotModuleExample {

    private final IotModuleTest host = new IotModuleTest();

    private void print(String method, String answer) {
        System.out.println(method + " -> " + answer);
    }

    private void call(String methods, String options) throws Exception {
        for (String method : methods.split(" ")) {
            print(method, host.call(method, options));
        }
    }

    @Test
    public void run() throws Exception {
        host.openPage();
        call("isAllPermissions", null);
        host.module.hasAllPermissions(null, host);
        host.grantPermissions();
        // new int[2] is all zeros, which Android reads as PERMISSION_GRANTED for both requested
        // permissions.
        host.module.onRequestPermissionsResult(1, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions, new int[2]);
        print("hasAllPermissions", host.next());
        host.module.openIotSwitch(null, host);
        shadowOf(host.adapter).setBondedDevices(Set.of(host.paired));
        // Position 0 is the bonded device set just above, the first entry startService lists.
        call("isBluetoothEnabled getIotName initIot startService getIotList lotConnect", "{position:0}");
        // Repeated and empty SSIDs are left out of the list getWifiList answers, so position 0
        // below is Home.
        host.scan("Home", "Home", "", "Office");
        print("getWifiList", host.next());
        host.module.connectWifi(com.alibaba.fastjson.JSONObject.parseObject("{position:0,pwd:'secret'}"), host);
        // The paired device's socket is the far end of the link that lotConnect opened; it replies
        // as the server would and prints the line it received.
        print("the device receives", host.talk(host.paired.createRfcommSocketToServiceRecord(IotUtils.IOT_UUID), "{\"code\":\"SUC\",\"ssid\":\"Home\"}"));
        print("connectWifi", host.next());
        call("closeIot openBluetoothServer", null);
        print("the client receives", host.talk(host.connectClient(), "{\"ssid\":\"Home\",\"capabilities\":\"[WPA2-PSK-CCMP]\",\"pwd\":\"secret\"}"));
        print("the page receives", host.next());
        call("bluetoothServerStatus setHide disconnectCurrentWifi closeBluetoothServer", null);
    }
}
