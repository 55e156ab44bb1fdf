package cn.melraro.nb.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.melraro.lib.chat.ServiceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

/**
 * The app's preferences and settings. Everything is kept in SharedPreferences: a null name means
 * the app's own file, which holds the session (access_token, user_name, the current user) and is
 * cleared on logout.
 */
public class Config {
	// 微信开放平台（设置）
	public static String APP_ID = "wx0000000000000000";
	public static String App_Secret = "";
	// 商城与二维码邀请页（设置）
	public static String MALL_URL = "http://mall.example/qinqin/mall";
	public static String QR_URL = "http://api.example:8051/qinqin/inviteQR";

	// 注册前选择的优惠类别
	public static final String SPNAME_BEFORE_REGIS = "before_regis";

	// 技能标签的背景色，按 8 个一轮使用
	public static final int[] skill_colors = { 0xFFF08B6E, 0xFF7DC3E8, 0xFF9CCB68,
			0xFFF5B04C, 0xFFB48FD9, 0xFF5FC9B8, 0xFFEE7FA6, 0xFF8D9DB6 };

	private static final String SPNAME = "config";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_SYSTEM_CONFIG = "systemConfig";
	private static final String KEY_USER_SETTING = "userSetting";
	private static final String KEY_CURRENT_SCHOOL = "currentSchool";
	private static final String KEY_NEED_IMPORT = "isNeedImport";
	private static final String KEY_URL_IMPORT = "urlImport";
	private static final String DEFAULT_XMPP_PORT = "5222";

	public static SharedPreferences getSharedPreferences(Context context, String name) {
		return context.getSharedPreferences(name == null ? SPNAME : name,
				Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context, String name) {
		return getSharedPreferences(context, name).edit();
	}

	public static String getAccessToken(Context context) {
		return getSharedPreferences(context, null).getString(KEY_ACCESS_TOKEN, "");
	}

	private static Gson gson() {
		return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	}

	public static boolean saveSystemConfig(Context context, Api.SystemConfig config) {
		return getEditor(context, null).putString(KEY_SYSTEM_CONFIG, gson().toJson(config))
				.commit();
	}

	/**
	 * Never null: before any login saved one, the hosts and tools are simply unset.
	 */
	public static Api.SystemConfig getSystemConfig(Context context) {
		String json = getSharedPreferences(context, null).getString(KEY_SYSTEM_CONFIG, "");
		Api.SystemConfig config = null;
		if (!TextUtils.isEmpty(json)) {
			config = gson().fromJson(json, Api.SystemConfig.class);
		}
		if (config == null) {
			config = new Api.SystemConfig();
		}
		if (config.systemConfig == null) {
			config.systemConfig = new Api.SystemConfig.SystemSetting();
		}
		return config;
	}

	/**
	 * The message tool whose key is key (for example "replyThanks"), or null.
	 */
	public static Api.SystemConfig.MessageTool getMessageTool(Context context, String key) {
		List<Api.SystemConfig.MessageTool> tools = getSystemConfig(context).systemConfig.messageTools;
		if (tools != null) {
			for (Api.SystemConfig.MessageTool tool : tools) {
				if (tool != null && key.equals(tool.key)) {
					return tool;
				}
			}
		}
		return null;
	}

	/**
	 * The system config's host, else the one the login answer named.
	 */
	public static String getXmppHost(Context context) {
		String host = getSystemConfig(context).systemConfig.xmppHost;
		if (TextUtils.isEmpty(host)) {
			host = getSharedPreferences(context, null).getString("XMPP_HOST", "");
		}
		return host;
	}

	public static String getXmppPort(Context context) {
		String port = getSystemConfig(context).systemConfig.xmppPort;
		return TextUtils.isEmpty(port) ? DEFAULT_XMPP_PORT : port;
	}

	/**
	 * Null until the home settings were fetched once.
	 */
	public static Api.UserSetting getUserSetting(Context context) {
		String json = getSharedPreferences(context, null).getString(KEY_USER_SETTING, "");
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		return Api.get_2_5(json);
	}

	public static boolean saveUserSetting(Context context, String json) {
		return getEditor(context, null).putString(KEY_USER_SETTING, json).commit();
	}

	public static boolean setCurrentSchool(Context context, School school) {
		return getEditor(context, null).putString(KEY_CURRENT_SCHOOL, gson().toJson(school))
				.commit();
	}

	/**
	 * The school chosen last, else the current user's own school (null when neither exists).
	 */
	public static School getCurrentSchool(Context context) {
		String json = getSharedPreferences(context, null).getString(KEY_CURRENT_SCHOOL, "");
		School school = null;
		if (!TextUtils.isEmpty(json)) {
			school = gson().fromJson(json, School.class);
		}
		if (school == null) {
			User user = User.getCurrentUser(context);
			if (user != null) {
				school = user.getMySchool();
			}
		}
		return school;
	}

	public static boolean getIsNeedImportInprefer(Context context) {
		return getSharedPreferences(context, null).getBoolean(KEY_NEED_IMPORT, false);
	}

	public static boolean setIsNeedImportInPrefer(Context context, boolean isNeedImport) {
		return getEditor(context, null).putBoolean(KEY_NEED_IMPORT, isNeedImport).commit();
	}

	public static String getUrlImportInPrefer(Context context) {
		return getSharedPreferences(context, null).getString(KEY_URL_IMPORT, "");
	}

	public static boolean setUrlImportInPrefer(Context context, String url) {
		return getEditor(context, null).putString(KEY_URL_IMPORT, url).commit();
	}

	/**
	 * 退出登录: drops the stored user and friends and clears the session file, so the next start
	 * opens the guide. done, when given, runs afterwards.
	 */
	public static void logout(Context context, Runnable done) {
		User.deleteUserInfo(context);
		getEditor(context, null).clear().commit();
		// The chat login goes with the user: no account to log in with, and the service stops.
		ServiceManager.getInstance(context).setChatUser("", "");
		ServiceManager.getInstance(context).stopService();
		if (done != null) {
			done.run();
		}
	}
}
