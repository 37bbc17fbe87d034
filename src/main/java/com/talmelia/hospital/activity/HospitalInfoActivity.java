/*
 * A paged hospital list for the logged-in member. loadHospitals fetches the first page on start
 * and on pull-to-refresh, and it replaces the list. loadMoreHospitals fetches later pages and
 * appends them. Both loaders share the page counter: "0" in a response code means more pages
 * follow, and "1" means the last page, which sets page to -1. For example, a first load answering
 * "0" sets page to 2. A load-more then asks for "2", and another "0" makes page 3; a "1" makes it
 * -1. Tapping a row opens RouteActivity with that hospital's name.
 */
package com.talmelia.hospital.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talmelia.hospital.R;
import com.talmelia.hospital.adapter.HospitalListAdapter;
import com.talmelia.hospital.amap.RouteActivity;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.CustomListView;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

import java.util.List;
import java.util.Map;

public class HospitalInfoActivity extends BaseActivity {

    private CustomListView listView;

    /**
     * Shared by both loaders and the item click listener. It is replaced on first-page loads and
     * appended to on later pages.
     */
    List<Map<String, String>> hospitals;

    private TextView titleText;

    private ImageButton backButton;

    private TextView emptyView;

    /**
     * Recreated whenever hospitals is replaced. The append path depends on it wrapping the same
     * list object, so that notifyDataSetChanged shows the added rows.
     */
    private HospitalListAdapter adapter;

    /**
     * The next page number to request; -1 means the server reported the last page, and load-more
     * then sends nothing.
     */
    private int page = 1;

    /**
     * Computed once, when the instance is constructed and before onCreate, from the value
     * ServerConfig.loggedInMembId had at that moment.
     */
    private String encodedMembId = encodeValue(ServerConfig.loggedInMembId);

