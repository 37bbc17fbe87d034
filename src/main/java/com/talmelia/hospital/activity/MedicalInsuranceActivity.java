package com.talmelia.hospital.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talmelia.hospital.R;

/**
 * 医保政策项目列表：与社保政策列表相同，标题和政策类别为医保
 */
public class MedicalInsuranceActivity extends SocialInsuranceActivity {

	@Override
	protected void initData() {
		// The list comes from the parent's layout. Setting the listener here replaces any item
		// listener the parent registered.
		super.initData();
		((ListView) findViewById(R.id.list_social_insurance)).setOnItemClickListener(itemClickListener);
	}

	@Override
	protected void initListeners() {
		// The title is set after the parent's setup, so this title is the one shown.
		super.initListeners();
		((TextView) findViewById(R.id.normal_title_text)).setText(this.getResources().getString(R.string.str_medical_insurance));
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(MedicalInsuranceActivity.this, PolicyItemInfoActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("title", (String) parent.getItemAtPosition(position));
			// The "medical" value tells PolicyItemInfoActivity which policy category the position
			// and title belong to.
			intent.putExtra("policy", "medical");
			startActivity(intent);
		}
	};
}
