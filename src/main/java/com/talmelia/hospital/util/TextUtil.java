package com.talmelia.hospital.util;

/**
 * 文本处理相关工具类
 * 
 *
 */
public class TextUtil {
	/**
	 * 格式化金额为整数和角分
	 * @param amount		需要格式化的字符
	 * @return	格式化后的字符串
	 */
	public static String padToCents(String amount){
		StringBuffer amountBuffer =  new StringBuffer(amount);
		//小数点标记
		String decimalPoint = ".";
		
		// lastIndexOf finds the final dot. The substring below includes the dot, so a length of 2
		// means exactly one decimal digit.
		int index = amount.lastIndexOf(decimalPoint);
		if(amount.contains(decimalPoint)){
			//判断是小数点后面是否有一位，有则补零显示
			String fraction = amount.substring(index);
			// Examples: "12.5" becomes "12.50" and "12" becomes "12.00". "12.345" is returned
			// unchanged.
			if(fraction.length()==2){
				amountBuffer.append("0");
			}
		}else {
			//如果没有小数点，就补充.00
			amountBuffer.append(".00");
		}
		
		return amountBuffer.toString();
	}
	
	/**
	 * 获取字符串中实际所占的长度。中文占两个字节
	 * @param str 字符串
	 * @return	字符串所占长度
	 */
	public static int displayWidth(String str){
		int length = 0;
		for(int i = 0;i < str.length();i++){
			String s = str.substring(i,i+1);
			// Characters in this range count as 2, and all others as 1. For example, "ab中" gives
			// 4.
			if(s.matches("[Α-￥]")){
				length = length + 2;
			}else {
				length = length + 1;
			}
		}
		return length;
	}
	
	/**
	 * 检查一个字符串是否包含XML不可接受的非法字符
	 * @param s 需要检查的字符串
	 * @return 包含非法字符时返回true
	 */
	public static boolean containsInvalidChar(String s) {
		boolean invalidChar = false;
		int length = s.length();
		for (int i = 0; i < length; i++) {
			if (!isValidXmlChar(s.charAt(i))) {
				invalidChar = true;
				break;
			}
		}
		return invalidChar;
	}

	/**
	 * 当且仅当此char是合法的字符时才返回true。
	 * #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
	 * @param ch 需要检查的字符
	 * @return 合法时返回true
	 */
	private static boolean isValidXmlChar(char ch) {
		return ch == 0x9 || ch == 0xA || ch == 0xD || (ch >= 0x20 && ch <= 0xD7FF)
				|| (ch >= 0xE000 && ch <= 0xFFFD) || (ch >= 0x10000 && ch <= 0x10FFFF);
	}
}
