package com.talmelia.hospital.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.adapter.MenuAdapter;
import com.talmelia.hospital.base.BaseActivity;

/**
 * 医保政策项目列表
 */
public class MedicalInsuranceActivity extends BaseActivity {
	private TextView titleText;
	private ImageButton backButton;
	private ListView listView;
	private MenuAdapter adapter;
	private String[] menuItems = { "门诊", "门诊补助", "门诊特定项目", "门诊救助","大病住院" , "大病住院补助" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_social_insurance);
		initViews();
		initData();
		initListeners();
	}

	@Override
	protected void initViews() {
		adapter = new MenuAdapter(this, menuItems);

		titleText = (TextView) findViewById(R.id.normal_title_text);
		backButton = (ImageButton) findViewById(R.id.normal_title_back);
		listView = (ListView) findViewById(R.id.list_social_insurance);

	}

	@Override
	protected void initData() {
		backButton.setOnClickListener(backClickListener);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	protected void initListeners() {
		titleText.setText(this.getResources().getString(R.string.str_medical_insurance));
		listView.setAdapter(adapter);
	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.normal_title_back:
				finish();
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(MedicalInsuranceActivity.this, PolicyItemInfoActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("title", menuItems[position]);
			intent.putExtra("policy", "medical");
			startActivity(intent);
		}
	};
}
