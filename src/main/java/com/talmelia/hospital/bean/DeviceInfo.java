package com.talmelia.hospital.bean;

/**
 * 手机信息：手机号、型号、系统版本、网络类型
 */
public class DeviceInfo {

	/**
	 * This is a plain holder with no checks. Every field stays null until its setter is called.
	 */
	private String phoneNumber;
	private String model;
	private String osVersion;
	private String networkType;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}
}
