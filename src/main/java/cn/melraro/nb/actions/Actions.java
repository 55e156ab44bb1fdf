/*
 * Defines intent action strings: two fixed location names, plus ACTION_ATTACH_DATA built from
 * PREFIX and UPDATE_MEMBER.
 */
package cn.melraro.nb.actions;

public class Actions {
	private static final String PREFIX = "talker.intent.action.";

	public static final String locationreceived = "com.huotu.talker.locationreceived";

	public static final String locationreceived_bundle = "com.huotu.talker.locationreceived_bundle";

	public static String ACTION_ATTACH_DATA = PREFIX + "UPDATE_MEMBER";
}
