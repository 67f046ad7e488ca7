/*
 * Shows the about layout and fills its version field with the text from
 * BleTagsActivity.getVersionString.
 */
package com.pelnoza.bletagtools.Graphics;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnoza.bletagtools.BleTagsActivity;
import com.pelnoza.bletagtools.R;

/**
 * The about box: the app's name and its version.
 */
public class aboutActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.tw_about_version)).setText(BleTagsActivity.getVersionString());
    }
}
