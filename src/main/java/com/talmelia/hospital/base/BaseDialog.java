/*
 * A full-screen-themed dialog built from one generic layout with an optional title, message,
 * checkbox row and up to three buttons. Setters show a section when given text and hide it on
 * null. All buttons route to onClick, which dismisses the dialog registered through
 * setCurrentDialog and then calls the pressed button's listener.
 */
package com.talmelia.hospital.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmelia.hospital.R;

public class BaseDialog extends Dialog implements View.OnClickListener {
	private BaseDialog currentDialog;

	private LinearLayout rootLayout;
	private LinearLayout topLayout;
	private LinearLayout titleLayout;
	private LinearLayout bottomCheckboxLayout;
	private CheckBox checkBox;
	private TextView titleText;
	private View titleLine;
	private LinearLayout contentLayout;
	private TextView messageText;
	private LinearLayout bottomLayout;
	private Button positiveButton;
	private Button negativeButton;
	private Button neutralButton;

	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	private DialogInterface.OnClickListener neutralListener;
	private CompoundButton.OnCheckedChangeListener checkedListener;

	private Context context;

	/**
	 * Cancelable by BACK and by outside touch. The two-argument constructor sets both from one
	 * flag.
	 */
	public BaseDialog(Context context) {
		super(context,R.style.Theme_Light_FullScreenDialogAct);
		this.context = context;
		setContentView(R.layout.common_dialog_generic);
		initViews();
		bindListeners();
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	public BaseDialog(Context context, boolean cancelable) {
		super(context, R.style.Theme_Light_FullScreenDialogAct);
		this.context = context;
		setContentView(R.layout.common_dialog_generic);
		initViews();
		bindListeners();
		setCancelable(cancelable);
		setCanceledOnTouchOutside(cancelable);
	}

	/**
	 * Caches the layout's views, so it must run after setContentView or the lookups return null.
	 * The title divider starts visible.
	 */
	private void initViews() {
		rootLayout = ((LinearLayout) findViewById(R.id.dialog_generic_layout_root));
		topLayout = ((LinearLayout) findViewById(R.id.dialog_generic_layout_top));
		titleLayout = ((LinearLayout) findViewById(R.id.dialog_generic_layout_title));
		bottomCheckboxLayout = ((LinearLayout) findViewById(R.id.dialog_generic_layout_bottom_checkbox));
		checkBox = (CheckBox) findViewById(R.id.dialog_generic_checkbox);
		titleText = ((TextView) findViewById(R.id.dialog_generic_htv_title));
		titleLine = findViewById(R.id.dialog_generic_view_titleline);
		contentLayout = ((LinearLayout) findViewById(R.id.dialog_generic_layout_content));
		messageText = ((TextView) findViewById(R.id.dialog_generic_htv_message));
		bottomLayout = (LinearLayout)findViewById(R.id.dialog_generic_layout_bottom);

		positiveButton = ((Button) findViewById(R.id.dialog_generic_btn_button1));
		negativeButton = ((Button) findViewById(R.id.dialog_generic_btn_button2));
		neutralButton = ((Button) findViewById(R.id.dialog_generic_btn_button3));
		rootLayout.setVisibility(View.VISIBLE);
		setTitleLineVisibility(View.VISIBLE);
	}
	private void bindListeners() {
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
		neutralButton.setOnClickListener(this);
		checkBox.setOnCheckedChangeListener(checkedListener);
	}
	/**
	 * onClick dismisses this dialog and passes it to listeners. If it is never set, clicks dismiss
	 * nothing and listeners receive null.
	 */
	public void setCurrentDialog(BaseDialog currentDialog) {
		this.currentDialog = currentDialog;
	}
	@Override
	public void setTitle(CharSequence title) {
		// Overrides Dialog.setTitle so the title row is drawn by the custom layout; null hides the
		// whole row.
		if (title != null) {
			titleLayout.setVisibility(View.VISIBLE);
			titleText.setText(title);
		} else {
			titleLayout.setVisibility(View.GONE);
		}
	}
	public void setMessage(CharSequence message) {
		if (message != null) {
			contentLayout.setVisibility(View.VISIBLE);
			messageText.setText(message);
		} else {
			contentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Null text hides only this button and keeps any earlier listener. Non-null text also reveals
	 * the bottom bar, which no method here hides again.
	 */
	public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		if (text != null) {
			bottomLayout.setVisibility(View.VISIBLE);
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setText(text);
			positiveListener = listener;
		} else {
			positiveButton.setVisibility(View.GONE);
		}
	}
	public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		if (text != null) {
			bottomLayout.setVisibility(View.VISIBLE);
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.setText(text);
			negativeListener = listener;
		} else {
			negativeButton.setVisibility(View.GONE);
		}
	}
	public void setTitleLineVisibility(int visibility) {
		titleLine.setVisibility(visibility);
		
	}
	public boolean isChecked(){
		return checkBox.isChecked();
	}
	public void showCheckBoxLayout(){
		bottomCheckboxLayout.setVisibility(View.VISIBLE);
	}
	@Override
	public void onClick(View view) {
		// The dialog is dismissed before the listener runs. The which values 0, 1 and 2 are this
		// class's own, not DialogInterface's negative BUTTON_ constants.
		if (currentDialog != null) {
			currentDialog.dismiss();
		}

		switch (view.getId()) {
			case R.id.dialog_generic_btn_button1:
				if (positiveListener != null)
					positiveListener.onClick(currentDialog, 0);
				break;
			case R.id.dialog_generic_btn_button2:
				if (negativeListener != null)
					negativeListener.onClick(currentDialog, 1);
				break;
			case R.id.dialog_generic_btn_button3:
				if (neutralListener != null)
					neutralListener.onClick(currentDialog, 2);
				break;
			default:
				break;
		}
	}
}
