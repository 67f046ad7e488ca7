/*
 * Ble_Scan builds one for Z_TAG_R advertisements. It inherits the Z tag and SL settings, so
 * setZtagSLItemsToChange and setZtagItemsToChange also accept an R item.
 */
package com.pelnoza.bletagtools.Class;

/**
 * An R tag: an SL tag with an alarm distance and buzzer control.
 */
public class Class_ZTAG_R extends Class_Z_Tag_SL {
    private int config_alarmThreshold;
    private int config_buzzerControl;

    public Class_ZTAG_R(String firmwareVersion, String title, String macString, int buttonPression, int batteryLevel, int fastPolling, int signalLevel, BLE_TYPE type) {
        super(firmwareVersion, title, macString, buttonPression, batteryLevel, fastPolling, signalLevel, type);
    }

    public int getConfig_alarmThreshold() { return config_alarmThreshold; }
    public void setConfig_alarmThreshold(int value) { config_alarmThreshold = value; }
    public int getConfig_buzzerControl() { return config_buzzerControl; }
    public void setConfig_buzzerControl(int value) { config_buzzerControl = value; }
}
