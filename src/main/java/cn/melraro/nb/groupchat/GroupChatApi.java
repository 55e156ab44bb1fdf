/*
 * Sends group-chat (room) requests to the server and keeps rooms and their members in local SQLite
 * tables. The static request methods fill RequestParams and pass them to RestClient.get with one
 * of the path constants, leaving the response to the caller's handler. Room holds a room's fields
 * and writes rooms to the talker_room table of TalkerDB, refreshing the matching last-message
 * entry on each write. It also builds a tiled avatar from up to nine member pictures with the
 * Magick library. Member keeps member rows in the memeber table of UserDB, joins them with User
 * records, and checks membership either locally or through the server. Most database helpers open
 * their own database and close it before returning; those that take an SQLiteDatabase argument use
 * the caller's handle and close only a handle they opened themselves.
 */
package cn.melraro.nb.groupchat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.DataStorage;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.HuotuApplication;
import cn.melraro.nb.R;
import cn.melraro.nb.actions.Actions;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.UserDB;
import cn.melraro.nb.datav2.LastMessage;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.TalkerDB;
import cn.melraro.nb.http.RestClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import magick.ImageInfo;
import magick.MagickException;
import magick.MagickImage;
import magick.util.MagickBitmap;

public class GroupChatApi {

	/**
	 * 修改群名称
	 * 
	 * @param context
	 * @param roomName
	 * @param roomAccount
	 * @param responseHandler
	 */
	public static void roomsUpdate(Context context, String roomName,
			String roomAccount, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// A null or empty name leaves the roomName key out of the request entirely, while
		// roomAccount is always sent.
		if (!TextUtils.isEmpty(roomName)) {
			params.put("roomName", roomName);
		}
		params.put("roomAccount", roomAccount);
		RestClient.get(context, URL_ROOMSUPDATE, params, responseHandler);
	}

	/**
	 * 修改群对象的昵称，群消息推送设置
	 * 
	 * @param context
	 * @param roomName
	 *            群名称
	 * @param push
	 *            群消息推送设置
	 * @param roomNickName
	 *            群对象的新昵称
	 * @param roomAccount
	 * @param responseHandler
	 */
	public static void roomMemberUpdate(Context context, String roomName,
			String push, String roomNickName, String roomAccount,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// Each optional field is added only when non-empty, so a caller can change one setting,
		// for example push alone, by passing null for the others.
		if (!TextUtils.isEmpty(roomName)) {
			params.put("roomName", roomName);
		}
		if (!TextUtils.isEmpty(push)) {
			params.put("push", push);
		}
		if (!TextUtils.isEmpty(roomNickName)) {
			params.put("roomNickName", roomNickName);
		}
		params.put("roomAccount", roomAccount);
		RestClient.get(context, URL_ROOMMEMSERUPDATE, params, responseHandler);
	}

	/**
	 * 群主删除群成员（只发送列表中的第一个用户）
	 * 
	 * @param context
	 * @param roomAccount
	 * @param userNames
	 * @param responseHandler
	 */
	public static void roomMemberDel(Context context, String roomAccount,
			List<String> userNames, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		// userNames must hold at least one name, because get(0) on an empty list throws
		// IndexOutOfBoundsException.
		params.put("userName", userNames.get(0));
		params.put("roomAccount", roomAccount);
		RestClient.get(context, URL_ROOMMEMSERDEL, params, responseHandler);
	}

	/**
	 * 公共群
	 * 
	 * @param context
	 * @param roomAccount
	 * @param roomName
	 * @param roomHead
	 * @param responseHandler
	 */
	public static void roomApplyPublic(Context context, String roomAccount,
			String roomName, String roomHead, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("roomAccount", roomAccount);
		// The keys here are lowercase (roomheadpic, roomname), unlike the roomName key used by the
		// other requests.
		params.put("roomheadpic", roomHead);
		params.put("roomname", roomName);
		RestClient.get(context, url_roomApply, params, responseHandler);
	}

	/**
	 * 群主直接邀请加入群对象
	 * 
	 * @param context
	 * @param roomAccount
	 * @param userNames
	 * @param responseHandler
	 */
	public static void roomMemberAdd(Context context, String roomAccount,
			List<String> userNames, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();

		// Builds a JSON-style array as text, for example names a and b give ["a","b"], and an
		// empty list gives []. Names are wrapped in double quotes as they are, without escaping.
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < userNames.size(); i++) {
			String userName = userNames.get(i);
			if (i != 0) {
				sb.append(",");
			}
			sb.append("\"" + userName + "\"");
		}
		sb.append("]");

