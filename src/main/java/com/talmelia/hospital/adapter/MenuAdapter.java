package com.talmelia.hospital.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talmelia.hospital.R;

/**
 * 菜单列表的Adapter类，每行一个菜单名称
 */
public class MenuAdapter extends BaseAdapter {
	/**
	 * Must be non-null, because getCount reads its length directly.
	 */
	private String[] items;
	private LayoutInflater inflater;

	public MenuAdapter(Context context, String[] items) {
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, since the array has no IDs of its own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused. Only the text is reset, so every row must take all its content
		// from items.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_menu, parent, false);
		}
		TextView menuText = (TextView) convertView.findViewById(R.id.item_menu_text);
		menuText.setText(items[position]);
		return convertView;
	}

}
