/*
 * Holds one user's profile as a serializable bean and provides static helpers that keep it in two
 * stores: the SQLite "user" table reached through UserDB, and a Gson JSON copy of the logged-in
 * user in shared preferences. The static currentUser field caches that logged-in user;
 * getCurrentUser(Context) refills it from the JSON, and updateCurrentUser(Context) refills it
 * through a lookup by the stored "user_name" preference. Writes use insert-or-replace, and the
 * update paths then give the last-message entry for the user's XMPP account the new nickname and
 * head picture. Lookups by user name or XMPP account check the current user first and fall back to
 * the table. Most database helpers open and close their own connection, while the variants that
 * take an SQLiteDatabase leave it open for the caller.
 */
package cn.melraro.nb.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.datav2.LastMessage;
import cn.melraro.nb.datav2.Msg;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gson maps JSON keys to these field names directly, so renaming a field changes the key it reads
 * and writes and makes earlier saved JSON lose that value.
 */
public class User implements Serializable {
	String account;
	String address;
	public int answerGrade1;
	public int answerGrade2;
	public int answerGrade3;
	int auth;
	String authPhoto;
	private String bgImage;
	String birthDay;
	public String careeName;
	/**
	 * Starts as an empty string rather than null; because the class has a no-argument constructor,
	 * Gson keeps this default when the JSON omits the key, but an explicit JSON null replaces it.
	 */
	private String cityId = "";
	private String cityName = "";
	private int coin;
	private String dorm;
	public String dutyName;
	String entranceYear;

	int fromPlaceId;
	String headPic;
	// 家乡
	private String home_area = "";
	private String home_city = "";
	private String home_country = "";
	private String home_province = "";

	private String homeLand = "";

	String idCard;

	int isPrivacy;
	int job;
	Date lastLoginTime;
	float lat;
	private String levelName;
	float lng;
	/**
	 * Public and read directly by toString; getMySchool may return a School built from the flat
	 * fields instead when this is null.
	 */
	public School mySchool;
	String nickName;
	String numberAccount;
	String orgHeadPic;
	String phone;
	public static final int STUDENT = 0;// 学生
	public static final int MIDDLE = 1;// 中青年

	List<Photo> photos;
	String post;
    NewQuestion question;
    List<NewQuestion> questions;
	Date registerTime;
	String resume;
	String school;
	private int schoolId;
	private int score;
	int sex;// 1 标识男; 0标识女
	public static final int MALE = 1;
	public static final int FEMALE = 0;
	List<Skill> skills;
	String specialty;
	Date updateTime;
	String userName;

	int userType = 0;
	Date visitorUpdateTime;

	int wantToKnow;

	private String weixin_openid = "";
	private String weixin_privilege = "";
	private String weixin_unionid = "";
	private String work;
    String xmppAccount;

	String xmppPwd;

	/**
	 * Preference key under which the current user's JSON is stored and read; changing it leaves
	 * any JSON saved under the old key unreachable.
	 */
	private static final String key = "current_user_061";
	/**
	 * Fixed so that instances serialized before a change to the field list can still be read back;
	 * changing it makes older serialized data fail to load.
	 */
	private static final long serialVersionUID = 4060517898402397467L;

	public static class Auth {
		public static int __1 = -1;
		public static int _0 = 0;
		public static int _1 = 1;
		public static int _9 = 9;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// getClass rather than instanceof means a subclass instance never equals a plain User,
		// even with the same userName.
		if (getClass() != obj.getClass()) {
			return false;
		}
		User other = (User) obj;
		if (userName == null) {
            return other.userName == null;
		} else {
            return userName.equals(other.userName);
		}

	}

	public String getAccount() {
		return account;
	}

	public String getAddress() {
		return address;
	}

	public int getAuth() {
		return auth;
	}

	public String getAuthPhoto() {
		return authPhoto;
	}

	public String getBgImage() {
		return bgImage;
	}

	public String getBirthDay() {
		return birthDay;
	}

