/*
 * Handles a long press on a list row: it looks up that row's code with CustomAdapter.getZTagCode
 * and the stored position, copies it to the system clipboard and shows a toast.
 */
package com.pelnoza.bletagtools.Graphics;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.pelnoza.bletagtools.BleTagsActivity;

class OnLongItemClickListener implements View.OnLongClickListener {
    private final int mPosition;

    public OnLongItemClickListener(int position) {
        mPosition = position;
    }

    private void setClipboard(Context context,String text)
    {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is plain text with the label "Copied Text" and replaces whatever was on the
        // primary clip.
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public boolean onLongClick(View v) {
        BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String str = CustomAdapter.getZTagCode(mPosition);
                // A null code means nothing is copied or shown.
                if (str != null) {
                    setClipboard(BleTagsActivity.getMainCtx(), str);
                    Toast.makeText(BleTagsActivity.getMainCtx(), str + " copied", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
