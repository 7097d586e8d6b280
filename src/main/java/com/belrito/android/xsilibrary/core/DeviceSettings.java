/*
 * Holds one device's name, level, type, line port, type URL, endpoint type, and login user name
 * and password, all as strings that start null. Each setter stores its argument unchanged, with no
 * checks.
 */
package com.belrito.android.xsilibrary.core;

public class DeviceSettings {
    private String deviceName;
    private String deviceLevel;
    private String deviceType;
    /**
     * The line port is kept as a raw string; no format is parsed or checked here.
     */
    private String deviceLinePort;
    private String deviceTypeUrl;
    private String userName;
    /**
     * Kept as a plain String and returned by getPassword as the same reference, so any code
     * holding this object can read it.
     */
    private String password;
    private String endpointType;

    public void setEndpointType(String endpointType) {
        this.endpointType = endpointType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceTypeUrl() {
        return deviceTypeUrl;
    }

    public void setDeviceTypeUrl(String deviceTypeUrl) {
        this.deviceTypeUrl = deviceTypeUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceLevel() {
        return deviceLevel;
    }

    public void setDeviceLevel(String deviceLevel) {
        this.deviceLevel = deviceLevel;
    }

    public String getDeviceLinePort() {
        return deviceLinePort;
    }

    public void setDeviceLinePort(String deviceLinePort) {
        this.deviceLinePort = deviceLinePort;
    }

}
