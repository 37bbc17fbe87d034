/*
 * Acts as an entry gate that checks the four runtime permissions in permissions before moving on
 * to LoadingActivity. On Android 6.0 (API 23) and later, if any of them is denied, it starts
 * PermissionsActivity for a result with request code 0; otherwise it goes straight to
 * LoadingActivity. onActivityResult then either closes with a toast on result code 1 or continues
 * to LoadingActivity.
 */
package com.talmelia.hospital.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.util.PermissionChecker;

public class PermissionActivity extends BaseActivity {

    private PermissionChecker permissionChecker;

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionChecker = new PermissionChecker(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionChecker.anyDenied(permissions)) {
          startPermissionsActivity();
        } else {
            startActivity(new Intent(this, LoadingActivity.class));
        }
    }

    /**
     * 跳转申请App相关使用权限
     */
    private void startPermissionsActivity() {
        PermissionsActivity.startForResult(this, 0, permissions);
    }


    /**
     * The same array is used for the denial check and for the permission request, so adding an
     * entry here covers both.
     */
    static final String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 结果码1表示权限被拒绝
        if (requestCode == 0 && resultCode == 1) {
            showToast("请先同意用户使用权限");
            finish();
        } else {
            startActivity(new Intent(this, LoadingActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
