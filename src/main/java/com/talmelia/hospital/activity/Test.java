/*
 * Opens a screen that only inflates the activity_vibrator layout, with no views or listeners wired
 * in code.
 */
package com.talmelia.hospital.activity;

import android.app.Activity;
import android.os.Bundle;

import com.talmelia.hospital.R;

public class Test extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vibrator);
    }
}
