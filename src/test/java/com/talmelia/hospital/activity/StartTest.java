package com.talmelia.hospital.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talmelia.hospital.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithPermissionsGrantedGoesThroughLoadingToLogin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionActivity.permissions);
        Activity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        Intent loading = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());

        Activity router = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        Intent login = shadowOf(router).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        for (int id : new int[]{R.id.activity_login_account_et, R.id.activity_login_password_et,
                R.id.activity_login_check_et, R.id.activity_login_gain_checkc, R.id.activity_login_login_btn}) {
            assertNotNull(screen.findViewById(id));
        }
    }
}
