/*
 * Turns JSON reply strings from the server into typed result objects, and sends one visit-log
 * request. Most reply classes extend api_basic, so callers read result and msg the same way on
 * each of them. Each static parser builds a Gson that reads dates with the pattern yyyy-MM-dd
 * HH:mm:ss and maps the string onto one reply class. Parsers differ on failure: some catch any
 * exception and return a fresh object with result -1 and a fixed format-error msg, some let the
 * exception reach the caller, and get_userinfo and get_access_token return null. get_2_1 and
 * userGet_api also refresh the stored current user when the reply carries that same user.
 */
package cn.melraro.nb.data;

import android.content.Context;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.nb.activityv2.HomeLandActivity;
import cn.melraro.nb.data.poi.PoiCategory;
import cn.melraro.nb.datav2.Shop;
import cn.melraro.nb.groupchat.GroupChatApi;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.HttpMessage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Only a container: every member is a nested type or a static method, and no state is shared
 * between calls, since each parser builds its own Gson.
 */
public class Api {
	// 下载应用商店
	public static class appListGet extends api_basic {
		public List<HappyTimeApp> appList;
	}

	// 获取城市全部列表
	public static class allcityGet extends api_basic {
		public List<HomeLandActivity.City> allcity;
	}

	// 获取省列表
	public static class provinces extends api_basic {
		public List<HomeLandActivity.Province> provinces;
	}

	// 获取市列表
	public static class citys extends api_basic {
		public List<HomeLandActivity.City> cities;
	}

	// 获取区域列表
	public static class areas extends api_basic {
		public List<HomeLandActivity.Area> areas;
	}

	/**
	 * records stays null when the key is missing, because there is no initializer.
	 */
	public static class discountCategory extends api_basic {
		public List<DiscountCategory> records;
	}

	/**
	 * Filled by get_DiscountDetailGetResource. The strings and lists start non-null, so a reply
	 * that omits a key leaves an empty default. A key sent as explicit JSON null still overwrites
	 * the default with null, because Gson sets non-primitive fields to null.
	 */
	public static class DiscountDetailGetResource extends api_basic {
		public String sharetitle = "";
		public String sharetext = "";
		public List<Shop> shops = new ArrayList<Shop>();
		public List<Discount> discountitems = new ArrayList<Discount>();
		public DiscountCategory cat = null;
		public Discount item = null;
	}

	/**
	 * Filled by get_discountGet. The lists keep their empty defaults when the keys are absent.
	 * favcount reads 0 and sortkey null in the same case.
	 */
	public static class discountGet extends api_basic {
		public List<Discount> discountitems = new ArrayList<Discount>();
		public List<Shop> favshops = new ArrayList<Shop>();
		public int favcount;
		public String sortkey;
	}

	public static class favListGet extends api_basic {
		public List<Discount> resultlist = new ArrayList<Discount>();
		public String sortkey;
	}

	/**
	 * Filled by get_favAdd. Both ids are long, so values above the int range survive parsing, and
	 * each reads 0 when the reply leaves it out.
	 */
	public static class favAdd extends api_basic {
		public long fav;
		public long priceid;
	}

	/**
	 * Filled by get_nearShopGet; shops defaults to an empty list rather than null.
	 */
	public static class nearShopGet extends api_basic {
		public List<Shop> shops = new ArrayList<Shop>();
	}

	/**
	 * Each constant overrides toString to return a one-digit code. Any place that turns a constant
	 * into text, such as string concatenation, therefore sends the digit and not the constant
	 * name, e.g. shopSearchAll becomes "8". The codes run 1 to 9 in declaration order. name() and
	 * valueOf still work on constant names, not on these codes.
	 */
	public enum EnumnearShopGet   // 获取附近商铺类型
	{
		shopNearAll {
			@Override
			public String toString() {
				return "1";
			}
		},
		shopMyCare {
			@Override
			public String toString() {
				return "2";
			}
		},
		shopNotMyCare {
			@Override
			public String toString() {
				return "3";
			}
		},
		shopSearch {
			@Override
			public String toString() {
				return "4";
			}
		},
		shopMyCarePure {
			@Override
			public String toString() {
				return "5";
			}
		},
		shopNearMe  {
			@Override
			public String toString() {
				return "6";
			}
		},
		shopNearMySchool {
			@Override
			public String toString() {
				return "7";
			}
		},
		shopSearchAll {
			@Override
			public String toString() {
				return "8";
			}
		},
		shopSearchNearbyAllNotBaidu {
			@Override
			public String toString() {
				return "9";
			}
		}
	}

	/**
	 * Filled by get_nearSchoolGet; schools starts as an empty list.
	 */
	public static class nearSchoolGet extends api_basic {
		public List<School> schools = new ArrayList<School>();
	}

	/**
	 * Filled by get_register_api, which does not catch parse errors. access_token starts as "", so
	 * a reply without it yields an empty string rather than null. systemConfig uses the same
	 * SystemSetting type that SystemConfig wraps.
	 */
	public static class Register_api extends api_basic {
		public User user;
		public String access_token = "";
		public List<DiscountCategory> favcats;
		public String tips;
		public String xmpp_host;
		public SystemConfig.SystemSetting systemConfig;
	}

