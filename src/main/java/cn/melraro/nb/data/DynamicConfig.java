/*
 * Fetches the school menu, discover-app list and feed tag categories from the server through
 * RestClient, and caches each raw JSON response in shared preferences under SCHOOL_LIST, APP_LIST
 * or TAG_LIST. Callers take the single instance from getInstance and may register their own
 * response handler per key before calling init, which clears the cached menu and app list and then
 * downloads only the app list. initTaglist downloads the tag categories; on success the JSON is
 * saved, the static mTag is set, and broadcast notifies every registered
 * DynamicConfigDataListener. Readers such as get, getDataFromJason and getFeedTagsFromCache parse
 * the cached JSON on demand.
 */
package cn.melraro.nb.data;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.exception.FeedTagsNotReadyException;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从服务器端动态获取学校菜单信息Api，并用JSON方式存放在本地andorid preferences里。
 */
public class DynamicConfig {
	private Context mContext;
	private static DynamicConfig instance;
	public static final String SCHOOL_LIST = "学校菜单列表";
	public static final String APP_LIST = "发现玩法列表";
	public static final String TAG_LIST = "小区信息分类列表";
	private static List<SchoolFeedTag> mTag;
	// 学校菜单Url
	private static String MenuSchoolListUrl = "/qinqin/schoolGetList";
	// 公司发现玩法列表Url
	private static String AppListUrl = "/qinqin/appListGet";
	// 小区信息分类Url
	private static String FeedTaglistUrl = "/qinqin/feedTaglistGet";
	/**
	 * Caller-supplied handlers keyed by SCHOOL_LIST or APP_LIST; when one is present it replaces
	 * the default handler, so nothing is cached in preferences unless that handler saves the data
	 * itself.
	 */
	private Map<String, AsyncHttpResponseHandler> mMap = new HashMap<String, AsyncHttpResponseHandler>();

	public static List<SchoolFeedTag> getmTag(Context context) {
		// If mTag is unset, the cached TAG_LIST JSON is parsed and returned without being stored
		// in mTag, so each call parses again until setmTag or a successful tag download assigns
		// it; with nothing cached the result is null.
		if (mTag == null) {
			String jsonStr = Config
					.getSharedPreferences(context, null)
					.getString(TAG_LIST,
							"");
			if (!TextUtils.isEmpty(jsonStr)) {
				Api.data_feedTaglistGet mApi = Api.get_13_29(jsonStr);
				return mApi.schoolfeedtags;
			}
		}
		return mTag;
	}

	public static void setmTag(List<SchoolFeedTag> mTag) {
		DynamicConfig.mTag = mTag;
	}

	/**
	 * 
	 * @Description: 通过本地数据来获取分类列表
	 */
	public List<SchoolFeedTag> getFeedTagsFromCache()
			throws FeedTagsNotReadyException {
		String json = Config
				.getSharedPreferences(mContext, null)
				.getString(
						TAG_LIST,
						"");
		// An empty entry means no tag list has been saved yet, so the caller gets
		// FeedTagsNotReadyException rather than an empty list.
		if (json.equals("")) {
			// 数据未准备好,然抛出异常
			throw new FeedTagsNotReadyException();
		}
		Api.data_feedTaglistGet mApi = Api.get_13_29(json);
		return mApi.schoolfeedtags;
	}

	/**
	 * 数据监听器集合
	 */
	private DynamicConfigDataListener[] listeners = new DynamicConfigDataListener[50];
	/**
	 * Count of registered listeners and the next free slot; the array has 50 slots and nothing
	 * removes entries, so only the first 50 addListener calls find room.
	 */
	int listenerindex = 0;

	public void addListener(DynamicConfigDataListener listener) {
		System.out.println("addListener");
		listeners[listenerindex++] = listener;
	}

	public void broadcast() {
		System.out.println("broadcast");
		// Listeners are called in the order they were added; one added twice is called twice.
		for (int i = 0; i < listenerindex; i++) {
			listeners[i].onDataReady();
		}
	}

	private DynamicConfig(Context context) {
		this.mContext = context;

	}

	/**
	 * 获取实例
	 * 
	 * @param context
	 * @return
	 */
	public static DynamicConfig getInstance(Context context) {
		// The first context passed is kept for the singleton, and later calls ignore their
		// argument, so every request and preference access uses that first context.
		if (instance == null) {
			instance = new DynamicConfig(context);
		}
		return instance;
	}

