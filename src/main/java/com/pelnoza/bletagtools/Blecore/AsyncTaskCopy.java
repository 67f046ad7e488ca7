/*
 * Copies a bundled firmware image from the app's raw resources into three external-storage folders
 * on a background thread. The image is chosen from whichever tag selection Ble_Scan currently
 * holds, checked in a fixed order, with a fallback image when none match. doInBackground runs the
 * three copy methods one after another. Each method turns the raw resource into a temporary file
 * through Ble_OTA_Update.createTempFile, creates the target folder and copies the file there byte
 * by byte. The two folders under the external storage root are emptied before the copy; the
 * Downloads folder is not.
 */
package com.pelnoza.bletagtools.Blecore;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.pelnoza.bletagtools.BleTagsActivity;
import com.pelnoza.bletagtools.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import okio.BufferedSource;
import okio.Okio;

/**
 * All three generic types are Void: the task takes no parameters, publishes no progress and
 * returns no result, so its only effect is the files it writes.
 */
public class AsyncTaskCopy extends AsyncTask<Void, Void, Void> {

    private Context mContext;

    public AsyncTaskCopy(Context context){
        mContext= context;
    }

    /**
     * The checks run in the order TagP, TagR, TagX, while the other two copy methods check TagX
     * first. For example, if the proxtag selection's title contains "TagP" and the SL selection's
     * title contains "TagX", Downloads receives otafileTagP.gbl but both vendor folders receive
     * otafileTagX.gbl.
     */
    public final void copyFirmwareToDownloads() {
        File inputFile;
        File outputFolder;
        String outputFilePath;

        // The null check comes first so getTitle is only called on a present selection; contains
        // matches the substring anywhere in the title.
        if(Ble_Scan.getProxtagItemsToChange()!=null && Ble_Scan.getProxtagItemsToChange().getTitle().contains("TagP")){
            BufferedSource bufferedSource = Okio.buffer(Okio.source(BleTagsActivity.getMainActivity().getResources().openRawResource(R.raw.proximity0308)));
            inputFile = Ble_OTA_Update.createTempFile(bufferedSource);
            // Appending a String to the File converts the Downloads path to text, so the result is
            // the Downloads path followed by a per-tag subfolder.
            outputFolder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS ) + "/BleTagPCable/");
            outputFilePath = "otafileTagP.gbl";
        }else if(Ble_Scan.getZtagRItemsToChange()!=null && Ble_Scan.getZtagRItemsToChange().getTitle().contains("TagR")){
            BufferedSource bufferedSource = Okio.buffer(Okio.source(BleTagsActivity.getMainActivity().getResources().openRawResource(R.raw.tagr0a02)));
            inputFile = Ble_OTA_Update.createTempFile(bufferedSource);
            outputFolder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS ) + "/BleTagRCable/");
            outputFilePath = "otafileTagR.gbl";
        }else if(Ble_Scan.getZtagSLItemsToChange()!=null && Ble_Scan.getZtagSLItemsToChange().getTitle().contains("TagX")){
            BufferedSource bufferedSource = Okio.buffer(Okio.source(BleTagsActivity.getMainActivity().getResources().openRawResource(R.raw.portabadge5006)));
            inputFile = Ble_OTA_Update.createTempFile(bufferedSource);
            outputFolder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS ) + "/BleTagXCable/");
            outputFilePath = "otafileTagX.gbl";
        }else{
            BufferedSource bufferedSource = Okio.buffer(Okio.source(BleTagsActivity.getMainActivity().getResources().openRawResource(R.raw.decawave0204)));
            inputFile = Ble_OTA_Update.createTempFile(bufferedSource);
            outputFolder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS ) + "/BleTag2Cable/");
            outputFilePath = "otafileTag2.gbl";
        }

        // The result of mkdirs is ignored; if the folder is missing after this, opening the output
        // stream throws an IOException that the catch below handles.
        outputFolder.mkdirs();
        try{
            // Opening a FileOutputStream truncates an existing file of the same name, so a repeat
            // run overwrites it. Other files already in the folder stay.
            File outputFile = new File(outputFolder, outputFilePath);
            FileInputStream in = new FileInputStream(inputFile);
            FileOutputStream out = new FileOutputStream(outputFile);

            int c;
            // read returns one byte as 0 to 255, or -1 at end of file, so the loop stops only at
            // end of input.
            while ((c = in.read()) > -1){
                out.write(c);
            }

            in.close();
            out.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Writes under the external storage root instead of the public Downloads directory and checks
     * TagX before TagP and TagR.
     */
    public final void copyFirmwareToSiliconLabsBgApp() {
        File inputFile;
        File outputFolder;
        String outputFilePath;

        if (Ble_Scan.getZtagSLItemsToChange()!=null && Ble_Scan.getZtagSLItemsToChange().getTitle().contains("TagX")) {
            BufferedSource bufferedSource = Okio.buffer(Okio.source(BleTagsActivity.getMainActivity().getResources().openRawResource(R.raw.portabadge5006)));
            inputFile = Ble_OTA_Update.createTempFile(bufferedSource);
            outputFolder = new File(Environment.getExternalStorageDirectory() + "/SiliconLabs_BGApp/OTAFiles/BleTagXCable/");
            outputFilePath = "otafileTagX.gbl";
        }else if (Ble_Scan.getProxtagItemsToChange() != null && Ble_Scan.getProxtagItemsToChange().getTitle().contains("TagP")) {
            BufferedSource bufferedSource = Okio.buffer(Okio.source(BleTagsActivity.getMainActivity().getResources().openRawResource(R.raw.proximity0308)));
            inputFile = Ble_OTA_Update.createTempFile(bufferedSource);
            outputFolder = new File(Environment.getExternalStorageDirectory() + "/SiliconLabs_BGApp/OTAFiles/BleTagPCable/");
            outputFilePath = "otafileTagP.gbl";
        }else if (Ble_Scan.getZtagRItemsToChange() != null && Ble_Scan.getZtagRItemsToChange().getTitle().contains("TagR")) {
            BufferedSource bufferedSource = Okio.buffer(Okio.source(BleTagsActivity.getMainActivity().getResources().openRawResource(R.raw.tagr0a02)));
            inputFile = Ble_OTA_Update.createTempFile(bufferedSource);
            outputFolder = new File(Environment.getExternalStorageDirectory() + "/SiliconLabs_BGApp/OTAFiles/BleTagRCable/");
            outputFilePath = "otafileTagR.gbl";
        } else {
            BufferedSource bufferedSource = Okio.buffer(Okio.source(BleTagsActivity.getMainActivity().getResources().openRawResource(R.raw.decawave0204)));
            inputFile = Ble_OTA_Update.createTempFile(bufferedSource);
            outputFolder = new File(Environment.getExternalStorageDirectory() + "/SiliconLabs_BGApp/OTAFiles/BleTag2Cable/");
            outputFilePath = "otafileTag2.gbl";
        }

        outputFolder.mkdirs();
        // Clearing the folder after creating it leaves the newly copied image as the only file in
        // that per-tag folder.
        AsyncTaskCopy.deleteAllFileInFolder(outputFolder);

        try {
            File outputFile = new File(outputFolder, outputFilePath);
            FileInputStream in = new FileInputStream(inputFile);
            FileOutputStream out = new FileOutputStream(outputFile);

            int c;
            while ((c = in.read()) > -1) {
                out.write(c);
            }

            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same order and steps as copyFirmwareToSiliconLabsBgApp; only the root folder
     * name differs.
     */
    public final void copyFirmwareToEfrConnect() {
        File inputFile;
        File outputFolder;
        String outputFilePath;

        if (Ble_Scan.getZtagSLItemsToChange()!=null && Ble_Scan.getZtagSLItemsToChange().getTitle().contains("TagX")) {
            BufferedSource bufferedSource = Okio.buffer(Okio.source(BleTagsActivity.getMainActivity().getResources().openRawResource(R.raw.portabadge5006)));
            inputFile = Ble_OTA_Update.createTempFile(bufferedSource);
            outputFolder = new File(Environment.getExternalStorageDirectory() + "/SiliconLabs_EFRConnect/OTAFiles/BleTagXCable/");
            outputFilePath = "otafileTagX.gbl";
        }else if (Ble_Scan.getProxtagItemsToChange() != null && Ble_Scan.getProxtagItemsToChange().getTitle().contains("TagP")) {
            BufferedSource bufferedSource = Okio.buffer(Okio.source(BleTagsActivity.getMainActivity().getResources().openRawResource(R.raw.proximity0308)));
            inputFile = Ble_OTA_Update.createTempFile(bufferedSource);
            outputFolder = new File(Environment.getExternalStorageDirectory() + "/SiliconLabs_EFRConnect/OTAFiles/BleTagPCable/");
            outputFilePath = "otafileTagP.gbl";
        }else if (Ble_Scan.getZtagRItemsToChange() != null && Ble_Scan.getZtagRItemsToChange().getTitle().contains("TagR")) {
            BufferedSource bufferedSource = Okio.buffer(Okio.source(BleTagsActivity.getMainActivity().getResources().openRawResource(R.raw.tagr0a02)));
            inputFile = Ble_OTA_Update.createTempFile(bufferedSource);
            outputFolder = new File(Environment.getExternalStorageDirectory() + "/SiliconLabs_EFRConnect/OTAFiles/BleTagRCable/");
            outputFilePath = "otafileTagR.gbl";
        } else {
            BufferedSource bufferedSource = Okio.buffer(Okio.source(BleTagsActivity.getMainActivity().getResources().openRawResource(R.raw.decawave0204)));
            inputFile = Ble_OTA_Update.createTempFile(bufferedSource);
            outputFolder = new File(Environment.getExternalStorageDirectory() + "/SiliconLabs_EFRConnect/OTAFiles/BleTag2Cable/");
            outputFilePath = "otafileTag2.gbl";
        }

        outputFolder.mkdirs();
        AsyncTaskCopy.deleteAllFileInFolder(outputFolder);

        try {
            File outputFile = new File(outputFolder, outputFilePath);
            FileInputStream in = new FileInputStream(inputFile);
            FileOutputStream out = new FileOutputStream(outputFile);

            int c;
            while ((c = in.read()) > -1) {
                out.write(c);
            }

            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves an empty file at fname in both branches. A missing file is created. An existing file
     * is truncated when the FileOutputStream opens, and writing an empty byte array adds nothing.
     * A missing parent folder makes createNewFile throw, which is only printed.
     */
    public static void createFile(String fname){
        try {
            File f= new File(fname);
            if(!f.exists()){
                f.createNewFile();
            }else{
                FileOutputStream fos = new FileOutputStream(fname);
                fos.write("".getBytes());
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the direct children of the folder. A subfolder that still holds files is not
     * removed, because File.delete returns false for a non-empty directory and the result is
     * ignored. A path that is not a directory is left untouched.
     */
    public static final void deleteAllFileInFolder(File file) {
        if (file.isDirectory()) {
            File[] f = file.listFiles();
            for (File f1 : f) {
                f1.delete();
            }
        }
    }

    /**
     * The three copies run in sequence on the worker thread. Each one reads the raw resource again
     * and makes its own temporary file, so a failure in one does not stop the others.
     */
    @Override
    public final Void doInBackground(Void... voids) {
        copyFirmwareToDownloads();
        copyFirmwareToEfrConnect();
        copyFirmwareToSiliconLabsBgApp();
        return null;
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Only delegates to the superclass, so nothing is reported back on the main thread. Callers
     * cannot tell from here whether any copy succeeded.
     */
    @Override
    public final void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