	/**
	 * Filled by get_login_api, which turns parse errors into result -1. newAccount, wx_usertype
	 * and invitation_required read 0 when their keys are absent.
	 */
	public static class Login_api extends api_basic {
		public int newAccount;
		public User user;
		public String access_token = "";
		public List<DiscountCategory> favcats; // 优惠券类别
		public int invitation_required = 0;
		public int wx_usertype;
		public SystemConfig.SystemSetting systemConfig;
		public String xmpp_host;
	}

	/**
	 * Filled by get_commend_api. When the paging keys are missing, nextPage reads false and
	 * nextPageTime reads 0.
	 */
	public static class Commend_api extends api_basic {
		public List<User> users;
		public int commendSex;
		public long nextPageTime;
		public boolean nextPage;
	}

	/**
	 * Declared without static, so it has no no-argument constructor. Gson therefore allocates it
	 * without running any constructor, which means api_basic's msg default "" is not applied and
	 * msg stays null unless the reply sends it. Filled by get_questionanswer_api.
	 */
	public class QuestionAnswer_api extends api_basic {
	}

	/**
	 * Filled by get_22_7; room stays null when the reply carries none.
	 */
	public static class roomsUpdate extends api_basic {  // 修改讨论组信息，如群主修改群名称
		public GroupChatApi.Room room; // 返回讨论组信息
	}

	public static class roomMemberUpdate extends api_basic { //修改讨论组成员群昵称接口
		public GroupChatApi.Member member;// 返回组成员基本信息
	}

	/**
	 * Filled by get_22_5.
	 */
	public static class roomsGetByRoomAccount extends api_basic { //根据讨论组account（account）获取讨论组详细信息
		public GroupChatApi.Room room;
	}

	/**
	 * Carries only result and msg; filled by get_22_1.
	 */
	public static class roomsAdd extends api_basic {  //创建讨论组接口
	}

	/**
	 * Filled by get_22_2.
	 */
	public static class roomMemberAdd extends api_basic {   // 讨论组邀请成员接口
		public List<GroupChatApi.Member> members;   //返回组成员列表
	}

	/**
	 * Carries only result and msg; filled by get_22_3.
	 */
	public static class roomMemberDel extends api_basic {  //踢出讨论组成员接口
	}

	/**
	 * Carries only result and msg; filled by get_25_3.
	 */
	public static class roomApplyPUblic extends api_basic {  //讨论组申请入群接口 roomAccount
	}

	public static class questionGet extends api_basic {
		public NewQuestion question;
	}

	/**
	 * Filled by get_5_31. nextPageTime starts at -1, so a reply without the key reads -1 rather
	 * than 0.
	 */
	public static class questionFavoriteGetByUserId extends api_basic {  //获取问题收藏用户列表
		public List<User> users;
		public long nextPageTime = -1;
	}

	/**
	 * Filled by get_9_4.
	 */
	public static class friendGetNewList extends api_basic {  //获取新添加的好友列表
		public List<Friend> friends;
	}

	/**
	 * Filled by get_5_30; questionFavorite reads 0 when absent.
	 */
	public static class questionFavoriteAdd extends api_basic {  //问题收藏
		public int questionFavorite = 0;
	}

	public static class questionTagList extends api_basic {
		public List<QuestionTag> questionTags;
	}

	/**
	 * Filled by get_10_1, which has no catch. talker appears both here and inside SystemSetting,
	 * and Gson fills each from the key at its own nesting level of the JSON.
	 */
	public static class SystemConfig extends api_basic {
		public SystemSetting systemConfig;
		public List<Subscriber> subModels;
		public User talker;

		/**
		 * Also embedded in Register_api and Login_api. The xmpp and qiniu values are plain
		 * strings, so a numeric port in the JSON is still read as text.
		 */
		public static class SystemSetting {
			public List<MessageTool> messageTools;
			public String xmppHost;
			public String xmppPort;
			public String qiniuMessageHost;
			public String qiniuMessageBucketToken;
			public String qiniuPhotoHost;
			public String qiniuPhotoBucketToken;
			public String xmppPushAccount;
			public User talker;
		}

		/**
		 * A plain holder with four string fields.
		 */
		public static class MessageTool {

			public String icon;
			public String id;
			public String key;
			public String name;
		}
	}

	public static class getTitle_api extends api_basic {
		public String title;
		public String picurl;
	}

	/**
	 * Filled by get_schoolAdd.
	 */
	public static class schoolAdd extends api_basic {
		public School newSchool;
	}

	/**
	 * Filled by get_ShopAdd.
	 */
	public static class ShopAdd extends api_basic {
		public Shop newshop;
	}

	/**
	 * Filled by get_PoiCategories.
	 */
	public static class PoiCategories extends api_basic {
		public List<PoiCategory> keys;
	}

	/**
	 * Filled by get_16_1; closeTextView reads 0 when absent.
	 */
	public static class inviteRecord extends api_basic {
		public int closeTextView = 0;
	}

	public static class movieTicketGet extends api_basic {
	}

	/**
	 * Filled by get_WeiXinInvitt.
	 */
	public static class WeiXinInvit extends api_basic {
		public String sharemsg;
	}

