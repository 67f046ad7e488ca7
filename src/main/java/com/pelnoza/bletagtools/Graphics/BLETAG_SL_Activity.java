/*
 * Shows and edits the settings of one tag, all held in the shared item that
 * Ble_Scan.getZtagSLItemsToChange() returns; the screen keeps no copy of its own. onCreate reads
 * each setting into a seek bar or switch through a linear mapping, and each bar's listener only
 * updates the label beside it. The main button maps every control back through the inverse formula
 * and writes the item. It then posts sendChars to the main looper and opens a progress dialog on
 * the main activity. Sub-buttons either restore a fixed default set after confirmation, or
 * disconnect and hand off to an external app. Back and home both disconnect and finish.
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
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.clans.fab.FloatingActionButton;
import com.pelnoza.bletagtools.BleTagsActivity;
import com.pelnoza.bletagtools.Blecore.AsyncTaskCopy;
import com.pelnoza.bletagtools.Blecore.Ble_Gatt_ZTAG_SL;
import com.pelnoza.bletagtools.Blecore.Ble_Scan;
import com.pelnoza.bletagtools.Blecore.Permission;
import com.pelnoza.bletagtools.R;

import java.io.IOException;

/**
 * Every tag value is read from and written to the shared Ble_Scan item each time, so changes made
 * here are visible to other screens as soon as a setter runs, even if nothing is sent to the tag.
 */
public class BLETAG_SL_Activity extends AppCompatActivity{
    // BuildVersion
    public String latestStandardVersion = "0204";
    /**
     * Both versions are compared with equals against the tag's build version in onCreate; which
     * one applies depends only on whether the tag title contains "TagX".
     */
    public String latestTagXVersion = "5006";

