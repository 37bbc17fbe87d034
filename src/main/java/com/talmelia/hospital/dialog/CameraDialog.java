/*
 * A dialog with three tappable rows from the dialog_camera layout. The caller fills in each row's
 * label and click handler through setButtons. The dialog does not react to taps itself.
 */
package com.talmelia.hospital.dialog;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseDialog;

public class CameraDialog extends BaseDialog
{

    /**
     * The RelativeLayout rows take the clicks; the TextViews only carry their labels.
     */
    private RelativeLayout paizhaoLayout, xiangceLayout, cancelLayout;// 布局
    private TextView paizhaoText, xiangceText, cancelText;// 按钮
    
    public CameraDialog(Context context)
    {
        super(context);
        
        // The layout must be set before the findViewById calls below, or they would find nothing.
        setContentView(R.layout.dialog_camera);
        
        
        xiangceLayout = (RelativeLayout) findViewById(R.id.dialog_camera_xiangce);
        paizhaoLayout = (RelativeLayout) findViewById(R.id.dialog_camera_paizhao);
        cancelLayout = (RelativeLayout) findViewById(R.id.dialog_camera_cancle);
        xiangceText = (TextView) findViewById(R.id.dialog_tv_xiangce);
        paizhaoText = (TextView) findViewById(R.id.dialog_tv_paizhao);
        cancelText = (TextView) findViewById(R.id.dialog_tv_cancle);
    }

    /**
     * Arguments come in label and listener pairs in the order paizhao, xiangce, cancel. Nothing
     * here dismisses the dialog, so the listeners have to do it.
     */
    public void setButtons(String paizhaoStr,View.OnClickListener paizhaoListener, String xiangceStr,
        View.OnClickListener xiangceListener, String cancelStr,View.OnClickListener cancelListener)
    {
        paizhaoText.setText(paizhaoStr);
        paizhaoLayout.setOnClickListener(paizhaoListener);
        xiangceText.setText(xiangceStr);
        xiangceLayout.setOnClickListener(xiangceListener);
        cancelText.setText(cancelStr);
        cancelLayout.setOnClickListener(cancelListener);
    }

}
