/*
 * A settings screen for one tag's configuration, backed by the shared object returned by
 * Ble_Scan.getZtagItemsToChange(). onCreate reads that object into seek bars and switches, turning
 * stored values into bar steps, and each slider listener shows the value its position stands for.
 * The save button and the defaults dialog write values back into the same shared object, close
 * this screen and post sendChars to the main looper, which calls Ble_Gatt.discoverServices(). The
 * firmware dialog instead marks an OTA update as in progress before starting discovery. Leaving
 * through back or home disconnects the device and then calls Permission.checkPermission().
 */
package com.pelnoza.bletagtools.Graphics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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

import com.github.clans.fab.FloatingActionButton;
import com.pelnoza.bletagtools.BleTagsActivity;
import com.pelnoza.bletagtools.Blecore.Ble_Gatt;
import com.pelnoza.bletagtools.Blecore.Ble_OTA_Update;
import com.pelnoza.bletagtools.Blecore.Ble_Scan;
import com.pelnoza.bletagtools.Blecore.Permission;
import com.pelnoza.bletagtools.R;

public class BLETAG_Activity extends AppCompatActivity {

    /**
     * The tag's build version is compared with this value, both to show the update notice and to
     * pick the message in the firmware dialog.
     */
    public String targetFirmwareVersion = "A006";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bletag_);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final TextView tw_batteryValue = findViewById(R.id.tw_battery);
        // The red colour is chosen from the raw level, so a level of -40 turns red even though the
        // line below shows it as 40%.
        if (Ble_Scan.getZtagItemsToChange().getBatteryLevel() < 33)
            tw_batteryValue.setTextColor(Color.RED);
        // Levels above 100 are shown unchanged. Other levels are shown as their absolute value,
        // capped at 100. For example, 150 shows 150%, -40 shows 40% and -120 shows 100%.
        tw_batteryValue.setText((Ble_Scan.getZtagItemsToChange().getBatteryLevel() > 100 ? Ble_Scan.getZtagItemsToChange().getBatteryLevel() : Math.abs(Ble_Scan.getZtagItemsToChange().getBatteryLevel()) > 100 ? 100 : Math.abs(Ble_Scan.getZtagItemsToChange().getBatteryLevel())) + "%");
        final TextView tw_fPver = findViewById(R.id.tw_firmware);
        tw_fPver.setText(Ble_Scan.getZtagItemsToChange().getconfig_BuildVersion());

        final TextView tw_fPverU = findViewById(R.id.tw_update_av);
        // Any build version that does not exactly equal targetFirmwareVersion shows the update
        // notice, with a leading space. A matching version leaves the text empty.
        tw_fPverU.setText(!Ble_Scan.getZtagItemsToChange().getconfig_BuildVersion().equals(targetFirmwareVersion) ? " " + this.getResources().getString(R.string.update_fw_available) : "");

        final SeekBar seek_fast = findViewById(R.id.seek_fast_adv);
        final TextView tw_fastValue = findViewById(R.id.tw_fast_adv_value);
        tw_fastValue.setText(Ble_Scan.getZtagItemsToChange().getConfig_fastAdvMsec() + " " + this.getResources().getString(R.string.milliseconds));
        // Fast advertising maps to steps of 50 ms starting at 100 ms, so progress = (ms - 100) /
        // 50. For example, 200 ms gives progress 2. Integer division truncates, so 225 ms also
        // gives 2 and is saved back as 200.
        seek_fast.setProgress((Ble_Scan.getZtagItemsToChange().getConfig_fastAdvMsec() - 100) / 50);
        seek_fast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // This is the inverse of the mapping used when loading: progress 2 shows 2*50+100
                // = 200 ms.
                tw_fastValue.setText((progress * 50) + 100 + " " + getResources().getString(R.string.milliseconds));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar seek_slow = findViewById(R.id.seek_slow_adv);
        final TextView tw_slowValue = findViewById(R.id.tw_slow_adv_value);
        // Slow advertising uses steps of 1000 ms starting at 1000 ms. For example, 2000 ms gives
        // progress 1, and 2500 ms also gives 1, so it is saved back as 2000.
        seek_slow.setProgress((Ble_Scan.getZtagItemsToChange().getConfig_slowAdvMsec() - 1000) / 1000);
        tw_slowValue.setText(Ble_Scan.getZtagItemsToChange().getConfig_slowAdvMsec() + " " + this.getResources().getString(R.string.milliseconds));
        seek_slow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                tw_slowValue.setText((progress * 1000) + 1000 + " " + getResources().getString(R.string.milliseconds));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar seek_disconnect = findViewById(R.id.seek_slow_disconnect);
        final TextView tw_disconnectValue = findViewById(R.id.tw_disconnect_value);
        // The auto-disconnect count is offset by one so that progress 0 means 1 minute. For
        // example, a count of 3 gives progress 2.
        seek_disconnect.setProgress(Ble_Scan.getZtagItemsToChange().getConfig_autoDisconnectTimerCount() - 1);
        tw_disconnectValue.setText(Ble_Scan.getZtagItemsToChange().getConfig_autoDisconnectTimerCount() + " " + this.getResources().getString(R.string.minutes));
        seek_disconnect.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                tw_disconnectValue.setText((progress + 1) + " " + getResources().getString(R.string.minutes));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar seek_power = findViewById(R.id.seek_power_value);
        final TextView tw_powerValue = findViewById(R.id.tw_power_value);
        // For build A003 the power bar is disabled, but save still writes progress+1. That
        // reproduces the loaded power only when it lies within the bar's range, because
        // setProgress clamps to the bar's range.
        if(Ble_Scan.getZtagItemsToChange().getconfig_BuildVersion().compareTo("A003") == 0)
            seek_power.setEnabled(false);
        // Transmit power is offset by one. For example, a power of 14 gives progress 13, which the
        // listener shows as 14.
        seek_power.setProgress(Ble_Scan.getZtagItemsToChange().getConfig_txPower() - 1);
        tw_powerValue.setText(String.valueOf(Ble_Scan.getZtagItemsToChange().getConfig_txPower()));
        seek_power.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                tw_powerValue.setText(String.valueOf((progress + 1)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final Switch sw_motion = findViewById(R.id.sw_motion);
        // A stored motion value of 1 checks the switch. Any other value leaves it unchecked, and
        // save writes it back as 0.
        if (Ble_Scan.getZtagItemsToChange().getConfig_MotionControl() == 1)
            sw_motion.setChecked(true);
        else
            sw_motion.setChecked(false);

        final Switch sw_connection = findViewById(R.id.sw_connection);
        // This switch is inverted: a stored value of 1 shows it unchecked. The save handler
        // applies the same inversion when writing.
        if (Ble_Scan.getZtagItemsToChange().getConfig_ConnectConrol() == 1)
            sw_connection.setChecked(false);
        else
            sw_connection.setChecked(true);

        FloatingActionButton saveButton = findViewById(R.id.fab);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each setter reverses the mapping used when loading. Only the values on the bars
                // and switches are written; other fields of the shared object stay as they were.
                Ble_Scan.getZtagItemsToChange().setConfig_fastAdvMsec((seek_fast.getProgress() * 50) + 100);

                Ble_Scan.getZtagItemsToChange().setConfig_slowAdvMsec((seek_slow.getProgress() * 1000) + 1000);

                Ble_Scan.getZtagItemsToChange().setConfig_autoDisconnectTimerCount(seek_disconnect.getProgress() + 1);

                if (sw_motion.isChecked())
                    Ble_Scan.getZtagItemsToChange().setConfig_MotionControl(1);
                else
                    Ble_Scan.getZtagItemsToChange().setConfig_MotionControl(0);

                if (!sw_connection.isChecked())
                    Ble_Scan.getZtagItemsToChange().setConfig_ConnectConrol(1);
                else
                    Ble_Scan.getZtagItemsToChange().setConfig_ConnectConrol(0);

                Ble_Scan.getZtagItemsToChange().setConfig_txPower(seek_power.getProgress() + 1);

                // The screen closes before sending. Because sendChars is posted to the main
                // looper, it runs only after this click handler returns. The progress dialog is
                // shown through the main activity because this activity is finishing.
                finish();
                // When no tag is connected, the new values stay in the shared object but nothing
                // is sent, and a toast reports the failure on the main activity's UI thread.
                if (Ble_Gatt.isTagConnected()) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(sendChars);
                    BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources()
                            .getString(R.string.string_write_pd), true, true, PDType.WRITE_ZTAG);
                } else {
                    BleTagsActivity.getMainActivity().
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(BleTagsActivity.getMainCtx(), "Update failed. Please retry", Toast.LENGTH_LONG).show();
                                }
                            });
                }
            }
        });

        // This keeps a reference to the activity so the anonymous listeners below can pass it as
        // the dialog Context.
        final BLETAG_Activity activity = this;
        FloatingActionButton subButton1 = findViewById(R.id.subFloatingMenu1);

        subButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAlertDialogConfirmDefault(activity);
            }
        });

        FloatingActionButton subButton2 = findViewById(R.id.subFloatingMenu2);

        subButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAlertDialogConfirmFirmware(activity);
            }
        });

    }

    /**
     * After confirmation this writes a fixed set of defaults, including ledControl, which this
     * screen does not otherwise show. It then posts sendChars, finishes and shows the write
     * progress dialog. Unlike the save button, it does not check Ble_Gatt.isTagConnected() first.
     */
    private void startAlertDialogConfirmDefault(Context ctx) {
        new AlertDialog.Builder(ctx)
                .setTitle(ctx.getResources().getString(R.string.btn_default))
                .setMessage(ctx.getResources().getString(R.string.are_you_sure))
                .setPositiveButton(ctx.getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Ble_Scan.getZtagItemsToChange().setConfig_fastAdvMsec(200);

                        Ble_Scan.getZtagItemsToChange().setConfig_slowAdvMsec(2000);

                        Ble_Scan.getZtagItemsToChange().setConfig_ledControl(0);

                        Ble_Scan.getZtagItemsToChange().setConfig_autoDisconnectTimerCount(3);

                        Ble_Scan.getZtagItemsToChange().setConfig_MotionControl(1);

                        // A connection value of 1 is what the screen shows as the connection
                        // switch turned off.
                        Ble_Scan.getZtagItemsToChange().setConfig_ConnectConrol(1);

                        Ble_Scan.getZtagItemsToChange().setConfig_txPower(14);

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(sendChars);
                        finish();
                        BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources()
                                .getString(R.string.string_write_pd), true, true, PDType.WRITE_ZTAG);
                        // The permission check runs last, after the screen is closed and the
                        // progress dialog is requested, as on the back and home paths.
                        Permission.checkPermission();
                    }
                })

                .setNegativeButton(ctx.getResources().getString(R.string.alert_dialog_nok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The two branches differ only in the dialog message. Confirming in either one sets the OTA
     * flag, calls discoverServices and closes the screen. Cancelling only dismisses the dialog.
     */
    private void startAlertDialogConfirmFirmware(Context ctx) {
        if (Ble_Scan.getZtagItemsToChange().getconfig_BuildVersion().compareTo(targetFirmwareVersion) == 0) { // same Firmware Version
            new AlertDialog.Builder(ctx).setTitle(ctx.getResources().getString(R.string.alert_dialog_title)).setMessage(ctx.getResources().getString(R.string.alert_dialog_text_ok))
                    .setPositiveButton
                            (ctx.getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The OTA flag is set before discoverServices is called, in
                                    // the same order as in the other branch.
                                    Ble_OTA_Update.setOtaInProgress(true);
                                    Ble_Gatt.discoverServices();
                                    finish();
                                }
                            })
                    .setNegativeButton(ctx.getResources().getString(R.string.alert_dialog_nok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    //set an icon to the alert dialog
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else { // firmware version is different
            new AlertDialog.Builder(ctx).setTitle(ctx.getResources().getString(R.string.alert_dialog_title)).setMessage(ctx.getResources().getString(R.string.alert_dialog_text) + " A006?")
                    .setPositiveButton(ctx.getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Ble_OTA_Update.setOtaInProgress(true);
                            Ble_Gatt.discoverServices();
                            finish();
                        }
                    })
                    .setNegativeButton(ctx.getResources().getString(R.string.alert_dialog_nok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    //set an icon to the alert dialog
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

    }


    /**
     * The save and defaults paths both post this runnable. It only starts service discovery on the
     * current GATT connection.
     */
    private final Runnable sendChars = new Runnable() {
        public void run() {
            Ble_Gatt.discoverServices();
        }
    };

    /**
     * Home is handled like back: disconnect, close, check permission. It returns true to mark the
     * item as handled, and other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Ble_Gatt.disconnectDevice();
                finish();
                Permission.checkPermission();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * super.onBackPressed() is not called. The screen is closed by finish() after the device is
     * disconnected, and the permission check then runs.
     */
    @Override
    public void onBackPressed() {
        Ble_Gatt.disconnectDevice();
        finish();
        Permission.checkPermission();
    }
}
