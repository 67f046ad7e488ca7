package standins;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

/**
 * Stand-in for the air between the phone and the devices of StandIns: while a scan runs, every
 * device in range advertises to the app's ScanCallback, on the main looper, once each interval.
 */
@Implements(BluetoothLeScanner.class)
public class StandInScanner extends ShadowBluetoothLeScanner {
    static final long FIRST_ADVERTISEMENT = 500;
    static final long ADVERTISING_INTERVAL = 2000;

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
        super.startScan(filters, settings, callback);
        StandIns.later(new Runnable() {
            @Override
            public void run() {
                if (!getScanCallbacks().contains(callback)) return;
                for (StandInDevice device : StandIns.inRange()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, device.advertisement());
                }
                StandIns.later(this, ADVERTISING_INTERVAL);
            }
        }, FIRST_ADVERTISEMENT);
    }
}
