/*
 * Shows and edits the settings of the proximity tag object returned by
 * Ble_Scan.getProxtagItemsToChange(), which every handler here reads and writes directly. onCreate
 * fills the views from that shared object, and each seek bar converts its position to device units
 * and back. The save button writes the converted values into the object, then closes the screen.
 * If the tag is connected, it posts a runnable that calls Ble_Gatt_ProximityTAG.discoverServices
 * and shows a write progress dialog on the main activity. The defaults dialog does the same with
 * fixed values, and back, home and the firmware button each disconnect the tag before finishing.
 */
package com.pelnoza.bletagtools.Graphics;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.clans.fab.FloatingActionButton;
import com.pelnoza.bletagtools.BleTagsActivity;
import com.pelnoza.bletagtools.Blecore.AsyncTaskCopy;
import com.pelnoza.bletagtools.Blecore.Ble_Gatt_ProximityTAG;
import com.pelnoza.bletagtools.Blecore.Ble_Scan;
import com.pelnoza.bletagtools.Blecore.Permission;
import com.pelnoza.bletagtools.R;

import java.math.BigInteger;

public class BLETAG_Proximity_Activity extends AppCompatActivity {

    /**
     * Compared by exact string equality with the tag's build version, so any differing build,
     * newer or older, shows the update notice.
     */
    public String FirmwareVersion="0307";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bletag_proximity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView batteryStatus = findViewById(R.id.tw_battery);
        // Any level below 33 is shown in red, including negative readings.
        if (Ble_Scan.getProxtagItemsToChange().getBatteryLevel() < 33) {
            batteryStatus.setTextColor(Color.RED);
        }
        // For a level above 100 the value is shown unchanged (150 gives 150%). Otherwise the next
        // step uses the absolute value capped at 100, so -20 gives 20% and -150 gives 100%.
        int batteryValue100 = (Ble_Scan.getProxtagItemsToChange().getBatteryLevel() > 100)?(Ble_Scan.getProxtagItemsToChange().getBatteryLevel()):Math.abs(Ble_Scan.getProxtagItemsToChange().getBatteryLevel());
        if (Ble_Scan.getProxtagItemsToChange().getBatteryLevel() <= 100) {
            batteryValue100 = (Math.abs(Ble_Scan.getProxtagItemsToChange().getBatteryLevel())<=100)?(Math.abs(Ble_Scan.getProxtagItemsToChange().getBatteryLevel())):(100);
        }
        batteryStatus.setText(batteryValue100+"%");

        TextView FirmwareBuild = findViewById(R.id.tw_firmware);
        FirmwareBuild.setText(Ble_Scan.getProxtagItemsToChange().getconfig_BuildVersion());

        TextView FirmwareAvailability = findViewById(R.id.tw_update_av);
        // True when the tag's build differs from FirmwareVersion; the name reads the opposite way.
        boolean stringEqual = (Ble_Scan.getProxtagItemsToChange().getconfig_BuildVersion().equals(FirmwareVersion)) ? false:true;//if equal == true not available
        if(stringEqual) {
            FirmwareAvailability.setText(" " + getResources().getString(R.string.update_fw_available_on_blue_gecko));
        }else{
            FirmwareAvailability.setText("");
        }
        // Request code 4 is the one onRequestPermissionsResult checks. If permission is already
        // granted, AsyncTaskCopy starts here; otherwise it starts from that callback once the user
        // grants it.
        isStoragePermissionGranted(4);


        SeekBar alarmThresholdSeek = findViewById(R.id.seek_fast_adv);
        TextView alarmThresholdValue = findViewById(R.id.tw_fast_adv_value);

