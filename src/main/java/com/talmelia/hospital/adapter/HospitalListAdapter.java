/*
 * Feeds a list view with one row per map in the supplied list, showing each map's "hospName" value
 * in the row's name text view. Rows are inflated once and then recycled through a holder stored in
 * the view's tag.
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
 * 医院列表类
 */
public class HospitalListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, String>> data;

	public HospitalListAdapter(Context context, List<Map<String, String>> data) {
		inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, whatever its position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HospitalHolder holder;
		// A null convertView means no recycled row is available; the holder tagged here lets later
		// calls for recycled rows skip the findViewById lookup.
		if (convertView == null) {
			holder = new HospitalHolder();
			convertView = inflater.inflate(R.layout.item_hospital_info, null);
			holder.hospitalName = (TextView) convertView
					.findViewById(R.id.hos_name);
			convertView.setTag(holder);
		} else {
			holder = (HospitalHolder) convertView.getTag();
		}

		holder.hospitalName.setText(data.get(position).get("hospName"));

		return convertView;
	}

	class HospitalHolder {
		TextView hospitalName;
	}
}
