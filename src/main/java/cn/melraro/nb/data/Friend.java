/*
 * Models one friend relationship: a status code, the friend's user name and the linked User, with
 * equals and hashCode based only on that User. It supplies the contact-list index key, the first
 * pinyin letter of the user's nickname in upper case. Static helpers read and write the friend
 * table of UserDB; writers insert the row, update the user row through User on the same open
 * database and then close it, while readers attach a User looked up by each row's userName.
 */
package cn.melraro.nb.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.melraro.lib.contact.ContactItemInterface;
import cn.melraro.lib.utlis.Trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * 好友关系
 */
public class Friend implements Serializable,ContactItemInterface {
	private static final long serialVersionUID = 3847962571067033800L;

	// 0未验证;1已验证;2删除;3验证中;4别人验证我;5系统推荐;6，系统自动添加；7，已经聊过天
	public static final int STATUS_NOTVERIFIED = 0, STATUS_VERIFIED = 1,
			STATUS_DELETED = 2, STATUS_VERIFING = 3, STATUS_OTHER_VERIFIED = 4,
			STATUS_SYSTEM_COMMEND = 5, STATUS_AUTO_ADDED = 6, STATUS_CHATED = 7,
			STAUTS_NONE = -1;

	public int id;
	/**
	 * New objects start at STAUTS_NONE (-1), none of the codes listed above.
	 */
	public int status = STAUTS_NONE;
	public String applicationContent;// 验证申请内容
	public Date addTime;
	public Date updateTime;
	private int isFriend;
	private int source;// 来源
	private String userName;// 用户名
	private User user;

	@Override
	public String toString() {
		return "Friend [addTime=" + addTime + ", applicationContent="
				+ applicationContent + ", id=" + id + ", isFriend="
				+ getIsFriend() + ", source=" + getSource() + ", status="
				+ status + ", updateTime=" + updateTime + ", user=" + getUser()
				+ ", userName=" + getUserName() + ", key=" + key + "]";
	}

