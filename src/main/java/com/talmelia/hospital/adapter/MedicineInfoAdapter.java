/*
 * Lists medicine cost records, one row per map, with hospital name, date, type and total price,
 * each read under a DefrayFields constant's string form as the key. Rows are recycled: the first
 * inflation caches the four text views in a MedicineHolder set as the row's tag, and later calls
 * reuse it.
 */
package com.talmelia.hospital.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.util.JsonParser.DefrayFields;
import com.talmelia.hospital.util.TextUtil;

import java.util.List;
import java.util.Map;

/**
 * 药品费用的列表类
 */
public class MedicineInfoAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, String>> data;

	public MedicineInfoAdapter(Context context, List<Map<String, String>> data) {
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MedicineHolder holder;
		// Only a fresh inflation looks up views; a recycled row must carry a MedicineHolder tag
		// set by this method, or the cast below fails.
		if (convertView == null) {
			holder = new MedicineHolder();
			convertView = inflater.inflate(R.layout.item_medicine_info, null);
			holder.hospitalName = (TextView) convertView
					.findViewById(R.id.item_medicine_info_hospital_name);
			holder.date = (TextView) convertView
					.findViewById(R.id.item_medicine_info_time_time);
			holder.type = (TextView) convertView
					.findViewById(R.id.item_medicine_info_ttype);
			holder.price = (TextView) convertView
					.findViewById(R.id.item_medicine_info_tprice);
			convertView.setTag(holder);
		} else {
			holder = (MedicineHolder) convertView.getTag();
		}

		holder.hospitalName.setText(data.get(position).get(
				DefrayFields.hospName.toString()));
		holder.date.setText(data.get(position).get(
				DefrayFields.defrayDate.toString()));
		holder.type.setText(data.get(position).get(
				DefrayFields.medTotalType.toString()));
		// The yuan sign is joined to the raw total before padToCents gets it, so the helper sees
		// the whole string; a total of 12.5, for example, arrives as "￥12.5".
		holder.price.setText(TextUtil.padToCents("￥"
				+ data.get(position).get(
						DefrayFields.medTotalPrice.toString())));

		return convertView;
	}

	class MedicineHolder {
		TextView hospitalName;
		TextView date;
		TextView type;
		TextView price;
	}
}
