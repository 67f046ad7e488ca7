/*
 * An XIO terminal in the scan list. On top of the values it advertises, it holds the terminal's
 * network settings. BLE_Gatt_XIO's read callback fills firmware through wifiPassword from the
 * lines of PARAMS, and XIO_WriteIPParams joins dhcp through wifiPassword, then remotePassword, in
 * that order. DHCP and Wi-Fi are booleans here and travel as "1" or "0". The accessors do no
 * checking.
 */
package com.pelnoza.bletagtools.Class;

/**
 * An XIO terminal, with the network parameters that BLE_Gatt_XIO reads and writes.
 */
public class Class_XIO extends Class_Device {
    private String firmware = "";
    private String macAddress = "";
    private boolean dhcp;
    private String terminalId = "";
    private String IP = "";
    private String subnet = "";
    private String gateway = "";
    private boolean wifiEnabled;
    private String wifiSsid = "";
    private String wifiPassword = "";
    /**
     * The read never fills this one; only setRemotePassword sets it before XIO_WriteIPParams sends
     * it as the last line.
     */
    private String remotePassword = "";

    public Class_XIO(String firmwareVersion, String title, String macString, int buttonPression, int batteryLevel, int fastPolling, int signalLevel, BLE_TYPE type) {
        super(firmwareVersion, title, macString, buttonPression, batteryLevel, fastPolling, signalLevel, type);
    }

    public String getFirmware() { return firmware; }
    public void setFirmware(String value) { firmware = value; }
    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String value) { macAddress = value; }
    public boolean isDhcp() { return dhcp; }
    public void setDhcp(boolean value) { dhcp = value; }
    public String getTerminalId() { return terminalId; }
    public void setTerminalId(String value) { terminalId = value; }
    public String getIP() { return IP; }
    public void setIP(String value) { IP = value; }
    public String getSubnet() { return subnet; }
    public void setSubnet(String value) { subnet = value; }
    public String getGateway() { return gateway; }
    public void setGateway(String value) { gateway = value; }
    public boolean getWifiEnabled() { return wifiEnabled; }
    public void setWifiEnabled(boolean value) { wifiEnabled = value; }
    public String getWifiSsid() { return wifiSsid; }
    public void setWifiSsid(String value) { wifiSsid = value; }
    public String getWifiPassword() { return wifiPassword; }
    public void setWifiPassword(String value) { wifiPassword = value; }
    public String getRemotePassword() { return remotePassword; }
    public void setRemotePassword(String value) { remotePassword = value; }
}
