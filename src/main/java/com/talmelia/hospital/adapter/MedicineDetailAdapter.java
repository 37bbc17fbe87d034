/*
 * Shows one row per medicine map with name, amount, spec and price, reading each value under the
 * key given by a MedicineFields constant's string form. Each call inflates a fresh row and ignores
 * convertView, so no row is recycled.
 */
package com.talmelia.hospital.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.util.JsonParser.MedicineFields;
import com.talmelia.hospital.util.TextUtil;

import java.util.List;
import java.util.Map;

public class MedicineDetailAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, String>> data;

	public MedicineDetailAdapter(Context context, List<Map<String, String>> data) {
		inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is returned for any position, so callers cannot fetch a row's map through
		// the adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = inflater
				.inflate(R.layout.item_medicine_info_details, null);
		TextView mName = (TextView) rowView
				.findViewById(R.id.item_medicine_detail_mname);
		TextView mSpec = (TextView) rowView
				.findViewById(R.id.item_medicine_detail_mspec);
		// The price is written to the view with id item_medicine_detail_mcount, while the amount
		// fills item_medicine_detail_num.
		TextView mPrice = (TextView) rowView
				.findViewById(R.id.item_medicine_detail_mcount);
		TextView mNum = (TextView) rowView
				.findViewById(R.id.item_medicine_detail_num);

		mName.setText(data.get(position).get(MedicineFields.mName.toString()));
		mNum.setText(data.get(position).get(MedicineFields.amount.toString()));
		mSpec.setText(data.get(position).get(MedicineFields.mSpec.toString()));
		// The yuan sign is joined to the raw price before TextUtil.padToCents receives it; a map
		// without a price key passes the text "￥null".
		mPrice.setText(TextUtil.padToCents("￥"
				+ data.get(position).get(MedicineFields.mPrice.toString())));

		return rowView;
	}

}