	/**
	 * Filled by get_NextDoorFeedGet. sortTime is long and reads 0 when missing.
	 */
	public static class NextDoorFeedGet extends api_basic {
		public String schoolnames;
		public long sortTime;
		public List<SchoolFeed> schoolFeeds;
		public SchoolFeedTag tag;
		public Shop shop;
	}

	/**
	 * Filled by userGet_api. friendStatus starts at -1, so a missing key stays apart from a sent
	 * 0. isFriend reads false when absent.
	 */
	public static class userGet extends api_basic {
		public User user;
		public boolean isFriend;
		public int friendStatus = -1;
	}

	/**
	 * Base of most reply classes. result reads 0 when the reply omits it, and the catching parsers
	 * set it to -1 on failure. Subclasses inherit Serializable, so Java serialization of one of
	 * them also needs every field type it holds to be serializable.
	 */
	public static class api_basic implements Serializable {
		public int result;
		/**
		 * The "" default holds only for classes Gson builds through a no-argument constructor; the
		 * non-static inner subclasses skip it.
		 */
		public String msg = "";
	}

	/**
	 * Filled by get_8_11.
	 */
	public static class schoolGetList extends api_basic {
		public List<School> schoolList;
	}

	/**
	 * Filled by get_schoolListSearch.
	 */
	public static class schoolListSearch extends api_basic {
		public List<School> schoolList;
	}

	/**
	 * Filled by get_13_29.
	 */
	public static class data_feedTaglistGet extends api_basic {
		public List<SchoolFeedTag> schoolfeedtags;
	}

	/**
	 * Non-static, so Gson builds it without a constructor, as with QuestionAnswer_api. Filled by
	 * get_2_1.
	 */
	public class updateUserInfo extends api_basic {
		public User user;
	}

	/**
	 * Filled by get_5_8_1 without a catch. canAnswer starts at -1, and the two counters read 0
	 * when absent.
	 */
	public static class answerGetByQuestionV2 extends api_basic {
		public List<NewAnswer> answers;
		public int canAnswer = -1;
		public int answerCnt = 0;
		public int visitCnt = 0;
	}

	/**
	 * Filled by get_5_25. questionUserIdPush defaults to 1 and canAnswer to -1, so a missing key
	 * keeps those values rather than 0. acceptAnswerId starts as "".
	 */
	public static class answerGetByQuestionV3 extends api_basic {
		public List<TalkerAnswer> answers;
		public int questionFavorite = 0;
		public int questionUserIdPush = 1;
		public int canAnswer = -1;
		public int answerCnt = 0;
		public int visitCnt = 0;
		public int acceptAnswerCoin = 0;
		public int acceptAnswerScore = 0;
		public String acceptAnswerId = "";
	}

	/**
	 * Filled by get_5_3; answerId stays -1 when the reply does not send one.
	 */
	public static class answerAdd extends api_basic {
		public int answerId = -1;
	}

	/**
	 * Does not extend api_basic, so it has no result or msg. Filled by get_userinfo, which returns
	 * null on any failure.
	 */
	public static class userinfo {
		public String country; // 国家
		public String openid; //  普通用户的标识，对当前开发者帐号唯一
		public int sex; //普通用户性别，1为男性，2为女性
		public String nickname; // 昵称
		public String headimgurl; // 用户头像，最后一个数值代表正方形头像大小（有0、46、64、96、132数值可选，0代表
		// 640*640正方形头像），用户没有头像时该项为空。若用户更换头像，原有头像URL将失效。
		public String city; // 普通用户个人资料填写的城市
		public String unionid;
		public List<String> privilege;

		// 将 privilege 拼成 JSON 数组字符串
		public String getPrivilegeString() {

			// A null or empty list returns "" and not "[]", so the caller gets the same text for
			// both cases.
			if (privilege != null && privilege.size() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append("[");
				int size = privilege.size();
				for (int i = 0; i < size; i++) {
					if (i != 0) {
						sb.append(",");
					}

					// Each element goes between double quotes and is appended as it is, joined
					// with commas; e.g. privilege ["A","B"] gives the text ["A","B"].
					sb.append("\"").append(privilege.get(i)).append("\"");
				}

				sb.append("]");
				return sb.toString();

			} else {
				return "";
			}

		}
	}

	/**
	 * Not an api_basic subclass. Filled by get_access_token, which returns null on failure.
	 * expires_in is long.
	 */
	public static class access_token {
		public String access_token;
		public long expires_in;
		public String refresh_token;
		public String openid;
		public String scope;
	}

	/**
	 * Filled by get_11_6.
	 */
	public static class schoolFeedSingle extends api_basic {
		public SchoolFeed schoolFeed;
	}

	/**
	 * Filled by get_11_2. sortTime reads 0 when absent.
	 */
	public static class schoolFeedGet extends api_basic {
		public String schoolnames;
		public String picurl;
		public List<SchoolFeed> schoolFeeds;
		public SchoolFeedTag cat;
		public long sortTime;
	}

	/**
	 * Filled by get_11_1.
	 */
	public static class schoolFeedAdd extends api_basic {
		public SchoolFeed schoolfeed;
	}

	/**
	 * Filled by get_11_3; replyId stays -1 when absent.
	 */
	public static class schoolFeedReplyAdd extends api_basic {
		public int replyId = -1;
	}

