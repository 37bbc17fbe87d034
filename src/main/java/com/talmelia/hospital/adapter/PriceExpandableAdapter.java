/*
 * Backs an expandable list in which each map is one group: its "text" value labels the group
 * header and its "value" value fills the group's single child row. The header's arrow switches
 * between down and right according to the expanded flag the list passes in. Header and child views
 * are both recycled through holder objects stored in the view tag, and each inflation uses the
 * stored context.
 */
package com.talmelia.hospital.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmelia.hospital.R;

import java.util.List;
import java.util.Map;

/**
 * 绑定ExpandableListView
 */
public class PriceExpandableAdapter extends BaseExpandableListAdapter {
	private List<Map<String, String>> groups;
	private Context context;

	public PriceExpandableAdapter(Context context,
			List<Map<String, String>> groups) {
		this.context = context;
		this.groups = groups;
	}

	/**
	 * 拿到组的总个数
	 */
	@Override
	public int getGroupCount() {
		
		return groups.size();
	}
	
	/**
	 * 每个组成员的数目
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		
		// Every group has exactly one child, so within that count childPosition is 0 and
		// getChildId returns 0 for each child.
		return 1;
	}
	
	/**
	 * 获取每个组所对应的数据
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition).get("text");
	}
	
	/**
	 * 获取每个组中的各个元素
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childPosition is not read, because each group's single child is its "value" entry.
		return groups.get(groupPosition).get("value");
	}
	
	/**
	 * 获取组的Id
	 */
	@Override
	public long getGroupId(int groupPosition) {
		// Positions serve as ids, so with hasStableIds true they match the same group only while
		// the groups list keeps its order.
		return groupPosition;
	}

	/**
	 * 获取每个组中的各种元素的id
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * true 表示id 是唯一和稳定的
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * 给定的位置设置父级视图,即第一层视图
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		PriceGroupHolder holder;
		if (convertView == null) {
			holder = new PriceGroupHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.price_group,
					null);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_group_name);
			holder.arrow = (ImageView) convertView
					.findViewById(R.id.iv_arrow);
			convertView.setTag(holder);
		} else {
			holder = (PriceGroupHolder) convertView.getTag();
		}
		// The arrow is set on every call, not only at inflation, because a recycled header may
		// come from a group in the other state.
		if (isExpanded) {
			// 展开时向下的箭头
			holder.arrow.setBackgroundResource(R.drawable.down_arrow);
		} else {
			// 收缩时向右的箭头
			holder.arrow.setBackgroundResource(R.drawable.right_arrow);
		}
		holder.nameView.setText(groups.get(groupPosition).get("text"));
		return convertView;
	}

	/**
	 * 给定的组位置设置子视图，即第二层视图
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		PriceChildHolder holder;
		if (convertView == null) {
			holder = new PriceChildHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.price_item,
					null);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_child_name);
			convertView.setTag(holder);
		} else {
			holder = (PriceChildHolder) convertView.getTag();
		}
		holder.nameView.setText(groups.get(groupPosition).get("value"));
		return convertView;
	}

	/**
	 * 子级条目能否选择，true条目能被选择，否则不能被选择
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * 组布局
	 */
	class PriceGroupHolder {
		// 分组名
		public TextView nameView;
		// 指向右/下的图片
		public ImageView arrow;
	}
	
	/**
	 * 子布局
	 */
	class PriceChildHolder {
		// 分组下对应的名称
		public TextView nameView;
	}

}
