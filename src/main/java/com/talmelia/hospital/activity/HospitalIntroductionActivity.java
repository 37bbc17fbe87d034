/*
 * An activity whose onCreate only calls the superclass and never sets a content view.
 */
package com.talmelia.hospital.activity;

import android.app.Activity;
import android.os.Bundle;

public class HospitalIntroductionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
