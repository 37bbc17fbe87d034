/*
 * A three-page feature introduction. initViews builds an empty page list and its pager adapter.
 * initListeners then starts a background fetch of the help text, keyed by the encrypted values
 * "help" and "problem" and the member id. When the fetch returns code "0" with content, three
 * pages are added: a fixed guide image and two HTML text pages. Only then are the adapter, the
 * page-change listener, the dots and the edge-effect hook set up. The dots follow the selected
 * page, whether it changes by swiping or by tapping a dot, and scrolling fades the title bar on
 * the first page.
 */
package com.talmelia.hospital.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.EdgeEffectCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.pager.ViewPagerAdapter;
import com.talmelia.hospital.service.SipWebService;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;
import com.talmelia.hospital.util.ServerConfig;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class IntroActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private TextView titleText;

    private ImageButton backButton;

    private ViewPager viewPager;

    private ViewPagerAdapter pagerAdapter;

    /**
     * The same list object is handed to the adapter in initViews and filled later in
     * onPostExecute, before the adapter is attached to the pager.
     */
    private ArrayList<View> pages;

    /**
     * These stay null until hookEdgeEffects succeeds; onPageScrolled checks both before using
     * them.
     */
    private EdgeEffectCompat leftEdge;
    private EdgeEffectCompat rightEdge;

    // 记录当前选中页
    private int currentPage;

    /**
     * The title bar whose alpha onPageScrolled changes.
     */
    private RelativeLayout titleLayout;

    // 底部小点图片
    private ImageView[] dots;

    // 总页数
    private final int dotCount = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        initViews();
        initListeners();
    }

    @Override
    protected void initViews() {

        this.titleText = (TextView) this.findViewById(R.id.normal_title_text);
        this.backButton = (ImageButton) this.findViewById(R.id.normal_title_back);
        this.titleLayout = (RelativeLayout) this.findViewById(R.id.activity_intro_title);
        pages = new ArrayList<View>();
        viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        // The adapter wraps the list while it is still empty; the pager only receives it after the
        // three pages exist.
        pagerAdapter = new ViewPagerAdapter(pages);
        // The back listener is attached here because initData is left empty.
        backButton.setOnClickListener(backClickListener);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListeners() {
        this.titleText.setText("功能介绍-疑问解答");
        loadIntroContent();

    }

    // 初始化小点
    private void initDots() {
        // The container must hold at least dotCount ImageView children in page order: child i
        // becomes dot i.
        LinearLayout dotLayout = (LinearLayout) findViewById(R.id.ll);

        dots = new ImageView[dotCount];

        // 循环取得小点图片
        for (int i = 0; i < dotCount; i++) {
            // 得到一个LinearLayout下面的每一个子元素
            dots[i] = (ImageView) dotLayout.getChildAt(i);
            // 默认都设为true
            dots[i].setEnabled(true);
            dots[i].setOnClickListener(dotClickListener);
            // The index stored as the tag is what dotClickListener reads back to know which page
            // to show.
            dots[i].setTag(Integer.valueOf(i));
        }

        // A disabled dot marks the selected page. Resetting to 0 matches the pager's first page
        // when the adapter is first attached.
        currentPage = 0;
        // 设为选中状态
        dots[currentPage].setEnabled(false);
    }

    private void hookEdgeEffects() {
        try {
            // getDeclaredField looks only at fields declared by the pager's own runtime class. If
            // a field is missing, the exception is caught and printed, both edge fields stay null,
            // and onPageScrolled skips its edge handling.
            Field leftField = viewPager.getClass().getDeclaredField("mLeftEdge");
            Field rightField = viewPager.getClass().getDeclaredField("mRightEdge");

            if (leftField != null && rightField != null) {
                leftField.setAccessible(true);
                rightField.setAccessible(true);

                leftEdge = (EdgeEffectCompat) leftField.get(viewPager);
                rightEdge = (EdgeEffectCompat) rightField.get(viewPager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // For example, while position is 0 (the guide image, or a swipe starting from it) the
        // title bar is at 0.5 alpha; on pages 1 and 2 it is fully opaque.
        if (position == 0)
            titleLayout.setAlpha((float) 0.5);
        else
            titleLayout.setAlpha((float) 1);

        // On every scroll callback both edge effects are finished and shrunk to 0 by 0, so the
        // pager's overscroll edges have nothing to draw.
        if (leftEdge != null && rightEdge != null) {
            leftEdge.finish();
            rightEdge.finish();
            leftEdge.setSize(0, 0);
            rightEdge.setSize(0, 0);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Swipes update the dots here. A dot tap can reach updateDots both here and from
        // dotClickListener, and whichever call runs second finds currentPage already equal and
        // changes nothing.
        updateDots(position);
    }

    private DebouncedClickListener dotClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // The tag is the Integer index set in initDots.
            int position = (Integer) v.getTag();
            selectPage(position);
            updateDots(position);
        }
    };

    private void selectPage(int position) {

        // Out-of-range positions are ignored, so the pager is only moved to pages 0 to dotCount -
        // 1.
        if (position < 0 || position >= dotCount)
            return;

        viewPager.setCurrentItem(position);
    }

    private void updateDots(int page) {
        // Indexes outside 0 to dotCount - 1 would run past the dots array, so they are rejected
        // here.
        if (page < 0 || page > dotCount - 1)
            return;

        // For example, when moving from page 0 to page 2, dot 2 is disabled, dot 0 is re-enabled,
        // and currentPage becomes 2.
        if (currentPage != page) {
            // 设为选中状态
            dots[page].setEnabled(false);
            // 设为未选中状态
            dots[currentPage].setEnabled(true);

            currentPage = page;
        }
    }

    private void loadIntroContent() {

        executeTask(new AsyncTask<Object, Void, Object>() {

            @Override
            protected void onPreExecute() {
                showProgress("");
            }

            @Override
            protected Object doInBackground(Object... params) {

                // Both query keys and the member id are encrypted before the request.
                String[] search = new String[2];
                search[0] = encodeValue("help");
                search[1] = encodeValue("problem");

                return SipWebService.getSysVariableMemb(encodeValue(ServerConfig.loggedInMembId),
                        search[0], search[1]);
            }

            @Override
            protected void onPostExecute(Object result) {
                dismissProgress();

                if (result != null) {
                    Map<String, String> baseMap = JsonParser
                            .parseCodeMsg(result.toString());
                    // Any code other than "0" shows the server message, and the pager stays empty.
                    if (baseMap.get("code").equals("0")) {
                        Map<String, String> content = JsonParser
                                .parseFirst(new String[]{"value"},
                                        result.toString());
                        // If the response has no first entry, no pages are added, the pager never
                        // gets its adapter, and the dots are never set up.
                        if (content != null) {
                            String text = content.get("value");
                            // The HTML is split on the third question's heading. The part before
                            // it becomes page two, and the heading is added back to the part after
                            // it for page three. A text without the marker stays whole on page two
                            // and leaves page three empty; text after a second marker is not shown.
                            String search = "<h3>问题三";
                            String[] texts = text.split(search);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);
                            // The first page is always the built-in guide1 image, whatever text
                            // the server returns.
                            ImageView img = new ImageView(IntroActivity.this);
                            img.setLayoutParams(layoutParams);
                            img.setScaleType(ImageView.ScaleType.FIT_XY);
                            img.setImageResource(R.drawable.guide1);
                            pages.add(img);

                            // Both text pages are inflated from the same layout and found by the
                            // same intro_text id.
                            View view1 = LayoutInflater.from(IntroActivity.this).inflate(R.layout.intro_textview, null);
                            View view2 = LayoutInflater.from(IntroActivity.this).inflate(R.layout.intro_textview, null);

                            TextView view1Text = (TextView) view1.findViewById(R.id.intro_text);
                            TextView view2Text = (TextView) view2.findViewById(R.id.intro_text);

                            view1Text.setText(Html.fromHtml(texts[0]));
                            view2Text.setText(Html.fromHtml(texts.length > 1 ? search + texts[1] : ""));

                            pages.add(view1);
                            pages.add(view2);
                            // The adapter is attached only after all three pages are added.
                            // initDots and hookEdgeEffects run after that, because they need the
                            // dots and the pager.
                            viewPager.setAdapter(pagerAdapter);
                            viewPager.setOnPageChangeListener(IntroActivity.this);

                            initDots();
                            hookEdgeEffects();
                        }
                    } else {
                        showConfirmDialog("提示", baseMap.get("msg"), "知道了", null);
                    }
                } else {
                    // A null result closes the screen without any message.
                    finish();
                }
            }
        });
    }

    /**
     * Wraps CryptoUtil.encryptString with its flag fixed to false; it is used for both query keys
     * and the member id.
     */
    private String encodeValue(String value) {
        return CryptoUtil.encryptString(value, false);
    }

    /**
     * Closes the screen; this is the only action on the back button.
     */
    private DebouncedClickListener backClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            finish();
        }
    };
}