    // Make sure all write operations happen on the main thread.
    private final Runnable sendChars = new Runnable()
    {
        // Posted by the save button and the defaults dialog only after every setter has run, so
        // discovery starts once the shared item already holds the new values.
        public void run()
        {
            Ble_Gatt_ZTAG_SL.discoverServices();

        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bletag_sl);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Setup battery TextView
        TextView tw_battery = findViewById(R.id.tw_battery);

        // The colour test uses the raw level, so any value under 33, including a negative one,
        // turns the text red.
        if (Ble_Scan.getZtagSLItemsToChange().getBatteryLevel() < 33){
            tw_battery.setTextColor(Color.RED);
        }

        // Levels above 100 are shown as they are. Anything else goes through abs and is then
        // capped at 100, e.g. 80 shows "80%" and -20 shows "20%".
        if (Ble_Scan.getZtagSLItemsToChange().getBatteryLevel() > 100){
            tw_battery.setText(Ble_Scan.getZtagSLItemsToChange().getBatteryLevel() + "%");
        } else {
            tw_battery.setText(Math.min(Math.abs(Ble_Scan.getZtagSLItemsToChange().getBatteryLevel()), 100) + "%");
        }

        // Setup firmware version TextView
        TextView tw_firmware = findViewById(R.id.tw_firmware);
        tw_firmware.setText(Ble_Scan.getZtagSLItemsToChange().getconfig_BuildVersion() );

        // If necessary, update string
        TextView tw_update = findViewById(R.id.tw_update_av);
        String update_string = "";

        // The notice is hidden only when the build matches the version for its family. A "TagX"
        // title with "5006", or a non-TagX title with "0204", shows nothing; any other pairing,
        // such as a TagX tag on "0204", appends the notice.
        if (!(Ble_Scan.getZtagSLItemsToChange().getconfig_BuildVersion().equals(latestTagXVersion) && (Ble_Scan.getZtagSLItemsToChange().getTitle().contains("TagX"))) &&
            !(Ble_Scan.getZtagSLItemsToChange().getconfig_BuildVersion().equals(latestStandardVersion) && !(Ble_Scan.getZtagSLItemsToChange().getTitle().contains("TagX")))){
            update_string = " " + getResources().getString(R.string.update_fw_available_on_blue_gecko);
        }

        tw_update.setText(update_string);


        // Request code 4 is the value onRequestPermissionsResult checks. If storage access is
        // already granted, AsyncTaskCopy starts at once; otherwise it starts after the user grants
        // it. An IOException is only printed.
        try {isStoragePermissionGranted(4);} catch (IOException e) { e.printStackTrace(); }

        // Setup seekBar_fastAd
        final SeekBar seekBar_fastAd = findViewById(R.id.seek_fast_adv);
        final TextView fastAdText = findViewById(R.id.tw_fast_adv_value);

        fastAdText.setText(Ble_Scan.getZtagSLItemsToChange().getConfig_fastAdvMsec() + " " + getResources().getString(R.string.milliseconds));
        // Progress is (ms - 100) / 50 with integer division, e.g. 200 ms gives 2. The save button
        // computes 2 * 50 + 100 = 200. A stored 225 also gives 2, so saving without touching the
        // bar writes 200.
        seekBar_fastAd.setProgress((Ble_Scan.getZtagSLItemsToChange().getConfig_fastAdvMsec() - 100)/50);

        seekBar_fastAd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar){}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){ }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only the label follows the bar; the item is not changed until the save button is
                // pressed.
                fastAdText.setText(progress*50 + 100 + " " + getResources().getString(R.string.milliseconds));
            }
        });

        // Setup seekBar_slowAd
        final SeekBar seekBar_slowAd = findViewById(R.id.seek_slow_adv);
        final TextView slowAdText = findViewById(R.id.tw_slow_adv_value);

        // Progress is (ms - 1000) / 1000, e.g. 2000 ms gives 1, and 1 * 1000 + 1000 brings it back
        // to 2000 on save.
        seekBar_slowAd.setProgress((Ble_Scan.getZtagSLItemsToChange().getConfig_slowAdvMsec() - 1000)/ 1000);
        slowAdText.setText(Ble_Scan.getZtagSLItemsToChange().getConfig_slowAdvMsec() + " " + getResources().getString(R.string.milliseconds));

        seekBar_slowAd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                slowAdText.setText(progress*1000 + 1000 + " " + getResources().getString(R.string.milliseconds));
            }
        });

        // Setup seekBar_DC
        final SeekBar seekBar_DC = findViewById(R.id.seek_slow_disconnect);
        final TextView DCText = findViewById(R.id.tw_disconnect_value);

        // The bar is offset by one minute, so a count of 3 becomes progress 2, and the save button
        // adds the 1 back.
        seekBar_DC.setProgress(Ble_Scan.getZtagSLItemsToChange().getConfig_autoDisconnectTimerCount() - 1);
        DCText.setText(Ble_Scan.getZtagSLItemsToChange().getConfig_autoDisconnectTimerCount() + " " + getResources().getString(R.string.minutes));

        seekBar_DC.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                DCText.setText( progress + 1 + " " + getResources().getString(R.string.minutes));
            }
        });

        // Setup seekBar_power
        final SeekBar seekBar_power = findViewById(R.id.seek_power_value);
        final TextView powerText = findViewById(R.id.tw_power_value);
        // Disable the seekbar for BuildVersion A003
        if (Ble_Scan.getZtagSLItemsToChange().getconfig_BuildVersion().compareTo("A003") == 0){
            seekBar_power.setEnabled(false);
        }

        // Progress is txPower - 1, e.g. 7 becomes 6.
        seekBar_power.setProgress(Ble_Scan.getZtagSLItemsToChange().getConfig_txPower() - 1);
        powerText.setText(String.valueOf(Ble_Scan.getZtagSLItemsToChange().getConfig_txPower()));

        seekBar_power.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                powerText.setText( String.valueOf(progress + 1) );
            }
        });

        // Setup motion switch
        final Switch s_motion = findViewById(R.id.sw_motion);

        // Only the value 1 checks the switch; 0 or any other value leaves it unchecked.
        if (Ble_Scan.getZtagSLItemsToChange().getConfig_MotionControl() == 1){
            s_motion.setChecked(true);
        } else {
            s_motion.setChecked(false);
        }

        // Setup seekbar_fastBlink
        final SeekBar seekBar_fastBlink = findViewById(R.id.seek_fast_blink_value);
        final TextView fastBlinkText = findViewById(R.id.tw_fast_blink_value);

        fastBlinkText.setText(Ble_Scan.getZtagSLItemsToChange().getConfig_dw_fast_blink() + " " + getResources().getString(R.string.milliseconds));
        // Uses the same 50 ms steps from 100 ms as the fast advertising bar; 500 ms gives progress
        // 8.
        seekBar_fastBlink.setProgress((Ble_Scan.getZtagSLItemsToChange().getConfig_dw_fast_blink() - 100)/50);

        seekBar_fastBlink.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar){}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){ }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                fastBlinkText.setText(progress*50 + 100 + " " + getResources().getString(R.string.milliseconds));
            }
        });

        // Setup seekBar_slowBlink
        final SeekBar seekBar_slowBlink = findViewById(R.id.seek_slow_blink_value);
        final TextView slowBlinkText = findViewById(R.id.tw_slow_blink_value);
        slowBlinkText.setText(Ble_Scan.getZtagSLItemsToChange().getConfig_dw_slow_blink() +  " " + getResources().getString(R.string.milliseconds));
        // Uses 1000 ms steps from 1000 ms, so 10000 ms gives progress 9.
        seekBar_slowBlink.setProgress((Ble_Scan.getZtagSLItemsToChange().getConfig_dw_slow_blink() - 1000)/ 1000);

        seekBar_slowBlink.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                slowBlinkText.setText(progress*1000 + 1000 + " " + getResources().getString(R.string.milliseconds));
            }
        });

        // setup seekbar dw_power
        final SeekBar seekBar_power_dw = findViewById(R.id.seek_power_dw_value);
        final TextView powerDWText = findViewById(R.id.tw_power_dw_value);
        powerDWText.setText(Integer.toString(Ble_Scan.getZtagSLItemsToChange().getConfig_dw_txPower()));

        // Progress is value / 3 - 1, e.g. 9 gives 2, shown again as 3 * (2 + 1) = 9. Values that
        // are not multiples of 3 round down, so a stored 10 is shown as 9 once moved and saved as
        // 9.
        seekBar_power_dw.setProgress(Ble_Scan.getZtagSLItemsToChange().getConfig_dw_txPower()/3 - 1);

        seekBar_power_dw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The label shows power in steps of 3, starting at 3 for progress 0.
                powerDWText.setText(Integer.toString(3*(progress + 1)));
            }
        });

        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each setter applies the inverse of the mapping used when the bar was filled in
                // onCreate, so an untouched bar writes back the value it was loaded from, after
                // integer rounding.
                Ble_Scan.getZtagSLItemsToChange().setConfig_fastAdvMsec(100 + seekBar_fastAd.getProgress() * 50);
                Ble_Scan.getZtagSLItemsToChange().setConfig_slowAdvMsec(1000 + seekBar_slowAd.getProgress() *1000);
                Ble_Scan.getZtagSLItemsToChange().setConfig_autoDisconnectTimerCount(seekBar_DC.getProgress() + 1);

                if (s_motion.isChecked()) {
                    Ble_Scan.getZtagSLItemsToChange().setConfig_MotionControl(1);
                } else {
                    Ble_Scan.getZtagSLItemsToChange().setConfig_MotionControl(0);
                }

                // Connect control has no control on this screen and is always saved as 0 here,
                // while the defaults dialog sets it to 1.
                Ble_Scan.getZtagSLItemsToChange().setConfig_ConnectConrol(0);
                Ble_Scan.getZtagSLItemsToChange().setConfig_txPower(seekBar_power.getProgress() + 1);
                Ble_Scan.getZtagSLItemsToChange().setConfig_dw_fast_blink(seekBar_fastBlink.getProgress()*50 + 100);
                Ble_Scan.getZtagSLItemsToChange().setConfig_dw_slow_blink(seekBar_slowBlink.getProgress()*1000 + 1000);
                Ble_Scan.getZtagSLItemsToChange().setConfig_dw_txPower(3*(seekBar_power_dw.getProgress() + 1));
                // finish only ends this screen. The runnable and the progress dialog after it use
                // the main activity and the static GATT class, so they still run.
                finish();

                // Make sure all write operations happen on the main thread.
                if (Ble_Gatt_ZTAG_SL.isTagConnected()) {
                    new Handler(Looper.getMainLooper()).post(sendChars);
                    BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_write_pd), true, true, PDType.WRITE_ZTAG);
                } else {
                    BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(BleTagsActivity.getMainActivity().getApplicationContext(), "Update failed. Please retry", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        // Kept so the anonymous listeners below can reach the activity, since "this" inside them
        // is the listener.
        final BLETAG_SL_Activity activity = this;

        // Setup sub menu 1
        final FloatingActionButton subFab1 = findViewById(R.id.subFloatingMenu1);
        subFab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAlertDialogConfirmDefault(activity);
            }
        });


        // Setup sub menu 2
        final FloatingActionButton subFab2 = findViewById(R.id.subFloatingMenu2);
        // Disconnects before leaving, then launches the external app if it is installed. Otherwise
        // it opens the store listing, first through the market scheme and then through the web
        // address when no app handles that scheme. Both paths finish this screen.
        subFab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Ble_Gatt_ZTAG_SL.disconnectDevice();
                if(isPackageInstalled("com.siliconlabs.bledemo", activity.getPackageManager())) {
                    Intent i = activity.getPackageManager()
                            .getLaunchIntentForPackage("com.siliconlabs.bledemo" );
                    activity.startActivity(i);
                } else { // This device don't have SiliconLabs App. Please install SiliconLabs App from Google Play store.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.siliconlabs.bledemo")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.siliconlabs.bledemo")));
                    }
                }
                finish();
            }
        });

    }

    /**
     * The package counts as installed only when getPackageInfo returns; a NameNotFoundException
     * means it is absent.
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
     * Only the OK button changes anything; cancel just dismisses. The defaults include ledControl,
     * which this screen has no control for. This path posts the discovery runnable directly,
     * whereas the save button first asks isTagConnected.
     */
    private void startAlertDialogConfirmDefault(final Context context_) {
        new AlertDialog.Builder(context_)
                .setTitle(context_.getResources().getString(R.string.btn_default))
                .setMessage(context_.getResources().getString(R.string.are_you_sure))
                .setPositiveButton(context_.getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog_, int which) {
                        // In bar terms these defaults are: fast advertising 2, slow advertising 1,
                        // disconnect 2, tx power 6, second power 2, slow blink 9, fast blink 8.
                        Ble_Scan.getZtagSLItemsToChange().setConfig_fastAdvMsec(200);
                        Ble_Scan.getZtagSLItemsToChange().setConfig_slowAdvMsec(2000);
                        Ble_Scan.getZtagSLItemsToChange().setConfig_ledControl(0);
                        Ble_Scan.getZtagSLItemsToChange().setConfig_autoDisconnectTimerCount(3);
                        Ble_Scan.getZtagSLItemsToChange().setConfig_MotionControl(1);
                        Ble_Scan.getZtagSLItemsToChange().setConfig_ConnectConrol(1);
                        Ble_Scan.getZtagSLItemsToChange().setConfig_txPower(7);  // 0x07
                        Ble_Scan.getZtagSLItemsToChange().setConfig_dw_txPower(9); // 0x09
                        Ble_Scan.getZtagSLItemsToChange().setConfig_dw_slow_blink(10000);
                        Ble_Scan.getZtagSLItemsToChange().setConfig_dw_fast_blink(500);


                        // Make sure all write operations happen on the main thread.
                        new Handler(Looper.getMainLooper()).post(sendChars);
                        // This screen closes before the write's progress dialog opens on the main
                        // activity, which shows the result.
                        finish();

                        // Set the string for ProgressDialog - for waiting for write result
                        BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_write_pd), true, true, PDType.WRITE_ZTAG);

                        /* Permission check */
                        Permission.checkPermission();
                    }
                })
                .setNegativeButton(context_.getResources().getString(R.string.alert_dialog_nok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Returns true and starts AsyncTaskCopy when storage write access is already held. Otherwise
     * it asks for it with the given request code and returns false, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public  boolean isStoragePermissionGranted(int enableWriting_logToFile) throws IOException {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            new AsyncTaskCopy(this).execute();

            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, enableWriting_logToFile);
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back runs the same sequence as the home arrow: disconnect, finish, then the shared
        // permission check.
        Ble_Gatt_ZTAG_SL.disconnectDevice();
        this.finish();

        Permission.checkPermission();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                Ble_Gatt_ZTAG_SL.disconnectDevice();
                this.finish();

                Permission.checkPermission();

                return true;
        }
        // Any item other than the home arrow is left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int enableWriting_logToFile, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(enableWriting_logToFile, permissions, grantResults);
        // The result arrays are empty when the permission request was cancelled
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && enableWriting_logToFile == 4){
            new AsyncTaskCopy(this).execute();
        }
    }
}
