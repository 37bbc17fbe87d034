/*
 * Produces one row per map in the list, inflating item_personal_clinic on every call without
 * filling it from the data; the maps only decide the row count through getCount.
 */
package com.talmelia.hospital.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talmelia.hospital.R;

import java.util.List;
import java.util.Map;

/**
 * 个人门诊列表类
 */
public class PersonalClinicAdapter extends BaseAdapter {
	private List<Map<String, String>> data;
	private LayoutInflater inflater;

	public PersonalClinicAdapter(Context context, List<Map<String, String>> data) {
		this.data = data;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is returned for any position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = inflater.inflate(R.layout.item_personal_clinic, null);
		if (position / 2 == 0) {
		}
		return rowView;
	}

}
