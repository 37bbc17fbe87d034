/*
 * Query screen whose three setup hooks from BaseActivity do nothing.
 */
package com.talmelia.hospital.activity;

import com.talmelia.hospital.base.BaseActivity;

/**
 * description : 门诊信息查询
 */
public class ClinicInfoActivity extends BaseActivity {

    @Override
    protected void initViews() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initData() {

    }
}