	public String getCareeName() {
		return careeName;
	}

	public String getCityId() {
		return cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public int getCoin() {
		return coin;
	}

	public String getDorm() {
		return dorm;
	}

	public String getDutyName() {
		return dutyName;
	}

	public String getEntranceYear() {
		return entranceYear;
	}

	public int getFromPlaceId() {
		return fromPlaceId;
	}

	public String getHeadPic() {
		return headPic;
	}

	public String getHome_area() {
		return this.home_area;
	}

	public String getHome_city() {
		return this.home_city;
	}

	public String getHome_country() {
		return this.home_country;
	}

	public String getHome_province() {
		return this.home_province;
	}

	public String getHomeLand() {
		return homeLand;
	}

	public String getIdCard() {
		return idCard;
	}

	public int getIsPrivacy() {
		return isPrivacy;
	}

	public int getJob() {
		return job;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public float getLat() {
		return lat;
	}

	public String getLevelName() {
		return levelName;
	}

	public float getLng() {
		return lng;
	}

	public School getMySchool() {
		// Example: with mySchool null and schoolId 12, each call returns a new School with id 12,
		// the school string as its name and cityName; with schoolId 0 or below it returns the null
		// mySchool.
		if (null == mySchool && schoolId > 0) {
			// build a school from the flat fields without caching it
			School school = new School();
			school.setId(schoolId);
			school.setName(getSchool());
			school.setCityName(getCityName());
			return school;
		}

		return mySchool;
	}

	public String getNickName() {
		return nickName;
	}

	public String getNumberAccount() {
		return numberAccount;
	}

	public String getOrgHeadPic() {
		return orgHeadPic;
	}

	public String getPhone() {
		return phone;
	}

	public List<Photo> getPhotos() {
		return photos;
	}

	public String getPost() {
		return post;
	}

    public NewQuestion getQuestion() {
        return question;
    }

    public List<NewQuestion> getQuestions() {
        return questions;
    }
            
	public Date getRegisterTime() {
		return registerTime;
	}

	public String getResume() {
		return resume;
	}

	public String getSchool() {
		return school;
	}

	public int getScore() {
		return score;
	}

	public int getSex() {
		return sex;
	}

	public List<Skill> getSkills() {
		return skills;
	}

	public String getSpecialty() {
		return specialty;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public String getUserName() {
		return userName;
	}

	public int getUserType() {
		return userType;
	}

	public Date getVisitorUpdateTime() {
		return visitorUpdateTime;
	}

	public int getWantToKnow() {
		return wantToKnow;
	}

	public String getWeixin_openid() {
		return this.weixin_openid;
	}

	public String getWeixin_privilege() {
		return this.weixin_privilege;
	}

	public String getWeixin_unionid() {
		return this.weixin_unionid;
	}

	public String getWork() {
		return work;
	}

	public String getXmppAccount() {
		return xmppAccount;
	}

	public String getXmppPwd() {
		return xmppPwd;
	}

	@Override
	public int hashCode() {
		// Only userName feeds the hash, matching equals; a null name gives 31 * 1 + 0 = 31.
		int result = 1;
		result = 31 * result + ((userName == null) ? 0 : userName.hashCode());
		return result;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAuth(int auth) {
		this.auth = auth;
	}

	public void setAuthPhoto(String authPhoto) {
		this.authPhoto = authPhoto;
	}

	public void setBgImage(String bgImage) {
		this.bgImage = bgImage;
	}

	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;
	}

	public void setCareeName(String careeName) {
		this.careeName = careeName;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setCoin(int coin) {
		this.coin = coin;
	}

	public void setDorm(String dorm) {
		this.dorm = dorm;
	}

	public void setDutyName(String dutyName) {
		this.dutyName = dutyName;
	}

	public void setEntranceYear(String entranceYear) {
		this.entranceYear = entranceYear;
	}

	public void setFromPlaceId(int fromPlaceId) {
		this.fromPlaceId = fromPlaceId;
	}

	public void setHeadPic(String headPic) {
		this.headPic = headPic;
	}

	public void setHome_area(String home_area) {
		this.home_area = home_area;
	}

	public void setHome_city(String home_city) {
		this.home_city = home_city;
	}

	public void setHome_country(String home_country) {
		this.home_country = home_country;
	}

	public void setHome_province(String home_province) {
		this.home_province = home_province;
	}

	public void setHomeLand(String homeLand) {
		this.homeLand = homeLand;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	public void setIsPrivacy(int isPrivacy) {
		this.isPrivacy = isPrivacy;
	}

	public void setJob(int job) {
		this.job = job;
	}

	/**
	 * Writes the lat field; there is no setLat, so this name pairs with getLat.
	 */
	public void setLa(float la) {
		this.lat = la;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public void setLng(float lng) {
		this.lng = lng;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setNumberAccount(String numberAccount) {
		this.numberAccount = numberAccount;
	}

	public void setOrgHeadPic(String orgHeadPic) {
		this.orgHeadPic = orgHeadPic;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPost(String post) {
		this.post = post;
	}

    public void setQuestion(NewQuestion question) {
        this.question = question;
    }

    public void setQuestions(List<NewQuestion> questions) {
        this.questions = questions;
    }

    public void setRegisterTime(Date registerTime) {
		this.registerTime = registerTime;
	}

	public void setResume(String resume) {
		this.resume = resume;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setSkills(List<Skill> skills) {
		this.skills = skills;
	}

	public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public void setWantToKnow(int wantToKnow) {
		this.wantToKnow = wantToKnow;
	}

	public void setWeixin_openid(String weixin_openid) {
		this.weixin_openid = weixin_openid;
	}

	public void setWeixin_privilege(String weixin_privilege) {
		this.weixin_privilege = weixin_privilege;
	}

	public void setWeixin_unionid(String weixin_unionid) {
		this.weixin_unionid = weixin_unionid;
	}

	public void setWork(String work) {
		this.work = work;
	}

	public void setXmppAccount(String xmppAccount) {
		this.xmppAccount = xmppAccount;
	}

	public void setXmppPwd(String xmppPwd) {
		this.xmppPwd = xmppPwd;
	}

	@Override
	public String toString() {
		// Prints the mySchool field itself, so a School derived by getMySchool never appears here,
		// and nested lists print through their own toString.
		return "User [account=" + account + ", address=" + address
				+ ", answerGrade1=" + answerGrade1 + ", answerGrade2="
				+ answerGrade2 + ", answerGrade3=" + answerGrade3 + ", auth="
				+ auth + ", authPhoto=" + authPhoto + ", bgImage=" + bgImage
				+ ", birthDay=" + birthDay + ", careeName=" + careeName
				+ ", cityId=" + cityId + ", cityName=" + cityName + ", coin="
				+ coin + ", dorm=" + dorm + ", dutyName=" + dutyName
				+ ", entranceYear=" + entranceYear + ", fromPlaceId="
				+ fromPlaceId + ", headPic=" + headPic + ", home_area="
				+ home_area + ", home_city=" + home_city + ", home_country="
				+ home_country + ", home_province=" + home_province
				+ ", homeLand=" + homeLand + ", idCard=" + idCard
				+ ", isPrivacy=" + isPrivacy + ", job=" + job
				+ ", lastLoginTime=" + lastLoginTime + ", lat=" + lat
				+ ", levelName=" + levelName + ", lng=" + lng + ", mySchool="
				+ mySchool + ", nickName=" + nickName + ", numberAccount="
				+ numberAccount + ", orgHeadPic=" + orgHeadPic + ", phone="
				+ phone + ", photos=" + photos + ", post=" + post
				+ ", question=" + question + ", questions=" + questions
				+ ", registerTime=" + registerTime + ", resume=" + resume
				+ ", school=" + school + ", schoolId=" + schoolId + ", score="
				+ score + ", sex=" + sex + ", skills=" + skills
				+ ", specialty=" + specialty + ", updateTime=" + updateTime
				+ ", userName=" + userName + ", userType=" + userType
				+ ", visitorUpdateTime=" + visitorUpdateTime + ", wantToKnow="
				+ wantToKnow + ", weixin_openid=" + weixin_openid
				+ ", weixin_privilege=" + weixin_privilege
				+ ", weixin_unionid=" + weixin_unionid + ", work=" + work
				+ ", xmppAccount=" + xmppAccount + ", xmppPwd=" + xmppPwd
				+ "]";
	}

    public static void addUser(Context context, User user) {
        // Opens its own writable connection from a new UserDB and closes it after the insert;
        // unlike updateUser it refreshes neither the cached current user nor the last-message
        // entry.
        UserDB db = new UserDB(context);
        SQLiteDatabase sDb = db.getWritableDatabase();
        ContentValues c = new ContentValues();
        db.userToContentValues(user, c);
        // CONFLICT_REPLACE deletes any row that clashes with this one on a unique constraint and
        // inserts the new values; loc is the new row id, or -1 when the insert fails.
        long loc = sDb.insertWithOnConflict("user", null, c, SQLiteDatabase.CONFLICT_REPLACE);
        Trace.sysout("addUser: " + loc);
        if (sDb != null) {
            sDb.close();
        }
    }

	/**
	 * Mutates and returns newUser, copying the XMPP account and password from oldUser even when
	 * those are null; a null oldUser leaves newUser unchanged.
	 */
	public static User combine(User oldUser, User newUser) {
		if (oldUser != null) {
			newUser.setXmppAccount(oldUser.getXmppAccount());
			newUser.setXmppPwd(oldUser.getXmppPwd());
		}
		return newUser;
	}

	/**
	 * Clears the in-memory current user and empties both the user and friend tables; the JSON copy
	 * in preferences is left in place, so getCurrentUser(Context) can load it again.
	 */
	public static void deleteUserInfo(Context context) {
		UserDB db = new UserDB(context);
		SQLiteDatabase sDb = db.getWritableDatabase();

		try {
			currentUser = null;
			String sql = "delete from user";
			sDb.execSQL(sql);
			sql = "delete from friend";
			sDb.execSQL(sql);
		} catch (Exception e) {
		}
		// Runs whether or not a delete threw, since any exception above is caught and ignored.
		sDb.close();
	}

	public static User getCurrentUser() {
		// Returns only the cached value and reads neither preferences nor the database; it stays
		// null until getCurrentUser(Context) or updateCurrentUser(Context) fills it.
		return currentUser != null ? currentUser : null;
	}

	/**
	 * 获取当前的登录用户
	 */
	static User currentUser = null;

	/**
	 * Each call rereads and reparses the preference JSON and replaces the cache with the result;
	 * when the preference is missing or empty, the earlier cached value, possibly null, is
	 * returned unchanged.
	 */
	public static User getCurrentUser(Context context) {
		String json = Config.getSharedPreferences(context, null).getString(key,
				"");
		if (!TextUtils.isEmpty(json)) {
			// The date pattern must match the one used when writing in updateCurrentUser(Context,
			// User, User), or the Date fields will not round-trip.
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
			User user = gson.fromJson(json, User.class);
			currentUser = user;
		}
		return currentUser;
	}

	/**
	 * Returns every stored row except the one whose userName equals the user_name preference; with
	 * no preference the comparison is against an empty string, so no row is left out by name.
	 */
	public static List<User> getFriendsUsers(Context context) {
		UserDB db = new UserDB(context);
		String userName = Config.getSharedPreferences(context, null).getString(
				"user_name", "");
		String sql = "select * from user";
		SQLiteDatabase sDb = db.getReadableDatabase();
		Cursor c = sDb.rawQuery(sql, null);
		ArrayList<User> users = new ArrayList<User>();
		while (c.moveToNext()) {
			User user = db.parseUser(c);
			if (!user.getUserName().equals(userName)) {
				users.add(user);
			}
		}
		if (c != null) {
			c.close();
		}
		if (sDb != null) {
			sDb.close();
		}
		return users;
	}

	/**
	 * Null or empty names give null. The current user from preferences is checked first, so its
	 * JSON copy wins over a table row with the same name; otherwise the first matching row is
	 * parsed, or null comes back when none matches.
	 */
	public static User getUserByName(Context context, String userName) {
		User u = null;
		if (userName == null || userName.equals("")) {
			return null;
		} else {

			u = isMeByUserName(context, userName);
			if (u == null) {
				UserDB db = new UserDB(context);
				String sql = "select * from user where userName= ?";

				SQLiteDatabase sDb = db.getReadableDatabase();
				Cursor c = sDb.rawQuery(sql, new String[] { userName });
				User user = null;
				if (c.getCount() > 0) {
					c.moveToFirst();
					user = db.parseUser(c);
				}
				if (c != null) {
					c.close();
				}
				if (sDb != null) {
					sDb.close();
				}
				u = user;
			}
		}
		return u;
	}

	/**
	 * Null or empty accounts give null. The current user is matched through
	 * isMeByXmppCount; otherwise the first row with an equal xmppAccount is returned.
	 */
	public static User getUserByXmppAccount(Context context, String xmppCount) {
		User u = null;
		if (xmppCount == null || xmppCount.equals("")) {
			return null;
		} else {
			// The current-user check uses the loose @ and / matching of sameXmppAccount, while the
			// table query below needs an exact match; for example "alice" finds a current user
			// stored as "alice@host" but not a row stored that way.
			u = isMeByXmppCount(context, xmppCount);
			if (u == null) {
				UserDB db = new UserDB(context);
				String sql = "select * from user where xmppAccount= ?";

				SQLiteDatabase sDb = db.getReadableDatabase();
				Cursor c = sDb.rawQuery(sql, new String[] { xmppCount });
				User user = null;
				if (c.getCount() > 0) {
					c.moveToFirst();
					user = db.parseUser(c);
				}
				if (c != null) {
					c.close();
				}
				if (sDb != null) {
					sDb.close();
				}
				u = user;
			}
		}
		return u;
	}

	/**
	 * Returns null for a null or empty list, otherwise a map in cursor order keyed by userName,
	 * from which names with no row are simply absent.
	 */
	public static Map<String, User> getUsersInNames(Context context,
			List<String> userNames) {
		if (userNames == null || userNames.size() == 0) {
			return null;
		}

		Map<String, User> mMaps = new LinkedHashMap<String, User>();

		UserDB db = new UserDB(context);
		String sql = "select * from user";

		StringBuilder sb = new StringBuilder();
		String[] args = new String[userNames.size()];

		// Builds one placeholder per name, so three names give "(?,?,?)" and the query "select *
		// from user where userName in(?,?,?)", with the names bound as arguments.
		sb.append("(");
		for (int i = 0; i < userNames.size(); i++) {
			String userName = userNames.get(i);
			if (i != 0) {
				sb.append(",");
			}
			sb.append("?");
			// String.valueOf turns a null list entry into the text "null", which only matches a
			// row with that literal name.
			args[i] = String.valueOf(userName);
		}
		sb.append(")");

		sql += " where userName in" + sb.toString();

		Trace.sysout("sql:" + sql);

		SQLiteDatabase sDb = db.getReadableDatabase();
		Cursor c = sDb.rawQuery(sql, args);
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				User user = db.parseUser(c);
				// put replaces an earlier entry with the same userName, so duplicate rows collapse
				// and the later row wins.
				mMaps.put(user.getUserName(), user);
				c.moveToNext();
			}
		}
		if (c != null) {
			c.close();
		}
		if (sDb != null) {
			sDb.close();
		}

		return mMaps;
	}

    /**
     * Runs the same lookup on the caller's open database and closes only the cursor, so the caller
     * keeps ownership of sDb and must close it.
     */
    public static Map<String, User> getUsersInNames(SQLiteDatabase sDb, Context context, List<String> userNames) {
        if (userNames == null || userNames.size() == 0) {
            return null;
        }

        Map<String, User> mMaps = new LinkedHashMap<String, User>();

        UserDB db = new UserDB(context);
        String sql = "select * from user";

        StringBuilder sb = new StringBuilder();
        String[] args = new String[userNames.size()];

        sb.append("(");
        for (int i = 0; i < userNames.size(); i++) {
            String userName = userNames.get(i);
            if (i != 0) {
                sb.append(",");
            }
            sb.append("?");
            args[i] = String.valueOf(userName);
        }
        sb.append(")");

        sql += " where userName in" + sb.toString();

        Trace.sysout("sql:" + sql);

        Cursor c = sDb.rawQuery(sql, args);
        if (c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                User user = db.parseUser(c);
                mMaps.put(user.getUserName(), user);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }

        return mMaps;
    }

    /**
     * True when at least one row has the user's userName; a null user gives false, and a null
     * userName is queried as the text "null".
     */
    public static boolean isExsit(Context context, User user) {
		boolean exsit = false;
		if (user == null) {
			exsit = false;
		} else {
			UserDB db = new UserDB(context);
			String sql = "select * from user where userName= ?";

			SQLiteDatabase sDb = db.getReadableDatabase();
			Cursor c = sDb.rawQuery(sql,
					new String[] { String.valueOf(user.getUserName()) });
			if (c.getCount() > 0) {
				exsit = true;
			}
			if (c != null) {
				c.close();
			}
			if (sDb != null) {
				sDb.close();
			}
		}
		return exsit;
	}

	/**
	 * Checks for any row whose xmppAccount equals the argument exactly, without the current-user
	 * shortcut; a null argument is queried as "null".
	 */
	public static boolean isExsitByXmppAccount(Context context,
			String xmppAccount) {
		boolean exsit = false;
		UserDB db = new UserDB(context);
		String sql = "select * from user where xmppAccount= ?";

		SQLiteDatabase sDb = db.getReadableDatabase();
		Cursor c = sDb.rawQuery(sql,
				new String[] { String.valueOf(xmppAccount) });
		if (c.getCount() > 0) {
			exsit = true;
		}
		if (c != null) {
			c.close();
		}
		if (sDb != null) {
			sDb.close();
		}

		return exsit;
	}

	/**
	 * Reloads the current user from preferences through getCurrentUser(Context), which also
	 * refreshes the cache, and returns it only when its userName equals the argument.
	 */
	public static User isMeByUserName(Context context, String userName) {
		User user = getCurrentUser(context);
		if (user != null && user.getUserName().equals(userName)) {
			return user;
		}
		return null;
	}

	/**
	 * Matches when the accounts are equal or one is the other followed by "@" or "/". For example "alice" matches
	 * "alice@host/res" in both directions.
	 */
	public static User isMeByXmppCount(Context context, String xmppCount) {
		// Also reloads the cache from preferences; a current user with no XMPP account never
		// matches.
		User user = getCurrentUser(context);

		if (user != null && user.getXmppAccount() != null
				&& sameXmppAccount(user.getXmppAccount(), xmppCount)) {
			return user;
		}
		return null;
	}

	/**
	 * Either side may carry the suffix, so "alice/phone" and "alice" match, but "alice2" does not
	 * match "alice" because the next character must be @ or /.
	 */
	private static boolean sameXmppAccount(String a, String b) {
		return a.equals(b) || a.startsWith(b + "@") || a.startsWith(b + "/")
				|| b.startsWith(a + "@") || b.startsWith(a + "/");
	}

	/**
	 * Resolves the user_name preference through getUserByName, so the cache takes the preference
	 * JSON copy when its name matches and otherwise the table row; an empty preference sets the
	 * cache to null.
	 */
	public static void updateCurrentUser(Context context) {
		String userName = Config.getSharedPreferences(context, null).getString(
				"user_name", "");

		currentUser = getUserByName(context, userName);
	}

	/**
	 * Saves the merged user as JSON with a synchronous commit and returns whether the write
	 * succeeded; the cache is not updated until getCurrentUser(Context) is next called.
	 */
	public static boolean updateCurrentUser(Context context, User oldUser,
			User newUser) {
		User user = User.combine(oldUser, newUser);
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
				.create();
		String json = gson.toJson(user);
		return Config.getEditor(context, null).putString(key, json).commit();
	}

	/**
	 * Writes the user with insert-or-replace, refreshes the cached current user, then updates the
	 * matching last-message entry; with a null sqlitedb it opens and closes its own connection,
	 * otherwise it writes to the caller's connection and leaves it open.
	 */
	public static void updateUser(Context context, SQLiteDatabase sqlitedb,
			User user) {
		UserDB db = new UserDB(context);
        SQLiteDatabase sDb = null;
        if(null == sqlitedb) {
            sDb = db.getWritableDatabase();
            ContentValues c = new ContentValues();
            db.userToContentValues(user, c);
            sDb.insertWithOnConflict("user", null, c, SQLiteDatabase.CONFLICT_REPLACE);
            // Comes after the insert so that a reload falling back to the table reads the row just
            // written.
            updateCurrentUser(context);
            if (sDb != null) {
                sDb.close();
            }
		    whenUpdateUserThenNeedUpadateLastMessage(context, user);

        } else {
            sDb = sqlitedb;
            ContentValues c = new ContentValues();
            db.userToContentValues(user, c);
            sDb.insertWithOnConflict("user", null, c, SQLiteDatabase.CONFLICT_REPLACE);
            updateCurrentUser(context);
            whenUpdateUserThenNeedUpadateLastMessage(context, user);

        }

	}

	/**
	 * Looks up the last-message entry for the user's XMPP account and, when one exists, copies the
	 * nickname into its title and the head picture into its image before saving it; with no entry
	 * nothing changes.
	 */
	private static void whenUpdateUserThenNeedUpadateLastMessage(
			Context context, User user) {
		LastMessage lastMessage = Msg.getLastMessageByAccount(context,
				user.getXmppAccount(), -1);
		if (lastMessage != null) {
			lastMessage.setTitle(user.getNickName());
			lastMessage.setImage(user.getHeadPic());
			Msg.updateLastMessage(context, null, lastMessage);
        }

    }

    /**
     * Performs the same insert-or-replace and last-message update as updateUser, but logs the
     * nickname and leaves the cached current user as it was; which existing row is replaced
     * depends on the table's unique constraints.
     */
    public static void updateUserByXmppAccount(Context context,
                                               SQLiteDatabase sqlitedb,
                                               User user) {
        UserDB db = new UserDB(context);
        SQLiteDatabase sDb = null;
        if(null == sqlitedb) {
            sDb = db.getWritableDatabase();
            ContentValues c = new ContentValues();
            db.userToContentValues(user, c);
            sDb.insertWithOnConflict("user", null, c, SQLiteDatabase.CONFLICT_REPLACE);
            Trace.sysout("updateUser: " + user.getNickName());
            if (sDb != null) {
                sDb.close();
            }
            whenUpdateUserThenNeedUpadateLastMessage(context, user);

        } else {
            sDb = sqlitedb;
            ContentValues c = new ContentValues();
            db.userToContentValues(user, c);
            sDb.insertWithOnConflict("user", null, c, SQLiteDatabase.CONFLICT_REPLACE);
            Trace.sysout("updateUser: " + user.getNickName());
            whenUpdateUserThenNeedUpadateLastMessage(context, user);

        }

    }

	/**
	 * A value above zero lets getMySchool build a School when mySchool is null.
	 */
	public int getSchoolId() {
		return schoolId;
	}
	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}

}
