package com.talmelia.hospital.amap;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.wedgit.DebouncedClickListener;

/**
 * 医院路线：显示目的地（extra "hospName"），由设备上的地图应用规划路线
 */
public class RouteActivity extends BaseActivity {

    private TextView titleText;

    private ImageButton backButton;

    private TextView destinationText;

    private Button navigateButton;

    /**
     * Comes from the "hospName" extra. If the extra is missing, string concatenation shows "null"
     * in the destination text.
     */
    private String hospName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_route);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void initViews() {
        this.titleText = (TextView) this.findViewById(R.id.normal_title_text);
        this.backButton = (ImageButton) this.findViewById(R.id.normal_title_back);
        this.destinationText = (TextView) this.findViewById(R.id.activity_route_destination);
        this.navigateButton = (Button) this.findViewById(R.id.activity_route_navigate);
    }

    @Override
    protected void initData() {
        hospName = getIntent().getStringExtra("hospName");
        titleText.setText("医院路线");
        // Example: a hospName of "人民医院" shows "目的地：人民医院".
        destinationText.setText("目的地：" + hospName);
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(clickListener);
        navigateButton.setOnClickListener(clickListener);
    }

    /**
     * Debounced so a double tap does not launch the map app twice.
     */
    DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.normal_title_back:
                    finish();
                    break;
                case R.id.activity_route_navigate:
                    showRoute();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 以医院名称为目的地，交给设备上的地图应用
     */
    private void showRoute() {
        // The 0,0 coordinates with a q query make the map app search by name. Uri.encode escapes
        // spaces and Chinese characters. For example, "A B" becomes "A%20B".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(hospName)));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast("未找到地图应用");
        }
    }
}