	/**
	 * Filled by get_friends_api, which has no catch.
	 */
	public static class Friends_api extends api_basic {
		public List<User> users;
		/**
		 * These three fields are package-private. Gson still fills them, but code outside
		 * cn.melraro.nb.data cannot read them.
		 */
		boolean hasNextPage;
		int pageSize;
		int pageNo;
	}

	/**
	 * Filled by get_my_friends_api, which has no catch.
	 */
	public static class MyFriends_api extends api_basic {
		public List<User> users;
	}

	/**
	 * Filled by get_reply_api, which has no catch; each part is null when the reply leaves it out.
	 */
	public static class Reply_api extends api_basic {
		public NewQuestion question;
		public NewAnswer answer;
		public NewAnswerReply answerReply;
		public User questionUser;
	}

	/**
	 * Filled by get_question_api, which has no catch.
	 */
	public static class Question_api extends api_basic {
		public NewQuestion question;
	}

	/**
	 * Filled by get_7_8; isPush starts at 1, so a missing key reads 1.
	 */
	public static class questionUpdateIsPush extends api_basic {  //修改问题 isPush
		public int isPush = 1;
	}

	/**
	 * Filled by get_questionreply_api, which has no catch.
	 */
	public static class QuestionReply_api extends api_basic {
		public NewQuestion question;
		public NewAnswer answer;
		public User user;
	}

	/**
	 * Filled by get_new_friends_api, which has no catch.
	 */
	public static class NewFriends_api extends api_basic {
		public List<Friend> friends;
	}

	/**
	 * Filled by get_message_api, which turns parse errors into result -1. Each counter reads 0
	 * when its key is missing, and the two lists stay null.
	 */
	public static class Message_api extends api_basic {

		public List<TalkerNews> subscriptionMessages;
		public int newFriendCnt;
		public int newFriendFeedCnt;
		public int newFriendReplyCnt;
		public int newNeighborsCnt;
		public int newSchoolFeedCnt;
		public int newSchoolReplyCnt;
		public int newDiscountCnt;
		public int questionFavoriteNewCnt;
		public List<HttpMessage> pushMessages;
	}

	public static class SearchKeys_api extends api_basic {
		public List<Keyword> keywords;

		/**
		 * addTime is read with the builder's date pattern. A date in another pattern makes
		 * fromJson throw, and get_15_1 turns that into result -1.
		 */
		public static class Keyword {
			public int id;
			public String keyword;
			public Date addTime;
		}
	}

