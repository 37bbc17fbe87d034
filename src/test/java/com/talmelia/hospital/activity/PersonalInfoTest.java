/*
 * Checks the profile screen of member 10000001: its fields, the avatar cached at login, replacing
 * the avatar from the gallery or camera through a crop step, and the enlarged avatar view. The
 * pick helper opens the avatar dialog, taps a row and returns the intent the screen started. Each
 * test then answers that intent with receiveResult and reads the crop intent the screen starts
 * next, so the pick result, the crop request and the crop result come in that order. MediaScanner
 * is registered under the media authority for the camera path.
 */
package com.talmelia.hospital.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmelia.hospital.AppTestBase;
import com.talmelia.hospital.R;
import com.talmelia.hospital.db.ImageCacheDao;
import com.talmelia.hospital.util.ServerConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PersonalInfoTest extends AppTestBase {

    private PersonalInfomationActivity openProfile() {
        logIn("10000001", "123456");
        PersonalInfomationActivity info = launch(PersonalInfomationActivity.class, new Intent());
        // The member id text shows 10000001 once the profile has loaded; the other fields are read
        // only after this.
        waitFor(() -> text(info, R.id.activity_personal_info_parkid).equals("10000001"));
        return info;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The intent the screen starts when the given row of the avatar dialog is tapped. */
    private static Intent pick(PersonalInfomationActivity info, int row) {
        info.findViewById(R.id.activity_personal_info_img_item).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The avatar dialog must be the latest dialog and must be showing before a row is tapped.
        assertTrue(dialog.isShowing());
        dialog.findViewById(row).performClick();
        return shadowOf(info).getNextStartedActivity();
    }

    @Test
    public void profileShowsMemberInfoAndCachedAvatar() {
        PersonalInfomationActivity info = openProfile();
        assertEquals("3205000001", text(info, R.id.activity_personal_info_cityid));
        assertEquals("张明", text(info, R.id.activity_personal_info_name));
        assertEquals("每天进步一点点", text(info, R.id.activity_personal_info_sign));
        assertEquals("3", text(info, R.id.activity_personal_info_level));
        assertEquals("260", text(info, R.id.activity_personal_info_count));
        // the avatar that login cached, a 16x16 picture
        assertEquals(16, shown(info.findViewById(R.id.activity_personal_info_img)).getWidth());
    }

    @Test
    public void avatarFromGalleryIsCroppedUploadedShownAndCached() {
        PersonalInfomationActivity info = openProfile();
        Intent gallery = pick(info, R.id.dialog_camera_xiangce);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The gallery result carries only the picked picture's content address.
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));

        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop request is for the same address that the gallery returned.
        assertEquals(picture, crop.getData());
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The crop result hands back a 200x200 bitmap in the data extra. After the upload, a toast
        // confirms the change, the view shows that bitmap and the cache for 10000001 holds it.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("头像修改成功", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText());
        assertEquals(200, shown(info.findViewById(R.id.activity_personal_info_img)).getWidth());
        // The cache stores the picture as a string. stringToBytes turns it back into bytes, which
        // decode to the 200-wide bitmap.
        byte[] cached = ServerConfig.stringToBytes(new ImageCacheDao(info).getImage("10000001"));
        assertEquals(200, BitmapFactory.decodeByteArray(cached, 0, cached.length).getWidth());
    }

    @Test
    public void cameraPhotoGoesToTheCropStep() {
        PersonalInfomationActivity info = openProfile();
        // Registered before the camera row is tapped, so the screen's media provider calls reach
        // MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Intent camera = pick(info, R.id.dialog_camera_paizhao);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns no data. The crop request then points at the screen's own photo file
        // by its file address, not at the content address from MediaScanner.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(info.photoFile), crop.getData());
    }

    @Test
    public void tappingTheAvatarShowsItLarge() {
        PersonalInfomationActivity info = openProfile();
        info.findViewById(R.id.activity_personal_info_img).performClick();
        ImageView large = null;
        // Every window's root view is searched, and the last one that holds img_dialog is kept.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.findViewById(R.id.img_dialog) != null) {
                large = root.findViewById(R.id.img_dialog);
            }
        }
        assertTrue(large.isShown());
        // the 16x16 avatar drawn at nine tenths of the screen's width
        int width = info.getWindowManager().getDefaultDisplay().getWidth();
        // For example, a display 480 pixels wide gives 432; the one pixel of slack absorbs
        // rounding.
        assertEquals(width * 0.9, shown(large).getWidth(), 1);
    }

    /**
     * The platform's media provider, as far as a camera request needs it: the system scans the photo
     * file it is handed and passes the camera a content address for it.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining operations do nothing and return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
