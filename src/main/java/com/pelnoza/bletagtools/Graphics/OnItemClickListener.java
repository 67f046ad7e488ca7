/*
 * Handles a tap on one row of the scanned-device list, chosen by the position captured when the
 * listener is built. For the four tag types it first resets all five pending-item indices in
 * Ble_Scan to -1, then stores the tapped position under the setter for that type. It then posts a
 * countdown runnable to the main looper; that countdown refreshes a progress dialog about once a
 * second for 3.5 seconds and then calls the matching Ble_Scan connect method. Any other type is
 * handled as XIO: the position is stored as the XIO item and a password dialog is shown, whose
 * Login button passes the text to Ble_Scan.connectToXIO.
 */
package com.pelnoza.bletagtools.Graphics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnoza.bletagtools.BleTagsActivity;
import com.pelnoza.bletagtools.Blecore.Ble_Scan;
import com.pelnoza.bletagtools.Class.BLE_TYPE;
import com.pelnoza.bletagtools.R;

class OnItemClickListener implements View.OnClickListener {
    /**
     * Index into Ble_Scan.getbleItems(), fixed at construction; if the list later shrinks below
     * it, the guard in onClick turns the tap into a no-op.
     */
    private final int mPosition;

    public OnItemClickListener(int position) {
        mPosition = position;
    }
    /**
     * Shared by every listener instance; the runnable holds no per-click data, so the connect call
     * learns its target from the index that onClick stored in Ble_Scan before posting.
     */
    private static final Runnable timerToConnectRunnable = new Runnable() {
        @Override
        public void run() {

            // Runs for 3500 ms with 1000 ms ticks; integer division turns the time left into whole
            // seconds for the message, e.g. a tick with 2480 ms left shows 2.
            new CountDownTimer(3500, 1000) {

                public void onTick(long millisUntilFinished) {
                    // The dialog is only refreshed while the main activity is not finishing, but
                    // onFinish still starts the connection either way.
                    if(!BleTagsActivity.getMainActivity().isFinishing()) {
                        BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_press_hold_button) + " " + millisUntilFinished / 1000 + " " + BleTagsActivity.getMainActivity().getResources().getString(R.string.string_seconds_button), true, false, PDType.NONE);
                    }

                }

                public void onFinish() {
                    // Connects using the index that onClick set through setZtagItemsToChange.
                    Ble_Scan.connectToZTag();
                }
            }.start();
        }
    };

    private static final Runnable timerToConnectRunnableSL = new Runnable() {
        @Override
        public void run() {

            new CountDownTimer(3500, 1000) {

                public void onTick(long millisUntilFinished) {
                    if(!BleTagsActivity.getMainActivity().isFinishing()) {
                        // Unlike the Z_TAG countdown, this message has no seconds count, so each
                        // tick shows the same text.
                        BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_read_pd_no_button), true, false, PDType.NONE);
                    }
                }

                public void onFinish() {
                    // Connects using the index set through setZtagSLItemsToChange.
                    Ble_Scan.connectToZTagSL();
                }
            }.start();
        }
    };

    private static final Runnable timerToConnectRunnableProximity = new Runnable() {
        @Override
        public void run() {

            new CountDownTimer(3500, 1000) {

                public void onTick(long millisUntilFinished) {
                    if(!BleTagsActivity.getMainActivity().isFinishing()) {
                        BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_read_pd_no_button), true, false, PDType.NONE);
                    }
                }

                public void onFinish() {
                    // Connects using the index set through setPROXtagItemsToChange.
                    Ble_Scan.connectToZTagProximity();
                }
            }.start();
        }
    };

    private static final Runnable timerToConnectRunnableTAGR = new Runnable() {
        @Override
        public void run() {

            new CountDownTimer(3500, 1000) {

                public void onTick(long millisUntilFinished) {
                    if(!BleTagsActivity.getMainActivity().isFinishing()) {
                        BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_read_pd_no_button), true, false, PDType.NONE);
                    }
                }

                public void onFinish() {
                    // Connects using the index set through setTAGRItemsToChange.
                    Ble_Scan.connectToTagR();
                }
            }.start();
        }
    };

    @Override
    public void onClick(View v) {
        // An empty list or a stale position makes the tap do nothing.
        if (Ble_Scan.getbleItems().size() > 0 && mPosition < Ble_Scan.getbleItems().size()) {
            if (Ble_Scan.getbleItems().get(mPosition).getType() == BLE_TYPE.Z_TAG ||
                    Ble_Scan.getbleItems().get(mPosition).getType() == BLE_TYPE.Z_TAG_SL ||
                    Ble_Scan.getbleItems().get(mPosition).getType() == BLE_TYPE.Z_TAG_PROX ||
                    Ble_Scan.getbleItems().get(mPosition).getType() == BLE_TYPE.Z_TAG_R) {
                // All five indices are cleared before one is set, so at most one tag type is
                // marked as the item to change when the countdown ends.
                Ble_Scan.setXIOItemsToChange(-1);
                Ble_Scan.setZtagSLItemsToChange(-1);
                Ble_Scan.setPROXtagItemsToChange(-1);
                Ble_Scan.setZtagItemsToChange(-1);
                Ble_Scan.setTAGRItemsToChange(-1);
                if (Ble_Scan.getbleItems().get(mPosition).getType() == BLE_TYPE.Z_TAG_SL) {
                    Ble_Scan.setZtagSLItemsToChange(mPosition);
                    // Posting to the main looper means the CountDownTimer is created on the main
                    // thread, so its tick and finish callbacks run there too.
                    new Handler(Looper.getMainLooper()).post(timerToConnectRunnableSL);
                } else if (Ble_Scan.getbleItems().get(mPosition).getType() == BLE_TYPE.Z_TAG_PROX) {
                    Ble_Scan.setPROXtagItemsToChange(mPosition);
                    new Handler(Looper.getMainLooper()).post(timerToConnectRunnableProximity);
                } else if (Ble_Scan.getbleItems().get(mPosition).getType() == BLE_TYPE.Z_TAG_R) {
                    Ble_Scan.setTAGRItemsToChange(mPosition);
                    new Handler(Looper.getMainLooper()).post(timerToConnectRunnableTAGR);
                } else {
                    // Only Z_TAG reaches this branch, because the enclosing check admits exactly
                    // four types.
                    Ble_Scan.setZtagItemsToChange(mPosition);
                    new Handler(Looper.getMainLooper()).post(timerToConnectRunnable);
                }
            } else {
                Ble_Scan.setZtagItemsToChange(-1);
                // The XIO path stores the position as the XIO item; unlike the tag path, it resets
                // only the Z_TAG index first.
                Ble_Scan.setXIOItemsToChange(mPosition);
                AlertDialog.Builder builder = new AlertDialog.Builder(BleTagsActivity.getMainCtx());
                LayoutInflater inflater = BleTagsActivity.getMainActivity().getLayoutInflater();
                View alertLayout = inflater.inflate(R.layout.activity_xio_login, null);
                builder.setView(alertLayout);
                final AlertDialog dialog = builder.create();
                // Called after create() so that the window exists; the keyboard opens together
                // with the password field.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                final EditText text = alertLayout.findViewById(R.id.et_psw_login);

                dialog.setTitle("XIO Admin Login");
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Login", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // An empty password shows a toast instead of connecting; the standard
                        // AlertDialog button still closes the dialog, so the user must tap the row
                        // again.
                        if (text.getText().toString().length() > 0) {
                            Ble_Scan.connectToXIO(text.getText().toString());
                            BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_read_pd_no_button), true, true, PDType.READ_XIO);
                        } else {
                            BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(BleTagsActivity.getMainCtx(), BleTagsActivity.getMainActivity().getResources().getString(R.string.alert_dialog_psw_text), Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.cancel();
                    }
                });
                // The dialog is only shown while the activity is not finishing, which avoids
                // attaching it to a closing window.
                if(!BleTagsActivity.getMainActivity().isFinishing()) {
                    dialog.show();
                }
            }

        }
    }
}
