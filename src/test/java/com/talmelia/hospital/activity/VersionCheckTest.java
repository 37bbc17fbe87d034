/*
 * Covers the version check reached from settings: comparing the installed version with the one the
 * service offers, downloading the update through DownloadService with a notification, handing the
 * file to the package installer, and where the download folder goes when external storage is
 * missing. Robolectric records started services without running them, so tests take the start
 * intent from the application's shadow and build DownloadService from it. The installed version
 * reads 1.2.0 unless a test reinstalls the package info under another name.
 */
package com.talmelia.hospital.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.service.DownloadService;
import com.talmelia.hospital.service.StoragePaths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class VersionCheckTest extends AppTestBase {

    /**
     * Goes through the settings row, so each caller also checks that the row starts
     * VersionCheckActivity.
     */
    private static VersionCheckActivity openFromSettings() {
        SettingActivity setting = launch(SettingActivity.class, new Intent());
        setting.findViewById(R.id.activity_setting_banbenjc).performClick();
        return launch(VersionCheckActivity.class, nextStarted(setting, VersionCheckActivity.class));
    }

    @Test
    public void newerVersionIsDownloadedWithNotificationAndHandedToTheInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        VersionCheckActivity check = openFromSettings();
        assertEquals("1.2.0", ((TextView) check.findViewById(R.id.activity_version_now)).getText().toString());
        check.findViewById(R.id.activity_version_check_item).performClick();
        // The version request is asynchronous; an offer dialog appears once the reply names a
        // newer version.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        // The title carries the offered version, 1.3.0, against 1.2.0 installed.
        assertEquals("版本1.3.0", ((TextView) offer.findViewById(R.id.dialog_generic_htv_title)).getText().toString());
        // button1 accepts the download.
        offer.findViewById(R.id.dialog_generic_btn_button1).performClick();

        // The shadow only recorded this start; building the service from the intent and calling
        // startCommand runs the download.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is the one posted as the download begins.
        assertEquals("开始下载", shadowOf(notifications).getNotification(0).tickerText);

        // The installer is started from the application context once the download ends, so the
        // application's shadow is polled, not the activity's.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        byte[] served = Files.readAllBytes(new File("stubs/scheme/service/update.apk").toPath());
        // The saved file must match the served file byte for byte, and the notification must be
        // gone afterwards.
        assertArrayEquals(served, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void downloadIsNotRestartedWithoutItsIntent() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        VersionCheckActivity check = openFromSettings();
        check.findViewById(R.id.activity_version_check_item).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_generic_btn_button1).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        // Built with create() only, so that onStartCommand can be called directly and its return
        // value checked.
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().get();
        // a sticky restart would hand the service a null intent
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(start, 0, 1));
        // The download still runs through to the installer, so the test waits for it before
        // returning.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    @Test
    public void downloadFolderIsInTheCacheWithoutExternalStorage() {
        // Without mounted external storage the upgrade folder must still exist once the version
        // screen has opened.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        openFromSettings();
        assertTrue(new File(StoragePaths.getUpgradeDir()).isDirectory());
    }

    @Test
    public void sameVersionIsReportedUpToDate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Reinstalls the app's own package info under the offered version name, so the check finds
        // nothing newer.
        installed.versionName = "1.3.0";
        shadowOf(app.getPackageManager()).installPackage(installed);
        VersionCheckActivity check = openFromSettings();
        check.findViewById(R.id.activity_version_check_item).performClick();
        // The reply is asynchronous; an up-to-date result shows a toast rather than a dialog.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("当前已为最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadPageOpensFromSettings() {
        SettingActivity setting = launch(SettingActivity.class, new Intent());
        setting.findViewById(R.id.activity_setting_download).performClick();
        AppDownloadActivity page = launch(AppDownloadActivity.class, nextStarted(setting, AppDownloadActivity.class));
        assertEquals("App下载", ((TextView) page.findViewById(R.id.normal_title_text)).getText().toString());
    }
}
