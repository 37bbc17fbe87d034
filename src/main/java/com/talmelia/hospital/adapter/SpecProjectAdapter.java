/*
 * Lists special clinic projects, one row per map, in the item_spec_pro layout, showing labelled
 * start and end times and the "specProject" value. Each call inflates a fresh row and ignores
 * convertView.
 */
package com.talmelia.hospital.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talmelia.hospital.R;

import java.util.List;
import java.util.Map;

/**
 * 特色门诊类
 */
public class SpecProjectAdapter extends BaseAdapter {
	private String startTimeLabel = "开始时间：";
	private String endTimeLabel = "结束时间：";
	private String clinicLabel = "门诊类型：";

	private List<Map<String, String>> data;
	private LayoutInflater inflater;

	public SpecProjectAdapter(Context context, List<Map<String, String>> data) {
		this.data = data;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem yields null for every position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = inflater.inflate(R.layout.item_spec_pro, null);
		TextView startTv = (TextView) rowView.findViewById(R.id.item_spec_start_time);
		TextView endTv = (TextView) rowView.findViewById(R.id.item_spec_end_time);
		TextView projectTv = (TextView) rowView.findViewById(R.id.item_spec_clinic);
		TextView helpTv = (TextView) rowView.findViewById(R.id.item_helping);
		// The shared layout's caption is written on every row as the clinic type label, so it does
		// not depend on the text the layout holds by default.
		helpTv.setText("门诊类型：");
		startTv.setText(startTimeLabel + data.get(position).get("startTime"));
		endTv.setText(endTimeLabel + data.get(position).get("endTime"));
		projectTv.setText(data.get(position).get("specProject"));
		return rowView;
	}

}
