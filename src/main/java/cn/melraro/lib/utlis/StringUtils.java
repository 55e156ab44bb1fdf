package cn.melraro.lib.utlis;

import java.util.regex.Pattern;

/**
 * 账号格式校验
 */
public class StringUtils {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * 大陆手机号：1 开头，第二位 3-9，共 11 位
	 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * 是否是邮箱
	 */
	public static boolean emailFormat(String email) {
		if (email == null) return false;
		return EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * 是否是手机号
	 */
	public static boolean emailPhoneNo(String phone) {
		if (phone == null) return false;
		return PHONE.matcher(phone).matches();
	}
}
