/*
 * Builds a compound button as a RelativeLayout that inflates its own child layout of a thumbnail
 * image, title text, description text and arrow image, then offers setters that pass changes on to
 * those children after construction.
 */
package com.talmelia.hospital.wedgit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmelia.hospital.R;

/**
 * 自定义的带图文按钮
 * 
 */
public class CustomImageButton extends RelativeLayout {
    private ImageView thumbImage;
    private TextView titleText,descriptionText;
    private ImageView arrowImage;

    public CustomImageButton(Context context) {
        super(context);
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        // Only this constructor inflates and binds the children, so the setters rely on the view
        // being created this way, as inflation from layout XML does.
        super(context, attrs);

        /*通过layoutInflater转换成Layout,this表示让layout作为CustomImageButton的子节点*/
        LayoutInflater layoutInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated views directly as children of this layout.
        layoutInflater.inflate(R.layout.custom_image_button, this);

        /*寻找子组件*/
        thumbImage = (ImageView)findViewById(R.id.custom_image_button_thumb);
        titleText = (TextView)findViewById(R.id.custom_image_button_text);
        descriptionText = (TextView)findViewById(R.id.custom_image_button_description);
        arrowImage = (ImageView)findViewById(R.id.custom_image_view_arrow);
    }

    /*插入代码修改UI组件属性，提供给外部调用*/
    public void setImageResource(int srcID) {
        thumbImage.setImageResource(srcID);
    }

    public void setTextViewText(String text) {
        titleText.setText(text);
    }

    public void setTextViewDescription(String description) {
        descriptionText.setText(description);
    }

    public void setTextViewDescriptionVisibility(boolean isShow) {
        if (isShow) {
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            // GONE, unlike INVISIBLE, makes the description take no room in the layout.
            descriptionText.setVisibility(View.GONE);
        }
    }
    
    public void setImageViewArrowVisibility(boolean isShow) {
    	// Passing false leaves the arrow's current visibility as it is.
    	if(isShow) {
    		arrowImage.setVisibility(View.VISIBLE);
    	}
    }

    public void setTextSize(float size) {
        // The size is read as scaled pixels, so it follows the user's font scale setting.
        titleText.setTextSize(size);
    }

    public void setDescriptionSize(float size) {
        descriptionText.setTextSize(size);
    }

    public void setTextColor(int color) {
        titleText.setTextColor(color);
    }

    public void setDescriptionColor(int color) {
        descriptionText.setTextColor(color);
    }
}
