package com.talmelia.hospital.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期处理相关工具类
 *
 */
public class DateUtil {
	
	/**
	 * Indexed from Sunday at 0, matching Calendar.DAY_OF_WEEK minus 1.
	 */
	static String[] weekdayNames = {"（周日）", "（周一）", "（周二）", "（周三）", "（周四）", "（周五）", "（周六）"};

	/**
	 * 格式化当天的日期为(yyyy/MM/dd)字符串 <br/>
	 * 格式示例：2013/02/01
	 * @return String--格式化后的日期字符串
	 */
	public static String formatToday(){ 

		Date mydate = new Date();
		// A new formatter is created per call because SimpleDateFormat is not thread-safe. The
		// device's default time zone decides which day counts as today.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
		
		return simpleDateFormat.format(mydate);
	}

	/**
	 * 解析日期字符串转换成毫秒数
	 * @param string 日期格式字符串
	 * @param formatStr 日期字符串的格式
	 * @return 毫秒数，解析失败时为0
	 */
	public static long parseMillis(String string, String formatStr){
		// A parse failure returns 0, which is indistinguishable from the epoch itself.
		long millisecond = 0;
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
		try {
			Date date = sdf.parse(string);
			millisecond = date.getTime();
			return millisecond;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return millisecond;
	}
	
	/**
	 * 格式化毫秒数对应的时间戳
	 * @param millis 毫秒数
	 * @param formatStr 日期格式
	 * @return 格式化后的字符串
	 */
	public static String formatMillis(long millis,String formatStr){
		String timestamp = "";
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
		Date date = new Date(millis);
		timestamp = sdf.format(date);
		return timestamp;
	}
	
	/**格式化时间
	 * @param time 毫秒数
	 * @param formatStr 日期格式
	 * @return 格式化后的字符串
	 */
	public static String formatDateTime(long time, String formatStr) {
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
		return sdf.format(new Date(time));
	}
	
	/**
	 * 返回时间
	 * @param after	以当前时间为准，多少毫秒以后的时间,为0则表示当前时间
	 * @param formatStyle 日期格式
	 * @return 格式化后的字符串
	 */
	public static String formatMillisFromNow(long after,String formatStyle){
		long currentTimeMillis = System.currentTimeMillis();
		// A negative value gives an earlier time. For example, -86400000 gives this moment
		// yesterday.
		long afterMillis = currentTimeMillis + after;
		return formatMillis(afterMillis, formatStyle);
	}
}
