/*
 * SQLite helper for the "talker_msg" database at schema version 5, creating a message table, a
 * per-keyword summary table and a room table with their indexes. The remaining methods map
 * LastMessage, TMessage and GroupChatApi.Room to ContentValues for writing, and back from a Cursor
 * for reading. Writers key by column name, but readers go by column position, so a Cursor must
 * return columns in the order declared in onCreate, as a "select *" on that table does.
 */
package cn.melraro.nb.datav2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.nb.groupchat.GroupChatApi;

import java.util.Date;

public class TalkerDB extends SQLiteOpenHelper {
	private static String mDbName = "talker_msg";
	public static final String TABLE_3 = "talker_combichat";
	public static final String TABLE_MESSAGE = "talker_message";
	public static final String TABLE_6 = "talker_room";
	private String mDbDir;
	private Context mContext;

	public TalkerDB(Context context) {
		// SQLiteOpenHelper compares version 5 with the stored version to choose between onCreate
		// and onUpgrade.
		super(context, mDbName, null, 5);
		this.mContext = context;
		this.mDbDir = ("/data/data/" + this.mContext.getPackageName() + "/databases/");
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// SQLite assigns id, because messageToContentValues never puts it; sender and receiver
		// live in fromx and tox.
		String sql3 = "create table " + TABLE_MESSAGE 
				+ "(id integer primary key autoincrement,"
				+ "type integer,"
				+ "messageid text,"
				+ "keyword text,"
				+ "fromx text,"
				+ "tox text,"
				+ "addtime long,"
				+ "sendtime long,"
				+ "body text," 
				+ "status integer,"
				+ "talkeroperation integer,"
				+ "timemill long" + ")";
		
		// The composite index on (keyword, addtime) serves lookups of one conversation ordered by
		// time.
		String sql3_index = "create index " + TABLE_MESSAGE
				+ "_idx on " + TABLE_MESSAGE
				+ "(keyword,addtime)";
		// Keyword is the primary key, so each keyword has at most one row, and a plain insert of
		// an existing keyword fails.
		String sql5 = "create table " + TABLE_3 
				+ "(keyword text primary key,"
				+ "title text," 
				+ "description text,"
				+ "msgswitch integer,"
				+ "image text,"
				+ "addtime long,"
				+ "showtime long," 
				+ "top integer," 
				+ "type integer,"
				+ "messagecount integer"
				+ ")";
		String sql9 = "create table " + TABLE_6 +
				"("
				+ "roomId integer primary key,"
				+ "creatorUserName text,"
				+ "lat double,"
				+ "lng double,"
				+ "memberCnt integer,"
				+ "roomAccount text,"
				+ "roomDesc text,"
				+ "roomName text,"
				+ "updateTime long,"
				+ "addTime long,"
				+ "ispublic integer,"
				+ "schoolid integer,"
				+ "schoolName text,"
				+ "roombg text"+ 
				")";
		
		String sql9_index = "create index " + TABLE_6 +
				"_idx on " + TABLE_6 +
				"(roomAccount)";
		
		// Each index statement runs after its table's, because the table must already exist.
		db.execSQL(sql3);
		db.execSQL(sql3_index);
		db.execSQL(sql5);
		db.execSQL(sql9);
		db.execSQL(sql9_index);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVerstion, int newVersion) {
	}

	public void lastMessageToContentvalues(LastMessage lastMessage, ContentValues cv) {
		Tools.os.printStackTrack("TalkerDB");
		cv.put("keyword", lastMessage.getKeyword());
		cv.put("title", lastMessage.getTitle());
		cv.put("description", lastMessage.getDescription());
		cv.put("msgswitch", Integer.valueOf(lastMessage.getMsgswitch()));
		cv.put("image", lastMessage.getImage());
		cv.put("addtime", Long.valueOf(lastMessage.getAddtime()));
		cv.put("showtime", Long.valueOf(lastMessage.getShowtime()));
		cv.put("top", Integer.valueOf(lastMessage.getTop()));
		cv.put("type", Integer.valueOf(lastMessage.getType()));
		cv.put("messagecount", Integer.valueOf(lastMessage.getMessagecount()));
	}

	/**
	 * Positions 0 to 9 follow the talker_combichat declaration: keyword, title, description,
	 * msgswitch, image, addtime, showtime, top, type, messagecount.
	 */
	public LastMessage parseLastMessage(Cursor c) 
	{
		LastMessage lastMessage = new LastMessage();
		lastMessage.setKeyword(c.getString(0));
		lastMessage.setTitle(c.getString(1));
		lastMessage.setDescription(c.getString(2));
		lastMessage.setMsgswitch(c.getInt(3));
		lastMessage.setImage(c.getString(4));
		lastMessage.setAddtime(c.getLong(5));
		lastMessage.setShowtime(c.getLong(6));
		lastMessage.setTop(c.getInt(7));
		lastMessage.setType(c.getInt(8));
		lastMessage.setMessagecount(c.getInt(9));
		return lastMessage;
	}
	
