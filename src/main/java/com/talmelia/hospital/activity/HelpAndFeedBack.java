/*
 * A help-and-feedback menu screen. onCreate inflates the layout, looks up the title bar and six
 * menu rows, and routes every click on them through one debounced listener. That listener either
 * closes the screen or starts another activity. Two rows open AboutActivity and differ only in the
 * "about" extra ("grade" or "pause"); the other four open their own screens with no extras. The
 * views have to be found before listeners are attached, which is why initViews runs before
 * initData.
 */
package com.talmelia.hospital.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

public class HelpAndFeedBack extends BaseActivity {

    private TextView titleText;

    private ImageView backButton;

    private RelativeLayout gradeItem;
    private RelativeLayout pauseItem;
    private RelativeLayout hospitalItem;
    private RelativeLayout priceItem;
    private RelativeLayout introItem;
    private RelativeLayout policyItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before initViews, because findViewById only finds views in the
        // layout that is already set.
        setContentView(R.layout.activity_helpfeedback);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {

        this.titleText = (TextView) this.findViewById(R.id.normal_title_text);
        this.backButton = (ImageView) this.findViewById(R.id.normal_title_back);
        this.gradeItem = (RelativeLayout) this.findViewById(R.id.activity_helpfeedback_grade_item);
        this.pauseItem = (RelativeLayout) this.findViewById(R.id.activity_helpfeedback_pause_item);
        this.hospitalItem = (RelativeLayout) this.findViewById(R.id.activity_helpfeedback_hospital_item);
        this.priceItem = (RelativeLayout) this.findViewById(R.id.activity_price_hospital_item);
        this.introItem = (RelativeLayout) this.findViewById(R.id.activity_helpfeedback_intro_item);
        this.policyItem = (RelativeLayout) this.findViewById(R.id.activity_policy_interpretation_item);
    }

    /**
     * Despite its name, initData attaches the shared clickListener to the back button and all six
     * rows. It relies on initViews having filled these fields first; otherwise each call would
     * throw a NullPointerException.
     */
    @Override
    protected void initData() {
        this.backButton.setOnClickListener(clickListener);
        this.pauseItem.setOnClickListener(clickListener);
        this.gradeItem.setOnClickListener(clickListener);
        this.hospitalItem.setOnClickListener(clickListener);
        this.priceItem.setOnClickListener(clickListener);
        this.introItem.setOnClickListener(clickListener);
        this.policyItem.setOnClickListener(clickListener);
    }

    /**
     * Despite the method name, this only sets the title text.
     */
    @Override
    protected void initListeners() {
        this.titleText.setText("帮助与反馈");
    }

    /**
     * The field initializer runs when the instance is constructed, before onCreate, so the
     * listener already exists when initData attaches it. One instance serves every row and picks
     * the action from the clicked view's id. Adding a row therefore needs both a
     * setOnClickListener call in initData and a case here.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // One Intent is built for every click, but only the cases that start an activity use
            // it; the back case just finishes.
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.normal_title_back:
                    finish();
                    break;

                case R.id.activity_helpfeedback_grade_item:
                    intent.setClass(HelpAndFeedBack.this, AboutActivity.class);
                    // This extra value is the only thing that separates this case from the pause
                    // case below, since both target AboutActivity.
                    intent.putExtra("about", "grade");
                    startActivity(intent);
                    break;

                case R.id.activity_helpfeedback_pause_item:
                    intent.setClass(HelpAndFeedBack.this, AboutActivity.class);
                    intent.putExtra("about", "pause");
                    startActivity(intent);
                    break;

                case R.id.activity_helpfeedback_hospital_item:
                    intent.setClass(HelpAndFeedBack.this, HospitalInfoActivity.class);
                    startActivity(intent);
                    break;

                case R.id.activity_price_hospital_item:
                    intent.setClass(HelpAndFeedBack.this, PriceNameActivity.class);
                    startActivity(intent);
                    break;

                case R.id.activity_helpfeedback_intro_item:
                    intent.setClass(HelpAndFeedBack.this, IntroActivity.class);
                    startActivity(intent);
                    break;
                case R.id.activity_policy_interpretation_item:
                    intent.setClass(HelpAndFeedBack.this, PolicyInterpretationActivity.class);
                    startActivity(intent);
                    break;
                // Ids without a case, which are views this listener was never attached to, do
                // nothing.
                default:
                    break;
            }
        }
    };
}
