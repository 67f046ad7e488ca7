/*
 * Shows and edits a device's identity and network settings, with the values held in the object
 * returned by Ble_Scan.getXIOItemsToChange(). The views live in static fields so that code
 * elsewhere can reach them through the static getters and call setXIOValue to refill the form.
 * Save checks the three addresses, copies the form back into that object, locks the window and
 * shows the progress bar, asks BLE_Gatt_XIO to write, then schedules a reconnect. setXIOValue is
 * what unlocks the window and hides the bar again. Leaving through back or the up button cancels
 * any pending reconnect, disconnects and re-runs the permission check.
 */
package com.pelnoza.bletagtools.Graphics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.pelnoza.bletagtools.BleTagsActivity;
import com.pelnoza.bletagtools.Blecore.BLE_Gatt_XIO;
import com.pelnoza.bletagtools.Blecore.Ble_Scan;
import com.pelnoza.bletagtools.Blecore.Permission;
import com.pelnoza.bletagtools.R;

@SuppressLint("Registered")
public class BLEXIO_Activity extends AppCompatActivity {
    private final String REGEX_IPADDRES="^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
    /**
     * Set in onCreate and cleared on back or home; the static getters and helpers reach the live
     * screen through it.
     */
    private static Activity activity;
    private static ProgressBar bar;
    private static TextView textfw, textmac, textfwvalue, textmacvalue;
    private static EditText et_id, et_ip, et_subnet, et_gw,et_wifi_ssid;
    private static TextInputLayout et_wifi_psw;
    private static TextInputLayout remote_psw;
    /**
     * The DHCP state the device held before the current Save, used to choose the reconnect delay.
     */
    private boolean dhcpEnabled;
    private static Switch sw_dhcp,sw_wifi;
    public Snackbar snackbar;
    /**
     * Created on first Save and then reused, so leaving the screen can cancel every reconnect it
     * has queued.
     */
    private Handler mHandler;

    public static EditText getEtIp() {
        return et_ip;
    }

    /**
     * Has no effect if no screen was created or it was already left through back or home.
     */
    public static void disconnectGUIXIO(){
        if(activity != null){
            activity.finish();
            Permission.checkPermission();
        }
    }

    public static EditText getEtSubnet() {
        return et_subnet;
    }

    public static Activity getBLEXIO_Activity() {
        return activity;
    }

    public static Activity getXioActivity(){return activity;}

    public static ProgressBar getProgressBar() {
        return bar;
    }

    /**
     * Uses window focus, so this is false while another window such as a dialog has focus, even
     * when the screen exists.
     */
    public static boolean isXIOActivityLive() {
        if(activity!=null){
            return activity.hasWindowFocus();
        }
        else
            return false;
    }

    public static TextView getTextFw() {
        return textfw;
    }

    public static TextView getTextFwValue() {
        return textfwvalue;
    }

    public static TextView getTextMac() {
        return textmac;
    }

    public static TextView getTextMacValue() {
        return textmacvalue;
    }

    public static EditText getEtGw() {
        return et_gw;
    }

    public static EditText getEtId() {
        return et_id;
    }

    public static Switch getSwDhcp() {
        return sw_dhcp;
    }

    public static Switch getSwWifi() {
        return sw_wifi;
    }

