/*
 * Displays a payment result built entirely from intent extras: the member id, the social card and
 * the total amount. When the "other" extra is missing, the screen closes right away, first opening
 * LoginActivity if it is the only activity on activityStack. The "otherLogin" extra decides where
 * back goes: false simply finishes, and true opens MainActivity and then finishes, for both the
 * title button and the hardware back key.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.util.TextUtil;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

/**
 * 支付结果
 */
public class PaySucceedActivity extends BaseActivity {

    /**
     * title
     */
    private TextView titleView;
    /**
     * Read once from the "otherLogin" extra in initViews, defaulting to false; both back paths
     * branch on it.
     */
    private boolean fromOtherLogin;
    private ImageButton backButton;

    /**
     * 支付详情
     */

    private TextView membIdView;
    private TextView socialCardView;
    private TextView totalMoneyView;

    @Override
    @SuppressLint("SimpleDateFormat")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_succeed);
        
        String other = getIntent().getStringExtra("other");
        if (other == null) {
        	// More than one entry on activityStack means another activity remains underneath, so
        	// finishing alone is enough.
        	if(activityStack.size() > 1){
        		finish();
        	}else{
        		startActivity(new Intent(this, LoginActivity.class));
                finish();
        	}
             
        } else {
            if (other.equals("other")) {
            }
        }


        // finish() above does not stop onCreate, so the views are still set up on the closing path
        // too.
        initViews();
        initData();
        initListeners();

    }

    @Override
    protected void initViews() {
        // title
        titleView = (TextView) findViewById(R.id.normal_title_text);
        backButton = (ImageButton) findViewById(R.id.normal_title_back);
        fromOtherLogin = getIntent().getBooleanExtra("otherLogin", false);
        //支付详情
        membIdView = (TextView) findViewById(R.id.paysuccess_membId);
        socialCardView = (TextView) findViewById(R.id.paysuccess_socialCard);
        totalMoneyView = (TextView) findViewById(R.id.paysuccess_totalmoney);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListeners() {
        titleView.setText("园区掌上医保-支付");
        backButton.setOnClickListener(backClickListener);
        membIdView.setText(""+getIntent().getStringExtra("membId"));
        socialCardView.setText(""+getIntent().getStringExtra("socialCard"));
        // The total amount gets the ￥ sign prepended before TextUtil.padToCents formats it.
        totalMoneyView.setText(TextUtil.padToCents("￥"+getIntent().getStringExtra("medAllMoney")));
    }

    /**
     * 返回
     */
    private DebouncedClickListener backClickListener = new DebouncedClickListener() {

        @Override
        public void onDebouncedClick(View v) {
            if (!fromOtherLogin) {
                finish();
            }else{
            	  Intent intent = new Intent(PaySucceedActivity.this,
		                  MainActivity.class);
		          startActivity(intent);
		          finish();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!fromOtherLogin) {
                finish();
            }else{
                Intent intent = new Intent(this,
                        MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
        // The superclass handler still runs after the branch above, for the back key as for any
        // other key.
        return super.onKeyDown(keyCode, event);
    }

}
