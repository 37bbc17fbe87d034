package com.talmelia.hospital.wedgit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * <p>
 * This class is used to create a multiple-exclusion scope for a set of
 * compound buttons, which may be nested inside child layouts. Checking one
 * button that belongs to the group unchecks any previously checked button
 * within the same group.
 * </p>
 * <p>
 * The selection is identified by the unique id of the button.
 * </p>
 */
public class NestRadioGroup extends LinearLayout {

	// holds the checked id; the selection is empty by default
	private int checkedId = 0;
	// tracks children radio buttons checked state
	private CompoundButton.OnCheckedChangeListener checkedChangeListener;
	// when true, checkedChangeListener discards events
	private boolean suppressCheckEvents = false;
	// call back when radio button is checked
	private OnCheckedChangeListener checkedChangeCallback;
	// hierarchy change listener on group
	private HierarchyChangeForwarder hierarchyListener;

	/**
	 * <p>
	 * Interface definition for a callback to be invoked when the checked radio
	 * button changed in this group.
	 * </p>
	 */
	public interface OnCheckedChangeListener {
		/**
		 * <p>
		 * Called when the checked radio button has changed. When the selection is
		 * cleared, checkedId is <code>-1</code>.
		 * </p>
		 *
		 * @param group     the group in which the checked radio button has changed
		 * @param checkedId the unique identifier of the newly checked radio button
		 */
		public void onCheckedChanged(NestRadioGroup group, int checkedId);
	}

	public NestRadioGroup(Context context) {
		super(context);
		init();
	}

