/*
 * Keeps a process-wide map from URL to question id; a repeated URL overwrites the earlier id, and
 * an unknown URL gives null.
 */
package cn.melraro.nb.wxapi;

import java.util.HashMap;
import java.util.Map;

public class Opreation {
	private static Map<String, String> maps = new HashMap<String, String>();
	public static void putOpreation(String url,String question_id)
	{
		maps.put(url, question_id);
	}
	
	
	public static String getQuestionId(String url)
	{
		return maps.get(url);
	}
}
