package com.talmelia.hospital.model;

import java.io.Serializable;

/**
 * 登录返回的会员信息，在界面之间传递
 */
public class LoginData implements Serializable {

	/**
	 * All fields are set only in the constructor and have no setters, so an instance does not
	 * change after creation.
	 */
	private String membId;
	private String membIdSocial;
	private String membName;
	private String membPhoneNo;
	private String headImg;
	private String smsState;
	private String account;

	/**
	 * Serializable lets an instance travel in Intent extras between screens.
	 */
	public LoginData(String membId, String membIdSocial, String membName,
			String membPhoneNo, String headImg, String smsState, String account) {
		this.membId = membId;
		this.membIdSocial = membIdSocial;
		this.membName = membName;
		this.membPhoneNo = membPhoneNo;
		this.headImg = headImg;
		this.smsState = smsState;
		this.account = account;
	}

	public String getMembId() {
		return membId;
	}

	public String getMembIdSocial() {
		return membIdSocial;
	}

	public String getMembName() {
		return membName;
	}

	public String getMembPhoneNo() {
		return membPhoneNo;
	}

	public String getHeadImg() {
		return headImg;
	}

	public String getSmsState() {
		return smsState;
	}

	public String getAccount() {
		return account;
	}
}
