package com.talmelia.hospital.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.util.PermissionChecker;

/**
 * 申请App使用权限，有权限被拒绝时结果码为1
 */
public class PermissionsActivity extends BaseActivity {

    private static final String EXTRA_PERMISSIONS = "com.talmelia.hospital.permissions";
    /**
     * This is the internal request code for requestPermissions. The caller's requestCode is only
     * used for the result sent back to it.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;

    private String[] permissions;

    /**
     * The caller receives RESULT_OK when every permission is granted and 1 when any is denied.
     */
    public static void startForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        if (new PermissionChecker(this).anyDenied(permissions)) {
            // This screen finishes only after the system answers, so onRequestPermissionsResult
            // must come back with the same code.
            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        } else {
            finishWithResult();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            finishWithResult();
        }
    }

    /**
     * 结果码1表示有权限被拒绝
     */
    private void finishWithResult() {
        // Permissions are checked again rather than read from grantResults, so the result reflects
        // the actual current grant state.
        setResult(new PermissionChecker(this).anyDenied(permissions) ? 1 : RESULT_OK);
        finish();
    }
}
