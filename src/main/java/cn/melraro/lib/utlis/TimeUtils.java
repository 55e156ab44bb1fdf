package cn.melraro.lib.utlis;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间的显示：列表里的“几分钟前”、聊天里的时间、年龄与星座
 */
public class TimeUtils {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * yyyy-MM-dd HH:mm:ss
	 */
	public static String dateToString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
	}

	/**
	 * 解析 yyyy-MM-dd（月日可不补零，如 1990-6-14），解析不了时为 null
	 */
	public static Date StringToDate(String str) {
		if (str == null) return null;
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(str.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 周岁
	 */
	public static int getAge(Date birthday) {
		if (birthday == null) return 0;
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthday);
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
						&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age < 0 ? 0 : age;
	}

	private static final int[] CONSTELLATION_EDGE = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };
	private static final String[] CONSTELLATIONS = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座",
			"双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座" };

	/**
	 * 星座，如 1990-6-14 为“双子座”
	 */
	public static String dateToConstellation(Date date) {
		if (date == null) return "";
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		if (day < CONSTELLATION_EDGE[month]) {
			return CONSTELLATIONS[month];
		}
		return CONSTELLATIONS[month + 1];
	}

	/**
	 * 距今多久：刚刚、3分钟前、2小时前、5天前，一个月以上显示日期
	 */
	public static String calTimeBefore(long time) {
		long delta = System.currentTimeMillis() - time;
		if (delta < MINUTE) {
			return "刚刚";
		} else if (delta < HOUR) {
			return delta / MINUTE + "分钟前";
		} else if (delta < DAY) {
			return delta / HOUR + "小时前";
		} else if (delta < 30 * DAY) {
			return delta / DAY + "天前";
		}
		return format(time, isThisYear(time) ? "MM-dd" : "yyyy-MM-dd");
	}

	/**
	 * 附近的人的上次登录：同 calTimeBefore，一个月以上为“几个月前”（最多 12）
	 */
	public static String calTimeBeforeInNearby(long time) {
		long delta = System.currentTimeMillis() - time;
		if (delta < MINUTE) {
			return "刚刚";
		} else if (delta < HOUR) {
			return delta / MINUTE + "分钟前";
		} else if (delta < DAY) {
			return delta / HOUR + "小时前";
		} else if (delta < 30 * DAY) {
			return delta / DAY + "天前";
		}
		long months = delta / (30 * DAY);
		return (months > 12 ? 12 : months) + "个月前";
	}

	/**
	 * 动态、评论的时间：一分钟内“刚刚”，今天内“几分钟前/几小时前”，昨天“昨天 HH:mm”，今年 MM-dd HH:mm，更早 yyyy-MM-dd
	 */
	public static String timeInterval(long time) {
		long now = System.currentTimeMillis();
		long delta = now - time;
		if (delta < MINUTE) {
			return "刚刚";
		} else if (delta < HOUR && isSameDay(time, now)) {
			return delta / MINUTE + "分钟前";
		} else if (isSameDay(time, now)) {
			return delta / HOUR + "小时前";
		} else if (isSameDay(time, now - DAY)) {
			return "昨天 " + format(time, "HH:mm");
		} else if (isThisYear(time)) {
			return format(time, "MM-dd HH:mm");
		}
		return format(time, "yyyy-MM-dd");
	}

	/**
	 * 聊天里的时间：今天 HH:mm，昨天“昨天 HH:mm”，一周内“星期几 HH:mm”，今年 MM-dd HH:mm，更早 yyyy-MM-dd HH:mm
	 */
	public static String timeIntervalInChat(long time) {
		long now = System.currentTimeMillis();
		if (isSameDay(time, now)) {
			return format(time, "HH:mm");
		} else if (isSameDay(time, now - DAY)) {
			return "昨天 " + format(time, "HH:mm");
		} else if (time < now && now - time < 7 * DAY) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(time);
			String[] weeks = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
			return weeks[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + format(time, "HH:mm");
		} else if (isThisYear(time)) {
			return format(time, "MM-dd HH:mm");
		}
		return format(time, "yyyy-MM-dd HH:mm");
	}

	private static String format(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	private static boolean isSameDay(long a, long b) {
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(a);
		Calendar cb = Calendar.getInstance();
		cb.setTimeInMillis(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
				&& ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	private static boolean isThisYear(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
	}
}