	public Friend() {
		super();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the User counts, matching equals, so two records for the same user are equal even
		// if status or times differ.
		result = prime * result + ((getUser() == null) ? 0 : getUser().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Friend other = (Friend) obj;
		if (getUser() == null) {
			if (other.getUser() != null)
				return false;
		} else if (!getUser().equals(other.getUser()))
			return false;
		return true;
	}

	@Override
	public String getItemForIndex() {
		// Requires user to be set; the nickname is the text shown for this entry.
		return getUser().getNickName();
	}
	 /**
	  * Cached index key where an empty string means not yet computed; it is package-visible,
	  * appears in toString and is serialized with the object.
	  */
	 String key = "";
	@Override
	public String getKeyForIndex() {
		// Computed once per object: nickname 张三 gives pinyin ZHANG, so the key is Z. A first
		// character with no pinyin, such as a Latin letter, makes pinyin4j return null; the
		// resulting exception is swallowed and the character is kept as is, so 'a' stays lower
		// case.
		if (key.equals("")) {
			HanyuPinyinOutputFormat hanYuPinOutputFormat = new HanyuPinyinOutputFormat();

			hanYuPinOutputFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
			hanYuPinOutputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			
			String nickName = getUser().getNickName();
			if(!TextUtils.isEmpty(nickName)){
				char tmp = nickName.charAt(0);
				try {
					String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(tmp, hanYuPinOutputFormat);
					if (pinyin.length > 0) {
						Trace.sysout("getKeyForIndex: " + pinyin[0]);
						tmp = pinyin[0].charAt(0);
					}
				} catch (Exception e) {
				}
				StringBuffer sbuffer = new StringBuffer();
				sbuffer.append(tmp);
				key = sbuffer.toString();
			}else{
				// This placeholder is non-empty, so it is cached like any other key and a nickname
				// set later does not change it.
				key = "该用户没有昵称";
			}


		}
		return key;

	}

	/**
	 * The lookup uses the linked User's user name, not the userName field; a null friend gives
	 * false without opening the database.
	 */
	public static boolean isExsit(Context context, Friend friend) {
		boolean exsit = false;
		if (friend == null) {
			exsit = false;
		} else {
			UserDB db = new UserDB(context);
			String tableName = "friend";
			String sql = "select * from " + tableName
					+ " where userName= ?";
			SQLiteDatabase sDb = db.getReadableDatabase();
			Cursor c = sDb.rawQuery(sql, new String[] { String.valueOf(friend.getUser().getUserName()) });
			if (c.getCount() > 0)
				exsit = true;
			if (c != null) {
				c.close();
			}
			if (sDb != null) {
				sDb.close();
			}
		}
		return exsit;
	}

	public static void addFriendByXmppAccount(Context context, Friend friend) {
		UserDB db = new UserDB(context);
		SQLiteDatabase sDb = db.getWritableDatabase();
		ContentValues c = new ContentValues();
		db.friendToContentValues(friend, c);
		// A plain insert does not replace a conflicting row; insert then returns -1, which is only
		// logged, and the user row is still updated by XMPP account.
		long row = sDb.insert("friend", null, c);
		Trace.sysout("addFriend: " + row);
		User.updateUserByXmppAccount(context, sDb, friend.getUser());
		if (sDb != null) {
			sDb.close();
		}

	}

	public static void addFriend(Context context, Friend friend) {
		UserDB db = new UserDB(context);
		SQLiteDatabase sDb = db.getWritableDatabase();
		ContentValues c = new ContentValues();
		db.friendToContentValues(friend, c);
		// CONFLICT_REPLACE overwrites any conflicting row, so calling this for an existing friend
		// acts as an update.
		long loc = sDb.insertWithOnConflict("friend", null, c, SQLiteDatabase.CONFLICT_REPLACE);
		Trace.sysout("addFriend: " + loc);
		User.updateUser(context, sDb, friend.getUser());
		if (sDb != null) {
			sDb.close();
		}

	}

	/**
	 * 按XmppAccount更新朋友
	 * 
	 * @param context
	 * @param friend
	 */
	public static void updateFriendByXmppAccount(Context context, Friend friend) {
		UserDB db = new UserDB(context);
		SQLiteDatabase sDb = db.getWritableDatabase();
		ContentValues c = new ContentValues();
		db.friendToContentValues(friend, c);
		// Same replace-insert as addFriend; only the user update differs, going by XMPP account.
		sDb.insertWithOnConflict("friend", null, c, SQLiteDatabase.CONFLICT_REPLACE);
		Trace.sysout("updateFriend: " + friend.getUser().getNickName());
		User.updateUserByXmppAccount(context, sDb, friend.getUser());
		if (sDb != null) {
			sDb.close();
		}
	}

	/**
	 * 更新朋友
	 * 
	 * @param context
	 * @param friend
	 */
	public static void updateFriend(Context context, Friend friend) {
		UserDB db = new UserDB(context);
		SQLiteDatabase sDb = db.getWritableDatabase();
		ContentValues c = new ContentValues();
		db.friendToContentValues(friend, c);
		// Identical in effect to addFriend apart from the log line, so it also creates the row
		// when none exists.
		sDb.insertWithOnConflict("friend", null, c, SQLiteDatabase.CONFLICT_REPLACE);
		User.updateUser(context, sDb, friend.getUser());
		Trace.sysout("updateFriend: " + friend.getUser().getNickName());
		if (sDb != null) {
			sDb.close();
		}
	}

	/**
	 * 获取所有朋友,包含其信息
	 * 
	 * @param context
	 * @return
	 */
	public static List<Friend> getAllFriends(Context context) {
		List<Friend> arrayList = new ArrayList<Friend>();
		try {

			UserDB db = new UserDB(context);
			String tableName = "friend";
			String
			sql = "select * from " + tableName + " where status<>" + STATUS_CHATED + " order by addTime desc";
			SQLiteDatabase sDb = db.getReadableDatabase();
			Cursor c = sDb.rawQuery(sql, null);
			while (c.moveToNext()) {
				Friend friend = db.parseFriend(c);
				User user = User
						.getUserByName(context, friend.getUserName());
				friend.setUser(user);
				arrayList.add(friend);
			}
			if (c != null) {
				c.close();
			}
			if (sDb != null) {
				sDb.close();
			}
		} catch (Exception e) {
			// On any exception the trace is printed and the friends collected so far are returned.
			e.printStackTrace();
		}
		return arrayList;
	}

	public static Friend getFriendByUsername(Context context,
			String user_name) {
		Friend friend = null;
		try {
			UserDB db = new UserDB(context);
			String tableName = "friend";
			String sql = "select * from " + tableName + " where userName= ?";
			SQLiteDatabase sDb = db.getReadableDatabase();
			Cursor c = sDb.rawQuery(sql, new String[] { String.valueOf(user_name) });

			if (c.moveToNext()) {
				friend = db.parseFriend(c);
				User user = User
						.getUserByName(context, friend.getUserName());
				friend.setUser(user);
			} else {
				Friend cFriend = new Friend();
				try {
					User user = User.getUserByName(context, user_name);
					if (user != null) {
						cFriend.setUser(user);
						cFriend.setUserName(user.getUserName());
					}
				} catch (Exception e) {
					// A failing user lookup still returns the empty Friend, after closing cursor
					// and database.
					friend = cFriend;
					c.close();
					sDb.close();
					return friend;
				}

				friend = cFriend;
			}

			if (c != null) {
				c.close();
			}
			if (sDb != null) {
				sDb.close();
			}
		} catch (Exception e) {
		}

		// Null only when the outer try fails before a Friend is assigned.
		return friend;
	}

	@Deprecated
	public static List<Friend> getMyFriends(Context context) {
		List<Friend> arrayList = new ArrayList<Friend>();
		try {

			UserDB db = new UserDB(context);
			String tableName = "friend";
			String
			sql = "select * from " + tableName + " where status=" + Friend.STATUS_VERIFIED + " or status=" + Friend.STATUS_OTHER_VERIFIED + " or status=" + Friend.STATUS_AUTO_ADDED;
			SQLiteDatabase sDb = db.getReadableDatabase();
			Cursor c = sDb.rawQuery(sql, null);
			while (c.moveToNext()) {
				Friend friend = db.parseFriend(c);
				User user = User
						.getUserByName(context, friend.getUserName());
				friend.setUser(user);
				arrayList.add(friend);
			}
			if (c != null) {
				c.close();
			}
			if (sDb != null) {
				sDb.close();
			}
		} catch (Exception e) {
		}

		return arrayList;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public int getIsFriend() {
		return isFriend;
	}

	public void setIsFriend(int isFriend) {
		this.isFriend = isFriend;
	}

}