    @Override
    @SuppressLint("SimpleDateFormat")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hospital_info);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {
        this.listView = (CustomListView) this.findViewById(R.id.activity_hospital_info_list);
        this.titleText = (TextView) this.findViewById(R.id.normal_title_text);
        this.backButton = (ImageButton) this.findViewById(R.id.normal_title_back);
        this.emptyView = (TextView) this.findViewById(R.id.activity_hospital_info_nomsg);
    }

    @Override
    protected void initData() {
        this.backButton.setOnClickListener(clickListener);
        this.listView.setOnItemClickListener(itemClickListener);
        setLoadMoreListener();
        setRefreshListener();
    }

    @Override
    protected void initListeners() {
        this.titleText.setText("医院列表");
        // page is still 1 here, so the first request asks for page "1".
        loadHospitals("%", "" + page);
    }

    private void setRefreshListener() {

        this.listView.setonRefreshListener(new CustomListView.RefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always asks for page "1" whatever page holds; the response then resets
                // page to 2 or -1.
                listView.setLoadMoreHint();
                loadHospitals("%", "1");
            }
        });
    }

    private void setLoadMoreListener() {
        this.listView.setOnLoadingMoreListener(new CustomListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With page at -1 no request is made. The no-more hint is shown, and the footer is
                // closed 1000 ms later by a Handler bound to the looper of the thread running
                // onLoadMore.
                if (page == -1) {
                    listView.setNoMoreMessages();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.finishLoadMore();
                        }
                    }, 1000);
                } else {
                    listView.setLoadMoreHint();
                    // page is only advanced when a response arrives, so this sends the page the
                    // last response set.
                    loadMoreHospitals("%", "" + page);
                }
            }
        });
    }

    //加载更多数据
    public void loadMoreHospitals(String hospName, String pageNo) {
        // Loads one later page. The hospital name and page number are passed as task params, and
        // the member id is encoded in advance in encodedMembId.
        executeTask(new AsyncTask<Object, Void, Object>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {

                return SipWebService.getCooperationHospInfoMemb(
                        encodedMembId, encodeValue((String) params[0]),
                        encodeValue((String) params[1]));
            }

            @Override
            protected void onPostExecute(Object result) {
                dismissProgress();

                if (result != null) {
                    Map<String, String> baseMap = JsonParser
                            .parseCodeMsg(result.toString());
                    // Any code except "-1" is treated as data; what happens to page depends on
                    // whether the code is "0" or "1".
                    if (!"-1".equals(baseMap.get("code"))) {

                        // This loader keeps hospName and hospAddress, while loadHospitals keeps
                        // only hospName.
                        List<Map<String, String>> appendList = JsonParser
                                .parseList(new String[]{"hospName",
                                        "hospAddress"}, result
                                        .toString());

                        // page is still 1 only when the first-page response had a code other than
                        // "0", "1" or "-1". In that case the list is replaced here instead of
                        // appended.
                        if (page == 1) {
                            hospitals = appendList;
                            adapter = new HospitalListAdapter(
                                    HospitalInfoActivity.this, hospitals);
                            listView.setAdapter(adapter);
                        } else {
                            // Adding to the list the adapter already wraps, then notifying it,
                            // shows the new rows without installing a new adapter.
                            hospitals.addAll(appendList);
                            adapter.notifyDataSetChanged();
                            listView.finishLoadMore();
                        }

                        if (baseMap.get("code").equals("0")) {
                            page++;
                            listView.finishLoadMore();
                        } else if (baseMap.get("code").equals("1")) {
                            // page -1 makes later load-more calls stop at the no-more hint in
                            // onLoadMore.
                            page = -1;
                            listView.setReachedBottom();
                            listView.finishLoadMore();
                        }

                    } else {
                        // On code "-1", page is left unchanged, so the next load-more asks for the
                        // same page again.
                        showCenterToast("加载更多失败：" + baseMap.get("msg"));
                        listView.finishLoadMore();
                    }
                } else {
                    // A null result only closes the footer and leaves page as it was.
                    listView.finishLoadMore();
                }
            }
        }, hospName, pageNo);
    }

    private void loadHospitals(String hospName, String pageNo) {
        // Loads the first page. It always replaces hospitals and the adapter, which is why it
        // serves both the initial load and pull-to-refresh.
        executeTask(new AsyncTask<Object, Void, Object>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {

                return SipWebService.getCooperationHospInfoMemb(encodedMembId,
                        encodeValue((String) params[0]),
                        encodeValue((String) params[1]));
            }

            @Override
            protected void onPostExecute(Object result) {
                dismissProgress();
                // refreshComplete runs on every outcome, including the initial load that no pull
                // started.
                listView.refreshComplete();
                if (result != null) {
                    Map<String, String> baseMap = JsonParser
                            .parseCodeMsg(result.toString());
                    if (!"-1".equals(baseMap.get("code"))) {

                        List<Map<String, String>> appendList = JsonParser
                                .parseList(new String[]{"hospName"}, result
                                        .toString());
                        hospitals = appendList;
                        adapter = new HospitalListAdapter(
                                HospitalInfoActivity.this, hospitals);
                        listView.setAdapter(adapter);

                        // With code "1", page is set to -1, so load-more asks for nothing more. The
                        // empty view is shown only when that single page has no rows.
                        if (baseMap.get("code").equals("0")) {
                            emptyView.setVisibility(View.INVISIBLE);
                            // Set to 2 outright rather than incremented, because every caller of
                            // this method asks for page "1".
                            page = 2;
                        } else if (baseMap.get("code").equals("1")) {
                            page = -1;
                            if (appendList != null && appendList.size() > 0) {
                                emptyView.setVisibility(View.INVISIBLE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }

                    } else {
                        // On code "-1" only a toast appears; the list and page keep their previous
                        // state.
                        showToast(""
                                + baseMap.get("msg"));
                    }

                } else {
                    // A null result leaves the list and page untouched and only shows the dialog.
                    showConfirmDialog("提示", "网络连接失败，请稍后重试！", "知道了",
                            null);
                }
            }
        }, hospName, pageNo);
    }

    DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.normal_title_back:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(HospitalInfoActivity.this, RouteActivity.class);
            // The index is position minus one, so list position 1 maps to the first entry of
            // hospitals.
            intent.putExtra("hospName", hospitals.get(position - 1).get("hospName"));
            startActivity(intent);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled; an empty grantResults array is reported as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(HospitalInfoActivity.this, "权限授权成功！",
                           Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(HospitalInfoActivity.this, "您已禁止此权限，可能导致某些功能无法运行。",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
        }
    }

    /**
     * Wraps CryptoUtil.encryptString with its flag fixed to false. The encodedMembId initializer
     * also calls it during construction.
     */
    private String encodeValue(String value) {
        return CryptoUtil.encryptString(value, false);
    }
}
