/*
 * A dialog showing a flipping icon above a text line. The constructor's message is shown at once,
 * and setMessage replaces it later. dismiss only forwards while the dialog is showing, so repeated
 * calls do nothing.
 */
package com.talmelia.hospital.dialog;

import android.content.Context;
import android.widget.TextView;

import com.talmelia.hospital.R;
import com.talmelia.hospital.base.BaseDialog;
import com.talmelia.hospital.view.FlippingImageView;

public class LoadingDialog extends BaseDialog
{
   
    private FlippingImageView loadingIcon; // 图标
    private TextView loadingText; // 文本
    /**
     * The text currently on loadingText.
     */
    private String message;

    public LoadingDialog(Context context, String msg)
    {
        super(context);
        message = msg;
        initViews();
    }

    private void initViews()
    {
        setContentView(R.layout.common_flipping_loading_diloag);
        loadingIcon = (FlippingImageView) findViewById(R.id.loadingdialog_fiv_icon);
        loadingText = (TextView) findViewById(R.id.loadingdialog_htv_text);
        // The flip starts when the dialog is built, not when it is shown.
        loadingIcon.resumeFlip();
        loadingText.setText(message);
    }
 
    public void setMessage(String msg){
        this.message=msg;
        loadingText.setText(message);
    }
    @Override
    public void dismiss() {
        // Lets callers such as BaseFragment dismiss without first checking the dialog's state.
        if(isShowing()){
            super.dismiss();
        }
    }
}