	public void setResponseHandlerByKey(String key,
			AsyncHttpResponseHandler viewHandler) {
		// Null handlers and empty keys are ignored; registering again under the same key replaces
		// the earlier handler.
		if (!TextUtils.isEmpty(key) && viewHandler != null) {
			mMap.put(key, viewHandler);
		}
	}

	/**
	 * 初始化配置，
	 */
	public void init() {
		// 启动的时候删除以前的菜单
		Config.getEditor(mContext, null).remove(SCHOOL_LIST)
				.commit();
		// 启动的时候删除以前的发现玩法
		Config.getEditor(mContext, null).remove(APP_LIST)
				.commit();
		// 下载发现玩法列表
		donwloadAppList();
	}

	public void initTaglist(Context context) {
		downFeedTagList(new FeedTagDownloadHandler(), context);
	}

	/**
	 * 下载发现玩法列表
	 */
	private void donwloadAppList() {
		// A registered APP_LIST handler wins; otherwise the default handler caches the response
		// only when result is 1 and shows the server message as a short toast (duration 0) for any
		// other result.
		if (mMap.get(APP_LIST) != null) {
			getAppList(mMap.get(APP_LIST));
		} else {
			getAppList(new AsyncHttpResponseHandler() {
				Api.appListGet mApi;

				@Override
				public void onFinish() {
				}

				@Override
				public void onSuccess(String result) {
					Trace.sysout(result);
					if (!TextUtils.isEmpty(result)) {
						mApi = Api.get_17_1(result);
						if (mApi.result == 1) {
							Config
									.getEditor(mContext, null)
									.putString(APP_LIST,
											result).commit();
						} else if (mApi.result == -1) {
							// 登陆信息过期
							Toast.makeText(mContext, mApi.msg, 0).show();
						} else {
							Toast.makeText(mContext, mApi.msg, 0).show();
						}
					} else {
						Toast.makeText(mContext, "请求失败", 0).show();
					}
				}
			});
		}
	}

	/**
	 * 获取发现玩法列表
	 */
	public void getAppList(AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		RestClient.get(mContext, AppListUrl, params, handler);
	}

	/**
	 * 下载学校菜单
	 */
	private void downloadMenuSchoolList() {
		if (mMap.get(SCHOOL_LIST) != null) {
			getMenuSchoolList(mMap.get(SCHOOL_LIST));
		} else {
			getMenuSchoolList(new AsyncHttpResponseHandler() {
				Api.schoolGetList mApi;

				@Override
				public void onFinish() {
				}

				@Override
				public void onSuccess(String result) {
					Trace.sysout(result);
					if (!TextUtils.isEmpty(result)) {
						mApi = Api.get_8_11(result);
						if (mApi.result == 1) {
							Config
									.getEditor(mContext, null)
									.putString(SCHOOL_LIST,
											result).commit();
						} else if (mApi.result == -1) {
							// 登陆信息过期
							Toast.makeText(mContext, mApi.msg, 0).show();
						} else {
							Toast.makeText(mContext, mApi.msg, 0).show();
						}
					} else {
						Toast.makeText(mContext, "请求失败", 0).show();
					}
				}
			});
		}
	}

	/**
	 * 获取学校菜单列表
	 */
	public void getMenuSchoolList(AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		RestClient.get(mContext, MenuSchoolListUrl, params, handler);
	}

	/**
	 * 小区信息分类
	 */
	private void downFeedTagList(AsyncHttpResponseHandler handler, Context c) {
		RequestParams params = new RequestParams();
		// The school id comes from the user of the passed context, while the request is sent with
		// the singleton's stored context.
		params.put("schoolId", String.valueOf(User.getCurrentUser(c)
				.getMySchool().getId()));
		RestClient.get(mContext, FeedTaglistUrl, params, handler);
	}

	/**
	 * 从json文件中读取信息
	 * 
	 * @param key
	 * @return
	 */
	public Api.api_basic getDataFromJason(String key) {
		Api.api_basic mApi = null;
		String jsonStr = Config.getSharedPreferences(mContext,
				null)
				.getString(key, "");

		// Gives null when nothing is cached or the key is neither SCHOOL_LIST nor APP_LIST;
		// callers cast the result to the Api type for their key.
		if (!jsonStr.equals("")) {
			if (key.equals(SCHOOL_LIST)) {
				mApi = Api.get_8_11(jsonStr);
			} else if (key.equals(APP_LIST)) {
				mApi = Api.get_17_1(jsonStr);
			}
		}
		return mApi;
	}

