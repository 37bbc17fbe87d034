// Stand-in for the swipe-menu list library's com.baoyz.swipemenulistview.SwipeMenuCreator: fills the
// menu of one row of a SwipeMenuListView.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
