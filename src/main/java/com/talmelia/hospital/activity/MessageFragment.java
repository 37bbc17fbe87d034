/*
 * Shows the member's messages on two swipeable pages, today's from SipWebService.getMessageToday
 * and all messages from getMessageAll, each a paged list with pull-to-refresh and load-more.
 * onActivityCreated runs initViews (views, pager pages, swipe-delete menu), then initListeners
 * (refresh, load-more and the "newmessage" receiver), then bindEvents (dialog, first loads, tab
 * sync, item clicks). Each list keeps a page counter: 1 means reload from the start, 2 and up is
 * the next page to fetch, and -1 means no more pages. Both unread counts live here and are pushed
 * to MainActivity's badge, using the count of the page on screen.
 */
package com.talmelia.hospital.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.talmelia.hospital.R;
import com.talmelia.hospital.adapter.MessageAdapter;
import com.talmelia.hospital.pager.ViewPagerAdapter;
import com.talmelia.hospital.base.BaseFragment;
import com.talmelia.hospital.dialog.LoadingDialog;
import com.talmelia.hospital.service.ReadStatusHelper;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.PrefsHelper;
import com.talmelia.hospital.wedgit.CustomListView;
import com.talmelia.hospital.wedgit.DebouncedClickListener;
import com.talmelia.hospital.wedgit.MyViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageFragment extends BaseFragment {

    /**
     * Opened on the "hospital" preferences file in initViews; used only to read the member id.
     */
    private PrefsHelper sharedPrefs;
    private MyViewPager viewPager;
    private ImageButton historyButton;
    private RadioButton todayRadio;
    private RadioButton historyRadio;
    private RadioGroup tabGroup;
    private CustomListView todayListView;
    private CustomListView historyListView;
    private List<Map<String, String>> todayList;
    private List<Map<String, String>> historyList;
    private MessageAdapter todayAdapter;
    private MessageAdapter historyAdapter;
    /**
     * Next page for the today list: reset to 1 by refresh and broadcast, set to 2 or raised by
     * successful loads, and set to -1 when load-more gets code "1". At -1, onLoadMore makes no
     * request.
     */
    private int todayPage = 1;
    /**
     * Same page-counter rules as todayPage, for the history list.
     */
    private int historyPage = 1;
    /**
     * Member id read once in initViews and sent, encrypted, with every service call.
     */
    private String userId;
    /**
     * Created in bindEvents before the first loads start, because their onPostExecute calls
     * dismiss on it.
     */
    private LoadingDialog progressDialog;
    /**
     * Pager pages in a fixed order, index 0 today and index 1 history. tabCheckListener and
     * PageChangeListener both rely on this order.
     */
    private ArrayList<View> pageViews = new ArrayList<>();
    private ViewPagerAdapter pagerAdapter;
    private TextView todayEmptyView;
    private TextView historyEmptyView;
    /**
     * Either "today" or "history", set in onPageSelected. Load callbacks read it to choose which
     * count goes to the badge.
     */
    private String currentTab = "today";

    //未读消息数量
    private int todayUnread = 0;
    /**
     * Set from the first record's unReadCount when a page-1 load returns records. Otherwise
     * changed only by local decrements on read and delete.
     */
    private int historyUnread = 0;

    //接收新消息广播
    private MessageReceiver receiver;
    /**
     * Registered on the host activity in initListeners and unregistered in onDestroyView.
     */
    private IntentFilter filter;

    /**
     * Kept so onCreateView can return it. Later lookups go through getActivity().findViewById,
     * which finds these views only once this layout is attached to the activity.
     */
    View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout_ attributes on the XML root are not resolved
        // against container.
        rootView = inflater.inflate(R.layout.fragment_message, null, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: initViews creates the list views that initListeners attaches to.
        // bindEvents creates the dialog that the loads it starts will dismiss.
        super.onActivityCreated(savedInstanceState);
        initViews();
        initListeners();
        bindEvents();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        sharedPrefs = new PrefsHelper(getActivity(), "hospital");
        // The key is the enum constant's toString, so it must match the key used when the member
        // id was stored.
        userId = sharedPrefs.getString(JsonParser.RegisterFields.membId.toString());

        // Looked up through the activity rather than rootView, so this works only while the
        // fragment's layout is part of the activity's hierarchy.
        historyButton = (ImageButton) getActivity().findViewById(R.id.fragment_message_imgbtn);
        tabGroup = (RadioGroup) getActivity().findViewById(R.id.fragment_message_title_rg);
        historyRadio = (RadioButton) getActivity().findViewById(R.id.fragment_message_rb2);
        todayRadio = (RadioButton) getActivity().findViewById(R.id.fragment_message_rb1);
        viewPager = (MyViewPager) getActivity().findViewById(R.id.fragment_message_content_vierpager);

        // The page layouts are inflated with no parent and handed to the pager adapter below.
        View todayView = getActivity().getLayoutInflater().inflate(
                R.layout.viewpager_message_this, null);
        View historyView = getActivity().getLayoutInflater().inflate(
                R.layout.viewpager_message_history, null);
        todayListView = (CustomListView) todayView.findViewById(R.id.viewpager_message_this_listview);
        historyListView = (CustomListView) historyView.findViewById(R.id.viewpager_message_history_listview);
        todayEmptyView = (TextView) todayView.findViewById(R.id.viewpager_message_this_nullm);
        historyEmptyView = (TextView) historyView.findViewById(R.id.viewpager_message_history_nullm);

        // 将要分页显示的View装入数组中
        pageViews.add(todayView);
        pageViews.add(historyView);
        // 数据适配器
        pagerAdapter = new ViewPagerAdapter(pageViews);
        // 绑定适配器
        viewPager.setAdapter(pagerAdapter);

        //添加菜单
        initSwipeMenu();
    }

    /**
     * 初始化侧滑菜单
     */
    private void initSwipeMenu() {
        // Gives each row of the today list exactly one delete item. The menu index passed to the
        // click listener is therefore always 0 and is not checked.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                buildMenuItem(menu);
            }

            private void buildMenuItem(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xE5, 0x18, 0x5E)));
                // 90 dp converted to pixels for the current screen; at density 2.0 this is 180 px.
                deleteItem.setWidth(dpToPx(90));
                deleteItem.setIcon(R.drawable.ic_action_discard);
                menu.addMenuItem(deleteItem);
            }
        };
        // Only the today list gets the swipe menu, so history rows cannot be deleted from this
        // screen.
        todayListView.setMenuCreator(creator);
        todayListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // position is passed on so deleteMessage can remove that same row once the server
                // confirms the delete.
                deleteMessage(userId, todayList.get(position).get("uniq_sn"), position);
            }
        });
    }

    /**
     * 注册监听事件
     */
    private void initListeners() {
        initTodayRefresh();
        initTodayLoadMore();
        initHistoryRefresh();
        initHistoryLoadMore();
        //注册广播接收
        filter = new IntentFilter();
        // 指定BroadcastReceiver监听的Action
        filter.addAction("newmessage");
        // 注册BroadcastReceiver
        receiver = new MessageReceiver();
        // Any "newmessage" broadcast reaches MessageReceiver, which reloads page 1 of both lists.
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * 绑定数据、点击事件
     */
    private void bindEvents() {
        // Must exist before loadTodayMessages and loadHistoryMessages below, whose onPostExecute
        // dismisses it.
        progressDialog = new LoadingDialog(getActivity(), null);
        // 历史就医数据
        historyButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                Intent intent = new Intent(getActivity(), MessageHistorySeclector.class);
                startActivity(intent);
            }
        });

        //加载数据
        loadTodayMessages(userId, todayPage + "");
        // Both counters are 1 here, so both pages load their first page. The two tasks can finish
        // in either order, and each pushes the badge for currentTab.
        loadHistoryMessages(userId, historyPage + "");

        // 将第一页标签设为选中
        tabGroup.check(R.id.fragment_message_rb1);
        // 注册一个页面切换的监听器
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // 置选项卡RadioGroup的改变事件
        tabGroup.setOnCheckedChangeListener(tabCheckListener);
        // 点击事件
        todayListView.setOnItemClickListener(todayItemClickListener);
        // Each item listener opens a detail screen and, for unread rows, updates the read state
        // and the counts.
        historyListView.setOnItemClickListener(historyItemClickListener);
    }


    /**
     * 今日消息加载更多
     */
    private void initTodayLoadMore() {
        todayListView.setOnLoadingMoreListener(new CustomListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // -1 means the last load-more reported the end. The footer switches to its no-more
                // state and closes after one second, with no request made.
                if (todayPage == -1) {
                    //没有更多数据
                    todayListView.setNoMoreMessages();
                    // new Handler() binds to the looper of the thread running onLoadMore, and the
                    // delayed finishLoadMore runs there.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            todayListView.finishLoadMore();// 执行完毕后调用完成加载方法
                        }
                    }, 1000);
                } else {
                    todayListView.setLoadMoreHint();
                    // Requests the page held in todayPage. loadMoreToday moves the counter only
                    // when the server answers with code "0" or "1".
                    loadMoreToday(userId, todayPage + "");
                }
            }
        });
    }

    /**
     * 今日消息刷新数据
     */
    private void initTodayRefresh() {
        todayListView.setonRefreshListener(new CustomListView.RefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 1 makes the load take the page-1 branch, which re-reads unReadCount
                // and replaces the list.
                todayPage = 1;
                loadTodayMessages(userId, todayPage + "");
            }
        });
    }

    /**
     * 加载今日消息
     */
    private void loadTodayMessages(String userId, final String page) {
        // Replaces the whole today list with the page returned, whatever page was asked for. In
        // this file it is only called with "1".
        AsyncTask task = new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                showLoading("");
            }

            @Override
            protected Object doInBackground(Object... params) {
                // params[0] is the user id and params[1] the page, both encrypted by toParam
                // before the request.
                return SipWebService
                        .getMessageToday(toParam((String) params[0]), toParam((String) params[1]));
            }

            protected void onPostExecute(Object result) {
                // Runs on every outcome, so the pull-to-refresh header is released even when the
                // result is null or the code is "-1".
                todayListView.refreshComplete();
                hideLoading();
                if (result != null) {
                    progressDialog.dismiss();
                    Map map = JsonParser.parseCodeMsg(result.toString());
                    // Any code other than "-1" is used. Codes "0" and "1" get handling below;
                    // other codes still replace the list but leave the counter and the empty view
                    // as they were.
                    if (!"-1".equals(map.get("code"))) {
                        List<Map<String, String>> objects;
                        // Page-1 records carry unReadCount, and only the first record's value is
                        // used. If that record holds "3", todayUnread becomes 3.
                        if (page.equals("1")) {
                            objects = JsonParser.parseListOptional(
                                    new String[]{"uniq_sn", "hospName", "date", "title", "content", "readType",
                                            "msgType", "hic_sn", "unReadCount"},
                                    result.toString());
                            // With no records, todayUnread keeps its previous value.
                            if (objects != null && objects.size() > 0) {
                                todayUnread = Integer.parseInt(objects.get(0).get("unReadCount"));
                            }
                        } else {
                            objects = JsonParser.parseListOptional(
                                    new String[]{"uniq_sn", "hospName", "date", "title", "content", "readType",
                                            "msgType", "hic_sn"},
                                    result.toString());
                        }

                        // A new adapter is set, so earlier pages and the scroll position are
                        // dropped.
                        todayList = objects;
                        todayAdapter = new MessageAdapter(getActivity(), todayList);
                        todayListView.setAdapter(todayAdapter);

                        // Code "0" is treated as more pages available, so the next load-more asks
                        // for page 2.
                        if (map.get("code").equals("0")) {
                            todayEmptyView.setVisibility(View.GONE);
                            todayPage = 2;
                        } else if (map.get("code").equals("1")) {
                            if (objects != null && objects.size() > 0) {
                                todayEmptyView.setVisibility(View.GONE);
                            } else {
                                todayEmptyView.setVisibility(View.VISIBLE);
                            }
                        }

                        //更新未读消息数量
                        if (currentTab.equals("today")) {
                            updateUnreadBadge(todayUnread);
                        } else {
                            updateUnreadBadge(historyUnread);
                        }
                    } else {
                        showToast("今日消息加载失败：" + map.get("msg"));
                    }
                } else {
                    // With no result, the list, counters and counts stay unchanged. Only the
                    // header padding is reset.
                    todayListView.resetHeaderPadding();
                }
            }
        };
        executeTask(task, userId, page);
    }

    /**
     * 加载更多今日消息
     */
    private void loadMoreToday(String userId, final String page) {
        // Fetches the page in todayPage and appends it to the list already shown.
        AsyncTask asyncTask = new AsyncTask<Object, Void, Object>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground(Object... params) {
                // Sleeps one second on the background thread before the request, so the loading
                // footer stays visible at least that long.
                SystemClock.sleep(1000);
                return SipWebService.getMessageToday(toParam((String) params[0]),
                        toParam((String) params[1]));
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (result != null) {
                    Map map = JsonParser.parseCodeMsg(result.toString());
                    if (!"-1".equals(map.get("code"))) {
                        List<Map<String, String>> objects = JsonParser.parseListOptional(
                                new String[]{"uniq_sn", "hospName", "date", "title", "content", "readType",
                                        "msgType", "hic_sn"},
                                result.toString());
                        // A counter of 1 means no earlier page was kept, so the list and adapter
                        // are replaced instead of appended.
                        if (todayPage == 1) {
                            todayList = objects;
                            todayAdapter = new MessageAdapter(getActivity(), todayList);
                            todayListView.setAdapter(todayAdapter);
                        } else {
                            // addAll changes the same list the adapter holds, so
                            // notifyDataSetChanged is enough to show the new rows.
                            todayList.addAll(objects);
                            todayAdapter.notifyDataSetChanged();
                        }
                        // Hidden on any usable response, even when this page returned no records.
                        todayEmptyView.setVisibility(View.GONE);
                        if (map.get("code").equals("0")) {
                            // The counter advances one page per success: 2 becomes 3, so the next
                            // load-more requests page 3.
                            todayPage += 1;
                            todayListView.finishLoadMore();// 执行完毕后调用完成加载方法
                        } else if (map.get("code").equals("1")) {
                            // -1 makes the next onLoadMore skip the request and only show the
                            // no-more footer.
                            todayPage = -1;
                            todayListView.setNoMoreMessages();
                            todayListView.finishLoadMore();// 执行完毕后调用完成加载方法
                        }
                    } else {
                        showToast("今日消息加载失败：" + map.get("msg"));
                        // The counter is unchanged, so the next load-more asks for the same page
                        // again.
                        todayListView.finishLoadMore();// 执行完毕后调用完成加载方法
                    }
                } else {
                    todayListView.finishLoadMore();// 执行完毕后调用完成加载方法
                }
            }
        };
        executeTask(asyncTask, userId, page);
    }

    /**
     * 所有消息加载更多
     */
    private void initHistoryLoadMore() {
        // Same end-of-data handling as the today list, using historyPage.
        historyListView.setOnLoadingMoreListener(new CustomListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (historyPage == -1) {
                    //没有更多数据
                    historyListView.setNoMoreMessages();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            historyListView.finishLoadMore();
                        }
                    }, 1000);
                } else {
                    historyListView.setLoadMoreHint();
                    // loadMoreHistory moves historyPage only when the server answers with code "0"
                    // or "1".
                    loadMoreHistory(userId, historyPage + "");
                }
            }
        });
    }

    /**
     * 刷新所有消息数据
     */
    private void initHistoryRefresh() {
        historyListView.setonRefreshListener(new CustomListView.RefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 1 makes the reload re-read unReadCount and replace historyList.
                historyPage = 1;
                loadHistoryMessages(userId, historyPage + "");
            }
        });
    }

    /**
     * 加载全部消息
     */
    private void loadHistoryMessages(String userId, final String page) {
        // Works like loadTodayMessages, but calls getMessageAll and updates historyUnread,
        // historyList and historyPage.
        AsyncTask task = new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                showLoading("");
            }

            @Override
            protected Object doInBackground(Object... params) {
                return SipWebService
                        .getMessageAll(toParam((String) params[0]), toParam((String) params[1]));
            }

            protected void onPostExecute(Object result) {
                historyListView.refreshComplete();
                hideLoading();
                if (result != null) {
                    progressDialog.dismiss();
                    Map map = JsonParser.parseCodeMsg(result.toString());
                    if (!"-1".equals(map.get("code"))) {
                        List<Map<String, String>> objects;
                        if (page.equals("1")) {
                            objects = JsonParser.parseListOptional(
                                    new String[]{"uniq_sn", "hospName", "date", "title", "content", "readType",
                                            "msgType", "hic_sn", "unReadCount"},
                                    result.toString());
                            if (objects != null && objects.size() > 0) {
                                // Taken from the first record only; with no records, historyUnread
                                // keeps its old value.
                                historyUnread = Integer.parseInt(objects.get(0).get("unReadCount"));
                            }
                        } else {
                            objects = JsonParser.parseListOptional(
                                    new String[]{"uniq_sn", "hospName", "date", "title", "content", "readType",
                                            "msgType", "hic_sn"},
                                    result.toString());
                        }
                        historyList = objects;
                        historyAdapter = new MessageAdapter(getActivity(), historyList);
                        historyListView.setAdapter(historyAdapter);

                        if (map.get("code").equals("0")) {
                            historyEmptyView.setVisibility(View.GONE);
                            historyPage = 2;
                        } else if (map.get("code").equals("1")) {
                            if (objects.size() > 0 && objects != null) {
                                historyEmptyView.setVisibility(View.GONE);
                            } else {
                                historyEmptyView.setVisibility(View.VISIBLE);
                                // Only the history empty view gets its text set in code. The today
                                // empty view's text is never changed in this file.
                                historyEmptyView.setText("\u5f53\u524d\u65e0\u76f8\u5173\u5386\u53f2\u5c31\u533b\u6d88\u606f");
                            }
                        }
                        //更新未读消息数量
                        if (currentTab.equals("today")) {
                            updateUnreadBadge(todayUnread);
                        } else {
                            updateUnreadBadge(historyUnread);
                        }
                    } else {
                        showToast("消息加载失败：" + map.get("msg"));
                    }
                } else {
                    historyListView.resetHeaderPadding();
                }
            }
        };
        executeTask(task, userId, page);
    }

    /**
     * 加载更多所有消息
     */
    private void loadMoreHistory(String userId, final String page) {
        // Works like loadMoreToday, but calls getMessageAll and appends to historyList.
        AsyncTask asyncTask = new AsyncTask<Object, Void, Object>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground(Object... params) {
                SystemClock.sleep(1000);
                return SipWebService.getMessageAll(toParam((String) params[0]),
                        toParam((String) params[1]));
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (result != null) {
                    Map map = JsonParser.parseCodeMsg(result.toString());
                    if (!"-1".equals(map.get("code"))) {
                        List<Map<String, String>> objects = JsonParser.parseListOptional(
                                new String[]{"uniq_sn", "hospName", "date", "title", "content", "readType",
                                        "msgType", "hic_sn"},
                                result.toString());
                        // A counter of 1 means no earlier page was kept, so the list and adapter
                        // are replaced.
                        if (historyPage == 1) {
                            historyList = objects;
                            historyAdapter = new MessageAdapter(getActivity(), historyList);
                            historyListView.setAdapter(historyAdapter);
                        } else {
                            historyList.addAll(objects);
                            historyAdapter.notifyDataSetChanged();
                        }
                        historyEmptyView.setVisibility(View.GONE);
                        if (map.get("code").equals("0")) {
                            // On code "0" the next request moves one page on, for example page 2
                            // to page 3.
                            historyPage += 1;
                            historyListView.finishLoadMore();// 执行完毕后调用完成加载方法
                        } else if (map.get("code").equals("1")) {
                            historyPage = -1;
                            historyListView.setNoMoreMessages();
                            historyListView.finishLoadMore();// 执行完毕后调用完成加载方法
                        }
                    } else {
                        // The failure toast shows only the server's msg text.
                        showToast("" + map.get("msg"));
                        historyListView.finishLoadMore();// 执行完毕后调用完成加载方法
                    }
                } else {
                    historyListView.finishLoadMore();// 执行完毕后调用完成加载方法
                }
            }
        };
        executeTask(asyncTask, userId, page);
    }

    /**
     * 点击事件
     */
    AdapterView.OnItemClickListener todayItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int index = position - todayListView.getHeaderViewsCount();
            // Rows with msgType "A01" open MessagePayActivity with their hic_sn. All other rows
            // open MessageInfoActivity with their text fields.
            if (todayList.get(index).get("msgType").equals("A01")) {
                //阅读缴费消息
                if (todayList.get(index).get("readType").equals("N")) {
                    // Both lists and both adapters go to ReadStatusHelper. The counts change only
                    // when it returns true.
                    boolean isSuccess = ReadStatusHelper.markRead(userId,
                            todayList.get(index).get("uniq_sn"), index, todayList, todayAdapter,
                            historyList, historyAdapter);
                    if (isSuccess) {
                        //未读消息数量减1
                        todayUnread--;
                        // Both counts drop by one. The badge gets the today count because this
                        // listener only fires on the today page.
                        historyUnread--;
                        updateUnreadBadge(todayUnread);
                    }
                }

                // The payment screen opens only when the row has a hic_sn.
                if (todayList.get(index).get("hic_sn") != null) {
                    Intent intent = new Intent(getActivity(), MessagePayActivity.class);
                    intent.putExtra("hic_sn", todayList.get(index).get("hic_sn"));
                    startActivity(intent);
                }
            } else {
                //阅读普通消息
                if (todayList.get(index).get("readType").equals("N")) {
                    boolean isSuccess = ReadStatusHelper.markReadAsync(userId,
                            todayList.get(index).get("uniq_sn"), index, todayList, todayAdapter,
                            historyList, historyAdapter);
                    if (isSuccess) {
                        //未读消息数量减1
                        todayUnread--;
                        historyUnread--;
                        updateUnreadBadge(todayUnread);
                    }
                }

                Intent intent = new Intent(getActivity(), MessageInfoActivity.class);
                intent.putExtra("hospName", todayList.get(index).get("hospName"));
                intent.putExtra("date", todayList.get(index).get("date"));
                intent.putExtra("uniq_sn", todayList.get(index).get("uniq_sn"));
                intent.putExtra("content", todayList.get(index).get("content"));
                intent.putExtra("title", todayList.get(index).get("title"));
                startActivity(intent);
            }
        }
    };
    /**
     * Index is corrected for header rows the same way as in the today listener.
     */
    AdapterView.OnItemClickListener historyItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int index = position - historyListView.getHeaderViewsCount();
            if (historyList.get(index).get("msgType").equals("A01")) {
                //阅读缴费消息
                if (historyList.get(index).get("readType").equals("N")) {
                    // Same read marking as the today list, with the index referring to
                    // historyList.
                    boolean isSuccess = ReadStatusHelper.markRead(userId,
                            historyList.get(index).get("uniq_sn"), index, todayList, todayAdapter,
                            historyList, historyAdapter);
                    if (isSuccess) {
                        //未读消息数量-1
                        for (int i = 0; i < todayList.size(); i++) {
                            if (todayList.get(i).get("uniq_sn")
                                    .equals(historyList.get(index).get("uniq_sn"))) {
                                todayUnread--;
                            }
                        }
                        historyUnread--;
                        updateUnreadBadge(historyUnread);
                    }
                }

                // Opens the payment screen with this row's hic_sn.
                Intent intent = new Intent(getActivity(), MessagePayActivity.class);
                intent.putExtra("hic_sn", historyList.get(index).get("hic_sn"));
                startActivity(intent);
            } else {
                //阅读普通消息
                if (historyList.get(index).get("readType").equals("N")) {
                    boolean isSuccess = ReadStatusHelper.markReadAsync(userId,
                            historyList.get(index).get("uniq_sn"), index, todayList, todayAdapter,
                            historyList, historyAdapter);
                    // Same count update as the A01 branch: the today count drops only for matching
                    // today rows, and historyUnread always drops by one.
                    if (isSuccess) {
                        //未读消息数量-1
                        for (int i = 0; i < todayList.size(); i++) {
                            if (todayList.get(i).get("uniq_sn")
                                    .equals(historyList.get(index).get("uniq_sn"))) {
                                todayUnread--;
                            }
                        }
                        historyUnread--;
                        updateUnreadBadge(historyUnread);
                    }
                }

                Intent intent = new Intent(getActivity(), MessageInfoActivity.class);
                intent.putExtra("hospName", historyList.get(index).get("hospName"));
                intent.putExtra("date", historyList.get(index).get("date"));
                intent.putExtra("uniq_sn", historyList.get(index).get("uniq_sn"));
                intent.putExtra("content", historyList.get(index).get("content"));
                intent.putExtra("title", historyList.get(index).get("title"));
                startActivity(intent);
            }
        }
    };

    /**
     * 选项卡切换
     */
    RadioGroup.OnCheckedChangeListener tabCheckListener = new RadioGroup.OnCheckedChangeListener() {
        // rb1 maps to pager page 0 and rb2 to page 1. onPageSelected checks the matching radio
        // button back, so swiping and tapping stay in step.
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.fragment_message_rb1) {
                viewPager.setCurrentItem(0);
            }
            if (checkedId == R.id.fragment_message_rb2) {
                viewPager.setCurrentItem(1);
            }
        }
    };

    /**
     * 切换监听器
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        // 当新的页面被选中时调用
        public void onPageSelected(int position) {
            // Page 0: the today tab is highlighted, the history button is hidden, and the badge
            // switches to todayUnread.
            if (position == 0) {
                todayRadio.setTextColor(getResources().getColor(
                        R.color.main_color_green));
                historyRadio.setTextColor(getResources().getColor(R.color.white));
                tabGroup.check(R.id.fragment_message_rb1);
                historyButton.setVisibility(View.GONE);
                //更新未读今日消息数量
                updateUnreadBadge(todayUnread);
                // Loads finishing later use this value to choose which count to show on the badge.
                currentTab = "today";
            } else {
                historyRadio.setTextColor(getResources().getColor(
                        R.color.main_color_green));
                todayRadio
                        .setTextColor(getResources().getColor(R.color.white));
                tabGroup.check(R.id.fragment_message_rb2);
                historyButton.setVisibility(View.VISIBLE);
                //更新未读所有消息数量
                updateUnreadBadge(historyUnread);
                // From here on, load callbacks push historyUnread to the badge.
                currentTab = "history";
            }
        }
    }

    /**
     * 将dp转化为px
     */
    private int dpToPx(int dp) {
        // applyDimension multiplies by the display density and the cast truncates, so 90 dp at
        // density 1.5 gives 135 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * 删除消息
     */
    private void deleteMessage(String userId, String uniq_sn, final int position) {
        // Asks the server to delete uniq_sn. Only on code "0" is the row at position removed from
        // todayList. A null result only dismisses the dialog.
        new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Object doInBackground(Object... params) {
                return SipWebService
                        .deleteMessage(toParam((String) params[0]), toParam((String) params[1]));
            }

            protected void onPostExecute(Object result) {
                progressDialog.dismiss();
                if (result != null) {
                    Map map = JsonParser.parseCodeMsg(result.toString());
                    if (map.get("code").equals("0")) {
                        //判断此条消息是否未读,如果未读,未读消息数量-1
                        if (todayList.get(position).get("readType").equals("N")) {
                            todayUnread--;
                            //通知外层Activity（MainActivity）更新未读消息数量
                            updateUnreadBadge(todayUnread);
                        }
                        // position must still point at the same row. A reload that replaced
                        // todayList in the meantime would shift it.
                        todayList.remove(position);// 移除该数据
                        todayAdapter.notifyDataSetChanged();// 通知刷新列表
                    } else {
                        showToast("删除消息失败！");
                    }
                }
            }
        }.execute(userId, uniq_sn);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private String toParam(String param) {
        // Every service parameter goes through CryptoUtil.encryptString with the flag false before
        // it is sent.
        return CryptoUtil.encryptString(param, false);
    }

    /**
     * 更新消息未读数量
     */
    public void updateUnreadBadge(int count) {
        // Forwards to the static MainActivity.updateMessageBadge, so the fragment needs no
        // reference to its host activity.
        MainActivity.updateMessageBadge(count);
    }

    @Override
    public void onDestroyView() {
        // Undoes the registerReceiver call from initListeners. Each new view runs initListeners
        // again and registers a new receiver.
        getActivity().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    /**
     * 广播接收器
     *
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            todayPage = 1;
            historyPage = 1;
            loadTodayMessages(userId, todayPage + "");
            loadHistoryMessages(userId, historyPage + "");
        }
    }
}
