/*
 * Holds one Wi-Fi network's ssid, capabilities and signal level, set once in the constructor and
 * read through getters.
 */
package com.mt.sn_iot.bean;

/** A Wi-Fi network for getWifiList. */
public class IotBean {

    private final String ssid;
    private final String capabilities;
    private final int level;

    public IotBean(String ssid, String capabilities, int level) {
        this.ssid = ssid;
        this.capabilities = capabilities;
        this.level = level;
    }

    public String getSsid() {
        return ssid;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public int getLevel() {
        return level;
    }
}
