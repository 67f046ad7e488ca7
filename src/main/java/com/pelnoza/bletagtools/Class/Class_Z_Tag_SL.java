/*
 * Adds three ranging-radio settings to the Z tag configuration. Ble_Scan builds one for Z_TAG_SL
 * advertisements, and Class_ZTAG_R extends it, so setZtagSLItemsToChange accepts both kinds.
 */
package com.pelnoza.bletagtools.Class;

/**
 * An SL tag: a Z tag with the settings of its ranging radio.
 */
public class Class_Z_Tag_SL extends Class_Z_TAG {
    private int config_dw_fast_blink;
    private int config_dw_slow_blink;
    private int config_dw_txPower;

    public Class_Z_Tag_SL(String firmwareVersion, String title, String macString, int buttonPression, int batteryLevel, int fastPolling, int signalLevel, BLE_TYPE type) {
        super(firmwareVersion, title, macString, buttonPression, batteryLevel, fastPolling, signalLevel, type);
    }

    public int getConfig_dw_fast_blink() { return config_dw_fast_blink; }
    public void setConfig_dw_fast_blink(int value) { config_dw_fast_blink = value; }
    public int getConfig_dw_slow_blink() { return config_dw_slow_blink; }
    public void setConfig_dw_slow_blink(int value) { config_dw_slow_blink = value; }
    public int getConfig_dw_txPower() { return config_dw_txPower; }
    public void setConfig_dw_txPower(int value) { config_dw_txPower = value; }
}
