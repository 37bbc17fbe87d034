package com.talmelia.hospital.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.util.DateUtil;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.util.ServerConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {

    @Test
    public void loginWithCodeOpensMainScreen() {
        Intent next = logIn("10000001", "123456");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ServerConfig.debugMode);
        assertEquals("10000001", ServerConfig.envLabel);
        assertEquals(DateUtil.formatToday(), new PrefsHelper(RuntimeEnvironment.getApplication(), "hospital").getString("login_time"));
    }
}
