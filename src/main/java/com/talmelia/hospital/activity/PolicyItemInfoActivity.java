/*
 * Shows one policy detail picture chosen by intent extras. "title" sets the header, "policy"
 * ("medical" or "social") picks one of two parallel drawable arrays, and "position" indexes into
 * that array. A missing title, a missing policy or position, or an unknown policy calls finish().
 */
package com.talmelia.hospital.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;

/**
 * @功能描述 政策详情界面
 */
public class PolicyItemInfoActivity  extends BaseActivity {

	private TextView titleText;
	private ImageButton backButton;
	private ImageView policyImage;
	
	/**
	 * Both arrays list the same six items in the same order, so valid positions are 0 to 5. For
	 * example, policy "social" with position 3 shows social_mzjz, and policy "medical" with
	 * position 3 shows medical_mzjz.
	 */
	private int[] medicalImages={R.drawable.medical_mz,R.drawable.medical_mzbz,R.drawable.medical_mztdxm,R.drawable.medical_mzjz,R.drawable.medical_dbzy,R.drawable.medical_dbzyjz};
	private int[] soicalImages={R.drawable.social_mz,R.drawable.social_mzbz,R.drawable.social_mztdxm,R.drawable.social_mzjz,R.drawable.social_dbzy,R.drawable.social_dbzyjz};
	
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_policy_item_info);
		initViews();
		initListeners();
		initData();
	}

	@Override
	protected void initViews() {
		titleText = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		policyImage = (ImageView) findViewById(R.id.activity_policy_item_info_imgv);
		// The intent is cached here and read in initData, so initViews must run first.
		intent = getIntent();
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(clickListener);
	}

	@Override
	protected void initData() {
		//标题
		String titleStr=null;
		try {
			titleStr=intent.getStringExtra("title");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(titleStr!=null){
			titleText.setText(titleStr);
		}else {
			// finish() only asks for the screen to close. The policy checks below still run in
			// this call.
			finish();
		}
		
		//截取选中Item政策和该Item对应的下标
		String policyStr=null;
		int position=0;
		try {
			policyStr=intent.getStringExtra("policy");
			// -1 is the default when "position" is absent, and the check below treats it as
			// missing data.
			position = intent.getIntExtra("position", -1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		//判断数据是否有误
		if(policyStr!=null && position != -1){
			// Matching is exact and case-sensitive. Any other value closes the screen.
			if(policyStr.equals("medical")){
				policyImage.setBackgroundResource(medicalImages[position]);
			}else if(policyStr.equals("social")){
				policyImage.setBackgroundResource(soicalImages[position]);
			}else {
				finish();
			}
		}else {
			finish();
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.normal_title_back:
				PolicyItemInfoActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};

}
