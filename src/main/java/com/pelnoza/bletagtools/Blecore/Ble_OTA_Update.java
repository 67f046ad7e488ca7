/*
 * Sends a firmware image to the tag in 16-byte packets, one packet per acknowledged write.
 * startFirmwareUpdate copies a raw resource into a temporary cache file, and updateFirmware opens
 * it, counts the packets and sends the first. Each successful write callback calls sendNextPacket,
 * which posts uploadNextPacket to the main looper to send the next packet. When the image is used
 * up, a single control byte is written, the in-progress flag is cleared and the source closed. The
 * GATT callback reads otaInProgress to choose between configuration handling and update handling.
 */
package com.pelnoza.bletagtools.Blecore;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelnoza.bletagtools.BleTagsActivity;
import com.pelnoza.bletagtools.Graphics.PDType;
import com.pelnoza.bletagtools.R;

import java.io.File;
import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class Ble_OTA_Update {

    /**
     * Empty until updateFirmware opens the image; uploadNextPacket reads each packet from it.
     */
    private static BufferedSource mOtaSource = new Buffer();
    private static int totalNumberOfPackets;

    public static BufferedSource getOtaSource() {
        return mOtaSource;
    }

    private static int totalPacketsSent;

    private static boolean otaInProgress;
    /**
     * Bound to the main looper, so each packet is read and each dialog update runs on the main
     * thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private final static int PACKET_SIZE = 16;

    public static int getTotalPacketsSent() {
        return totalPacketsSent;
    }

    /**
     * Post-increment: the value returned is the count before the increase.
     */
    public static int incrementPacketsSent() {
        return totalPacketsSent++;
    }

    /**
     * Copies the whole source into a new "otaFile" file in the cache directory and closes both
     * ends; on IOException it returns null.
     */
    public static File createTempFile(BufferedSource binFile) {

        try {
            File outputDir = (BleTagsActivity.getMainActivity()).getCacheDir(); // context being the Activity pointer
            File outputFile = File.createTempFile("otaFile", null, outputDir);
            BufferedSink binName = Okio.buffer(Okio.sink(outputFile));
            binName.writeAll(binFile);
            binName.close();
            binFile.close();
            return outputFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getTotalNumberOfPackets() {
        return totalNumberOfPackets;
    }

    public static boolean isOtaInProgress() {
        return otaInProgress;
    }

    private static final Runnable uploadNextPacket =
            new Runnable() {
                @Override
                public void run() {

                    try {
                        // Packets go out only while the flag is set, so clearing it stops the
                        // chain at the next callback.
                        if (isOtaInProgress()) {

                            // The source is exhausted once every byte has been sent. E.g. with a
                            // 1030-byte image, packets 1 to 65 go out, and the next
                            // acknowledgement finds nothing left and writes the control byte
                            // instead.
                            if (getOtaSource().exhausted()) {
                                Ble_Gatt.writeStringCharInAck(new byte[] {
                                        (byte) 0x03
                                }, Ble_Gatt.CHARACTERISTIC_CONTROL_NO_ACK);
                                setOtaInProgress(false);
                                getOtaSource().close();
                                BleTagsActivity.ProgressDialogFunc("UPDATE FIRMWARE. Packet: " + getTotalPacketsSent() + "\\" + getTotalNumberOfPackets(), false, false, PDType.UPDATE_ZTAG);
                                BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Toast.makeText(BleTagsActivity.getMainCtx(), "Update DONE.", Toast.LENGTH_LONG).show();

                                    }
                                });

                            } else {
                                // The count is raised before the dialog update, so the dialog
                                // shows the number of the packet being sent.
                                incrementPacketsSent();
                                BleTagsActivity.ProgressDialogFunc("UPDATE FIRMWARE. Packet: " + getTotalPacketsSent() + "\\" + getTotalNumberOfPackets(), true, false, PDType.UPDATE_ZTAG);
                                // The last packet holds what is left when it is shorter than 16 bytes.
                                Ble_Gatt.writeStringCharInAck(getOtaSource().request(PACKET_SIZE) ? getOtaSource().readByteArray(PACKET_SIZE) : getOtaSource().readByteArray(),
                                        Ble_Gatt.CHARACTERISTIC_DATA_ACK);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The update stops, and its dialog with it.
                        setOtaInProgress(false);
                        BleTagsActivity.stopPBar();
                    }
                }
            };

    public static void sendNextPacket() {
        mHandler.post(uploadNextPacket);
    }

    public static void setOtaInProgress(boolean isOtaInProgress) {
        otaInProgress = isOtaInProgress;
    }

    public static void startFirmwareUpdate() {
        // start upgrade
        updateFirmware(createTempFile(Okio.buffer(Okio.source(BleTagsActivity.getMainActivity().getResources().openRawResource(R.raw.tag06)))));
    }

    /**
     * The count rounds up, e.g. a 1024-byte image gives 64 packets and a 1030-byte one 65, whose
     * last packet holds the 6 bytes left.
     */
    private static int updateFirmware(File bin) {
        totalNumberOfPackets = (int) ((bin.length() + PACKET_SIZE - 1) / PACKET_SIZE);
        try {
            mOtaSource = Okio.buffer(Okio.source(bin));
            // The open source still reads the image once its temporary file is gone.
            bin.delete();

            Ble_Gatt.writeStringCharInAck(getOtaSource().request(PACKET_SIZE) ? getOtaSource().readByteArray(PACKET_SIZE) : getOtaSource().readByteArray(),
                    Ble_Gatt.CHARACTERISTIC_DATA_ACK);

            // Starts at 1 for the packet sent just above; uploadNextPacket counts each later one.
            totalPacketsSent = 1;
        } catch (IOException e) {
            e.printStackTrace();
            setOtaInProgress(false);
            BleTagsActivity.stopPBar();
        }

        return totalNumberOfPackets;
    }

}
