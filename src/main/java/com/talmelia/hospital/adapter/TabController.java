/*
 * Switches the main screen between a message fragment and a personal fragment as two radio buttons
 * in a NestRadioGroup are checked. The constructor's init looks up both buttons by id, picks up
 * fragments the manager already holds under the tags "messageFragment" and "personalFragment", and
 * shows tab 0. Each switch runs showTab inside one transaction: it greys both buttons, hides
 * whichever fragments exist, then shows the chosen fragment or adds it under its tag in the
 * container, and commits.
 */
package com.talmelia.hospital.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;

import com.talmelia.hospital.R;
import com.talmelia.hospital.activity.MessageFragment;
import com.talmelia.hospital.activity.PersonalFragment;
import com.talmelia.hospital.wedgit.NestRadioGroup;
import com.talmelia.hospital.wedgit.NestRadioGroup.OnCheckedChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页面选项卡控制器
 */
public class TabController implements OnCheckedChangeListener {
	private RadioButton contactButton;
	private RadioButton personalButton;
	/**
	 * Maps tab index to radio button id, with index 0 for the contact button and 1 for the
	 * personal button; onCheckedChanged searches it to turn a checked id into an index. Being
	 * static, it is shared by every instance.
	 */
	private static List<Integer> ids = new ArrayList<Integer>();
	private int currentIndex = 0;
	private FragmentActivity activity;
	private MessageFragment messageFragment;
	private PersonalFragment personalFragment;
	private int containerId;
	private NestRadioGroup radioGroup;

	public TabController(FragmentActivity activity, int containerId, NestRadioGroup radioGroup) {
		this.activity = activity;
		this.containerId = containerId;
		this.radioGroup = radioGroup;
		// Runs before the listener is attached, so the initial check in init() does not trigger
		// onCheckedChanged.
		init();
	}

	/**
	 * 初始化选项卡变量，并依据是否执行过onSaveInstanceState()方法动态更新Fragment
	 */
	private void init() {
		ids.add(R.id.contact_radio_button);
		ids.add(R.id.personal_radio_button);

		contactButton = (RadioButton) activity.findViewById(ids.get(0));
		personalButton = (RadioButton) activity.findViewById(ids.get(1));

		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		if (fragmentManager != null) {
			if (messageFragment == null) {
				// Fragments already held by the manager are found by tag, so hideFragments can
				// hide them and showTab shows them rather than adding a second copy.
				messageFragment = (MessageFragment) fragmentManager
						.findFragmentByTag("messageFragment");
			}
			if (personalFragment == null) {
				personalFragment = (PersonalFragment) fragmentManager
						.findFragmentByTag("personalFragment");
			}
		}

		radioGroup.check(R.id.contact_radio_button); 
		this.showTab(0);
		radioGroup.setOnCheckedChangeListener(this);
	}

	private void showTab(int idx) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();

		this.resetTabColors();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		this.hideFragments(transaction);

		switch (idx) {
		case 0:
			// The fragment is read again by tag just before use, so the choice between add and
			// show reflects what the manager holds at that moment.
			messageFragment = (MessageFragment) fragmentManager
					.findFragmentByTag("messageFragment");
			contactButton.setTextColor(activity.getResources().getColor(
					R.color.main_tab_text_color));
			personalButton.setTextColor(activity.getResources().getColor(
					R.color.dark_gray));
			this.animateTransaction(0);
			if (null == messageFragment) {
				messageFragment = new MessageFragment();
				transaction.add(containerId, messageFragment, "messageFragment");
			} else {
				transaction.show(messageFragment);
			}
			break;
		case 1:
			personalFragment = (PersonalFragment) fragmentManager
					.findFragmentByTag("personalFragment");
			personalButton.setTextColor(activity.getResources().getColor(
					R.color.main_tab_text_color));
			contactButton.setTextColor(activity.getResources().getColor(
					R.color.dark_gray));

			this.animateTransaction(1);
			if (null == personalFragment) {
				personalFragment = new PersonalFragment();
				transaction.add(containerId, personalFragment,
						"personalFragment");
			} else {
				transaction.show(personalFragment);
			}
			break;
		default:
		}

		transaction.commit();
	}

	private FragmentTransaction animateTransaction(int idx) {
		FragmentTransaction transaction = activity
				.getSupportFragmentManager().beginTransaction();
		// A higher index than currentIndex slides in from the right, and an equal or lower one
		// uses the left-in pair; with currentIndex at 0, showing tab 1 picks slide_right_in, while
		// showing tab 0 picks slide_left_in.
		if (idx > currentIndex) {
			transaction.setCustomAnimations(R.anim.slide_right_in,
					R.anim.slide_left_out);
		} else {
			transaction.setCustomAnimations(R.anim.slide_left_in,
					R.anim.slide_right_out);
		}

		return transaction;
	}

	@Override
	public void onCheckedChanged(NestRadioGroup group, int checkedId) {
		// The loop runs to the group's child count, so ids needs at least that many entries; the
		// index whose id matches the checked id goes to showTab.
		for (int i = 0; i < radioGroup.getChildCount(); i++) {
			if (ids.get(i) == checkedId) {
				this.showTab(i);
			}
		}
	}

	/**
	 * 重置选项卡文字颜色
	 */
	private void resetTabColors() {
		personalButton.setTextColor(activity.getResources().getColor(
				R.color.dark_gray));
		contactButton.setTextColor(activity.getResources().getColor(
				R.color.dark_gray));
	}

	/**
	 * 隐藏所有Fragment
	 * 
	 * @param transaction
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (this.messageFragment != null) {
			transaction.hide(messageFragment);
		}
		if (this.personalFragment != null) {
			transaction.hide(personalFragment);
		}
	}

}
