/*
 * A proximity tag in the scan list, with its configuration on top of the values it advertises.
 * Ble_Scan builds one for Z_TAG_PROX advertisements, and setPROXtagItemsToChange casts the picked
 * item to this type. Class_ZTAG_R also has an alarm threshold and buzzer control, but the two
 * classes are unrelated, so neither can stand for the other. The accessors store any int
 * unchecked.
 */
package com.pelnoza.bletagtools.Class;

/**
 * A proximity tag, with the configuration that Ble_Gatt_ProximityTAG reads and writes.
 */
public class Class_ZTAG_Proximity extends Class_Device {
    private String config_BuildVersion = "";
    private int config_alarmThreshold;
    private int config_TrasmitPower;
    private int config_buzzerControl;
    private int config_buzzerFrequency;
    private int config_RssiFilter;

    public Class_ZTAG_Proximity(String firmwareVersion, String title, String macString, int buttonPression, int batteryLevel, int fastPolling, int signalLevel, BLE_TYPE type) {
        super(firmwareVersion, title, macString, buttonPression, batteryLevel, fastPolling, signalLevel, type);
    }

    public String getconfig_BuildVersion() { return config_BuildVersion; }
    public void setconfig_BuildVersion(String value) { config_BuildVersion = value; }
    public int getConfig_alarmThreshold() { return config_alarmThreshold; }
    public void setConfig_alarmThreshold(int value) { config_alarmThreshold = value; }
    public int getConfig_TrasmitPower() { return config_TrasmitPower; }
    public void setConfig_TrasmitPower(int value) { config_TrasmitPower = value; }
    public int getConfig_buzzerControl() { return config_buzzerControl; }
    public void setConfig_buzzerControl(int value) { config_buzzerControl = value; }
    public int getConfig_buzzerFrequency() { return config_buzzerFrequency; }
    public void setConfig_buzzerFrequency(int value) { config_buzzerFrequency = value; }
    public int getConfig_RssiFilter() { return config_RssiFilter; }
    public void setConfig_RssiFilter(int value) { config_RssiFilter = value; }
}
