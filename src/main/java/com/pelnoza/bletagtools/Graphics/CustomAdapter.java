/*
 * Renders each scanned BLE device as a list row with its title, a code or MAC line, and battery,
 * signal, fast-polling, alarm and terminal icons. The device list and the highlighted position are
 * static, so every instance and the static helpers read the same data. A press that calls
 * setItemToColor highlights one row, scrolls the list to it and starts a one-second timer that
 * clears the highlight and asks MyListFragment to redraw. A per-row info button opens a dialog
 * with RSSI, button count, battery, uptimes and connection attempts.
 */
package com.pelnoza.bletagtools.Graphics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnoza.bletagtools.BleTagsActivity;
import com.pelnoza.bletagtools.Class.BLE_TYPE;
import com.pelnoza.bletagtools.Class.Class_Device;
import com.pelnoza.bletagtools.R;

import java.util.List;

//Adapter for the builder and the arraylist that will stamp all the data on the list items
class CustomAdapter extends BaseAdapter implements View.OnClickListener{
    private final Context context;
    /**
     * Static and replaced by each constructor call, so getZTagCode and every adapter see the list
     * passed last.
     */
    private static List<Class_Device> Device;
    /**
     * Row index to draw highlighted; -1 means no row.
     */
    private static int posToColor;

    /**
     * Holds the running highlight timer so the next press can cancel it.
     */
    private static CountDownTimer colorTimer;
    /**
     * Each press that highlights a row starts a one-second timer, and cancels the one before, so
     * an older timer cannot clear a newer highlight early.
     */
    private static final Runnable timerToColorElement = new Runnable() {
        @Override
        public void run() {
            if (colorTimer != null) colorTimer.cancel();
            colorTimer = new CountDownTimer(1000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    // Clearing the index alone does not redraw, so the notify runnable is run on
                    // the UI thread to repaint the row as unhighlighted.
                    CustomAdapter.setItemToColor(-1);
                    BleTagsActivity.getMainActivity().runOnUiThread(MyListFragment.setNotifyDataChanged);
                }
            }.start();
        }
    };

    public CustomAdapter (Context context, List<Class_Device> ble_Devices) //Constructor of CustomAdapter
    {
        this.context = context;
        Device = ble_Devices;
    }
    @Override
    public int getCount() {
        return Device.size();
    }

    @Override
    public Object getItem(int position) {
        return Device.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Equal entries give the index of the first match, so ids follow list position rather than
        // a stable device key.
        return Device.indexOf(getItem(position));
    }
    /**
     * Returns the MAC as a decimal string, for example "00:00:00:00:00:1F" becomes "1F" and then
     * "31"; returns null when the list is unset or position is not below its size.
     */
    public static String getZTagCode(int position) {
        long _zTagCode = 0;
        if(Device != null) {
            if (position < Device.size()) {
                _zTagCode = Long.parseLong(Device.get(position).getmacString().replace(":", ""), 16);
                return String.valueOf(_zTagCode);
            }
        }
        return null;
    }

    /**
     * Only a non -1 position starts the clear timer and scrolls; passing -1 just resets the index
     * and leaves the redraw to the caller.
     */
    public static void setItemToColor(int position) {
            posToColor = position;
            if(position != -1) {
                // The timer is started from a post to the main looper, so it is created and its
                // callbacks run on the main thread whatever thread calls this.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(timerToColorElement);
                MyListFragment.setToPosition(position);
            }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        View _view = convertView;
        // Recycled rows are reused, so every branch below sets both the shown and hidden state of
        // each view to avoid leftovers from another device.
        if (convertView == null) //If the view it's not already inflate
        {

            LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); //layout inflater, get the services from the system, and we can use the my list_item xml layout
            _view = inflate.inflate(R.layout.list_items, null);
        }

        RelativeLayout relativeLayout = _view.findViewById(R.id.item_layout);
        TextView titleTextView = _view.findViewById(R.id.item_string); //Link title text view with resource file

        final Class_Device device = Device.get(position);
        titleTextView.setText(device.getTitle()); //Set title as a Scan item title
        TextView descriptionTextView = _view.findViewById(R.id.item_small_string);

        // Z-TAG types show the MAC as a decimal code instead of hex.
        if(device.getType() == BLE_TYPE.Z_TAG || device.getType() == BLE_TYPE.Z_TAG_SL || device.getType() == BLE_TYPE.Z_TAG_PROX || device.getType() == BLE_TYPE.Z_TAG_R) {
            String macString = device.getmacString();
            long _zTagCode = Long.parseLong(macString.replace(":", ""), 16);
            String zTagCodeDisplay = "";
            try {
                // Six MAC bytes give at most 281474976710655, which has fifteen digits, so width
                // 15 pads every code to the same length; 31 becomes "000000000000031".
                zTagCodeDisplay = String.format("%015d", _zTagCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            descriptionTextView.setText(zTagCodeDisplay);
        } else {
            descriptionTextView.setText(device.getmacString()); //else set mac address part
        }

        _view.setOnClickListener(new OnItemClickListener(position));
        _view.setOnLongClickListener(new OnLongItemClickListener(position));

        ImageView batteryImage = _view.findViewById(R.id.img_battery);
        ImageView fastPollingImage = _view.findViewById(R.id.img_fastp);
        if (device.getType() == BLE_TYPE.Z_TAG || device.getType() == BLE_TYPE.Z_TAG_SL || device.getType() == BLE_TYPE.Z_TAG_PROX || device.getType() == BLE_TYPE.Z_TAG_R) { //If the type of scan item is: ZTAG

            batteryImage.setVisibility(View.VISIBLE);//Show battery icon
            // The proximity type uses different battery bands: above 90 full, 61–90 three
            // quarters, 31–60 half, 16–30 quarter, 15 or less empty. A level of 35 shows battery50
            // here but battery25 on the other types.
            if (device.getType() == BLE_TYPE.Z_TAG_PROX) {
                if (device.getBatteryLevel() <= 90) {
                    if (device.getBatteryLevel() > 60) {
                        batteryImage.setImageResource(R.drawable.battery75);
                    } else {
                        if (device.getBatteryLevel() > 30) {
                            batteryImage.setImageResource(R.drawable.battery50);
                        } else {
                            if (device.getBatteryLevel() > 15) {
                                batteryImage.setImageResource(R.drawable.battery25);
                            } else {
                                batteryImage.setImageResource(R.drawable.battery0);
                            }
                        }
                    }
                } else {
                    batteryImage.setImageResource(R.drawable.battery100);
                }
            } else {
                // Other tag types: above 80 full, 61–80 three quarters, 41–60 half, 26–40 quarter,
                // 25 or less empty.
                if (device.getBatteryLevel() <= 80) {//Battery level of % to stamp a different image
                    if (device.getBatteryLevel() > 60) {
                        batteryImage.setImageResource(R.drawable.battery75);
                    } else {
                        if (device.getBatteryLevel() > 40) {
                            batteryImage.setImageResource(R.drawable.battery50);
                        } else {
                            if (device.getBatteryLevel() > 25) {
                                batteryImage.setImageResource(R.drawable.battery25);
                            } else {
                                batteryImage.setImageResource(R.drawable.battery0);
                            }
                        }
                    }
                } else {
                    batteryImage.setImageResource(R.drawable.battery100);
                }
            }
            if (device.getType() == BLE_TYPE.Z_TAG_PROX) {
                fastPollingImage.setVisibility(View.INVISIBLE);
            } else {
                if (device.getFastPolling() == 1) { //If the fast polling for the tag is on
                    fastPollingImage.setVisibility(View.VISIBLE); //Show fast polling image icon
                } else {
                    fastPollingImage.setVisibility(View.INVISIBLE); //Hide fast plling image icon
                }
            }
        } else {
            batteryImage.setVisibility(View.INVISIBLE); //Hide element
            fastPollingImage.setVisibility(View.INVISIBLE);
        }
        ImageView signalImage = _view.findViewById(R.id.img_signal);
        // Bands are checked from weakest up: -90 gives signal1, -70 gives signal2, and exactly -60
        // is not below -60, so it gives signal3.
        if(device.getRssiMiddled() < -110) //RSSI level to stamp a different image
            signalImage.setImageResource(R.drawable.signal0);
        else if(device.getRssiMiddled() < -85)
            signalImage.setImageResource(R.drawable.signal1);
        else if(device.getRssiMiddled() < -60)
            signalImage.setImageResource(R.drawable.signal2);
        else signalImage.setImageResource(R.drawable.signal3);

        ImageView terminalImage = _view.findViewById(R.id.img_terminal);

        if(device.getType() == BLE_TYPE.Z_TAG || device.getType() == BLE_TYPE.Z_TAG_SL || device.getType() == BLE_TYPE.Z_TAG_PROX || device.getType() == BLE_TYPE.Z_TAG_R) {
            terminalImage.setImageResource(R.drawable.tagoff);
        } else terminalImage.setImageResource(R.drawable.xio);

        // Runs after the terminal icon is chosen so the highlighted row overrides it with the "on"
        // icon; the else branch restores colours a recycled highlighted row would otherwise keep.
        if(position == posToColor) {
            relativeLayout.setBackgroundColor(Color.LTGRAY);
            terminalImage.setImageResource(R.drawable.tagon);
            titleTextView.setTextColor(Color.parseColor("#FE8701"));
        }
        else {
            titleTextView.setTextColor(Color.parseColor("#37474F"));
            relativeLayout.setBackgroundColor(Color.WHITE);
        }

        ImageView alarmImage = _view.findViewById(R.id.img_fastp2);
        if(device.getPeopleAlarm() == 0)
            alarmImage.setVisibility(View.INVISIBLE);
        else alarmImage.setVisibility(View.VISIBLE); //Show team alarm in case of an allarm was sent

        android.widget.ImageButton imageButton = _view.findViewById(R.id.imageButton2);
        // A connection counter of -1 hides the info button.
        if (device.getConnectionCounter() == -1) {
            imageButton.setVisibility(View.INVISIBLE);
        } else {
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The %.1f format means the middled RSSI is a floating value, so it prints
                    // with one decimal.
                    String rssi = String.format("%.1f", device.getRssiMiddled());
                    int batt = device.getBatteryLevel();
                    // The shown battery is the absolute value capped at 100: -40 becomes 40, and
                    // both 130 and -150 become 100.
                    if(batt > 100 || Math.abs(batt) > 100) batt = 100;
                    else batt = Math.abs(batt);

                    startDialogDetails(context, "RSSI: " + rssi + "dBm\n" + "Button counter: " + device.getButtonPression() +
                            "\nBattery: " + batt + "%\n" + "Up time Slow: " + timeConvert(device.getUpTimeSlow()) + "\nUp time Fast: " + timeConvert(device.getUpTimeFast()) + "\nConnection attempt: " + device.getConnectionCounter());
                }
            });
        }

        return _view;
    }

    @Override
    public void onClick(View v) {}

    /**
     * Shows a one-button dialog whose button only dismisses it.
     */
    private void startDialogDetails(Context context, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Info").setMessage(text).setNegativeButton(context.getResources().getString(R.string.alert_dialog_nok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setIcon(android.R.drawable.ic_menu_info_details).show();
    }

    /**
     * Splits whole hours into days and hours: 50 gives "2 days, 2 hours", 5 gives "5 hours".
     */
    private String timeConvert(int hours) {
        if(hours >= 24) {
            return hours / 24 + " days, " + (hours % 24) + " hours";
        } else {
            return hours + " hours";
        }
    }
}
