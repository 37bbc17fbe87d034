/*
 * Lists rescue entries, one row per map, with start and end times each prefixed by a label and the
 * "rescueObjType" value beside a fixed "救助类型：" caption. It uses the item_spec_pro row layout and
 * inflates a new row on each call instead of recycling convertView.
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

public class RescueInfoAdapter extends BaseAdapter {
	private String startTimeLabel = "开始时间：";
	private String endTimeLabel = "结束时间：";

	private List<Map<String, String>> data;
	private LayoutInflater inflater;

	public RescueInfoAdapter(Context context, List<Map<String, String>> data) {
		this.data = data;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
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
		// The same layout serves SpecProjectAdapter, so the caption is set here on every row to
		// name this list's field.
		helpTv.setText("救助类型：");
		// A map without the key yields the label followed by "null".
		startTv.setText(startTimeLabel + data.get(position).get("startTime"));
		endTv.setText(endTimeLabel + data.get(position).get("endTime"));
		projectTv.setText(data.get(position).get("rescueObjType"));
		return rowView;
	}

}