	/**
	 * The template for the catching parsers. Each call builds a new Gson, and any exception, such
	 * as malformed JSON, a type mismatch or a date in another pattern, is printed and replaced by
	 * a fresh object with result -1 and the format-error msg. Null or empty input is not an
	 * exception: Gson returns null, and so does this method.
	 */
	public static PoiCategories get_PoiCategories(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			PoiCategories c = gson.fromJson(result, PoiCategories.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			PoiCategories c = new PoiCategories();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern, for ShopAdd.
	 */
	public static ShopAdd get_ShopAdd(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			ShopAdd c = gson.fromJson(result, ShopAdd.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			ShopAdd c = new ShopAdd();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern, for WeiXinInvit.
	 */
	public static WeiXinInvit get_WeiXinInvitt(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			WeiXinInvit c = gson.fromJson(result, WeiXinInvit.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			WeiXinInvit c = new WeiXinInvit();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern, for NextDoorFeedGet.
	 */
	public static NextDoorFeedGet get_NextDoorFeedGet(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			NextDoorFeedGet c = gson.fromJson(result, NextDoorFeedGet.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			NextDoorFeedGet c = new NextDoorFeedGet();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Has no fallback object. Any exception is swallowed without logging and null is returned, as
	 * it is for null or empty input, so callers must check for null.
	 */
	public static userinfo get_userinfo(String result) {
		userinfo api = null;
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			api = gson.fromJson(result, userinfo.class);
		} catch (Exception e) {
		}

		return api;
	}

	/**
	 * Same null-on-failure behavior as get_userinfo, for access_token.
	 */
	public static access_token get_access_token(String result) {
		access_token api = null;
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			api = gson.fromJson(result, access_token.class);
		} catch (Exception e) {
		}

		return api;
	}

	/**
	 * Sends a visit log and forgets it. It is a GET to /qinqin/VisitLogResource through RestClient
	 * with the deviceid and visit parameters, and the method returns before any reply arrives.
	 */
	public static void tongJi(Context context, String visit) {
		RequestParams params = new RequestParams();
		// The deviceid value comes from Tools.os.getUUID().
		params.put("deviceid", Tools.os.getUUID());
		params.put("visit", visit);
		RestClient.get(context, "/qinqin/VisitLogResource", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg1) {

					}

					@Override
					public void onFinish() {

					}
				});
	}

	/**
	 * Same catching pattern, for DiscountDetailGetResource. Missing keys keep that class's empty
	 * defaults.
	 */
	public static DiscountDetailGetResource get_DiscountDetailGetResource(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			DiscountDetailGetResource c = gson.fromJson(result, DiscountDetailGetResource.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			DiscountDetailGetResource c = new DiscountDetailGetResource();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern, for nearShopGet.
	 */
	public static nearShopGet get_nearShopGet(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			nearShopGet c = gson.fromJson(result, nearShopGet.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			nearShopGet c = new nearShopGet();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern, for nearSchoolGet.
	 */
	public static nearSchoolGet get_nearSchoolGet(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			nearSchoolGet c = gson.fromJson(result, nearSchoolGet.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			nearSchoolGet c = new nearSchoolGet();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern, for favListGet.
	 */
	public static favListGet get_favListGet(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			favListGet c = gson.fromJson(result, favListGet.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			favListGet c = new favListGet();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern, for favAdd.
	 */
	public static favAdd get_favAdd(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			favAdd c = gson.fromJson(result, favAdd.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			favAdd c = new favAdd();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern, for discountGet.
	 */
	public static discountGet get_discountGet(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			discountGet c = gson.fromJson(result, discountGet.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			discountGet c = new discountGet();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * The method shares its name with the class it returns; Java keeps method and type names
	 * apart.
	 */
	public static getTitle_api getTitle_api(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			getTitle_api c = gson.fromJson(result, getTitle_api.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			getTitle_api c = new getTitle_api();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern, for schoolAdd.
	 */
	public static schoolAdd get_schoolAdd(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			schoolAdd c = gson.fromJson(result, schoolAdd.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			schoolAdd c = new schoolAdd();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern, for schoolListSearch.
	 */
	public static schoolListSearch get_schoolListSearch(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			schoolListSearch c = gson.fromJson(result, schoolListSearch.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			schoolListSearch c = new schoolListSearch();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * This and the room parsers below use the catching pattern and differ only in the target
	 * class.
	 */
	public static roomsUpdate get_22_7(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			roomsUpdate c = gson.fromJson(result, roomsUpdate.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			roomsUpdate c = new roomsUpdate();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static roomMemberUpdate get_22_6(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			roomMemberUpdate c = gson.fromJson(result, roomMemberUpdate.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			roomMemberUpdate c = new roomMemberUpdate();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static roomsGetByRoomAccount get_22_5(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			roomsGetByRoomAccount c = gson.fromJson(result, roomsGetByRoomAccount.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			roomsGetByRoomAccount c = new roomsGetByRoomAccount();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static roomApplyPUblic get_25_3(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			roomApplyPUblic c = gson.fromJson(result, roomApplyPUblic.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			roomApplyPUblic c = new roomApplyPUblic();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static roomMemberDel get_22_3(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			roomMemberDel c = gson.fromJson(result, roomMemberDel.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			roomMemberDel c = new roomMemberDel();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static roomMemberAdd get_22_2(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			roomMemberAdd c = gson.fromJson(result, roomMemberAdd.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			roomMemberAdd c = new roomMemberAdd();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static roomsAdd get_22_1(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			roomsAdd c = gson.fromJson(result, roomsAdd.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			roomsAdd c = new roomsAdd();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern, for friendGetNewList.
	 */
	public static friendGetNewList get_9_4(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			friendGetNewList c = gson.fromJson(result, friendGetNewList.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			friendGetNewList c = new friendGetNewList();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern; a reply without nextPageTime keeps -1.
	 */
	public static questionFavoriteGetByUserId get_5_31(String result) {

		try {

			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			questionFavoriteGetByUserId c = gson.fromJson(result, questionFavoriteGetByUserId.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			questionFavoriteGetByUserId c = new questionFavoriteGetByUserId();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static questionFavoriteAdd get_5_30(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			questionFavoriteAdd c = gson.fromJson(result, questionFavoriteAdd.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			questionFavoriteAdd c = new questionFavoriteAdd();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static questionUpdateIsPush get_7_8(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			questionUpdateIsPush c = gson.fromJson(result, questionUpdateIsPush.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			questionUpdateIsPush c = new questionUpdateIsPush();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern, for appListGet.
	 */
	public static appListGet get_17_1(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			appListGet c = gson.fromJson(result, appListGet.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			appListGet c = new appListGet();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static questionGet get_5_17(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			questionGet c = gson.fromJson(result, questionGet.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			questionGet c = new questionGet();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static questionTagList get_5_29(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			questionTagList c = gson.fromJson(result, questionTagList.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			questionTagList c = new questionTagList();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static data_feedTaglistGet get_13_29(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			data_feedTaglistGet c = gson.fromJson(result, data_feedTaglistGet.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			data_feedTaglistGet c = new data_feedTaglistGet();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static inviteRecord get_16_1(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			inviteRecord c = gson.fromJson(result, inviteRecord.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			inviteRecord c = new inviteRecord();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static schoolGetList get_8_11(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			schoolGetList c = gson.fromJson(result, schoolGetList.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			schoolGetList c = new schoolGetList();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * movieTicketGet has no fields of its own, so only result and msg are read.
	 */
	public static movieTicketGet get_13_1(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			movieTicketGet c = gson.fromJson(result, movieTicketGet.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			movieTicketGet c = new movieTicketGet();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern, for SearchKeys_api; a Keyword date in another pattern lands in the
	 * catch.
	 */
	public static SearchKeys_api get_15_1(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			SearchKeys_api c = gson.fromJson(result, SearchKeys_api.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			SearchKeys_api c = new SearchKeys_api();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Reads only result and msg, and Gson ignores any other keys in the reply. get_5_27, get_11_8,
	 * get_11_7 and get_api_basic have the same body and the same failure fallback.
	 */
	public static api_basic get_5_4(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			api_basic c = gson.fromJson(result, api_basic.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			api_basic c = new api_basic();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static api_basic get_5_27(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			api_basic c = gson.fromJson(result, api_basic.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			api_basic c = new api_basic();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same catching pattern, for answerGetByQuestionV3.
	 */
	public static answerGetByQuestionV3 get_5_25(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			answerGetByQuestionV3 c = gson.fromJson(result, answerGetByQuestionV3.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			answerGetByQuestionV3 c = new answerGetByQuestionV3();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static api_basic get_11_8(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			api_basic c = gson.fromJson(result, api_basic.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			api_basic c = new api_basic();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static api_basic get_11_7(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			api_basic c = gson.fromJson(result, api_basic.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			api_basic c = new api_basic();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static schoolFeedSingle get_11_6(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			schoolFeedSingle c = gson.fromJson(result, schoolFeedSingle.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			schoolFeedSingle c = new schoolFeedSingle();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static schoolFeedAdd get_11_1(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			schoolFeedAdd c = gson.fromJson(result, schoolFeedAdd.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			schoolFeedAdd c = new schoolFeedAdd();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static schoolFeedReplyAdd get_11_3(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			schoolFeedReplyAdd c = gson.fromJson(result, schoolFeedReplyAdd.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			schoolFeedReplyAdd c = new schoolFeedReplyAdd();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	public static schoolFeedGet get_11_2(String result) {

		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			schoolFeedGet c = gson.fromJson(result, schoolFeedGet.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			schoolFeedGet c = new schoolFeedGet();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Non-static, so Gson builds it without a constructor and msg stays null unless sent.
	 */
	public class skillCommentAdd extends api_basic {
	}

	/**
	 * Parsers from here on are mostly without try/catch. Malformed JSON makes fromJson throw
	 * JsonSyntaxException to the caller instead of returning a result -1 object, and null or empty
	 * input returns null.
	 */
	public static skillCommentAdd get_3_8(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		skillCommentAdd _api = gson.fromJson(result, skillCommentAdd.class);
		return _api;
	}

	public static class skillCommentReplyAdd extends api_basic {
		public User commentUser;
		public int canReply = -1;
	}

	/**
	 * No catch; canReply stays -1 when the reply omits it.
	 */
	public static skillCommentReplyAdd get_3_9(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		skillCommentReplyAdd _api = gson.fromJson(result,
				skillCommentReplyAdd.class);
		return _api;
	}

	public static class commentGetBySkillV2 extends api_basic {
		public List<skillComment> skillComments;
		public int canComment = -1;
		public int interestCnt = 0;
		public int visitCnt = 0;
	}

	/**
	 * No catch. canComment starts at -1, and the two counters read 0 when absent.
	 */
	public static commentGetBySkillV2 get_3_10(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		commentGetBySkillV2 _api = gson.fromJson(result,
				commentGetBySkillV2.class);
		return _api;
	}

	public class skillGetByComment extends api_basic {
		public List<Skill> skills;
	}

	/**
	 * No catch; skillGetByComment is non-static, so it is built without a constructor.
	 */
	public static skillGetByComment get_3_11(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		skillGetByComment _api = gson.fromJson(result, skillGetByComment.class);
		return _api;
	}

	public class questionDel extends api_basic {

	}

	/**
	 * No catch; questionDel holds only result and msg.
	 */
	public static questionDel get_5_2(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		questionDel _api = gson.fromJson(result, questionDel.class);
		return _api;
	}

	public static class photoAdd extends api_basic {
		public String photoId;
		public String photoURL;
	}

	/**
	 * No catch. photoId is a String, so a numeric id in the JSON is read as text.
	 */
	public static photoAdd get_2_3(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		photoAdd _api = gson.fromJson(result, photoAdd.class);
		return _api;
	}

	public static class questionUpdate extends api_basic {

	}

	/**
	 * No catch; only result and msg are read.
	 */
	public static questionUpdate get_5_18(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		questionUpdate _api = gson.fromJson(result, questionUpdate.class);
		return _api;
	}

	public static class questionVisitorAdd extends api_basic {

	}

	/**
	 * No catch; only result and msg are read.
	 */
	public static questionVisitorAdd get_5_20(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		questionVisitorAdd _api = gson.fromJson(result, questionVisitorAdd.class);
		return _api;
	}

	public static class skillVisitorAdd extends api_basic {

	}

	/**
	 * No catch; only result and msg are read.
	 */
	public static skillVisitorAdd get_3_6(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		skillVisitorAdd _api = gson.fromJson(result, skillVisitorAdd.class);
		return _api;
	}

	/**
	 * Catches like the template but assigns a local first. An empty reply leaves that local null
	 * without an exception, and null is returned.
	 */
	public static data_getNeighbors getgetNeighbors(String result) {

		data_getNeighbors api = null;
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			api = gson.fromJson(result, data_getNeighbors.class);

		} catch (Exception e) {
			e.printStackTrace();
			api = new data_getNeighbors();
			api.result = -1;
			api.msg = "数据格式异常";

		}

		return api;
	}

	public static class data_getNeighbors extends api_basic {
		public List<User> users;
		public long sortTime;
	}

	/**
	 * Same shape as getgetNeighbors, for data_getRooms.
	 */
	public static data_getRooms getRoomsbySchool(String result) {

		data_getRooms api = null;
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			api = gson.fromJson(result, data_getRooms.class);

		} catch (Exception e) {
			e.printStackTrace();
			api = new data_getRooms();
			api.result = -1;
			api.msg = "数据格式异常";

		}

		return api;
	}

	public static class data_getRooms extends api_basic {
		public List<GroupChatApi.Room> rooms;
		public long sortTime;

	}

	/**
	 * Same shape as getgetNeighbors. commendSex stays -1 when the reply omits it.
	 */
	public static commendNearUser get_8_3(String result) {

		commendNearUser api = null;
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			api = gson.fromJson(result, commendNearUser.class);

		} catch (Exception e) {
			e.printStackTrace();
			api = new commendNearUser();
			api.result = -1;
			api.msg = "数据格式异常";

		}

		return api;
	}

	public static class commendNearUser extends api_basic {
		public List<User> users;
		public int commendSex = -1;
	}

	/**
	 * No catch, so a malformed system-config reply throws to the caller.
	 */
	public static SystemConfig get_10_1(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		SystemConfig _api = gson.fromJson(result, SystemConfig.class);
		return _api;
	}

	public static class AnswerGrade extends api_basic {
		public List<Grade> answerGradeUsers;
	}

	/**
	 * No catch, for AnswerGrade.
	 */
	public static AnswerGrade get_5_16(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		AnswerGrade _api = gson.fromJson(result, AnswerGrade.class);
		return _api;
	}

	public class skillVisitorGetList extends api_basic {
		public List<SkillVisitor> skillVisitors;
		public String tips;
	}

	/**
	 * No catch; skillVisitorGetList is non-static, so it is built without a constructor.
	 */
	public static skillVisitorGetList get_3_7(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		skillVisitorGetList _api = gson.fromJson(result,
				skillVisitorGetList.class);
		return _api;
	}

	public static class questionVisitorGetList extends api_basic {
		public List<User> users;
		public long sortTime = -1;
		public List<Btn> buttons;
		public String tips;
	}

	/**
	 * No catch; sortTime stays -1 when absent.
	 */
	public static questionVisitorGetList get_5_15(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		questionVisitorGetList _api = gson.fromJson(result,
				questionVisitorGetList.class);
		return _api;
	}

	public static class answerReply extends api_basic {
		public User answerUser;
		public int canReply = -1;
		public int replyId = -1;
	}

	/**
	 * No catch. canReply and replyId stay -1 when absent.
	 */
	public static answerReply get_5_12(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		answerReply _api = gson.fromJson(result, answerReply.class);
		return _api;
	}

	public class questionGetHelp extends api_basic {
		public List<NewQuestion> questions;
	}

	/**
	 * No catch; questionGetHelp is non-static.
	 */
	public static questionGetHelp get_5_11(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		questionGetHelp _api = gson.fromJson(result, questionGetHelp.class);
		return _api;
	}

	public class skillGetList extends api_basic {
		public List<Skill> skills;
	}

	/**
	 * No catch; skillGetList is non-static.
	 */
	public static skillGetList get_3_5(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		skillGetList _api = gson.fromJson(result, skillGetList.class);
		return _api;
	}

	/**
	 * Parses first, then syncs the stored user. The reply's user must equal, by User.equals, the
	 * one from User.getCurrentUser; then User.updateCurrentUser receives both the stored object
	 * and the new one. A malformed reply throws before the sync, since there is no catch.
	 */
	public static updateUserInfo get_2_1(String result, Context context) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		updateUserInfo _api = gson.fromJson(result, updateUserInfo.class);

		User user = User.getCurrentUser(context);
		// _api is checked first because fromJson returns null for empty input. The check on user
		// covers a reply without that key.
		if (_api != null && _api.user != null && _api.user.equals(user)) {
			User.updateCurrentUser(context, user, _api.user);
		}

		return _api;
	}

	public class skillDel extends api_basic {

	}

	/**
	 * No catch; skillDel is non-static and holds only result and msg.
	 */
	public static skillDel get_3_2(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		skillDel _api = gson.fromJson(result, skillDel.class);

		return _api;
	}

	public static class skillAdd extends api_basic {
		public int skillId = -1;
	}

	/**
	 * No catch; skillId stays -1 when the reply does not send one.
	 */
	public static skillAdd get_3_1(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		skillAdd _api = gson.fromJson(result, skillAdd.class);
		return _api;
	}

	/**
	 * Catching pattern, for answerAdd; answerId stays -1 when absent.
	 */
	public static answerAdd get_5_3(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			answerAdd c = gson.fromJson(result, answerAdd.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			answerAdd c = new answerAdd();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Same target as get_5_4 but without the catch, so a malformed reply throws instead of
	 * returning result -1.
	 */
	public static api_basic get_5_5(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		api_basic _api = gson.fromJson(result, api_basic.class);
		return _api;
	}

	public class answerGetOrderByWordCnt extends api_basic {
		public List<NewAnswer> answers;
	}

	/**
	 * No catch; answerGetOrderByWordCnt is non-static.
	 */
	public static answerGetOrderByWordCnt get_5_9(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		answerGetOrderByWordCnt _api = gson.fromJson(result,
				answerGetOrderByWordCnt.class);
		return _api;
	}

	/**
	 * No catch, for answerGetByQuestionV2.
	 */
	public static answerGetByQuestionV2 get_5_8_1(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		answerGetByQuestionV2 _api = gson.fromJson(result,
				answerGetByQuestionV2.class);
		return _api;
	}

	public class questionGetList extends api_basic {
		public List<NewQuestion> questions;
	}

	/**
	 * No catch; questionGetList is non-static.
	 */
	public static questionGetList get_5_6(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		questionGetList _api = gson.fromJson(result, questionGetList.class);
		return _api;
	}

	/**
	 * Delegates unchanged, so both names give the same result and throw the same exceptions.
	 */
	public static QuestionAnswer_api get_coinRefrigerant_api(String result) {
		return get_questionanswer_api(result);
	}

	/**
	 * Uses a default Gson without the date pattern. QuestionAnswer_api holds only result and msg,
	 * so no dates are read. There is no catch.
	 */
	public static QuestionAnswer_api get_questionanswer_api(String result) {
		Gson gson = new Gson();

		QuestionAnswer_api _api = gson
				.fromJson(result, QuestionAnswer_api.class);

		return _api;
	}

	public static api_basic get_api_basic(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			api_basic c = gson.fromJson(result, api_basic.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			api_basic c = new api_basic();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * No catch, so a malformed registration reply throws to the caller.
	 */
	public static Register_api get_register_api(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		Register_api _register_api = gson
				.fromJson(result, Register_api.class);

		return _register_api;
	}

	/**
	 * The user sync sits inside the try with the parse. For empty input api is null, api.user
	 * throws NullPointerException, and the catch returns result -1. An exception from
	 * getCurrentUser or updateCurrentUser also throws away the parsed reply in favor of the
	 * fallback.
	 */
	public static userGet userGet_api(Context context, String result) {
		userGet api = null;
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			api = gson.fromJson(result, userGet.class);

			// The sync runs only when the reply names a user equal to the current one; other
			// users' profiles leave the stored user alone.
			if (api.user != null) {
				User user = User.getCurrentUser(context);
				if (api.user.equals(user)) {
					User.updateCurrentUser(context, user, api.user);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			api = new userGet();
			api.result = -1;
			api.msg = "数据格式异常";

		}

		return api;
	}

	/**
	 * Catching pattern, for Commend_api.
	 */
	public static Commend_api get_commend_api(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			Commend_api c = gson.fromJson(result, Commend_api.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			Commend_api c = new Commend_api();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * No catch, for Friends_api. Its package-private paging fields are filled as well.
	 */
	public static Friends_api get_friends_api(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		Friends_api api = gson.fromJson(result, Friends_api.class);
		return api;
	}

	/**
	 * Catching pattern; a failed login parse returns result -1 with an empty access_token.
	 */
	public static Login_api get_login_api(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			Login_api c = gson.fromJson(result, Login_api.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			Login_api c = new Login_api();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * No catch, for MyFriends_api.
	 */
	public static MyFriends_api get_my_friends_api(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		MyFriends_api api = gson.fromJson(result, MyFriends_api.class);
		return api;
	}

	/**
	 * No catch, for NewFriends_api.
	 */
	public static NewFriends_api get_new_friends_api(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		NewFriends_api api = gson.fromJson(result, NewFriends_api.class);
		return api;
	}

	/**
	 * No catch, for Reply_api.
	 */
	public static Reply_api get_reply_api(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		Reply_api api = gson.fromJson(result, Reply_api.class);
		return api;
	}

	/**
	 * No catch, for Question_api.
	 */
	public static Question_api get_question_api(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		Question_api api = gson.fromJson(result, Question_api.class);
		return api;
	}

	/**
	 * No catch, for QuestionReply_api.
	 */
	public static QuestionReply_api get_questionreply_api(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		QuestionReply_api api = gson.fromJson(result, QuestionReply_api.class);
		return api;
	}

	/**
	 * Catching pattern; on failure every counter is 0 and both lists are null.
	 */
	public static Message_api get_message_api(String result) {
		try {
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			Message_api c = gson.fromJson(result, Message_api.class);

			return c;
		} catch (Exception e) {
			e.printStackTrace();
			Message_api c = new Message_api();
			c.result = -1;
			c.msg = "数据格式异常";
			return c;
		}
	}

	/**
	 * Filled by get_2_5. The nested setting ints read 0 when missing, and userSettingModel stays
	 * null when the key is absent.
	 */
	public static class UserSetting extends api_basic {
		public Setting userSettingModel;

		public static class Setting {
			public int indexSkillFilter;
			public int indexQuestionFilter;
			public int nearQuestionSchool;
			public int nearQuestionFriend;
			public int nearQuestionPushCnt;
		}
	}

	/**
	 * No catch, so a malformed settings reply throws to the caller.
	 */
	public static UserSetting get_2_5(String result) {
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		UserSetting _api = gson.fromJson(result, UserSetting.class);
		return _api;
	}

}
