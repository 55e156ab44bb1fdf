/*
 * Creates the app's local SQLite store and maps four record kinds to and from its rows. The file
 * is named "user" and uses schema version 4. Subscriber accounts go in submodel, group room
 * members in memeber, friend requests in friend and user profiles in user. Each xxxToContentValues
 * method fills a caller-supplied ContentValues using the column names from onCreate. Each parseXxx
 * method reads a Cursor by column position, so it expects rows selected with every column in table
 * order. The parsers catch any read error, print it and return the object filled so far.
 */
package cn.melraro.nb.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.melraro.nb.groupchat.GroupChatApi;

import java.util.Date;

public class UserDB extends SQLiteOpenHelper{
	
	private Context mContext;
	private String mDbDir;
	/**
	 * The same "user" string names both the database file and its user table (TABLE_USER).
	 */
	private static String mDbName = "user";
	public final static String TABLE_USER = "user";
	public final static String TABLE_MODEL = "submodel";
	/**
	 * The table name is spelled "memeber" here and in the create statements, so queries must use
	 * this exact constant.
	 */
	public final static String TABLE_MEMBER = "memeber";
	public final static String TABLE_FRIEND = "friend";
	
	public UserDB(Context context){
		// SQLiteOpenHelper compares version 4 with the version stored in the file, and runs
		// onCreate only when the file is new; a null factory gives default cursors.
		super(context, mDbName, null, 4);
		
		mContext = context;
		// Built from the package name, this points at the app's default databases folder.
		mDbDir = "/data/data/" + mContext.getPackageName() + "/databases/";
	}	

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// submodel has its own autoincrement id in column 0, while the subscriber's id is kept in
		// subId; parseSubscriber therefore starts reading at column 1.
		String sql3 = "create table submodel(id integer primary key autoincrement,subId integer,"
				+ "desc text,name text,headImage text,addTime long,updateTime long,schoolId integer,"
				+ "xmppAccount text)";
		db.execSQL(sql3);
		// The composite key (roomId, userName) allows one row per user per room, so a user can
		// appear in several rooms but the same pair cannot be inserted twice; the indexes below
		// serve lookups by room alone and by user alone.
		String sql4 = "create table memeber(memId integer,push integer,roomId integer,"
				+ "roomNickName text,userType integer,addTime long,updateTime long,userName text,"
				+ "primary key(roomId,userName))";
		db.execSQL(sql4);
		String sql4_index = "create index memeber_idx on memeber(roomId)";
		db.execSQL(sql4_index);
		String sql4_index2 = "create index memeber_idx2 on memeber(userName)";
		db.execSQL(sql4_index2);
		
		//好友
		String reCreate = "create table " + TABLE_FRIEND + "(";
		// userName is the primary key, so each friend has one row; status is indexed for filtering
		// by request state.
		reCreate += "userName text primary key,";
		reCreate += "status integer,";
		reCreate += "applicationContent text,";
		reCreate += "addTime long)";
		db.execSQL(reCreate);
		String reCreate_idx = "create index friend_idx on " + TABLE_FRIEND + "(status)";
		db.execSQL(reCreate_idx);
		
		// user
		String reCreateUser = "create table " + TABLE_USER + "(";
		// This column order fixes the positions parseUser reads: userName 0, registerTime 6,
		// lastLoginTime 23, lat 24, lng 26, updateTime 32, userType 33. A column added anywhere
		// but the end shifts those indexes.
		reCreateUser += "userName text primary key,";
		reCreateUser += "nickName text,";
		reCreateUser += "headPic text,";
		
