/*
 * A pull-to-refresh list built on the swipe-menu list. onScroll tracks the first visible row and
 * whether the last row is showing. onTouchEvent turns a downward drag from the top into the states
 * DONE, PULL_To_REFRESH, RELEASE_To_REFRESH and REFRESHING, and updateHeaderState redraws the
 * header for each state. Releasing past the threshold calls RefreshListener.onRefresh, and the
 * owner must then call refreshComplete to hide the header again. Reaching the bottom while idle or
 * flinging shows the footer and calls LoadMoreListener.onLoadMore once, until finishLoadMore
 * clears the loadingMore guard.
 */
package com.talmelia.hospital.wedgit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.talmelia.hospital.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 可以下拉刷新的ListView
 * 
 */
public class CustomListView extends SwipeMenuListView implements AbsListView.OnScrollListener {
	
	// 实际的padding的距离与界面上偏移距离的比例
	private final static int RATIO = 3;

	/**
	 * Both views are hidden by a negative top padding equal to their measured height, and they are
	 * shown by raising that padding toward zero.
	 */
	private View headerView;
	private View footerView;

	private TextView lastUpdateTextView;
	private TextView stateTextView;
	private TextView footerTextView;

	private ImageView arrowImageView;

	/**
	 * Measured once at construction; headerHeight is both the hidden offset and the scaled drag
	 * distance needed to reach RELEASE_To_REFRESH.
	 */
	private int headerHeight;
	private int footerHeight;

	private int headerWidth;

	/**
	 * Written by onScroll; a drag is tracked only while this is 0, so pulling starts only with the
	 * header row at the top.
	 */
	private int firstVisibleIndex;

	private boolean atBottom;

	/**
	 * Holds one of the constants below; REFRESHING and LOADING both make onTouchEvent ignore
	 * drags.
	 */
	private int refreshState;
	private final static int PULL_To_REFRESH = 1;

	private final static int RELEASE_To_REFRESH = 0;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;
	private final static int LOADING = 4;
	/**
	 * Stays false until setonRefreshListener is called, so without a refresh listener onTouchEvent
	 * skips all pull logic.
	 */
	private boolean refreshEnabled;
	

	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	// 用于保证touchDownY的值在一个完整的touch事件中只被记录一次
	private boolean touchTracking;
	
	/**
	 * Set on entering RELEASE_To_REFRESH so that falling back to PULL_To_REFRESH plays the reverse
	 * arrow animation once.
	 */
	private boolean readyToRelease;
	private int touchDownY;

	private RefreshListener refreshListener;

	private LoadMoreListener loadMoreListener;

