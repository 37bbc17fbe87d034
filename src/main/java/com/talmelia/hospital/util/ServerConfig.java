/*
 * Holds process-wide static state (login status, member id, offline and auto-update switches, app
 * version, channel code) and points ServiceConfig at the web service endpoint. It also converts
 * between bytes and Base64 text. Each instance loads the AES key and IV through the shared JniUtil
 * using BaseActivity's application context, so that context must exist before the constructor
 * runs.
 */
package com.talmelia.hospital.util;

import android.util.Base64;

import com.talmelia.hospital.base.BaseActivity;
import com.talmelia.hospital.service.soap.ServiceConfig;

import java.io.UnsupportedEncodingException;

/**
 *	Web服务域名地址、端口及其他配置参数的全局设定类
 * 
 */
public class ServerConfig {
	
	/** 是否已登录 */
	public static boolean loggedIn = false;
	/** 已登录会员的会员号 */
	public static String loggedInMembId = null;
	
	/** 回到前台时打开主界面（他方应用登录后） */
	public static boolean openMainOnResume = false;
	/** 脱机模式的全局设定 */
	public static boolean offlineMode = false;
	
	/** 有消息刚标为已读，返回时刷新消息列表 */
	public static boolean messageMarkedRead = false;
	
	/** 自动（在线）升级的全局设定 */
	public static boolean autoUpdate = true;	//自动更新
	
	/** JNI方式的加解密工具对象 */
	public static JniUtil jniUtil = new JniUtil();
	
	/** 应用版本号 */
	public static String appVersion = "1.2.0";
	
	/** 渠道代码 */
	public static String channelCode = "A001";
	
	/** AES加密密钥 */
	public String aesKey;
	/** AES加密偏移 */
	public String aesIv;
	
	/**
	 * Both values come from native code and are fetched again for every new instance rather than
	 * cached in the static fields.
	 */
	public ServerConfig(){
		this.aesKey = jniUtil.GetServerAESkey(BaseActivity.getAppContext());
		this.aesIv = jniUtil.GetServerAESiv(BaseActivity.getAppContext());
	}
	
	/**
	 * 根据设备ID，选择不同的服务器地址
	 * @param deviceId	设备唯一识别码
	 * @return 设备ID末位为数字并已设置服务器地址时返回true
	 */
	public static boolean selectServer(String deviceId){
		boolean result = false;
		// Only a non-empty id whose last character is a single digit changes ServiceConfig and
		// returns true. A null id, an empty id or one ending in a letter leaves ServiceConfig
		// untouched and returns false.
		if(deviceId!=null && deviceId.length() > 0){
			// 取末尾数字
			String lastChar = deviceId.substring(deviceId.length() - 1);
			if (lastChar.matches("\\d")) {
				int number = Integer.parseInt(lastChar);
				if (number % 2 == 0) {
					// 偶数 正式服务器地址访问
					ServiceConfig.namespace = "";
					ServiceConfig.serviceUrl = "http://service.example/MedicalAppNew/services/medicalService";
				} else {
					// 奇数 测试服务器地址访问
					ServiceConfig.namespace = "-测试";
					ServiceConfig.serviceUrl = "http://service-test.example/MedicalAppNew/services/medicalService";
				}
				
				// 不管设备ID末位是多少，最终都访问相同的服务器地址
				ServiceConfig.namespace = "";
				ServiceConfig.serviceUrl = System.getProperty("hospital.serviceUrl", "http://203.0.113.10/MedicalAppN/services/medicalService");
				
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * NO_WRAP keeps the encoded text on a single line with no line breaks. A null input returns
	 * null.
	 */
	public static String bytesToString(byte[] bytes) {		
		if (bytes == null)
		    return null;
		else{
			return new String(Base64.encode(bytes, Base64.NO_WRAP));
		}
	}
	
	/**
	 * Decodes the UTF-8 bytes of the Base64 text with NO_WRAP. A null input, or a caught encoding
	 * exception, leaves the result null.
	 */
	public static byte[] stringToBytes(String s) {
		byte[] result = null;
		if (s != null) {
			try {
				result = Base64.decode(s.getBytes("UTF-8"), Base64.NO_WRAP);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	    }
		return result;
	}
	
	
}
