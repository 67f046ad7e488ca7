package com.pelnoza.bletagtools.Class;

import java.util.ArrayList;
import java.util.List;

/**
 * One device of the scan list, with what its advertisements tell.
 */
public class Class_Device {
    /** How many of the latest RSSI readings getRssiMiddled averages. */
    private static final int RSSI_READINGS = 5;

    private final String firmwareVersion;
    private final String title;
    private final String macString;
    private final BLE_TYPE type;
    private int buttonPression;
    private int batteryLevel;
    private int fastPolling;
    private int signalLevel;
    private int peopleAlarm;
    private int upTimeSlow;
    private int upTimeFast;
    /** -1 marks a device that sends no details. */
    private int connectionCounter = -1;
    private boolean buttonPressed;
    private final List<Integer> rssiReadings = new ArrayList<>();

    public Class_Device(String firmwareVersion, String title, String macString, int buttonPression, int batteryLevel, int fastPolling, int signalLevel, BLE_TYPE type) {
        this.firmwareVersion = firmwareVersion;
        this.title = title;
        this.macString = macString;
        this.buttonPression = buttonPression;
        this.batteryLevel = batteryLevel;
        this.fastPolling = fastPolling;
        this.signalLevel = signalLevel;
        this.type = type;
    }

    /**
     * Takes the values of a new advertisement. A button counter that differs from the last one
     * marks the button as pressed until the next advertisement.
     */
    public void update(int buttonPression, int batteryLevel, int fastPolling, int peopleAlarm, int upTimeSlow, int upTimeFast, int connectionCounter, int rssi) {
        buttonPressed = buttonPression != this.buttonPression;
        this.buttonPression = buttonPression;
        this.batteryLevel = batteryLevel;
        this.fastPolling = fastPolling;
        this.peopleAlarm = peopleAlarm;
        this.upTimeSlow = upTimeSlow;
        this.upTimeFast = upTimeFast;
        this.connectionCounter = connectionCounter;
        signalLevel = rssi;
        rssiReadings.add(rssi);
        if (rssiReadings.size() > RSSI_READINGS) rssiReadings.remove(0);
    }

    /** The average of the latest RSSI readings, or the signal level before any reading. */
    public double getRssiMiddled() {
        if (rssiReadings.isEmpty()) return signalLevel;
        double sum = 0;
        for (int rssi : rssiReadings) sum += rssi;
        return sum / rssiReadings.size();
    }

    public boolean isButtonPressed() { return buttonPressed; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public String getTitle() { return title; }
    public String getmacString() { return macString; }
    public BLE_TYPE getType() { return type; }
    public int getButtonPression() { return buttonPression; }
    public int getBatteryLevel() { return batteryLevel; }
    public int getFastPolling() { return fastPolling; }
    public int getSignalLevel() { return signalLevel; }
    public int getPeopleAlarm() { return peopleAlarm; }
    public int getUpTimeSlow() { return upTimeSlow; }
    public int getUpTimeFast() { return upTimeFast; }
    public int getConnectionCounter() { return connectionCounter; }
}