	/**
	 * Blocks repeated onLoadMore calls until finishLoadMore resets it.
	 */
	private boolean loadingMore = false;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader(context);
		initFooter();
	}

	private void initFooter() {
		footerView = View.inflate(getContext(), R.layout.footview, null);
		footerView.measure(0,0);
		footerHeight = footerView.getMeasuredHeight();
		// Keeps the footer hidden until a load-more starts.
		footerView.setPadding(0, -footerHeight, 0, 0);
		footerTextView =(TextView) footerView.findViewById(R.id.footview_tv);
		addFooterView(footerView, null, false);
		
	}

	private void initHeader(Context context) {
		// headview布局定义了header的内容
		headerView = View.inflate(context, R.layout.headview,
				null);
		arrowImageView = (ImageView) headerView
				.findViewById(R.id.iv_listview_header_arrow);

		stateTextView = (TextView) headerView
				.findViewById(R.id.tv_listview_header_state);
		
		
		
		lastUpdateTextView = (TextView) headerView
				.findViewById(R.id.tv_listview_header_last_update_time);

		// 测量header的尺寸
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		headerWidth = headerView.getMeasuredWidth();
		// Pushes the header fully above the list top; a drag later raises this padding by the
		// scaled distance.
		headerView.setPadding(0, -1 * headerHeight, 0, 0);
		headerView.invalidate();

		// 为ListView添加header
		addHeaderView(headerView, null, false);
		// The list listens to its own scrolling; another setOnScrollListener call would replace
		// this and stop updates to firstVisibleIndex and atBottom.
		setOnScrollListener(this);

		// Turns the arrow from 0 to -180 degrees about its centre over 250 ms. fillAfter keeps the
		// final angle, so the arrow stays flipped until the reverse animation or clearAnimation
		// runs.
		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(250);
		reverseAnimation.setFillAfter(true);

		// 已刷新过，恢复到初始状态
		refreshState = DONE;
		refreshEnabled = false;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Writes the current local time into the header each time a new adapter is set.
		lastUpdateTextView.setText(new Date().toLocaleString());
		super.setAdapter(adapter);
	}

	/**
	 * 测量header的大小
	 * 
	 * @param view
	 */
	private void measureView(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		
		if (params == null) {
			params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		}
		
		int width = ViewGroup.getChildMeasureSpec(0, 0, params.width);
		int height;
		int tempHeight = params.height;

		// A positive layout height is measured exactly; otherwise the height is left unspecified
		// so the header takes its content height.
		if (tempHeight > 0) {
			height = MeasureSpec.makeMeasureSpec(tempHeight, MeasureSpec.EXACTLY);
		} else {
			height = MeasureSpec.makeMeasureSpec(tempHeight, MeasureSpec.UNSPECIFIED);
		}
		view.measure(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshEnabled) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 手指第一次触碰到屏幕
				if (firstVisibleIndex == 0 && !touchTracking) {
					touchTracking = true;
					touchDownY = (int) ev.getY();
				}
				break;

			case MotionEvent.ACTION_UP:
				// 刷新没有完成，也没在刷新
				if (refreshState != REFRESHING && refreshState != LOADING) {
					if (refreshState == DONE) {
					}

					// 下拉中
					if (refreshState == PULL_To_REFRESH) {
						refreshState = DONE;

						// 恢复到初始状态
						updateHeaderState();
					}
					// 下拉放手松开
					if (refreshState == RELEASE_To_REFRESH) {
						refreshState = REFRESHING;
						updateHeaderState();
						notifyRefresh();
					}

				}
				// Reset on every lift so the next gesture records a fresh start point.
				readyToRelease = false;
				touchTracking = false;
				break;

			case MotionEvent.ACTION_MOVE:
				// 手指在屏幕上“移动”
				int currentY = (int) ev.getY();
				if (!touchTracking && firstVisibleIndex == 0) {
					touchTracking = true;
					touchDownY = currentY;
				}

				// The drag distance is currentY - touchDownY in pixels; dividing by RATIO with
				// integer division moves the header one third as far as the finger.
				if (refreshState != REFRESHING && touchTracking && refreshState != LOADING) {
					if (refreshState == RELEASE_To_REFRESH) {
						setSelection(0);
						// Dropping back below the threshold returns to PULL_To_REFRESH, and moving
						// up past the start returns to DONE. Example: with headerHeight 60, a drag
						// of 150 gives 150/3 = 50 < 60, so the state becomes PULL.
						if ((currentY - touchDownY) / RATIO < headerHeight && (currentY - touchDownY) > 0) {
							refreshState = PULL_To_REFRESH;
							updateHeaderState();

						} else if (currentY - touchDownY <= 0) {
							refreshState = DONE;
							updateHeaderState();
						}
					}

					if (refreshState == PULL_To_REFRESH) {
						setSelection(0);
						// 下拉到超过head的高度值
						if ((currentY - touchDownY) / RATIO >= headerHeight) {
							refreshState = RELEASE_To_REFRESH;
							readyToRelease = true;
							updateHeaderState();
						}
					} else if (currentY - touchDownY <= 0) {
						refreshState = DONE;
						updateHeaderState();
					}
					// A fresh downward drag from rest begins pulling. This check follows the ones
					// above so the new state gets its padding in the same event.
					if (refreshState == DONE && currentY - touchDownY > 0) {
						refreshState = PULL_To_REFRESH;
						updateHeaderState();
					}

					// 更新headView的padding上边距
					if (refreshState == PULL_To_REFRESH) {
						// Example: with headerHeight 60, a drag of 150 gives -60 + 50 = -10, so 50
						// px of the header show.
						headerView.setPadding(0, (int) (-1 * headerHeight + (currentY - touchDownY) / RATIO), 0, 0);
					}

					if (refreshState == RELEASE_To_REFRESH) {
						headerView.setPadding(0, (currentY - touchDownY) / RATIO - headerHeight, 0, 0);
					}
				}
				break;
			}
		}
		// Always forwarded, so normal scrolling and the parent's handling still happen during a
		// pull.
		return super.onTouchEvent(ev);
	}

	private int currentPosition = 0;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// Saved only when scrolling stops; getCurrentPostion returns it.
			currentPosition = getFirstVisiblePosition();
		} 		
		// 滚到底部加载更多
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE || scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			if (atBottom && !loadingMore) {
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

	private void notifyRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * Must be called by the refresh listener's owner once the data is loaded. It returns the
	 * header to DONE, which hides it, and writes the refresh time.
	 */
	public void refreshComplete() {
		// 刷新完成状态改变
		refreshState = DONE;
		lastUpdateTextView.setText("上次刷新时间：" + getLastUpdateTime());
		
		updateHeaderState();
	}

	/**
	 * 更改header view的state和箭头方向
	 */
	private void updateHeaderState() {
		switch (refreshState) {
		// 释放刷新
		case RELEASE_To_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			stateTextView.setVisibility(View.VISIBLE);
			lastUpdateTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);

			stateTextView.setText("释放刷新");
			break;

		// 下拉刷新
		case PULL_To_REFRESH:
			stateTextView.setVisibility(View.VISIBLE);
			lastUpdateTextView.setVisibility(View.VISIBLE);

			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			// 由“释放刷新”状态转变来的
			if (readyToRelease) {
				arrowImageView.clearAnimation();
				arrowImageView.startAnimation(reverseAnimation);
				readyToRelease = false;
			}
			stateTextView.setText("下拉刷新");
			break;

		case REFRESHING:
			// Pins the header fully visible while the refresh runs.
			headerView.setPadding(0, 0, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);

			stateTextView.setText("正在加载中");
			break;
		case DONE:
			// Hides the header again above the list top.
			headerView.setPadding(0, -1 * headerHeight, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setImageResource(R.drawable.c);
			stateTextView.setText("已经加载完毕-DONE");
			lastUpdateTextView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 获取当前时间
	 */
	private String getLastUpdateTime() {
		// Formats the current time as year-month-day with a 24-hour clock.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return simpleDateFormat.format(System.currentTimeMillis());
	}

	/**
	 * 加载更多完毕
	 */
	public void finishLoadMore() {
		// 隐藏footview
		footerView.setPadding(0, -footerHeight, 0, 0);

		// Re-arms onScrollStateChanged so the next scroll to the bottom loads again.
		loadingMore = false;

	}
	/**
	 * 重置headview的padding
	 */
	public void resetHeaderPadding() {
		// Hides the header without changing refreshState.
		this.headerView.setPadding(0, -1 * headerHeight, 0, 0);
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
	
	public int getCurrentPostion() {
		return currentPosition;
		
	}

	/**
	 * Registering a refresh listener is what turns on the pull gesture.
	 */
	public void setonRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		refreshEnabled = true;
	}

	public void setOnLoadingMoreListener(LoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	public interface RefreshListener {
		/**
		 * 刷新数据
		 */
		public void onRefresh();

	}
	
	public interface LoadMoreListener {

		/**
		 * 加载下一页数据
		 */
		public void onLoadMore();

	}

	

}
