/*
 * Logs in, switches the main screen to the personal tab and checks the member name and id shown
 * there. It then clicks each row of the tab in turn and checks that the row starts its own screen.
 */
package com.talmelia.hospital.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;

import org.junit.Test;

public class PersonalTabTest extends AppTestBase {

    @Test
    public void personalTabRowsOpenTheirScreens() throws InterruptedException {
        MainActivity main = launch(MainActivity.class, logIn("10000001", "123456"));
        main.findViewById(R.id.personal_radio_button).performClick();
        // The tab's views are not there straight after the radio click, so the test polls until a
        // row can be found before it reads the name and id.
        waitFor(() -> main.findViewById(R.id.fragment_personal_info_item) != null);
        assertEquals("张明", ((TextView) main.findViewById(R.id.fragment_personal_name)).getText().toString());
        assertEquals("10000001", ((TextView) main.findViewById(R.id.fragment_personal_membid)).getText().toString());

        int[] rows = {R.id.fragment_personal_info_item, R.id.fragment_personal_query_item,
                R.id.fragment_personal_password_item, R.id.fragment_personal_paysetting_item,
                R.id.fragment_personal_pause_item, R.id.fragment_personal_help_item, R.id.fragment_personal_setting_item};
        // This array runs in step with rows: rows[i] must start screens[i], and both hold seven
        // entries, so adding a row means adding its screen at the same index.
        Class<?>[] screens = {PersonalInfomationActivity.class, ClinicQueryActivity.class, PasswordOperateActivity.class,
                PaySettingActivity.class, QPActivity.class, HelpAndFeedBack.class, SettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // the rows share one listener, which drops clicks within a second of the last one
            Thread.sleep(1100);
            main.findViewById(rows[i]).performClick();
            // The screen must be the next activity started after the click.
            nextStarted(main, screens[i]);
        }
    }
}
