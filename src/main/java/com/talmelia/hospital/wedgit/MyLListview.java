/*
 * A plain list with load-more only, using the same footer logic as the pull-to-refresh list.
 * onScroll records whether the final row is visible. When scrolling goes idle or flings,
 * onScrollStateChanged shows the footer, scrolls to it and calls LoadMoreListener.onLoadMore. The
 * loadingMore flag blocks further calls until loadMoreComplete hides the footer again. The footer
 * text setters only change the hint and do not affect loading.
 */
package com.talmelia.hospital.wedgit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talmelia.hospital.R;

public class MyLListview extends ListView implements AbsListView.OnScrollListener  {
	private LoadMoreListener loadMoreListener;

	private boolean atBottom;
	private boolean loadingMore = false;
	private int footerHeight;
	private TextView footerTextView;
	private View footerView;
	private int firstVisibleIndex;
	
	public MyLListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFooter();
		setOnScrollListener(this);
	}

	private void initFooter() {
		footerView = View.inflate(getContext(), R.layout.footview, null);
		footerView.measure(0,0);
		footerHeight = footerView.getMeasuredHeight();
		// The footer starts hidden by a negative top padding equal to its measured height.
		footerView.setPadding(0, -footerHeight, 0, 0);
		footerTextView =(TextView) footerView.findViewById(R.id.footview_tv);
		footerView.setEnabled(false);
		// Added as not selectable, with no data object.
		addFooterView(footerView, null, false);
		
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleIndex = firstVisibleItem;

		// 是否剩最后一条item可见
				if (getLastVisiblePosition() <= visibleItemCount) {
					atBottom = false;
				} else if (getLastVisiblePosition() == totalItemCount - 1) {
					atBottom = true;
				} else {
					atBottom = false;
				}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// 滚到底部加载更多
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE || scrollState == OnScrollListener.SCROLL_STATE_FLING) {
					if (atBottom && !loadingMore) {
						// Set before notifying, so only one load request is outstanding at a time.
						loadingMore = true;

						// 显示footview
						footerView.setPadding(0, 0, 0, 0);

						// 滚动到适当位置
						setSelection(getCount());
						if (loadMoreListener != null) {
							loadMoreListener.onLoadMore();
						}
					}
				}
		
	}

	public void setOnLoadingMoreListener(LoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	public void loadMoreComplete() {
		// 隐藏footview
		footerView.setPadding(0, -footerHeight, 0, 0);

		// Callers must call loadMoreComplete after each load, or no further onLoadMore fires.
		loadingMore = false;
		
	}

	/**
	 * 已经到底部了
	 */
	public void setReachedBottom() {
		footerTextView.setText("已经到底了");
	}
	/**
	 * 没有更多消息了
	 */
	public void setNoMoreMessages() {
		footerTextView.setText("没有更多消息了");
	}
	/**
	 * 恢复提示上拉加载的初始信息
	 */
	public void setLoadMoreHint() {
		footerTextView.setText("加载更多消息");
	}


	public interface LoadMoreListener {

		/**
		 * 加载下一页数据
		 */
		public void onLoadMore();

	}
}
