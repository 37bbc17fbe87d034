/*
 * Lists daily settlement records, one row per map, with hospital name, date and total amount,
 * reading values under the string forms of SettlementFields constants. Rows are recycled through a
 * PayHolder kept in each row's tag, so views are looked up only on first inflation.
 */
package com.talmelia.hospital.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.util.JsonParser.SettlementFields;
import com.talmelia.hospital.util.TextUtil;

import java.util.List;
import java.util.Map;

/**
 * 日结算单的列表类
 */
public class PayInfoAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, String>> data;

	public PayInfoAdapter(Context context, List<Map<String, String>> data) {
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
		PayHolder holder;
		if (convertView == null) {
			holder = new PayHolder();
			convertView = inflater.inflate(R.layout.item_pay_info, null);
			holder.hospitalName = (TextView) convertView
					.findViewById(R.id.item_pay_info_hname);
			holder.date = (TextView) convertView
					.findViewById(R.id.item_pay_info_date);
			holder.money = (TextView) convertView
					.findViewById(R.id.item_pay_info_inmoney);
			convertView.setTag(holder);
		} else {
			holder = (PayHolder) convertView.getTag();
		}

		holder.hospitalName.setText(data.get(position).get(
				SettlementFields.hospName.toString()));
		holder.date.setText(data.get(position).get(
				SettlementFields.defrayDate.toString()));
		// The label and yuan sign are joined to the raw total before padToCents sees the string,
		// so the helper receives text such as "费用总额：￥100" rather than the bare number.
		holder.money.setText(TextUtil.padToCents("费用总额：￥"
				+ data.get(position).get(
						SettlementFields.totalMoney.toString())));

		return convertView;
	}

	/**
	 * Caches the three text views of one inflated row.
	 */
	class PayHolder {
		TextView hospitalName;
		TextView date;
		TextView money;
	}
}