	public void messageToContentValues(TMessage message, ContentValues cv) {
		cv.put("type", Integer.valueOf(message.getType()));
		cv.put("messageid", message.getMessageid());
		// getKeyword already holds only the part before any '/', because TMessage.setKeyword
		// truncates on input.
		cv.put("keyword", message.getKeyword());
		cv.put("fromx", message.getFrom());
		cv.put("tox", message.getTo());
		// The message's addtime is overwritten with now before sendtime is read. Since getSendtime
		// falls back to addtime when sendtime is 0, an unset send time becomes the insert time:
		// sendtime 0 at now=1000 stores 1000 in both columns.
		message.setAddtime(System.currentTimeMillis());
		cv.put("addtime", Long.valueOf(message.getAddtime()));
		cv.put("sendtime", Long.valueOf(message.getSendtime()));
		cv.put("body", message.getBody());
		cv.put("status", Integer.valueOf(message.getStatus()));
		cv.put("talkeroperation", Integer.valueOf(message.getTalkeroperation()));
		// getTimemill may parse the body here; it gives 0 if no media body can be built.
		cv.put("timemill", Long.valueOf(message.getTimemill()));
	}
	
	public TMessage parseMessage(Cursor c) {
		TMessage message = new TMessage();
		// Column 0 is the autoincrement id, so message fields start at position 1.
		message.setId(c.getLong(0));
		message.setType(c.getInt(1));
		message.setMessageid(c.getString(2));
		message.setKeyword(c.getString(3));
		message.setFrom(c.getString(4));
		message.setTo(c.getString(5));
		message.setAddtime(c.getLong(6));
		message.setSendtime(c.getLong(7));
		message.setBody(c.getString(8));
		message.setStatus(c.getInt(9));
		message.setTalkeroperation(c.getInt(10));
		// A stored 0 counts as unset, so getTimemill parses the body again on first use.
		message.setTimemill(c.getLong(11));
		return message;
	}

	public void roomToContentvalues(GroupChatApi.Room mRoom, ContentValues cv)
	{
		cv.put("roomId", Integer.valueOf(mRoom.getId()));
		cv.put("creatorUserName", mRoom.getCreatorUserName());
		cv.put("lat", mRoom.getLat());
		cv.put("lng", mRoom.getLng());
		cv.put("memberCnt", Integer.valueOf(mRoom.getMemberCnt()));
		cv.put("roomAccount", mRoom.getRoomAccount());
		cv.put("roomDesc", mRoom.getRoomDesc());
		cv.put("roomName", mRoom.getRoomName());

		// Both room dates are stored as epoch milliseconds and must be non-null, since getTime is
		// called on them.
		cv.put("updateTime", Long.valueOf(mRoom.getUpdateTime().getTime()));
		cv.put("addTime", Long.valueOf(mRoom.getAddTime().getTime()));
		cv.put("ispublic", Integer.valueOf(mRoom.getIsPublic()));
		cv.put("schoolid", Integer.valueOf(mRoom.getSchoolid()));
		cv.put("schoolName", mRoom.getSchoolName());
		cv.put("roombg", mRoom.getRoombg());
	}

	public GroupChatApi.Room parseRoom(Cursor c)
	{
		GroupChatApi.Room room = new GroupChatApi.Room();
		// If a column read throws, fields set before it are kept, the rest stay at their defaults,
		// and the partly filled room is still returned.
		try {
			room.setId(c.getInt(0));
			room.setCreatorUserName(c.getString(1));
			room.setLat(c.getDouble(2));
			room.setLng(c.getDouble(3));
			room.setMemberCnt(c.getInt(4));
			room.setRoomAccount(c.getString(5));
			room.setRoomDesc(c.getString(6));
			room.setRoomName(c.getString(7));
			room.setUpdateTime(new Date(c.getLong(8)));
			room.setAddTime(new Date(c.getLong(9)));
			room.setIsPublic(c.getInt(10));
			room.setSchoolid(c.getInt(11));
			room.setSchoolName(c.getString(12));
			room.setRoombg(c.getString(13));
		} catch (Exception e) {
			e.printStackTrace();
			return room;
		}
		 
		return room;
	}
	
}
