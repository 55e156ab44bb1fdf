package cn.melraro.lib.utlis;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * qinlin:// 链接里参数值的编码与解码（UTF-8 URL 编码），decode(encode(s)) 等于 s。
 * 未经编码的值（如直接拼上的 transaction）解码后不变。
 */
public class EncryUtil {

	public static String encode(String s) {
		if (s == null) return null;
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * 不是合法编码（如含单独的 %）时原样返回
	 */
	public static String decode(String s) {
		if (s == null) return null;
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
