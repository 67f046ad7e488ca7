/*
 * Shows and edits the settings of one tag. onCreate reads each value from the object returned by
 * Ble_Scan.getZtagRItemsToChange() into seek bars, a switch, two check boxes and a distance field,
 * and listeners keep the labels beside them in step. Save maps the controls back through the
 * inverse formulas, writes them into that object and finishes the activity. If Ble_Gatt_TAG_R
 * reports a connection, it then posts sendChars so that Ble_Gatt_TAG_R.discoverServices() runs on
 * the main thread while a write progress dialog is shown. Reset does the same with fixed values
 * after a confirmation dialog. Back, home and the button that opens the external app disconnect
 * through Ble_Gatt_TAG_R before finishing, and a storage permission check at start decides whether
 * an AsyncTaskCopy runs at once or after the permission result.
 */
package com.pelnoza.bletagtools.Graphics;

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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.pelnoza.bletagtools.Blecore.Ble_Gatt_TAG_R;
import com.pelnoza.bletagtools.Blecore.Ble_Scan;
import com.pelnoza.bletagtools.Blecore.Permission;
import com.pelnoza.bletagtools.R;

import java.io.IOException;

public class BLETAG_R_Activity extends AppCompatActivity {
    /**
     * Compared by exact string equality with the build version read from the tag. Any other value
     * shows the update notice, unless the tag title contains "TagX".
     */
    public String targetFirmwareVersion = "0A02";
    /**
     * Kept as a field rather than a local so that validateEditText, called from both the text
     * watcher and the focus listener, can set errors and text on it.
     */
    public EditText distanceEditText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bletag_r);
        // Captured so the anonymous listeners below can pass the activity itself, because inside
        // them this refers to the listener.
        BLETAG_R_Activity activity = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView battery = findViewById(R.id.tw_battery);
        // A reading below 33 turns the label red, whichever branch below sets its text.
        if (Ble_Scan.getZtagRItemsToChange().getBatteryLevel() < 33) {
            battery.setTextColor(Color.RED);
        }

        if (Ble_Scan.getZtagRItemsToChange().getBatteryLevel() > 100) {
            battery.setText(String.valueOf(Ble_Scan.getZtagRItemsToChange().getBatteryLevel()) + "%");
        } else {
            // Values up to 100 are shown as their absolute value. For example, -40 shows as 40%,
            // and a reading below -100 is capped at 100%.
            int batLVl = Ble_Scan.getZtagRItemsToChange().getBatteryLevel();
            batLVl = Math.abs(batLVl);
            if (batLVl > 100) {
                batLVl = 100;
            }
            battery.setText(String.valueOf(batLVl) + "%");
        }

        TextView fw = findViewById(R.id.tw_firmware);
        fw.setText(Ble_Scan.getZtagRItemsToChange().getconfig_BuildVersion());

        TextView fwUpdateCheck = findViewById(R.id.tw_update_av);
        if(!Ble_Scan.getZtagRItemsToChange().getconfig_BuildVersion().equals(targetFirmwareVersion)&&!Ble_Scan.getZtagRItemsToChange().getTitle().contains("TagX")){
            fwUpdateCheck.setText(" "+getResources().getString(R.string.update_fw_available_on_blue_gecko) );
        } else {
            fwUpdateCheck.setText("");
        }

        try {
            // Request code 4 here must match the code checked in onRequestPermissionsResult, or no
            // copy would start after the user grants the permission.
            isStoragePermissionGranted(4);
        } catch (IOException e) {
            e.printStackTrace();
        }

        final SeekBar fastAdvSek = findViewById(R.id.seek_fast_adv);
        final TextView fastAdvValue = findViewById(R.id.tw_fast_adv_value);
        fastAdvValue.setText(Ble_Scan.getZtagRItemsToChange().getConfig_fastAdvMsec() + " " + getResources().getString(R.string.milliseconds));
        // Each step is 50 ms from a base of 100 ms. A stored 200 gives progress 2, and Save writes
        // 2 * 50 + 100 = 200 back. A value between steps, such as 225, is rounded down by integer
        // division and saved as 200.
        fastAdvSek.setProgress((Ble_Scan.getZtagRItemsToChange().getConfig_fastAdvMsec() - 100) / 50);

        fastAdvSek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes while dragging. The value reaches the tag object only
                // when Save is pressed.
                int val = (progress * 50) + 100;
                fastAdvValue.setText(val + " " + getResources().getString(R.string.milliseconds));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        final SeekBar slowAdvSek = findViewById(R.id.seek_slow_adv);
        final TextView slowAdvValue = findViewById(R.id.tw_slow_adv_value);
        // Steps of 1000 ms from a base of 1000 ms: a stored 2000 gives progress 1, and 1000 gives
        // progress 0.
        slowAdvSek.setProgress((Ble_Scan.getZtagRItemsToChange().getConfig_slowAdvMsec() - 1000) / 1000);
        slowAdvValue.setText(Ble_Scan.getZtagRItemsToChange().getConfig_slowAdvMsec() + " " + getResources().getString(R.string.milliseconds));

        slowAdvSek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                int val = (progress * 1000) + 1000;
                slowAdvValue.setText(val + " " + getResources().getString(R.string.milliseconds));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar disconnectSek = findViewById(R.id.seek_slow_disconnect);
        final TextView disconnectValue = findViewById(R.id.tw_disconnect_value);
        // Progress is the minute count minus one, so 3 minutes sits at progress 2 and Save adds
        // the one back.
        disconnectSek.setProgress(Ble_Scan.getZtagRItemsToChange().getConfig_autoDisconnectTimerCount() - 1);
        disconnectValue.setText(Ble_Scan.getZtagRItemsToChange().getConfig_autoDisconnectTimerCount() + " " + getResources().getString(R.string.minutes));

        disconnectSek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same one-based mapping as in onCreate, so the label never shows 0 minutes.
                int val = progress + 1;
                disconnectValue.setText(val + " " + getResources().getString(R.string.minutes));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar powerSek = findViewById(R.id.seek_power_value);
        final TextView powerValue = findViewById(R.id.tw_power_value);
        // When the build version is exactly "A003" the power bar is disabled. It is still set from
        // the tag below, so Save writes the read value back unchanged.
        if(Ble_Scan.getZtagRItemsToChange().getconfig_BuildVersion().compareTo("A003")==0){
            powerSek.setEnabled(false);
        }
        // Progress is txPower minus one: a power of 7 sits at progress 6 and is saved as 7.
        powerSek.setProgress(Ble_Scan.getZtagRItemsToChange().getConfig_txPower() - 1);
        powerValue.setText(String.valueOf(Ble_Scan.getZtagRItemsToChange().getConfig_txPower()));

        powerSek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int val = i + 1;
                powerValue.setText(String.valueOf(val));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final Switch motion = findViewById(R.id.sw_motion);
        // Only 1 counts as on. Any other stored value leaves the switch off, and Save writes 0 for
        // off.
        if (Ble_Scan.getZtagRItemsToChange().getConfig_MotionControl() == 1) {
            motion.setChecked(true);
        } else {
            motion.setChecked(false);
        }

        final SeekBar fastBlinkSek = findViewById(R.id.seek_fast_blink_value);
        final TextView fastBlinkValue = findViewById(R.id.tw_fast_blink_value);
        fastBlinkValue.setText(Ble_Scan.getZtagRItemsToChange().getConfig_dw_fast_blink() + " " + getResources().getString(R.string.milliseconds));
        // Disabled, but set from the tag, so Save writes back what it read.
        fastBlinkSek.setProgress((Ble_Scan.getZtagRItemsToChange().getConfig_dw_fast_blink() - 100) / 50);
        fastBlinkSek.setEnabled(false);

        final SeekBar slowBlinkSek = findViewById(R.id.seek_slow_blink_value);
        final TextView slowBlinkValue = findViewById(R.id.tw_slow_blink_value);
        slowBlinkValue.setText(Ble_Scan.getZtagRItemsToChange().getConfig_dw_slow_blink() + " " + getResources().getString(R.string.milliseconds));
        slowBlinkSek.setProgress((Ble_Scan.getZtagRItemsToChange().getConfig_dw_slow_blink() - 1000) / 1000);
        slowBlinkSek.setEnabled(false);

        final SeekBar powerDwSek = findViewById(R.id.seek_power_dw_value);
        final TextView powerDwValue = findViewById(R.id.tw_power_dw_value);
        powerDwValue.setText(Integer.toString(Ble_Scan.getZtagRItemsToChange().getConfig_dw_txPower()));
        // Same one-based mapping as the other power bar: a stored 9 gives progress 8.
        powerDwSek.setProgress(Ble_Scan.getZtagRItemsToChange().getConfig_dw_txPower() - 1);

        powerDwSek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int val = i + 1;
                powerDwValue.setText(Integer.toString(val));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        final CheckBox vibAndLedBx = findViewById(R.id.cb_vib_and_led);
        final CheckBox buzzerBx = findViewById(R.id.cb_buzzer);

        // Both boxes start unchecked, so a stored value other than 12, 4 or 8 leaves neither box
        // ticked.
        vibAndLedBx.setChecked(false);
        buzzerBx.setChecked(false);

        // 12 ticks both boxes, 4 ticks only the buzzer, and 8 ticks only the vibration and LED
        // box. 12 equals 4 plus 8, and Save writes the same three codes.
        if (Ble_Scan.getZtagRItemsToChange().getConfig_buzzerControl() == 12) {
            vibAndLedBx.setChecked(true);
            buzzerBx.setChecked(true);
        } else if (Ble_Scan.getZtagRItemsToChange().getConfig_buzzerControl() == 4) {
            vibAndLedBx.setChecked(false);
            buzzerBx.setChecked(true);

        } else if (Ble_Scan.getZtagRItemsToChange().getConfig_buzzerControl() == 8) {
            vibAndLedBx.setChecked(true);
            buzzerBx.setChecked(false);
        }

        vibAndLedBx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unticking this box ticks the buzzer box, so a click never leaves both boxes
                // clear.
                if (!((CheckBox) view).isChecked()) {
                    buzzerBx.setChecked(true);
                }
            }
        });

        buzzerBx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the rule above: clearing the buzzer forces the vibration and LED box
                // on.
                if (!((CheckBox) view).isChecked()) {
                    vibAndLedBx.setChecked(true);
                }
            }
        });

        distanceEditText = findViewById(R.id.etDistance);
        int distance = Ble_Scan.getZtagRItemsToChange().getConfig_alarmThreshold();
        distanceEditText.setText(String.valueOf(distance));

        distanceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // With flag false, typing only marks the field with an error and leaves the text
                // as entered.
                validateEditText(editable, false);
            }
        });

        distanceEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus loss flag is true, so an empty or out-of-range entry is replaced by
                // 150. That re-triggers the watcher, which then finds a valid value and clears the
                // error.
                if (!hasFocus) {
                    validateEditText(((EditText) view).getText(), true);
                }
            }
        });

        FloatingActionButton myFab = findViewById(R.id.fab);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each setting is rebuilt from its control with the inverse of the mapping used
                // above. Disabled bars still contribute the progress they were given from the tag.
                Ble_Scan.getZtagRItemsToChange().setConfig_fastAdvMsec(fastAdvSek.getProgress() * 50 + 100);

                Ble_Scan.getZtagRItemsToChange().setConfig_slowAdvMsec(slowAdvSek.getProgress() * 1000 + 1000);

                Ble_Scan.getZtagRItemsToChange().setConfig_autoDisconnectTimerCount(disconnectSek.getProgress() + 1);

                if (motion.isChecked()) {
                    Ble_Scan.getZtagRItemsToChange().setConfig_MotionControl(1);
                } else {
                    Ble_Scan.getZtagRItemsToChange().setConfig_MotionControl(0);
                }
                // Save always writes 0 here, while the reset dialog writes 1.
                Ble_Scan.getZtagRItemsToChange().setConfig_ConnectConrol(0);

                Ble_Scan.getZtagRItemsToChange().setConfig_txPower(powerSek.getProgress() + 1);

                Ble_Scan.getZtagRItemsToChange().setConfig_dw_fast_blink(fastBlinkSek.getProgress() * 50 + 100);

                Ble_Scan.getZtagRItemsToChange().setConfig_dw_slow_blink(slowBlinkSek.getProgress() * 1000 + 1000);

                Ble_Scan.getZtagRItemsToChange().setConfig_dw_txPower(powerDwSek.getProgress() + 1);

                // The case with neither box checked also falls to the last branch, so it is saved
                // as 12.
                if (!vibAndLedBx.isChecked() && buzzerBx.isChecked()) {
                    Ble_Scan.getZtagRItemsToChange().setConfig_buzzerControl(4);
                } else if (vibAndLedBx.isChecked() && !buzzerBx.isChecked()) {
                    Ble_Scan.getZtagRItemsToChange().setConfig_buzzerControl(8);
                } else {
                    Ble_Scan.getZtagRItemsToChange().setConfig_buzzerControl(12);
                }
                int distance;
                try {
                    distance = Integer.parseInt(distanceEditText.getText().toString());
                } catch (NumberFormatException ex) {
                    // Empty or invalid input falls back to the default threshold
                    distance = 0;
                }
                // Save accepts 30 to 800, as validateEditText does. Anything else, including the 0
                // used for unparsable text, is stored as 150.
                if (distance >= 30 && distance < 801) {
                    Ble_Scan.getZtagRItemsToChange().setConfig_alarmThreshold(distance);
                } else {
                    Ble_Scan.getZtagRItemsToChange().setConfig_alarmThreshold(150);
                }

                // finish() runs before the write starts. The write continues through
                // Ble_Gatt_TAG_R, with the progress dialog shown on BleTagsActivity's main
                // activity rather than on this one.
                finish();

                if (Ble_Gatt_TAG_R.isTagConnected()) {
                    // Posting to the main looper runs sendChars only after this click handler
                    // returns, so the progress dialog below is requested first.
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(sendChars);
                    BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_write_pd), true, true, PDType.WRITE_ZTAG);
                } else {
                    // With no connection nothing is sent to the tag. The settings stay only in the
                    // object updated above, and a toast appears on the main activity.
                    BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BleTagsActivity.getMainActivity(), "Update failed. Please retry", Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }

        });

        FloatingActionButton resetDefault = findViewById(R.id.subFloatingMenu1);
        resetDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the activity captured in onCreate as the dialog context.
                startAlertDialogConfirmDefault(activity);
            }
        });

        FloatingActionButton GoToBluetoothEFR = findViewById(R.id.subFloatingMenu2);
        GoToBluetoothEFR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag connection is dropped before handing over to the other app, and the
                // activity finishes whichever launch path runs.
                Ble_Gatt_TAG_R.disconnectDevice();
                // If the package is installed, its launch intent opens it. Otherwise the store
                // page is requested through the market: scheme, and through the web address if no
                // app handles that scheme.
                if(isPackageInstalled("com.siliconlabs.bledemo", activity.getPackageManager())){
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.siliconlabs.bledemo");
                    activity.startActivity(intent);
                } else {
                    try {
                        BLETAG_R_Activity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.siliconlabs.bledemo")));
                    } catch(ActivityNotFoundException e) {
                        BLETAG_R_Activity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.siliconlabs.bledemo")));
                    }
                }
                finish();
            }
        });


    }

    /**
     * With flag true, invalid text is also replaced by 150. The accepted range is 30 to 800
     * inclusive, the same bounds Save applies.
     */
    private void validateEditText(Editable editable, boolean flag) {
        // TextUtils.isEmpty is true for null or zero-length text, so that case never reaches
        // parseInt.
        if (TextUtils.isEmpty(editable)) {
            distanceEditText.setError(getString(R.string.distance_error_toast));
            if (flag) {
                distanceEditText.setText("150");
            }
        } else {
            int distance = Integer.parseInt(editable.toString());
            // For example, 25 and 801 are rejected, while 30 and 800 pass and clear any earlier
            // error.
            if (distance > 800 || distance < 30) {
                distanceEditText.setError(getString(R.string.distance_error_toast));
                if (flag) {
                    distanceEditText.setText("150");
                }
            } else {
                distanceEditText.setError(null);
            }
        }
    }


    /**
     * Kept as a field so that Save and the reset dialog post the same Runnable to the main looper.
     */
    private final Runnable sendChars = new Runnable() {
        @Override
        public void run() {
            Ble_Gatt_TAG_R.discoverServices();
        }
    };

    /**
     * Nothing changes until OK is pressed; the negative button only dismisses the dialog.
     */
    private void startAlertDialogConfirmDefault(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.btn_default))
                .setMessage(context.getResources().getString(R.string.are_you_sure))
                .setPositiveButton(context.getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Defaults use the same units as the seek bars. Reopening the screen maps
                        // 200 to fast progress 2, 2000 to slow progress 1, 500 to blink progress 8
                        // and 10000 to 9.
                        Ble_Scan.getZtagRItemsToChange().setConfig_fastAdvMsec(200);

                        Ble_Scan.getZtagRItemsToChange().setConfig_slowAdvMsec(2000);

                        Ble_Scan.getZtagRItemsToChange().setConfig_ledControl(0);

                        Ble_Scan.getZtagRItemsToChange().setConfig_autoDisconnectTimerCount(3);
                        Ble_Scan.getZtagRItemsToChange().setConfig_MotionControl(1);
                        Ble_Scan.getZtagRItemsToChange().setConfig_ConnectConrol(1);
                        Ble_Scan.getZtagRItemsToChange().setConfig_txPower(7);
                        Ble_Scan.getZtagRItemsToChange().setConfig_dw_txPower(9);
                        Ble_Scan.getZtagRItemsToChange().setConfig_dw_slow_blink(10000);
                        Ble_Scan.getZtagRItemsToChange().setConfig_dw_fast_blink(500);
                        Ble_Scan.getZtagRItemsToChange().setConfig_buzzerControl(12);

                        // The write is posted before finish(), and it runs only after this click
                        // handler returns.
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(sendChars);

                        finish();
                        BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_write_pd), true, true, PDType.WRITE_ZTAG);

                        // Called last, as on the back and home paths.
                        Permission.checkPermission();
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.alert_dialog_nok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * If the permission is already held, the copy task runs at once and true is returned.
     * Otherwise the permission is requested with MyVersion as its request code and false is
     * returned, and onRequestPermissionsResult starts the copy later only if that code is 4 and
     * the permission is granted.
     */
    public boolean isStoragePermissionGranted(int MyVersion) throws IOException {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            AsyncTaskCopy util = new AsyncTaskCopy(this);
            util.execute();
            return true;

        } else {

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MyVersion);
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called; finish() closes the screen after the tag is
        // disconnected.
        Ble_Gatt_TAG_R.disconnectDevice();
        finish();
        Permission.checkPermission();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home arrow, enabled in onCreate through setDisplayHomeAsUpEnabled, is handled
        // here. Other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same sequence as onBackPressed: disconnect, finish, then
                // Permission.checkPermission().
                Ble_Gatt_TAG_R.disconnectDevice();
                finish();
                Permission.checkPermission();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The length check covers a cancelled request, which delivers empty results.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 4) {
            // Starts the same copy that isStoragePermissionGranted runs when the permission is
            // already held. Only the first result is checked, because a single permission is
            // requested.
            AsyncTaskCopy copyTask = new AsyncTaskCopy(this);
            copyTask.execute();
        }
    }

    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            // getPackageInfo throws NameNotFoundException when no package of that name is
            // installed, and that is turned into false. The flags argument 0 asks for no extra
            // details.
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