    /**
     * Call only after onCreate has set activity, since the work is posted through it. It refills
     * every field from the shared settings object and ends the Save cycle: it is the only code
     * here that clears FLAG_NOT_TOUCHABLE and hides the progress bar.
     */
    public static void setXIOValue() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTextFw().setText("Firmware");
                getTextFwValue().setText(Ble_Scan.getXIOItemsToChange().getFirmware());
                getTextMac().setText("MAC Address");
                getTextMacValue().setText(Ble_Scan.getXIOItemsToChange().getMacAddress());
                getSwDhcp().setChecked(Ble_Scan.getXIOItemsToChange().isDhcp());
                getEtId().setText(String.valueOf(Ble_Scan.getXIOItemsToChange().getTerminalId()));
                getEtIp().setText(String.valueOf(Ble_Scan.getXIOItemsToChange().getIP()));
                getEtSubnet().setText(String.valueOf(Ble_Scan.getXIOItemsToChange().getSubnet()));
                getEtGw().setText(String.valueOf(Ble_Scan.getXIOItemsToChange().getGateway()));
                getSwWifi().setChecked(Ble_Scan.getXIOItemsToChange().getWifiEnabled());
                getEtWifiSsid().setText(String.valueOf(Ble_Scan.getXIOItemsToChange().getWifiSsid()));
                getEtWifiPsw().getEditText().setText(String.valueOf(Ble_Scan.getXIOItemsToChange().getWifiPassword()));
                getXioActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // The addresses stay fixed while DHCP is on, as the DHCP switch's listener has it.
                getEtIp().setFocusableInTouchMode(!getSwDhcp().isChecked());
                getEtSubnet().setFocusableInTouchMode(!getSwDhcp().isChecked());
                getEtGw().setFocusableInTouchMode(!getSwDhcp().isChecked());
                getSwDhcp().setFocusableInTouchMode(true);
                getEtId().setFocusableInTouchMode(true);
                getProgressBar().setVisibility(View.GONE);
                getProgressBar().setClickable(false);
            }
        });
    }

    public static EditText getEtWifiSsid() {
        return et_wifi_ssid;
    }

    public static TextInputLayout getEtWifiPsw() {
        return et_wifi_psw;
    }

    public static TextInputLayout getRemotePsw() {
        return remote_psw;
    }

    @Override
    public void onBackPressed() {
        // A reconnect that Save queued must not follow the user out.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        // The order matters: cancel the pending reconnect, disconnect, finish, drop the static
        // reference, then re-check permissions.
        BLE_Gatt_XIO.XIO_disconnectDevice();
        finish();
        activity=null;
        Permission.checkPermission();
    }

    @SuppressLint("ShowToast")
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blexio_);
        final ActionBar actionBar = getSupportActionBar();
        // The up arrow reaches onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

        activity = this;
        bar = findViewById(R.id.progressBar);
        textfw = findViewById(R.id.tw_xio_fw);
        textmac = findViewById(R.id.tw_xio_mac);
        textfwvalue = findViewById(R.id.tw_xio_fw_value);
        textmacvalue = findViewById(R.id.tw_xio_mac_value);
        sw_dhcp = findViewById(R.id.switch_xio_dhcp);
        et_id = findViewById(R.id.et_xio_id);
        et_ip = findViewById(R.id.et_xio_ip);
        et_subnet = findViewById(R.id.et_xio_subnet);
        et_gw = findViewById(R.id.et_xio_gw);
        sw_wifi = findViewById(R.id.switchwifi);
        et_wifi_ssid = findViewById(R.id.editText);
        et_wifi_psw = findViewById(R.id.editText2);
        remote_psw = findViewById(R.id.editText3);

        // Called on the UI thread, so runOnUiThread runs it at once. The form is filled before the
        // DHCP check below, and before the DHCP listener is attached, so setChecked here does not
        // fire that listener.
        setXIOValue();
        Button btn = findViewById(R.id.xio_btn);

        if (sw_dhcp.isChecked()) {
            et_ip.setFocusableInTouchMode(false);
            et_subnet.setFocusableInTouchMode(false);
            et_gw.setFocusableInTouchMode(false);
        }
        et_ip.clearFocus();
        et_subnet.clearFocus();
        et_gw.clearFocus();
        et_id.clearFocus();
        remote_psw.clearFocus();
        // The remote password is never pre-filled. Save sends whatever the user typed, which may
        // be empty.
        remote_psw.getEditText().setText("");

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String myIP = getEtIp().getText().toString();
                final String mySubnet = getEtSubnet().getText().toString();
                final String myGw = getEtGw().getText().toString();
                // All three addresses must pass even when DHCP is on. If any field fails, nothing
                // is written and only the toast appears.
                if (myIP.matches(REGEX_IPADDRES) && mySubnet.matches(REGEX_IPADDRES) && myGw.matches(REGEX_IPADDRES)) {
                    // Read before setDhcp overwrites it, so the check below compares the old state
                    // with the new switch.
                    dhcpEnabled = Ble_Scan.getXIOItemsToChange().isDhcp();
                    Ble_Scan.getXIOItemsToChange().setTerminalId(getEtId().getText().toString());
                    Ble_Scan.getXIOItemsToChange().setIP(myIP);
                    Ble_Scan.getXIOItemsToChange().setSubnet(mySubnet);
                    Ble_Scan.getXIOItemsToChange().setGateway(myGw);
                    Ble_Scan.getXIOItemsToChange().setDhcp(getSwDhcp().isChecked());
                    Ble_Scan.getXIOItemsToChange().setWifiEnabled(getSwWifi().isChecked());
                    Ble_Scan.getXIOItemsToChange().setWifiSsid(getEtWifiSsid().getText().toString());
                    Ble_Scan.getXIOItemsToChange().setWifiPassword(getEtWifiPsw().getEditText().getText().toString());
                    Ble_Scan.getXIOItemsToChange().setRemotePassword(getRemotePsw().getEditText().getText().toString());
                    // Blocks touches on the whole window until setXIOValue clears the flag.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    // Only shows the progress bar; ProgressTask does no background work.
                    new ProgressTask().execute();
                    BLE_Gatt_XIO.XIO_WriteIPParams();
                    // DHCP turned on when it was off gives a 15000 ms wait before reconnecting.
                    // Every other case, including DHCP staying on, waits 5000 ms.
                    if (getSwDhcp().isChecked() && !dhcpEnabled) {
                        if (mHandler == null) {
                            // The no-argument Handler binds to the calling thread's looper, here
                            // the UI thread of the click.
                            mHandler = new Handler();
                        }
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Reconnects with the device, main context and password saved by
                                // the rest of the app, not with values from this form.
                                BLE_Gatt_XIO.XIO_connectToDevice(Ble_Scan.getConnectedDevice(), BleTagsActivity.getMainCtx(),Ble_Scan.getSavedPassword());
                            }
                        }, 15000);
                    } else {
                        if (mHandler == null) {
                            mHandler = new Handler();
                        }
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BLE_Gatt_XIO.XIO_connectToDevice(Ble_Scan.getConnectedDevice(), BleTagsActivity.getMainCtx(),Ble_Scan.getSavedPassword());
                            }
                        }, 5000);
                    }
                } else {
                    // onClick already runs on the UI thread, so this posts nothing and shows the
                    // toast at once.
                    getXioActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getXioActivity(), "Wrong parameters. Please retry", Toast.LENGTH_LONG).show();

                        }
                    });
                }
            }
        });

        sw_dhcp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning DHCP on makes the address fields read-only and drops their focus.
                // Turning it off makes them editable again, without moving focus.
                if (getSwDhcp().isChecked()) {
                    getEtIp().setFocusableInTouchMode(false);
                    getEtSubnet().setFocusableInTouchMode(false);
                    getEtGw().setFocusableInTouchMode(false);
                    getEtIp().clearFocus();
                    getEtSubnet().clearFocus();
                    getEtGw().clearFocus();
                    getEtId().clearFocus();
                } else {
                    getEtIp().setFocusableInTouchMode(true);
                    getEtSubnet().setFocusableInTouchMode(true);
                    getEtGw().setFocusableInTouchMode(true);
                }
            }
        });

        String currentFwRevision = Ble_Scan.getXIOItemsToChange().getFirmwareVersion();
        // The comparison result is not used: the password alert is always shown
        currentFwRevision.compareTo("1.2");
        // LENGTH_INDEFINITE keeps the alert up until its hide action is pressed. Its texts come
        // from the main activity's resources.
        snackbar = Snackbar
                .make(getWindow().getDecorView().getRootView(), BleTagsActivity.getMainActivity().getResources().getString(R.string.admin_password_alert), Snackbar.LENGTH_INDEFINITE)
                .setAction(BleTagsActivity.getMainActivity().getResources().getString(R.string.admin_password_alert_hide), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if( snackbar != null){
                            snackbar.dismiss();
                        }
                    }
                });

        TextView tv = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Gives the alert text up to four lines.
        tv.setMaxLines(4);

        View sbView = snackbar.getView();
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)sbView.getLayoutParams();
        // Moves the snackbar to the top of the screen.
        params.gravity = Gravity.TOP;
        sbView.setLayoutParams(params);

        snackbar.show();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // As onBackPressed: the queued reconnect and the static activity reference go.
                if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
                BLE_Gatt_XIO.XIO_disconnectDevice();
                finish();
                activity=null;
                Permission.checkPermission();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * The bar is hidden when the screen is no longer visible. The window's touch lock stays until
     * setXIOValue runs.
     */
    @Override
    public void onStop() {
        super.onStop();
        bar.setVisibility(View.GONE);
    }

    /**
     * Inner class tied to this activity. Its private constructor means only this activity creates
     * it, once per Save.
     */
    @SuppressLint("StaticFieldLeak")
    public class ProgressTask extends AsyncTask<Void, Void, Void> {
        private ProgressTask() {}

        @Override
        public final void onPreExecute() {
            // Making the bar clickable lets it take the taps that land on it while it is shown.
            getProgressBar().setClickable(true);
            getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        public final Void doInBackground(final Void... params) {
            return null;
        }

        @Override
        public final void onPostExecute(final Void result) {

        }
    }


}