		reCreateUser += "sex integer,";
		reCreateUser += "xmppAccount text,";
		reCreateUser += "numberAccount text,";
		reCreateUser += "registerTime long,";
		reCreateUser += "account text,";
		reCreateUser += "address text,";
		reCreateUser += "auth integer,";
		reCreateUser += "bgImage text,"; // 背景图
		reCreateUser += "birthDay text,";// 生日
		reCreateUser += "careeName text,";
		reCreateUser += "cityId text,";
		reCreateUser += "cityName text,";
		reCreateUser += "coin integer,";
		reCreateUser += "dorm text,"; // 宿舍
		reCreateUser += "entranceYear text,"; // 入学年份
		reCreateUser += "fromPlaceId integer,";
		reCreateUser += "homeLand text,";
		reCreateUser += "idCard text,"; // 身份证号
		reCreateUser += "isPrivacy integer,"; // 是否保护隐私
		reCreateUser += "job integer,";
		reCreateUser += "lastLoginTime long,";
		reCreateUser += "lat float,";
		reCreateUser += "levelName text,";
		reCreateUser += "lng float,";
		reCreateUser += "phone text,";
		reCreateUser += "resume text,";
		reCreateUser += "school text,";
		reCreateUser += "score integer,"; // 积分
		reCreateUser += "work text,";
		reCreateUser += "updateTime long,";
		reCreateUser += "userType integer";
		reCreateUser += ")";
		db.execSQL(reCreateUser);	
		String reCreateUser_idx = "create index user_idx on " + TABLE_USER + "(userName)";
		db.execSQL(reCreateUser_idx);	
	}
	
	
	/**
	 * addTime and updateTime must be non-null or getTime() throws NullPointerException. userName
	 * comes from the nested user when one is attached, else from member.userName, so the room/user
	 * key is filled either way.
	 */
	public void memberToContentValues(GroupChatApi.Member member, ContentValues values){
		values.put("memId", member.id);
		values.put("push", member.push);
		values.put("roomId", member.roomId);
		values.put("roomNickName", member.roomNickName);
		values.put("userType", member.userType);
		values.put("updateTime",member.updateTime.getTime());
		values.put("addTime", member.addTime.getTime());
		if(member.user!=null) {
			values.put("userName", member.user.userName);
		}else {
			values.put("userName", member.userName);
		}
	}
	
	/**
	 * Reads columns 0–7 in memeber table order (memId, push, roomId, roomNickName, userType,
	 * addTime, updateTime, userName); dates are rebuilt from stored epoch milliseconds.
	 */
	public GroupChatApi.Member parseMemeber(Cursor cursor){
		GroupChatApi.Member sub = new GroupChatApi.Member();
		try {
			sub.id = cursor.getInt(0);
			sub.push = cursor.getInt(1);
			sub.roomId = cursor.getInt(2);
			sub.roomNickName = cursor.getString(3);
			sub.userType = cursor.getInt(4);
			sub.addTime = new Date(cursor.getLong(5));
			sub.updateTime = new Date(cursor.getLong(6));
			sub.userName = cursor.getString(7);
		}catch(Exception e){
			e.printStackTrace();
		}
		return sub;
	}
	
	
	
	/**
	 * The subscriber's id goes into subId, not the autoincrement id column; both dates must be
	 * non-null.
	 */
	public void subscriberToContentValues(Subscriber subscriber, ContentValues values){
		values.put("headImage", subscriber.headImage);
		values.put("addTime", subscriber.addTime.getTime());
		values.put("subId", subscriber.id);
		values.put("desc", subscriber.desc);
		values.put("name", subscriber.name);
		values.put("updateTime", subscriber.updateTime.getTime());
		values.put("schoolId", subscriber.schoolId);
		values.put("xmppAccount", subscriber.xmppAccount);
	}
	
	/**
	 * Column 0, the local autoincrement id, is skipped; sub.id is read from subId at column 1, so
	 * a round trip through subscriberToContentValues keeps the same id.
	 */
	public Subscriber parseSubscriber(Cursor cursor){
		Subscriber sub = new Subscriber();
		try {
			sub.id = cursor.getInt(1);
			sub.desc = cursor.getString(2);
			sub.name = cursor.getString(3);
			sub.headImage = cursor.getString(4);
			sub.addTime = new Date(cursor.getLong(5));
			sub.updateTime = new Date(cursor.getLong(6));
			sub.schoolId = cursor.getInt(7);
			sub.xmppAccount = cursor.getString(8);
		}catch(Exception e){
			e.printStackTrace();
		}
		return sub;
	}
	
	public void friendToContentValues(Friend friend, ContentValues values){
		
		values.put("userName", friend.getUser().getUserName());
		// A status of -1 is left out, so when these values drive an update the stored status stays
		// as it was; addTime must be non-null.
		if(friend.status != -1)
			values.put("status", friend.status);
		values.put("applicationContent", friend.applicationContent);
		values.put("addTime", friend.addTime.getTime());
	}
	
	/**
	 * Its four fields mirror the friend table's columns and types.
	 */
	static class thisisforjianrong{
		String userName;
		int status;
		String applicationContent;
		long addTime;
	}
	
	/**
	 * Reads columns 0–3 in friend table order; only the user name is restored through setUserName,
	 * not a full profile.
	 */
	public Friend parseFriend(Cursor cursor){
		Friend friend = new Friend();
		try {
			friend.setUserName(cursor.getString(0));
			friend.status = cursor.getInt(1);
			friend.applicationContent = cursor.getString(2);
			friend.addTime = new Date(cursor.getLong(3));
		}catch(Exception e){
			e.printStackTrace();
		}
		return friend;
	}
	
	
	
	
	/**
	 * Writes all 34 user columns. A null registerTime, lastLoginTime or updateTime is replaced by
	 * the current time, so those columns are never null. A user saved with no lastLoginTime reads
	 * back with the save moment as its lastLoginTime.
	 */
	public void userToContentValues(User user, ContentValues values) {
		values.put("userName", user.getUserName());
		values.put("nickName", user.getNickName());
		values.put("headPic", user.getHeadPic());
		values.put("sex", user.getSex());
		values.put("xmppAccount", user.getXmppAccount());
		values.put("numberAccount", user.getNumberAccount());
		
		Date registerTime = user.getRegisterTime();
		if(registerTime!=null)values.put("registerTime", registerTime.getTime());
		else {
			values.put("registerTime", System.currentTimeMillis());
		}
		
		values.put("account", user.getAccount());
		values.put("address", user.getAddress());
		values.put("auth", user.getAuth());
		values.put("bgImage", user.getBgImage());
		values.put("birthDay", user.getBirthDay());
		values.put("careeName", user.getCareeName());
		values.put("cityId", user.getCityId());
		values.put("cityName", user.getCityName());
		values.put("coin", user.getCoin());
		values.put("dorm", user.getDorm());
		values.put("entranceYear", user.getEntranceYear());
		
		values.put("fromPlaceId", user.getFromPlaceId());
		values.put("homeLand", user.getHomeLand());
		values.put("idCard", user.getIdCard());
		values.put("isPrivacy", user.getIsPrivacy());
		values.put("job", user.getJob());
		
		Date llt = user.getLastLoginTime();
		if(llt != null)values.put("lastLoginTime", llt.getTime());
		else values.put("lastLoginTime", System.currentTimeMillis());
		
		values.put("lat", user.getLat());
		values.put("levelName", user.getLevelName());
		values.put("lng", user.getLng());
		values.put("phone", user.getPhone());
		values.put("resume", user.getResume());
		values.put("school", user.getSchool());
		values.put("score", user.getScore());
		values.put("work", user.getWork());	
		
		Date ut = user.getUpdateTime();
		if(ut != null)values.put("updateTime", ut.getTime());
		else values.put("updateTime", System.currentTimeMillis());
		
		values.put("userType", user.getUserType());
		
	}
	/**
	 * Reads columns 0–33 by position, matching the create order; an error partway leaves the later
	 * fields at User's defaults.
	 */
	public User parseUser(Cursor cursor) {
		User user = new User();
		try {
			user.setUserName(cursor.getString(0));
			user.setNickName(cursor.getString(1));
			user.setHeadPic(cursor.getString(2));
			
			user.setSex(cursor.getInt(3));
			user.setXmppAccount(cursor.getString(4));
			user.setNumberAccount(cursor.getString(5));
			
			user.setRegisterTime(new Date(cursor.getLong(6)));
			user.setAccount(cursor.getString(7));
			user.setAddress(cursor.getString(8));
			user.setAuth(cursor.getInt(9));
			user.setBgImage(cursor.getString(10));
			user.setBirthDay(cursor.getString(11));
			user.setCareeName(cursor.getString(12));
			user.setCityId(cursor.getString(13));
			user.setCityName(cursor.getString(14));
			user.setCoin(cursor.getInt(15));
			user.setDorm(cursor.getString(16));
			user.setEntranceYear(cursor.getString(17));
			user.setFromPlaceId(cursor.getInt(18));
			user.setHomeLand(cursor.getString(19));
			user.setIdCard(cursor.getString(20));
			user.setIsPrivacy(cursor.getInt(21));
			user.setJob(cursor.getInt(22));
			
			user.setLastLoginTime(new Date(cursor.getLong(23)));
			// Column 24 is lat, stored through setLa.
			user.setLa(cursor.getFloat(24));
			user.setLevelName(cursor.getString(25));
			user.setLng(cursor.getFloat(26));
			user.setPhone(cursor.getString(27));
			user.setResume(cursor.getString(28));
			user.setSchool(cursor.getString(29));
			user.setScore(cursor.getInt(30));
			user.setWork(cursor.getString(31));		
			
			user.setUpdateTime(new Date(cursor.getLong(32)));
			user.setUserType(cursor.getInt(33));
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return user;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