	public NestRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// -1 means no selection; the field initialiser's 0 is overwritten here.
		checkedId = -1;
		setOrientation(HORIZONTAL);
		checkedChangeListener = new CheckedChangeHandler();
		hierarchyListener = new HierarchyChangeForwarder();
		// Installed on super directly because this class's own setter only stores a delegate.
		super.setOnHierarchyChangeListener(hierarchyListener);
	}

	@Override
	public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
		// The outside listener is kept as a delegate and called after the group has wired up its
		// buttons.
		hierarchyListener.delegate = listener;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Applies a selection found while inflating: the button is checked with events muted, then
		// the callback is fired once.
		if (checkedId != -1) {
			suppressCheckEvents = true;
			setButtonChecked(checkedId, true);
			suppressCheckEvents = false;
			setCheckedId(checkedId);
		}
	}

	/**
	 * Depth first; returns only the first CompoundButton under a child, so a second button inside
	 * the same child is not managed by the group.
	 */
	private static CompoundButton findCompoundButton(View view) {
		if (view instanceof CompoundButton) {
			return (CompoundButton) view;
		} else if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			final int childCount = group.getChildCount();
			CompoundButton button;
			for (int i = 0; i < childCount; i++) {
				button = findCompoundButton(group.getChildAt(i));
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		final CompoundButton button = findCompoundButton(child);
		if (button != null) {
			// A child added already checked becomes the selection and unchecks the previous one,
			// with events muted so the handler does not run.
			if (button.isChecked()) {
				suppressCheckEvents = true;
				if (checkedId != -1) {
					setButtonChecked(checkedId, false);
				}
				suppressCheckEvents = false;
				setCheckedId(button.getId());
			}
		}
		super.addView(child, index, params);
	}

	/**
	 * <p>
	 * Sets the selection to the radio button whose identifier is passed in
	 * parameter. Using -1 as the selection identifier clears the selection.
	 * </p>
	 *
	 * @param id the unique id of the radio button to select in this group
	 * @see #getCheckedRadioButtonId()
	 */
	public void check(int id) {
		// don't even bother
		if (id != -1 && (id == checkedId)) {
			return;
		}
		if (checkedId != -1) {
			setButtonChecked(checkedId, false);
		}
		if (id != -1) {
			setButtonChecked(id, true);
		}
		setCheckedId(id);
	}

	private void setCheckedId(int id) {
		checkedId = id;
		if (checkedChangeCallback != null) {
			checkedChangeCallback.onCheckedChanged(this, checkedId);
		}
	}

	private void setButtonChecked(int id, boolean checked) {
		// findViewById searches the whole subtree, so buttons nested in child layouts are found by
		// id.
		View view = findViewById(id);
		if (view != null && view instanceof CompoundButton) {
			((CompoundButton) view).setChecked(checked);
		}
	}

	/**
	 * <p>
	 * Returns the identifier of the selected radio button in this group. Upon
	 * empty selection, the returned value is -1.
	 * </p>
	 *
	 * @return the unique id of the selected radio button in this group
	 * @see #check(int)
	 */
	public int getCheckedRadioButtonId() {
		return checkedId;
	}

	/**
	 * <p>
	 * Register a callback to be invoked when the checked radio button changes in
	 * this group.
	 * </p>
	 *
	 * @param listener the callback to call on checked state change
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		checkedChangeCallback = listener;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NestLayoutParams generateLayoutParams(AttributeSet attrs) {
		return new NestLayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Any other type is replaced through generateLayoutParams, giving children WRAP_CONTENT
		// defaults.
		return p instanceof NestLayoutParams;
	}

	@Override
	protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
		return new NestLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * <p>
	 * This set of layout parameters defaults the width and the height of the
	 * children to {@link #WRAP_CONTENT} when they are not specified in the XML
	 * file. Otherwise, this class use the value read from the XML file.
	 * </p>
	 */
	public static class NestLayoutParams extends LinearLayout.LayoutParams {
		public NestLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public NestLayoutParams(int w, int h) {
			super(w, h);
		}

		/**
		 * <p>
		 * Fixes the child's width to <code>WRAP_CONTENT</code> and the child's height
		 * to <code>WRAP_CONTENT</code> when not specified in the XML file.
		 * </p>
		 *
		 * @param a          the styled attributes set
		 * @param widthAttr  the width attribute to fetch
		 * @param heightAttr the height attribute to fetch
		 */
		@Override
		protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {

			if (a.hasValue(widthAttr)) {
				width = a.getLayoutDimension(widthAttr, "layout_width");
			} else {
				width = LayoutParams.WRAP_CONTENT;
			}

			if (a.hasValue(heightAttr)) {
				height = a.getLayoutDimension(heightAttr, "layout_height");
			} else {
				height = LayoutParams.WRAP_CONTENT;
			}
		}
	}

	private class HierarchyChangeForwarder implements OnHierarchyChangeListener {

		// if not null, we call it AFTER we are done
		private OnHierarchyChangeListener delegate;

		/**
		 * {@inheritDoc}
		 */
		@Override
		@SuppressLint("NewApi")
		public void onChildViewAdded(View parent, View child) {
			if (parent == NestRadioGroup.this) {
				final CompoundButton button = findCompoundButton(child);
				if (button != null) {
					// View.generateViewId exists only from API 17; below that a button without an
					// id keeps NO_ID and cannot be told apart by id.
					if (button.getId() == View.NO_ID && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						button.setId(View.generateViewId());
					}
					// This replaces any listener the button already had.
					button.setOnCheckedChangeListener(checkedChangeListener);
				}
			}
			if (delegate != null) {
				delegate.onChildViewAdded(parent, child);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onChildViewRemoved(View parent, View child) {
			if (parent == NestRadioGroup.this) {
				final CompoundButton button = findCompoundButton(child);
				if (button != null) {
					// Detaches the group so a removed button no longer changes the selection.
					button.setOnCheckedChangeListener(null);
				}
			}
			if (delegate != null) {
				delegate.onChildViewRemoved(parent, child);
			}
		}
	}

	// handles checked state changes of the radio buttons
	private class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The flag stops the uncheck of the previous button from re-entering this handler.
			if (!suppressCheckEvents) {
				suppressCheckEvents = true;
				if (checkedId != -1) {
					setButtonChecked(checkedId, false);
				}
				suppressCheckEvents = false;
				// Runs for unchecking as well as checking, so the caller receives the id of
				// whichever button changed.
				setCheckedId(buttonView.getId());
			}
		}
	}

}
