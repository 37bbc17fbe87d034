package com.talmelia.hospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.talmelia.hospital.activity.CheckOtherPayActivity;
import com.talmelia.hospital.activity.LoadingActivity;
import com.talmelia.hospital.activity.LoginActivity;
import com.talmelia.hospital.activity.PermissionActivity;
import com.talmelia.hospital.activity.PermissionsActivity;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.util.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import scheme.service.SchemeService;

/** Runs the app in Robolectric against a fresh stand-in scheme service on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void startService() throws IOException {
        // Port 0 lets the service choose a free port, so url() is read only after start.
        SchemeService.start(0);
        // The app reads this property for its server, so each test reaches the service it just
        // started.
        System.setProperty("hospital.serviceUrl", SchemeService.url());
        // Static login state and the activity stack outlive a test in the same JVM, so each test
        // starts logged out with no screens.
        ServerConfig.loggedIn = false;
        ServerConfig.loggedInMembId = null;
        BaseActivity.activityStack.clear();
    }

    @After
    public void stopService() {
        // a request still under way would otherwise reach the next test's service
        idle();
        SchemeService.stop();
        // These statics are set during a test and would otherwise carry into the next.
        ServerConfig.openMainOnResume = false;
        CheckOtherPayActivity.returnCode = null;
        CheckOtherPayActivity.returnMessage = null;
    }

    /** Waits for the requests under way, then runs what they post to the screen. */
    protected static void idle() {
        // Finished means that no task is running and none is queued.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // A task's result is posted to the main looper, so it is run once more after the pool
        // drains.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with the background tasks it waits on, until done holds (at most 20 s). */
    protected static void waitFor(BooleanSupplier done) {
        // Polls about every 20 ms until 20000 ms have passed, then fails.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The looper is run before each check so that posted results can make done true.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    protected static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The next activity that a started, checked to be of the given class. */
    protected static Intent nextStarted(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Class names are compared so that a missing start reports null instead of throwing.
        // getNextStartedActivity consumes the intent, so a second call returns the one after it.
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /**
     * Starts the launcher as a user does: the permission request is answered allow (or deny) for each
     * permission, and the screens the app starts are followed to the first one that stays.
     */
    protected static Activity startApp(boolean allow) {
        Activity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        Intent request = nextStarted(launcher, PermissionsActivity.class);
        PermissionsActivity asking = launch(PermissionsActivity.class, request);
        // New int arrays are all 0, which is PERMISSION_GRANTED, so only the deny branch fills
        // them.
        int[] results = new int[PERMISSIONS.length];
        if (allow) {
            // The application must hold the grants too, so that permission checks agree with the
            // result.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        asking.onRequestPermissionsResult(0, PERMISSIONS, results);
        // The launcher gets the permission screen's result as onActivityResult would deliver it.
        shadowOf(launcher).receiveResult(request, shadowOf(asking).getResultCode(), null);
        // A launcher that finishes on the result is the screen that stays.
        if (launcher.isFinishing()) {
            return launcher;
        }
        Activity loading = launch(LoadingActivity.class, nextStarted(launcher, LoadingActivity.class));
        Intent next = shadowOf(loading).getNextStartedActivity();
        // The screen that loading starts is built from its own intent, so loading must have
        // started one.
        return Robolectric.buildActivity(activityClass(next), next).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills the set-pay-password form (first login or reset), gets the SMS code and submits it; the confirm
     * dialog comes next. The get-code and submit buttons share one listener, which drops a click within a second.
     */
    protected static void submitPayPassword(Activity screen, String member, String queryPassword, String persId,
                                            String payPassword) {
        type(screen, R.id.activity_set_payps_queryps, queryPassword);
        type(screen, R.id.activity_set_payps_persid, persId);
        type(screen, R.id.activity_set_payps_once, payPassword);
        type(screen, R.id.activity_set_payps_twice, payPassword);
        screen.findViewById(R.id.activity_set_payps_getcheck).performClick();
        waitFor(() -> SchemeService.lastSmsCode(member) != null);
        type(screen, R.id.activity_set_payps_checkid, SchemeService.lastSmsCode(member));
        try {
            // Waits past the one-second guard shared by both buttons, so the submit click is not
            // dropped.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        screen.findViewById(R.id.activity_submit_fsloginpsw_btn).performClick();
    }

    /** Logs in on the login screen as a member does (check code, then login); the intent the app starts next. */
    protected static Intent logIn(String account, String password) {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.activity_login_account_et, account);
        type(login, R.id.activity_login_password_et, password);
        login.findViewById(R.id.activity_login_gain_checkc).performClick();
        waitFor(() -> SchemeService.lastSmsCode(account) != null);
        type(login, R.id.activity_login_check_et, SchemeService.lastSmsCode(account));
        login.findViewById(R.id.activity_login_login_btn).performClick();
        // Peek leaves the intent queued, so it is still returned below.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component that names no class fails the test as an assertion.
            throw new AssertionError(e);
        }
    }
}