		params.put("userNames", sb.toString());
		params.put("roomAccount", roomAccount);
		RestClient.get(context, URL_ROOMMEMSERADD, params, responseHandler);
	}

	/**
	 * 根据群账号获得群信息和群成员
	 * 
	 * @param context
	 * @param roomAccount
	 * @param responseHandler
	 */
	public static void roomsGetByRoomAccount(Context context,
			String roomAccount, AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("roomAccount", roomAccount);
		RestClient.get(context, URL_ROOMSGETBYROOMACCOUNT, params,
				responseHandler);
	}

	/***
	 * 添加群聊
	 * 
	 * @param context
	 * @param roomName
	 * @param responseHandler
	 */
	public static void roomsAdd(Context context, String roomName,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("roomName", roomName);

		// Both coordinates default to 0, so a room created before any location fix is sent with
		// lat and lng of 0.0.
		Double mLat = Double.valueOf(0);
		Double mLng = Double.valueOf(0);
		HuotuApplication myApp = (HuotuApplication) context
				.getApplicationContext();

		LocationClient mLocClient = myApp.mLocationClient;
		// Reads the location client's cached fix instead of requesting a new one, so the request
		// is sent without waiting. The value is null when there is no fix yet.
		BDLocation location = mLocClient.getLastKnownLocation();

		if (location != null) {
			Trace.sysout("init location: " + location.getLatitude() + "  "
					+ location.getLongitude());
			mLat = location.getLatitude();
			mLng = location.getLongitude();
		}

		// String.valueOf on a Double gives text such as "0.0" for the default values.
		params.put("lat", String.valueOf(mLat));
		params.put("lng", String.valueOf(mLng));

		RestClient.get(context, URL_ROOMSADD, params, responseHandler);
	}

	/**
	 * Paths passed to RestClient.get by the request methods above.
	 */
	private static final String URL_ROOMSUPDATE = "/qinqin/roomsUpdate";

	private static final String URL_ROOMMEMSERUPDATE = "/qinqin/roomMemberUpdate";

	private static final String URL_ROOMMEMSERDEL = "/qinqin/roomMemberDel";

	private static final String URL_ROOMMEMSERADD = "/qinqin/roomMemberAdd";

	private static final String URL_ROOMSGETBYROOMACCOUNT = "/qinqin/roomsGetByRoomAccount";

	private static final String URL_ROOMSADD = "/qinqin/roomsAdd";

	private static final String url_roomApply = "/qinqin/roomApply";

	public static class Room implements Serializable {
		/**
		 * Passed as the conflict argument to updateRoomWithOnConflict. It makes that method clear
		 * the room's stored members before inserting the new ones, and then send a broadcast.
		 */
		public static final int INSERAFTERDELETE = 5;
		private int id;
		private int memberCnt;
		private String roombg;
		private String roomAccount;
		private String roomName;
		private String roomDesc;
		private String creatorUserName;
		private Date addTime;
		private Date updateTime;
		private Double lat;
		private Double lng;
		private List<Member> members;
		private int isPublic;
		private String schoolName;
		private int schoolid;
		private int membersNUM;
		private int creator;
		private Long sortTime;
		private int weight;

		/***
		 * 设置群头像
		 * 
		 * @param context
		 * @param mRoom
		 * @param demissonResourceId
		 * @param mHeadPic
		 */
		public static void setRoomHead(Context context, Room mRoom,
				int demissonResourceId, ImageView mHeadPic) {

			context.getResources().getDimensionPixelOffset(demissonResourceId);

			String bg = mRoom.getRoombg();

			// The image loader fetches roombg, which can be a web address or a cached file path
			// written by roomHeadPicFromWeb, off the UI thread. It shows group_icon until loading
			// finishes and caches the result in memory and on disk.
			ImageLoader mImageLoader = ImageLoader.getInstance();

			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true)
					.showImageOnLoading(R.drawable.group_icon).build();
			mImageLoader.displayImage(bg, mHeadPic, options);
		}

		/***
		 * 从网络上生成群头像
		 * 
		 * @param context
		 * @param mRoom
		 * @param mHeadPic
		 * @param width
		 */
		protected static void roomHeadPicFromWeb(final Context context,
				final Room mRoom, final ImageView mHeadPic, final int width) {
			// Builds the composite on a background thread and applies it on the UI thread. Any
			// exception is printed and turns into a null result, so neither the view nor the room
			// changes.
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					Bitmap bitmap = null;
					try {

						bitmap = produceRoomHead(context, mRoom, width);

					} catch (Exception e) {
						e.printStackTrace();
					}
					return bitmap;
				}

				@Override
				protected void onPostExecute(Object result) {

					if (result != null && result instanceof Bitmap) {
						if (mHeadPic != null) {
							mHeadPic.setImageBitmap(((Bitmap) result));
						}
						// getId() is an int added to the long from currentTimeMillis() before the
						// string concatenation. For example 1000 + 7 gives the name "1007.jpg",
						// not "10007.jpg".
						String headPath = ImgDataTools
								.imgPathForCache(
										context,
										(Bitmap) result,
										System.currentTimeMillis()
												+ mRoom.getId() + ".jpg");
						// Saving the cached path as roombg lets later calls to setRoomHead show
						// this composite. updateRommInfoOnly also pushes it to the room's
						// last-message entry.
						mRoom.setRoombg(headPath);
						updateRommInfoOnly(context, mRoom);

					}
				}

			}.execute("");
		}

		/****
		 * 用Magick把成员头像拼成一张群头像
		 * 
		 * @param context
		 * @param room
		 * @param width
		 * @return
		 * @throws Exception
		 */
		public static Bitmap produceRoomHead(Context context, Room room,
				int width) throws Exception {

			// members must be non-null and every drawn member must have a non-null user. With an
			// empty list pics is 0, and width / pics throws ArithmeticException before anything is
			// drawn.
			List<Member> members = room.getMembers();

			int size = members.size();

			int maxpics = size;

			if (size > 9) {
				maxpics = 9;
			}

			// The grid side is ceil(sqrt(n)). For example 5 members give sqrt about 2.24, which
			// rounds up to a 3x3 grid with picw = width / 3. 4 members give 2x2, and 9 give 3x3.
			int pics = (int) Math.ceil(Math.sqrt((double) maxpics));
			int picw = width / pics;

			ImageInfo imageInfo = getImageInfo(context);

			MagickImage mBg = new MagickImage(imageInfo);

			// The background picture, scaled to a width x width square, is the canvas every tile
			// is pasted onto.
			mBg = mBg.scaleImage(width, width);

			// Tiles are drawn from the last member back to the first, so member 0 is pasted last.
			for (int i = maxpics - 1; i >= 0; i--) {
				String headPic = members.get(i).user.getHeadPic();

				// A lone member gets a third-width tile instead of the full canvas that a 1x1 grid
				// would give.
				if (size == 1) {
					picw = width / 3;
				}
				headPic = RestClient.getImgUrl(headPic, -1, -1, picw, picw,
						context);
				// The picture is fetched synchronously, which is allowed here because this runs
				// off the UI thread. It is then saved to the cache under a millisecond-based name
				// before downloadBitmap returns the file that Magick reads.
				Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
						headPic, new ImageSize(30, 30));

				String path = ImgDataTools.imgPathForCache(context, bitmap,
						System.currentTimeMillis() + "");
				QFile.saveBitmap(bitmap, path);
				File file = ImageCallback.downloadBitmap(context, headPic, null);

				MagickImage mImg = new MagickImage(new ImageInfo(
						file.getAbsolutePath()));

				int copycompositeop = 13;

				// Shifts the index so that a partial grid fills its last cells and leaves the
				// leading ones empty. For example, with 5 members on a 3x3 grid i becomes i + 4
				// and uses cells 4 to 8. With 2 or 3 members on a 2x2 grid the shift is 2 or 1.
				// Counts of 4 and 9 fill the grid exactly and are not shifted.
				int iAfterCal = i;
				if (maxpics < 9 && maxpics > 4) {
					iAfterCal = i + (9 - maxpics);
				} else if (maxpics < 4) {
					iAfterCal = i + (4 - maxpics);
				}
				// Cell index to pixel position: column = index % pics and row = index / pics, each
				// times picw.
				int x = (iAfterCal % pics) * picw;
				int y = (iAfterCal / pics) * picw;

				// 根据成员数调整头像位置，使其在画布中居中
				if (size == 1) {
					x -= (width - picw) / 2;
					y -= (width - picw) / 2;
				} else if (size == 2) {
					y -= (width - picw) / 2;
				} else if (size == 3) {
					if (i == 0) {
						x -= (width - picw) / 2;
					}
				} else if (size == 5) {
					y -= (width - picw * 2) / 2;
					if (i <= 1) {
						x -= (width - picw * 2) / 2;
					}
				} else if (size == 6) {
					y -= (width - picw * 2) / 2;
				} else if (size == 7) {
					if (i == 0) {
						x -= (width - picw) / 2;
					}
				} else if (size == 8) {
					if (i <= 1) {
						x -= (width - picw * 2) / 2;
					}
				}

				// Pastes the member picture onto the canvas with its top-left corner at (x, y).
				mBg.compositeImage(copycompositeop, mImg, x, y);
			}

			// Converts the finished Magick canvas into an Android Bitmap for the caller.
			Bitmap bitmap = MagickBitmap.ToBitmap(mBg);
			return bitmap;

		}

		/***
		 * 获取群头像背景图片信息
		 * 
		 * @param context
		 * @return
		 * @throws MagickException
		 * @throws FileNotFoundException
		 * @throws IOException
		 */
		protected static ImageInfo getImageInfo(Context context)
				throws MagickException, FileNotFoundException, IOException {
			ImageInfo imageInfo = new ImageInfo();

			String fileName = "";
			String name = "bg_groupchat";
			// The background goes in the app's external files directory when external storage is
			// available and writable, and in internal storage otherwise. In both places the raw
			// resource is copied only if the file is not there yet.
			if (DataStorage.externalStorageAvailable()
					&& DataStorage.externalStorageWriteable()) {
				File f = DataStorage.getExternalFileDir(context);
				String bgPath = f.getAbsolutePath() + File.separator + name;
				boolean hasBg = Tools.file.exits(context, bgPath);
				if (!hasBg) {
					packageBg(context, bgPath);
				}
				fileName = bgPath;
			} else {
				File file = context.getFilesDir();
				String path = file.getAbsolutePath() + File.separator + name;
				boolean hasBg = Tools.file.exits(context, path);
				if (!hasBg) {
					packageBg(context, path);
				}
				fileName = path;
			}

			// Only the file name is set. MagickImage reads the picture from this path when it is
			// built from the ImageInfo.
			imageInfo.setFileName(fileName);
			return imageInfo;
		}

		/***
		 * 把群头像背景资源复制到指定路径
		 * 
		 * @param context
		 * @param path
		 * @throws FileNotFoundException
		 * @throws IOException
		 */
		protected static void packageBg(Context context, String path)
				throws FileNotFoundException, IOException {
			// Copies in 1 KB chunks until read reports no more bytes. FileOutputStream replaces
			// any existing file at path, and the nested finally blocks close the output and then
			// the input even when a read or write throws.
			InputStream input = context.getResources().openRawResource(
					R.raw.bg_groupchat);
			try {
				OutputStream output = new FileOutputStream(new File(path));
				try {
					byte[] bt = new byte[1024];
					int c;
					while ((c = input.read(bt)) > 0) {
						output.write(bt, 0, c);
					}
				} finally {
					output.close();
				}
			} finally {
				input.close();
			}
		}

		public String getRoombg() {
			return roombg;
		}

		public void setRoombg(String roombg) {
			this.roombg = roombg;
		}

		public Date getAddTime() {
			return addTime;
		}

		public void setAddTime(Date addTime) {
			this.addTime = addTime;
		}

		public String getCreatorUserName() {
			return creatorUserName;
		}

		public void setCreatorUserName(String creatorUserName) {
			this.creatorUserName = creatorUserName;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public Double getLat() {
			return lat;
		}

		public void setLat(Double lat) {
			this.lat = lat;
		}

		public Double getLng() {
			return lng;
		}

		public void setLng(Double lng) {
			this.lng = lng;
		}

		public int getMemberCnt() {
			return memberCnt;
		}

		public void setMemberCnt(int memberCnt) {
			this.memberCnt = memberCnt;
		}

		public String getRoomAccount() {
			return roomAccount;
		}

		public void setRoomAccount(String roomAccount) {
			this.roomAccount = roomAccount;
		}

		public String getRoomDesc() {
			return roomDesc;
		}

		public void setRoomDesc(String roomDesc) {
			this.roomDesc = roomDesc;
		}

		public String getRoomName() {
			return roomName;
		}

		public void setRoomName(String roomName) {
			this.roomName = roomName;
		}

		public Date getUpdateTime() {
			return updateTime;
		}

		public void setUpdateTime(Date updateTime) {
			this.updateTime = updateTime;
		}

		public List<Member> getMembers() {
			return members;
		}

		public void setMembers(List<Member> members) {
			this.members = members;
		}

		public int getIsPublic() {
			return isPublic;
		}

		public void setIsPublic(int isPublic) {
			this.isPublic = isPublic;
		}

		public String getSchoolName() {
			return schoolName;
		}

		public void setSchoolName(String schoolName) {
			this.schoolName = schoolName;
		}

		public int getSchoolid() {
			return schoolid;
		}

		public void setSchoolid(int schoolid) {
			this.schoolid = schoolid;
		}

		public int getMembersNUM() {
			return membersNUM;
		}

		public void setMembersNUM(int membersNUM) {
			this.membersNUM = membersNUM;
		}

		public int getCreator() {
			return creator;
		}

		public void setCreator(int creator) {
			this.creator = creator;
		}

		public Long getSortTime() {
			return sortTime;
		}

		public void setSortTime(Long sortTime) {
			this.sortTime = sortTime;
		}

		public int getWeight() {
			return weight;
		}

		public void setWeight(int weight) {
			this.weight = weight;
		}

		/**
		 * 
		 * @param context
		 * @param roomaccount
		 * @param userName
		 * @return true 该用户在此房间中 false 不在或房间不存在
		 */
		public static boolean hasMember(Context context, String roomaccount,
				String userName) {
			// Returns false when the room is not stored locally. Otherwise membership is checked
			// by the local room id, not by the account.
			Room room = exitByRoomAccount(context, roomaccount);
			if (room == null) {
				return false;
			}
			boolean hasMember = Member.isInRoom(context, room.getId(), userName);
			return hasMember;
		}

		/**
		 * 更新一个房间的头像，背景
		 * 
		 * @param context
		 * @param room
		 */
		public static void updateRommInfoOnly(Context context, Room room) {

			// A null room is ignored.
			if (room == null) {
				return;
			}
			TalkerDB db = new TalkerDB(context);
			String tableName = "talker_room";
			SQLiteDatabase sDb = db.getWritableDatabase();
			ContentValues c = new ContentValues();
			db.roomToContentvalues(room, c);
			// Only the roombg column is changed; the other room columns in the table stay as they
			// were. A null roombg is stored as the text "null" by String.valueOf.
			String sql = "update " + tableName
					+ " set roombg=?"
					+ " where roomId=" + room.getId();
			sDb.execSQL(sql, new Object[] { String.valueOf(room.getRoombg()) });
			
			//更新最近一条消息。
			whenUpdateRoomThenNeedUpadateLastMessage(context, sDb, room);

			if (db != null) {
				db.close();
			}

		}

		/***
		 * 更新房间名称和背景后，也需要更新最近消息。
		 * 
		 * @param context
		 * @param sDb
		 * @param room
		 */
		private static void whenUpdateRoomThenNeedUpadateLastMessage(
				Context context, SQLiteDatabase sDb, Room room) {
			// Copies the room's current name and roombg into its last-message entry, if one
			// exists, so both stay in step with the room.
			LastMessage lastMessage = Msg.getLastMessageByAccount(context,
					room.getRoomAccount(), -1);
			if (lastMessage != null) {
				lastMessage.setTitle(room.getRoomName());
				lastMessage.setImage(room.getRoombg());
				Msg.updateLastMessage(context, sDb, lastMessage);
			}
		}

		/***
		 * 
		 * @param context
		 * @param room
		 * @param conflict
		 *            为 INSERAFTERDELETE 时先清除该房间的成员再插入
		 * @return
		 */
		public static long updateRoomWithOnConflict(Context context, Room room,
				int conflict) {
			if (room == null) {
				return -1;
			}
			TalkerDB db = new TalkerDB(context);
			String tableName = "talker_room";
			SQLiteDatabase sDb = db.getWritableDatabase();
			ContentValues c = new ContentValues();
			db.roomToContentvalues(room, c);
			// 5 is the value of SQLiteDatabase.CONFLICT_REPLACE, so a row with the same unique key
			// is replaced. The conflict argument has no effect on this insert. The result is the
			// row id, or -1 on error.
			long l = sDb.insertWithOnConflict(tableName, null, c, 5);
			//更新最近一条消息。
			whenUpdateRoomThenNeedUpadateLastMessage(context, sDb, room);
			
			if (db != null) {
				db.close();
			}

			// Members live in UserDB, a different helper from the room row's TalkerDB.
			UserDB userDB = new UserDB(context);
			SQLiteDatabase _db = userDB.getWritableDatabase();
			// In delete-then-insert mode, stored members not in room.getMembers() disappear.
			// Otherwise the listed members are only upserted, and stale rows remain.
			if (conflict == INSERAFTERDELETE) {
				Member.deleteMembersByRoom(context, _db, room.getId());
			}
			if (room.getMembers() != null && room.getMembers().size() > 0) {
				Member.insertMembers(context, _db, room.getMembers());
			}
			if (_db != null) {
				_db.close();
			}

			// The broadcast goes out only in delete-then-insert mode, after both databases are
			// closed, so receivers read the new member list.
			if (conflict == Room.INSERAFTERDELETE) {
				Intent intent = new Intent();
				intent.setAction(Actions.ACTION_ATTACH_DATA);
				context.sendBroadcast(intent);
			}

			return l;
		}

		/***
		 * 根据房间账号查询群聊的房间。
		 * 
		 * @param context
		 * @param roomAccount
		 * @return
		 */
		public static Room exitByRoomAccount(Context context, String roomAccount) {
			Room room = null;
			// A null or empty account returns null without opening the database. When several rows
			// match, only the first is parsed.
			if (!TextUtils.isEmpty(roomAccount)) {
				TalkerDB db = new TalkerDB(context);
				String tableName = "talker_room";
				String sql = "select * from " + tableName
						+ " where roomAccount= ?";
				SQLiteDatabase sDb = db.getReadableDatabase();
				Cursor c = sDb.rawQuery(sql, new String[] { roomAccount });
				if (c.getCount() > 0) {
					c.moveToFirst();
					room = db.parseRoom(c);
				}
				if (c != null) {
					c.close();
				}
				if (sDb != null) {
					sDb.close();
				}
			}
			return room;
		}

		/***
		 * 删除房间
		 * 
		 * @param context
		 * @param room
		 */
		public static void deleteRoom(Context context, Room room) {
			if (room != null) {
				TalkerDB db = new TalkerDB(context);
				String tableName = "talker_room";
				// Rows are matched by roomAccount, not by id. String.valueOf turns a null account
				// into the text "null".
				String sql = "delete from " + tableName
						+ " where roomAccount= ?";
				SQLiteDatabase sDb = db.getReadableDatabase();
				Cursor c = sDb.rawQuery(sql,
						new String[] { String.valueOf(room.getRoomAccount()) });
				if (c.getCount() > 0) {
					c.moveToFirst();
					room = db.parseRoom(c);
				}
				if (c != null) {
					c.close();
				}
				if (sDb != null) {
					sDb.close();
				}
			}
		}

	}

	/**
	 * Public fields are filled by UserDB.parseMemeber. user stays null until a lookup such as
	 * getMembersByRoomId or getMemberInNames attaches the User row.
	 */
	public static class Member implements Serializable {
		private static final long serialVersionUID = 1L;
		public int id;
		public int userType;
		public int push;
		public int roomId;
		public String userName;
		public String roomNickName;
		public Date addTime;
		public Date updateTime;
		public User user;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + roomId;
			result = prime * result + ((user == null) ? 0 : user.hashCode());
			result = prime * result
					+ ((userName == null) ? 0 : userName.hashCode());
			return result;
		}

		/***
		 * 判断人物是否在群聊中，async 为 true 时从服务器查询
		 * 
		 * @param context
		 * @param room
		 * @param userName
		 * @param async
		 * @param iResult
		 */
		public static void isInRoomAsync(final Context context,
				final Room room, final String userName, final boolean async,
				final IResult iResult) {
			// The server path calls iResult only when the parsed result is 1, so other results or
			// a failed request produce no callback. Matching compares against
			// m.user.getUserName(), and the callback gets the server's room, not the one passed
			// in.
			if (async) {
				roomsGetByRoomAccount(context, room.getRoomAccount(),
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, String content) {

								Api.roomsGetByRoomAccount mApi = Api
										.get_22_5(content);
								if (mApi.result == 1) {
									boolean has = false;
									Room room = mApi.room;
									List<Member> members = room.getMembers();
									for (int i = 0; i < members.size(); i++) {
										Member m = members.get(i);
										if (userName.equals(m.user
												.getUserName())) {
											has = true;
											break;
										}
									}
									iResult.onResult(has, room);
								}

							}
						});
			} else {
				// The local path is synchronous and calls iResult before returning. The room
				// passed to the callback is reread from the database and is null if the room is
				// not stored.
				boolean in = isInRoom(context, room.getId(), userName);
				Room _room = Room.exitByRoomAccount(context,
						room.getRoomAccount());
				iResult.onResult(in, _room);
			}

		}

		public interface IResult {
			public void onResult(boolean isIn, Room room);
		}

		/***
		 * 
		 * @param context
		 * @param roomId
		 * @param userName
		 * @return 如果true 这存在此房间。否则不存在。
		 */
		public static boolean isInRoom(Context context, int roomId,
				String userName) {
			boolean isInRoom = false;
			// -1 is treated as having no room id and returns false without a query.
			if (roomId == -1) {
				return isInRoom;
			}
			UserDB db = new UserDB(context);
			String tableName = "memeber";
			// roomId is an int joined into the SQL text, while userName is bound as a parameter.
			String sql = "select * from " + tableName + " where roomId = "
					+ roomId + " and userName =?";
			SQLiteDatabase sDb = db.getReadableDatabase();
			Cursor c = sDb.rawQuery(sql,
					new String[] { String.valueOf(userName) });
			if (c.getCount() > 0) {
				isInRoom = true;
			}
			if (c != null) {
				c.close();
			}
			if (sDb != null) {
				sDb.close();
			}

			return isInRoom;
		}

		/***
		 * 删除一个房间中所有的人。
		 * 
		 * @param context
		 * @param sDb
		 * @param roomId
		 */
		public static void deleteMembersByRoom(Context context,
				SQLiteDatabase sDb, int roomId) {
			// needclose records ownership: only a database opened here is closed here. Any
			// exception from the delete is caught and ignored, so a failed delete goes unreported.
			boolean needclose = false;
			if (sDb == null) {
				needclose = true;
				UserDB db = new UserDB(context);
				sDb = db.getWritableDatabase();
			}
			try {
				String sql = "delete from " + "memeber"
						+ " where roomId = " + roomId;
				sDb.execSQL(sql);
			} catch (Exception e) {
			}

			if (sDb != null && needclose) {
				sDb.close();
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Exact class match plus roomId, user and userName. Other fields such as push or
			// roomNickName do not affect equality.
			if (getClass() != obj.getClass())
				return false;
			Member other = (Member) obj;
			if (roomId != other.roomId)
				return false;
			if (user == null) {
				if (other.user != null)
					return false;
			} else if (!user.equals(other.user))
				return false;
			if (userName == null) {
				if (other.userName != null)
					return false;
			} else if (!userName.equals(other.userName))
				return false;
			return true;
		}

		/***
		 * 
		 * @param context
		 * @param userNames
		 *            需要查询的人员名称。
		 * @return
		 */
		public static Map<String, Member> getMemberInNames(Context context,
				List<String> userNames) {
			// Returns null, not an empty map, for a null or empty list.
			if (userNames == null || userNames.size() == 0) {
				return null;
			}
			Map<String, Member> mMaps = new LinkedHashMap<String, Member>();
			UserDB db = new UserDB(context);
			String tableName = "memeber";
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			for (int i = 0; i < userNames.size(); i++) {
				String userName = userNames.get(i);
				if (i != 0) {
					sb.append(",");
				}
				// sqlEscapeString quotes each name and doubles inner single quotes, so a and o'k
				// become ('a','o''k') inside the IN list.
				sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(userName)));
			}
			sb.append(")");

			String sql = "select * from " + tableName + " where userName in"
					+ sb.toString();

			Trace.sysout("sql:" + sql);

			SQLiteDatabase sDb = db.getReadableDatabase();
			Cursor c = sDb.rawQuery(sql, null);
			// The query does not filter by room. A name with rows in several rooms is put in the
			// map more than once, and the last row read is the one kept.
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					Member user = db.parseMemeber(c);
					mMaps.put(user.userName, user);
					c.moveToNext();
				}
			}
			if (c != null) {
				c.close();
			}
			// The User lookup reuses the still-open sDb. Names that have no member row get no
			// entry, and user stays null when there is no matching User row.
			Map<String, User> mUsers = User.getUsersInNames(sDb, context,
					userNames);
			if (mMaps != null) {
				for (int i = 0; i < userNames.size(); i++) {
					String userName = userNames.get(i);
					User user = mUsers.get(userName);
					Member member = mMaps.get(userName);
					if (member != null) {
						member.user = user;
					}
				}
			}
			if (sDb != null) {
				sDb.close();
			}
			return mMaps;
		}

		public static List<Member> getMembersByRoomId(Context context, int roomId) {
			// -1 returns null, while a room with no rows returns an empty list. The id is compared
			// as a quoted literal in the SQL text.
			if (roomId != -1) {
				List<Member> members = new ArrayList<Member>();
				UserDB db = new UserDB(context);
				String tableName = "memeber";
				String sql = "select * from " + tableName
						+ " where roomId= '" + roomId + "'";
				SQLiteDatabase sDb = db.getReadableDatabase();
				Cursor c = sDb.rawQuery(sql, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						Member ci = db.parseMemeber(c);
						members.add(ci);
						c.moveToNext();
					}
				}
				if (c != null) {
					c.close();
				}

				List<String> userNames = new ArrayList<String>();
				for (int i = 0; i < members.size(); i++) {
					userNames.add(members.get(i).userName);
				}
				// All users are fetched in one batch before sDb is closed, then attached by
				// userName. A member whose name has no User row keeps user set to null.
				Map<String, User> mUsers = User.getUsersInNames(sDb, context,
						userNames);
				for (int i = 0; i < members.size(); i++) {
					Member member = members.get(i);
					User user = mUsers.get(member.userName);
					member.user = user;
				}

				if (sDb != null) {
					sDb.close();
				}
				return members;
			}
			return null;
		}

		/**
		 * 
		 * @param context
		 * @param sDb
		 * @param members
		 *            需要插入的数据。
		 */
		public static void insertMembers(Context context, SQLiteDatabase sDb,
				List<Member> members) {
			if (members == null || members.size() == 0) {
				return;
			}
			boolean needClose = false;

			// The helper is created even when a handle is supplied, because its conversion methods
			// fill the ContentValues.
			UserDB db = new UserDB(context);
			if (sDb == null) {
				needClose = true;
				sDb = db.getWritableDatabase();
			}

			// All member and user rows are written in one transaction and commit together.
			// CONFLICT_REPLACE makes each insert an upsert on the table's unique key.
			sDb.beginTransaction();
			for (int i = 0; i < members.size(); i++) {
				Member member = members.get(i);
				ContentValues c = new ContentValues();
				db.memberToContentValues(member, c);
				sDb.insertWithOnConflict("memeber", null, c,
						SQLiteDatabase.CONFLICT_REPLACE);

				ContentValues cuser = new ContentValues();
				// A user row is written only when a User object is attached, so members without
				// one add only their member row.
				if (member.user != null) {
					db.userToContentValues(member.user, cuser);
					sDb.insertWithOnConflict("user", null, cuser,
							SQLiteDatabase.CONFLICT_REPLACE);
				}

			}

			sDb.setTransactionSuccessful();
			sDb.endTransaction();

			if (sDb != null && needClose) {
				sDb.close();
			}
		}

		/***
		 * 根据房间id和用户userName来查询是否成员
		 * 
		 * @param context
		 * @param roomId
		 * @param userName
		 * @return
		 */
		public static Member getMember(Context context, String roomId,
				String userName) {
			Member member = null;
			// An empty or null userName returns null without a query. roomId is a String here and
			// is bound as a parameter.
			if (!TextUtils.isEmpty(userName)) {
				UserDB db = new UserDB(context);
				String tableName = "memeber";
				String sql = "select * from " + tableName
						+ " where userName= ? and roomId = ?";
				SQLiteDatabase sDb = db.getReadableDatabase();
				Cursor c = sDb.rawQuery(sql,
						new String[] { userName, String.valueOf(roomId) });
				if (c.getCount() > 0) {
					c.moveToFirst();
					member = db.parseMemeber(c);
				}
				if (c != null) {
					c.close();
				}
				if (sDb != null) {
					sDb.close();
				}
			}
			return member;
		}

		/***
		 * 删除一个成员
		 * 
		 * @param context
		 * @param roomAccount
		 * @param member
		 */
		public static void deleteMember(Context context, String roomAccount,
				Member member) {
			// Finds the room's local id from its account, because member rows are keyed by roomId.
			// roomAccount must match a stored room: room stays null otherwise, and room.getId()
			// below then throws NullPointerException.
			Room room = null;
			TalkerDB db = new TalkerDB(context);
			String tableName = "talker_room";
			String sql = "select * from " + tableName
					+ " where roomAccount= ?";
			SQLiteDatabase sDb = db.getReadableDatabase();
			Cursor c = sDb.rawQuery(sql,
					new String[] { String.valueOf(roomAccount) });
			if (c.getCount() > 0) {
				c.moveToFirst();
				room = db.parseRoom(c);
			}
			if (c != null) {
				c.close();
			}
			if (sDb != null) {
				sDb.close();
			}

			UserDB adb = new UserDB(context);
			SQLiteDatabase db1 = adb.getWritableDatabase();

			String tableName1 = "memeber";
			String sql1 = "delete from " + tableName1
					+ " where roomId = '" + room.getId()
					+ "' and userName = ?";
			Trace.sysout(sql1);
			// Removes only that member's row for this room; the user's rows for other rooms stay.
			db1.execSQL(sql1, new Object[] { String.valueOf(member.userName) });
			if (db1 != null) {
				db1.close();
			}
		}

		/****
		 * 获得一个人物参与的所有群
		 * 
		 * @param context
		 * @param mUser
		 * @return
		 */
		public static List<Integer> getRoomsContainUser(Context context,
				User mUser) {
			List<Integer> members;
			// A null user gives an empty list. Otherwise the result holds one room id per member
			// row for that name, in cursor order.
			if (mUser == null) {
				members = new ArrayList<Integer>();
			} else {
				members = new ArrayList<Integer>();
				UserDB db = new UserDB(context);
				String tableName = "memeber";
				String sql = "select * from " + tableName
						+ " where userName = ?";
				SQLiteDatabase sDb = db.getReadableDatabase();
				Cursor c = sDb.rawQuery(sql,
						new String[] { String.valueOf(mUser.getUserName()) });
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						Member ci = db.parseMemeber(c);
						members.add(ci.roomId);
						c.moveToNext();
					}
				}
				if (c != null) {
					c.close();
				}
				if (sDb != null) {
					sDb.close();
				}
			}

			return members;
		}
	}

}
