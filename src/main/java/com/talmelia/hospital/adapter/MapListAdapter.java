package com.talmelia.hospital.adapter;

import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * 以Map列表为数据的Adapter基类
 */
public abstract class MapListAdapter extends BaseAdapter {

	/**
	 * 替换列表数据，之后由调用者通知刷新
	 */
	public abstract void setItems(List<Map<String, String>> items);
}
