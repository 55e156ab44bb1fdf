/*
 * Holds a static string built by prefixing a private tag to a package name.
 */
package cn.melraro.nb.utils;

public class T {

	private static String TAG= "Tag";
	
	public static String T_weixin=TAG+"com.tencent.mm";
	
}
