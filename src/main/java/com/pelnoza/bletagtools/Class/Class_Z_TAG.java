/*
 * A Z tag in the scan list, with its configuration on top of the values it advertises, and the
 * base class of the SL and R tags. Ble_Scan builds one for Z_TAG advertisements and for any kind
 * that has no case of its own. setZtagItemsToChange casts the picked item to this type, so a Z, SL
 * or R item all fit. The accessors store any value without checking its range.
 */
package com.pelnoza.bletagtools.Class;

/**
 * A Z tag, with the configuration that Ble_Gatt reads from it and writes back.
 */
public class Class_Z_TAG extends Class_Device {
    private String config_BuildVersion = "";
    private int config_fastAdvMsec;
    private int config_slowAdvMsec;
    private int config_ledControl;
    private int config_autoDisconnectTimerCount;
    private int config_MotionControl;
    private int config_ConnectConrol;
    private int config_txPower;

    public Class_Z_TAG(String firmwareVersion, String title, String macString, int buttonPression, int batteryLevel, int fastPolling, int signalLevel, BLE_TYPE type) {
        super(firmwareVersion, title, macString, buttonPression, batteryLevel, fastPolling, signalLevel, type);
    }

    public String getconfig_BuildVersion() { return config_BuildVersion; }
    public void setconfig_BuildVersion(String value) { config_BuildVersion = value; }
    public int getConfig_fastAdvMsec() { return config_fastAdvMsec; }
    public void setConfig_fastAdvMsec(int value) { config_fastAdvMsec = value; }
    public int getConfig_slowAdvMsec() { return config_slowAdvMsec; }
    public void setConfig_slowAdvMsec(int value) { config_slowAdvMsec = value; }
    public int getConfig_ledControl() { return config_ledControl; }
    public void setConfig_ledControl(int value) { config_ledControl = value; }
    public int getConfig_autoDisconnectTimerCount() { return config_autoDisconnectTimerCount; }
    public void setConfig_autoDisconnectTimerCount(int value) { config_autoDisconnectTimerCount = value; }
    public int getConfig_MotionControl() { return config_MotionControl; }
    public void setConfig_MotionControl(int value) { config_MotionControl = value; }
    public int getConfig_ConnectConrol() { return config_ConnectConrol; }
    public void setConfig_ConnectConrol(int value) { config_ConnectConrol = value; }
    public int getConfig_txPower() { return config_txPower; }
    public void setConfig_txPower(int value) { config_txPower = value; }
}
