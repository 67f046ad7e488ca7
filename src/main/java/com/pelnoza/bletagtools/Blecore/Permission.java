package com.pelnoza.bletagtools.Blecore;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.pelnoza.bletagtools.BleTagsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks, from anywhere in the app, that scanning and connecting may go on.
 */
public class Permission {

    private static final int PERMISSION_REQUEST = 1;
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * True when the run-time permissions that the app asks for are granted and Bluetooth is on.
     * Otherwise asks the user for what is missing, while the main screen is in front, and answers
     * false.
     */
    public static boolean checkPermission() {
        Activity activity = BleTagsActivity.getMainActivity();
        // The same permissions that BleTagsActivity.onStart asks for.
        String[] needed = Build.VERSION.SDK_INT > 30
                ? new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        // Asks only while the main screen is in front and past onResume, which asks for itself: a
        // request at each resume would come back after every refusal.
        boolean mayAsk = ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        if (!missing.isEmpty() && mayAsk) activity.requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);

        BluetoothAdapter adapter = BleTagsActivity.getBTAdapter();
        boolean bluetoothOn = adapter != null && adapter.isEnabled();
        if (!bluetoothOn && mayAsk) activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        return missing.isEmpty() && bluetoothOn;
    }
}