	/**
	 * 获取学校列表等
	 * 
	 * @param key
	 * @return
	 */
	public List get(String key) {
		List list = null;

		String jsonStr = Config.getSharedPreferences(mContext,
				null)
				.getString(key, "");
		if (!jsonStr.equals("")) {
			// Only SCHOOL_LIST and APP_LIST are parsed; any other key or an empty entry gives null.
			if (key.equals(SCHOOL_LIST)) {
				Api.schoolGetList schoolListResult = Api.get_8_11(jsonStr);
				list = schoolListResult.schoolList;
			} else if (key.equals(APP_LIST)) {
				Api.appListGet appListResult = Api.get_17_1(jsonStr);
				list = appListResult.appList;
			}
		}
		return list;
	}

	/**
	 * 保存相关数据
	 * 
	 * @param json
	 * @param key
	 * @return
	 */
	public boolean save(String json, String key) {
		boolean flag = false;
		// Null or empty JSON is not written and yields false; otherwise the value returned by
		// commit() is passed back.
		if (!TextUtils.isEmpty(json)) {
			flag = Config.getEditor(mContext, null)
					.putString(key, json).commit();
		}
		return flag;
	}

	/**
	 * 帖子分类列表下载处理
	 */
	private final class FeedTagDownloadHandler extends
			AsyncHttpResponseHandler {
		Api.data_feedTaglistGet mApi;

		@Override
		public void onFinish() {
		}

		@Override
		public void onSuccess(String result) {
			Trace.sysout(result);
			if (!TextUtils.isEmpty(result)) {
				mApi = Api.get_13_29(result);
				if (mApi.result == 1) {
					// The old tag JSON is removed and the new one put, each committed on its own;
					// mTag is set before broadcast so listeners calling getmTag get the new list
					// without parsing it again.
					Config
							.getEditor(mContext, null)
							.remove(TAG_LIST).commit();
					Config.getEditor(mContext, null)
							.putString(TAG_LIST, result)
							.commit();
					mTag = mApi.schoolfeedtags;
					broadcast();
				} else if (mApi.result == -1) {
					// 登陆信息过期
					Toast.makeText(mContext, mApi.msg, 0).show();
				} else {
					Toast.makeText(mContext, mApi.msg, 0).show();
				}
			} else {
				Toast.makeText(mContext, "请求失败", 0).show();
			}
		}

		public Api.data_feedTaglistGet getmApi() {
			return mApi;
		}

		public void setmApi(Api.data_feedTaglistGet mApi) {
			this.mApi = mApi;
		}
	}

	// 下载学校背景图
	public void downloadSchoolBg(final List<School> schoolList) {
		new Thread(new Runnable() {
			public void run() {
				// Runs on a new thread; any exception silently ends the loop, so schools after a
				// failing one get no background.
				try {
					for (int i = 0; i < schoolList.size(); i++) {
						School school = schoolList.get(i);
						downloadSchoolBg(mContext, school);
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public static File downloadCatBg(Context context, String url)
			throws UnsupportedEncodingException {
		String imageUrl = url;
		// The file path is keyed by the MD5 of the URL's UTF-8 bytes, so an image already on disk
		// is returned without downloading.
		String path = QFile.getPathByKey(
				Tools.MD5.toMd5(imageUrl.getBytes("utf-8")), true);
		File file = new File(path);
		if (!file.exists()) {
			File oldFile = ImageCallback.downloadBitmap(context, imageUrl, null);
			File newFile = new File(path);
			// newFile is returned whether or not renameTo succeeded.
			oldFile.renameTo(newFile);
			return newFile;
		}
		return file;
	}

	public static File downloadSchoolBg(Context context, School school)
			throws UnsupportedEncodingException {
		// Same steps as downloadCatBg, using the school's bgImage as the URL.
		String imageUrl = school.bgImage;
		String path = QFile.getPathByKey(
				Tools.MD5.toMd5(imageUrl.getBytes("utf-8")), true);
		File file = new File(path);
		if (!file.exists()) {
			File oldFile = ImageCallback.downloadBitmap(context, imageUrl, null);
			File newFile = new File(path);
			oldFile.renameTo(newFile);
			return newFile;
		}
		return file;
	}
}