        // The label shows the stored value itself, while the seek position below is rounded to the
        // 5 dB grid.
        alarmThresholdValue.setText("" + Ble_Scan.getProxtagItemsToChange().getConfig_alarmThreshold()
                                                + " " + getResources().getString(R.string.decibel));
        // Position is (threshold - 45) / 5, so 55 gives 2. Integer division means 57 also gives 2
        // and would be saved back as 55.
        alarmThresholdSeek.setProgress((Ble_Scan.getProxtagItemsToChange().getConfig_alarmThreshold() - 45)/5);
        alarmThresholdSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the setup mapping; the save button uses the same formula, so the
                // three must stay in step.
                alarmThresholdValue.setText(""+(progress*5+45) + " "
                                                        + getResources().getString(R.string.decibel));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar powerSeek = findViewById(R.id.seek_slow_adv);
        TextView powerValue = findViewById(R.id.tw_slow_adv_value);
        // Power levels start at 1 and progress at 0: a stored 7 puts the bar at 6, and the label
        // adds the 1 back.
        powerSeek.setProgress(Ble_Scan.getProxtagItemsToChange().getConfig_TrasmitPower() - 1);
        powerValue.setText(""+Ble_Scan.getProxtagItemsToChange().getConfig_TrasmitPower());
        powerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                powerValue.setText("" + (progress + 1));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        SeekBar buzzerFrequencySeek = findViewById(R.id.seek_slow_disconnect);
        TextView buzzerFrequencyValue = findViewById(R.id.tw_disconnect_value);
        // The tag stores frequency in 500 Hz steps, with step 6 at the bar's zero. A stored 12
        // gives progress 6 and a label of 6000 Hz.
        buzzerFrequencySeek.setProgress(Ble_Scan.getProxtagItemsToChange().getConfig_buzzerFrequency() - 6);
        buzzerFrequencyValue.setText((Ble_Scan.getProxtagItemsToChange().getConfig_buzzerFrequency())*500
                                                 + " " + getResources().getString(R.string.hertz));
        buzzerFrequencySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // progress*500+3000 equals (progress+6)*500, matching the stored-step label used
                // at setup.
                buzzerFrequencyValue.setText("" + (progress*500+3000) + " "
                                                        + getResources().getString(R.string.hertz));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        SeekBar rssiFilterSeek = findViewById(R.id.seek_rssi_filter_value);
        TextView rssiFilterValue = findViewById(R.id.tw_power_value);
        // The RSSI filter is stored in bar units, with no offset or scaling.
        rssiFilterSeek.setProgress(Ble_Scan.getProxtagItemsToChange().getConfig_RssiFilter());
        rssiFilterValue.setText(""+Ble_Scan.getProxtagItemsToChange().getConfig_RssiFilter());
        rssiFilterSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                rssiFilterValue.setText("" + progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // checkboxes buzzer beep settings

        CheckBox beepOnInterrupt = findViewById(R.id.cb_buzzer_beep_on_interrupt);
        CheckBox beepOnPushBtn = findViewById(R.id.cb_buzzer_beep_on_push_btn);
        CheckBox beepRadarDistance = findViewById(R.id.cb_buzzer_beep_radar_distance);
        CheckBox vibration = findViewById(R.id.cb_buzzer_vibration);
        // Cleared first so that only the bits set in buzzerControl end up checked.
        beepOnInterrupt.setChecked(false);
        beepOnPushBtn.setChecked(false);
        beepRadarDistance.setChecked(false);
        vibration.setChecked(false);

        // Bits 0 to 3 of buzzerControl map to beep on interrupt, beep on push button, radar
        // distance beep and vibration, in that order.
        if(BigInteger.valueOf(Ble_Scan.getProxtagItemsToChange().getConfig_buzzerControl()).testBit(0)){
            beepOnInterrupt.setChecked(true);
        }
        if(BigInteger.valueOf(Ble_Scan.getProxtagItemsToChange().getConfig_buzzerControl()).testBit(1)){
            beepOnPushBtn.setChecked(true);
        }
        if(BigInteger.valueOf(Ble_Scan.getProxtagItemsToChange().getConfig_buzzerControl()).testBit(2)){
            beepRadarDistance.setChecked(true);
        }
        if(BigInteger.valueOf(Ble_Scan.getProxtagItemsToChange().getConfig_buzzerControl()).testBit(3)){
            vibration.setChecked(true);
        }



        // Kept so the click listeners can pass the activity as a Context, since this inside them
        // is the listener.
        Context c=this;
        FloatingActionButton fab=findViewById(R.id.subFloatingMenu1);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only opens the confirmation; the defaults are applied from its positive
                    // button.
                    startAlertDialogConfirmDefault(c);


                }
            });


    FloatingActionButton fab2=findViewById(R.id.fab);

        fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each value is converted back with the inverse of its setup mapping, so a bar
                    // left untouched saves the value it showed.
                    Ble_Scan.getProxtagItemsToChange().setConfig_alarmThreshold((alarmThresholdSeek.getProgress()*5+45));
                    Ble_Scan.getProxtagItemsToChange().setConfig_TrasmitPower((powerSeek.getProgress()+1));
                    Ble_Scan.getProxtagItemsToChange().setConfig_RssiFilter(rssiFilterSeek.getProgress());
                    Ble_Scan.getProxtagItemsToChange().setConfig_buzzerFrequency(buzzerFrequencySeek.getProgress()+6);

                    // The mask is rebuilt from the four checkboxes alone, so any bit above 3 that
                    // buzzerControl held before is cleared on save.
                    BigInteger val = BigInteger.valueOf(0x0000000000000000);
                    if ( beepOnInterrupt.isChecked() ) val =  val.setBit(0);
                    if ( beepOnPushBtn.isChecked() ) val = val.setBit(1);
                    if ( beepRadarDistance.isChecked() ) val = val.setBit(2);
                    if ( vibration.isChecked() ) val = val.setBit(3);

                    // intValue is exact here because the mask never exceeds 15.
                    Ble_Scan.getProxtagItemsToChange().setConfig_buzzerControl(val.intValue());

                    // The activity finishes first, so the progress dialog and any toast are shown
                    // through the main activity. The posted runnable is not tied to this
                    // activity's views.
                    BLETAG_Proximity_Activity.this.finish();
                    // When the tag is not connected, the new values stay in the shared object but
                    // nothing is sent, and the user is told to retry.
                    if(Ble_Gatt_ProximityTAG.isTagConnected() == true) {
                        new Handler(Looper.getMainLooper()).post(sendChars);
                        BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_write_pd), true,
                                true, PDType.WRITE_ZTAG);
                    }else{
                        // Uses the main activity as the toast context because this activity is
                        // already finishing.
                        BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(BleTagsActivity.getMainActivity(), "Update failed. Please retry", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }


            });
        FloatingActionButton fab3=findViewById(R.id.subFloatingMenu2);

        fab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag is disconnected before leaving for the other app.
                Ble_Gatt_ProximityTAG.disconnectDevice();
                // If the package is installed, its launch intent is started. Otherwise the store
                // page opens, falling back to the web page when no app handles the market: scheme.
                if ( isPackageInstalled("com.siliconlabs.bledemo", c.getPackageManager())) {
                    Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage("com.siliconlabs.bledemo");
                    c.startActivity(launchIntent);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.siliconlabs.bledemo")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.siliconlabs.bledemo")));
                    }
                }
                // The activity finishes whichever branch ran.
                BLETAG_Proximity_Activity.this.finish();
            }


        });
    }



    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * is the only path to false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Posted to the main looper by both the save button and the defaults dialog; it only triggers
     * service discovery on the tag.
     */
    final private Runnable sendChars = new Runnable() {
        @Override
        public void run() {
            Ble_Gatt_ProximityTAG.discoverServices();
        }
    };

    /**
     * Confirms before overwriting the settings. Unlike the save button, the positive action posts
     * sendChars without checking whether the tag is connected.
     */
    private void startAlertDialogConfirmDefault(final Context c) {
                    new AlertDialog.Builder(c)
                    .setTitle(c.getResources().getString(R.string.btn_default))
                    .setMessage(c.getResources().getString(R.string.are_you_sure))
                    .setPositiveButton(c.getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Ble_Scan.getProxtagItemsToChange().setConfig_alarmThreshold(55);
                            Ble_Scan.getProxtagItemsToChange().setConfig_TrasmitPower(7);
                            // The defaults are already in device units: threshold 55 gives bar
                            // position 2, power 7 gives 6, and frequency step 12 gives 6000 Hz.
                            Ble_Scan.getProxtagItemsToChange().setConfig_RssiFilter(6);
                            Ble_Scan.getProxtagItemsToChange().setConfig_buzzerFrequency(12);
                            // 12 sets bits 2 and 3, turning on radar distance beep and vibration
                            // with the other two beeps off.
                            Ble_Scan.getProxtagItemsToChange().setConfig_buzzerControl(12);

                            new Handler(Looper.getMainLooper()).post(sendChars);

                            BLETAG_Proximity_Activity.this.finish();
                            BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_write_pd), true, true, PDType.WRITE_ZTAG);
                            // Follows the same close sequence as back and home, which also call
                            // checkPermission after finishing.
                            Permission.checkPermission();
                        }
                    })
                    .setNegativeButton(c.getResources().getString(R.string.alert_dialog_nok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    /**
     * Returns true only if permission was already held; a pending request returns false, and the
     * copy then waits for the callback.
     */
    public  boolean isStoragePermissionGranted(int LOG_REQUEST) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // call assync task here
            new AsyncTaskCopy(this).execute();

            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, LOG_REQUEST);
        return false;
    }
    @Override
    public void onBackPressed()
    {
        // The tag is disconnected before the screen closes, so leaving the screen also leaves the
        // tag.
        Ble_Gatt_ProximityTAG.disconnectDevice();
        this.finish();
        Permission.checkPermission();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The action bar up button, enabled in onCreate, is handled the same way as the back
        // button.
        if (id == android.R.id.home) {
            Ble_Gatt_ProximityTAG.disconnectDevice();
            this.finish();
            Permission.checkPermission();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        // grantResults can be empty when the request is interrupted, so its length is checked
        // before reading the first result.
        if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
            //The callback method gets the
            //result of the request.
            if( requestCode==4)
            {
                new AsyncTaskCopy(this).execute();
            }
        }

    }


}
