/*
 * Binds message maps to rows that show hospital, date, time, title and an icon chosen from the
 * message type and read state. It extends MapListAdapter, so setItems can swap in a new list, and
 * getItemId returns the position. The stored date string is parsed with the pattern yy-MM-dd
 * HH:mm:ss and formatted again through DateUtil into separate date and time texts.
 */
package com.talmelia.hospital.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 短消息中对应的列表的Adapter类
 */
public class MessageAdapter extends MapListAdapter {
	private List<Map<String, String>> data;
	private LayoutInflater inflater;

	public MessageAdapter(Context context, List<Map<String, String>> data) {
		this.data = data;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void setItems(List<Map<String, String>> data) {
		// Only the reference changes here; no change notification is sent by this method.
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageHolder holder;

		if (convertView == null) {
			holder = new MessageHolder();
			convertView = inflater.inflate(R.layout.item_message_this, null);
			holder.hospital = (TextView) convertView
					.findViewById(R.id.activity_tmessage_item_hostial);
			holder.date = (TextView) convertView
					.findViewById(R.id.activity_tmessage_item_date);
			holder.time = (TextView) convertView
					.findViewById(R.id.activity_tmessage_item_time);
			holder.content = (TextView) convertView
					.findViewById(R.id.activity_tmessage_item_content);
			holder.image = (ImageView) convertView
					.findViewById(R.id.activity_tmessage_item_img);
			convertView.setTag(holder);
		} else {
			holder = (MessageHolder) convertView.getTag();
		}
		holder.hospital.setText(data.get(position).get("hospName"));
		String strDate = data.get(position).get("date");
		// The stored string must match this two-digit-year pattern; on a ParseException the date
		// and time views keep whatever text they had, which for a recycled row is the previous
		// item's.
		SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		try {
			Date date = formatter.parse(strDate);
			holder.date
					.setText(DateUtil.formatMillis(date.getTime(), "yyyy-MM-dd"));
			holder.time.setText(DateUtil.formatDateTime(date.getTime(),
					"HH:mm:ss"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		holder.content.setText(data.get(position).get("title"));

		String readType = data.get(position).get("readType");
		String msgType = data.get(position).get("msgType");
		// msgType must be present, since equals is called on it directly, and readType must be
		// present for types A01 to A04. Each of those types picks the unread icon when readType is
		// "N" and the read icon otherwise; any other type leaves the image unchanged, so a
		// recycled row keeps its old icon.
		if(msgType.equals("A01")){
			if (readType.equals("N")) {
				holder.image.setImageResource(R.drawable.message_paymoney);
			} else {
				holder.image.setImageResource(R.drawable.message_paymoney_1);
			}
		}else if(msgType.equals("A02")){
			if (readType.equals("N")) {
				holder.image.setImageResource(R.drawable.message_password);
			} else {
				holder.image.setImageResource(R.drawable.message_password_1);
			}
		}else if(msgType.equals("A03")){
			if (readType.equals("N")) {
				holder.image.setImageResource(R.drawable.message_quyao);
			} else {
				holder.image.setImageResource(R.drawable.message_quyao_1);
			}
		}else if(msgType.equals("A04")){
			if (readType.equals("N")) {
				holder.image.setImageResource(R.drawable.message_yibao);
			} else {
				holder.image.setImageResource(R.drawable.message_yibao_1);
			}
		}
		return convertView;
	}

	class MessageHolder {
		TextView hospital;
		TextView date;
		TextView time;
		TextView content;
		ImageView image;
	}

}
