package cn.melraro.nb.datav2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import cn.melraro.lib.chat.LMessage;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Msg {
	public static long _3yeas=86400000l*365*3;
	/***
	 * 更新本地最后消息记录
	 * 1、不管怎样都需要将chat中存本地
	 * @param mContext
	 * @param chatUser
	 * @param message 
	 */
	public static void updateChatRecord(Context mContext,
			User chatUser, Message message) {
		Trace.sysout("收到聊天信息，更新用户最后聊天记录");
		TMessage cmsg = createCMsg(null, message, mContext, false);
		updateChatRecord(mContext, chatUser, cmsg, true);
	}

	public static long updateChatRecord(Context mContext, User chatUser,
			TMessage cmsg, boolean needUnreadPlus) {
		long mId = Msg.insert(mContext, cmsg);
		cmsg.setId(mId);
		try {
			// 最后一条消息的摘要：文字或图片
			String lastContent;
			if (cmsg.getMediatype() == 0) {
				EmotionProvider instance = EmotionProvider.getInstance(mContext);
				String text = ((TxtMediaBody) cmsg.getMediaBody()).getText();
				lastContent = instance.parseEmoji(text);
			} else {
				lastContent = "[图片]";
			}
			LastMessage lastMsg = Msg.getLastMessageByAccount(mContext,
					chatUser.getXmppAccount(), -1);
			if (lastMsg == null) {
				lastMsg = new LastMessage();
				lastMsg.setMessagecount(0);
			}
			lastMsg.setTitle(chatUser.getNickName());
			lastMsg.setImage(chatUser.getHeadPic());
			lastMsg.setDescription(lastContent);
			lastMsg.setShowtime(cmsg.getSendtime());
			lastMsg.setType(cmsg.getType());
			lastMsg.setKeyword(chatUser.getXmppAccount());
			if (needUnreadPlus) {
				lastMsg.setMessagecount(lastMsg.getMessagecount() + 1);
			} else {
				lastMsg.setMessagecount(lastMsg.getMessagecount());
			}
			Msg.updateLastMessage(mContext, null, lastMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mId;
	}
	public static Message getReceiptMessage(LMessage message) {
		DeliveryReceipt dromPacket = new DeliveryReceipt(message.getPacketID());
		LMessage receipt =new LMessage();
		receipt.setFrom(message.getTo());
		receipt.setTo(message.getFrom());
		receipt.setReceivedId(message.getPacketID());
		receipt.addExtension(dromPacket);
		return receipt;
	}
	public static Message parseTmessageToMessage(TMessage tMessage) {
		boolean group = tMessage.getType()==0;
		Message _msg;
		if(group){
			_msg= new Message(tMessage.getKeyword(), Message.Type.groupchat);
		}else{
			_msg= new Message();
			_msg.setTo(tMessage.getTo());
			_msg.setType(Message.Type.chat);
		}
		
		_msg.setFrom(tMessage.getFrom());
		_msg.setTo(tMessage.getTo());
		_msg.setPacketID(tMessage.getMessageid());
		_msg.setBody(tMessage.getBody());
		return _msg;
	}
	/***
	 * 根据消息或者聊天组件的消息创建本地存储的消息实体
	 * 
	 * @param mChat
	 * @param _msg
	 * @param mContext
	 * @param fromMe
	 * @return
	 */
	public static TMessage createCMsg(Chat mChat, Message _msg,
			Context mContext, boolean fromMe) {
		TMessage cmsg = new TMessage();
		// 设置发送时间
		DelayInformation delay = (DelayInformation) _msg.getExtension("delay",
				"urn:xmpp:delay");
		if (delay == null) {
			delay = (DelayInformation) _msg.getExtension("x",
					"jabber:x:delay");
		}
		if(delay!=null){
			Date stamp = delay.getStamp();
			if (stamp!=null &&(System.currentTimeMillis()- stamp.getTime())<_3yeas) {
				cmsg.setSendtime(stamp.getTime());
			}else{
				cmsg.setSendtime(System.currentTimeMillis());
			}
		}else{
			cmsg.setSendtime(System.currentTimeMillis());
		}

		// 设置keyword(聊天用户)
		if(!fromMe){
			cmsg.setKeyword(_msg.getFrom());
		}else{
			
			cmsg.setKeyword(_msg.getTo());
		}
	
		// 设置聊天类型
		Message.Type type = _msg.getType();
		if (type == Message.Type.chat) {
			cmsg.setType(1);
		} else if (type == Message.Type.groupchat) {
			cmsg.setType(0);
		}
		// 设置消息发送方
		cmsg.setFrom(_msg.getFrom());
		// 设置消息接收方
		cmsg.setTo(_msg.getTo());

		// 设置消息messageId
		cmsg.setMessageid(_msg.getPacketID());

		// 设置消息内容
		EmotionProvider instance = EmotionProvider.getInstance(mContext);
		String body = instance.parseEmoji(_msg.getBody());
		

		cmsg.setBody(body);

		cmsg.setStatus(1);
		return cmsg;
	}

	/***
	 * 创建提示消息
	 * 
	 * @param content
	 * @param str 带有自定义格式的提示文本
	 * @return
	 */
	public static  TMessage createTips(Context content, String str,String from,
			String to,String threadId) {
		Message _msg = new Message();
		_msg.setBody(EmotionProvider.convertCustomFormatToMsg(str, content));
		_msg.setThread(threadId);
		_msg.setFrom(from+"/AndroidClient");
		_msg.setTo(to);
		_msg.setType(Message.Type.chat);
		return createCMsg(null, _msg, content, false);
	}
	
	public static LMessage parseMessage(String xml){
		LMessage message=null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(
					XmlPullParser.FEATURE_PROCESS_NAMESPACES,true);
			parser.setInput(new StringReader(xml)); 
			message = parseMessage(parser);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
	public static LMessage parseMessage(XmlPullParser parser) throws Exception {
		LMessage message = new LMessage();
		String id = null;
		String to = null;
		String from = null;
		String type = null;
		String name;
		String namespace;
		String language = null;
		String defaultLanguage = null;
		String subject=null;
		String body=null;
		String thread = null;
		
		Map<String, Object> properties = null;
		
		// 从当前事件开始读取，直到文档结束
		int eventType = parser.getEventType();
		for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			name = parser.getName();
			namespace = parser.getNamespace();

			if (eventType == XmlPullParser.START_TAG) {

				if (name.equals("message")) {
					// Ensure the packet ID is not empty.
					id = parser.getAttributeValue("", "id");
					if (id == null) {
						id = "ID_NOT_AVAILABLE";
					}
					message.setPacketID(id);
					to = parser.getAttributeValue("", "to");
					message.setTo(to);
					from = parser.getAttributeValue("", "from");
					message.setFrom(from);
					type = parser.getAttributeValue("", "type");
					message.setType(Message.Type.fromString(type));
					language = getLanguageAttribute(parser);
					if (language == null || "".equals(language.trim())) {
						defaultLanguage = Packet.getDefaultLanguage();
					}else{
						defaultLanguage = language;
						message.setLanguage(language);
					}
				}
				else if (name.equals("body")) {
					language = getLanguageAttribute(parser);
					if (language == null) {
						language = defaultLanguage;
					}
					body = parseContent(parser);
					Object boidD=message.getBody(language);
					if (boidD == null) {
						message.addBody(language, body);
					} 
				} else if (name.equals("subject")) {
					language = getLanguageAttribute(parser);
					if (language == null) {
						language = defaultLanguage;
					}
					 subject = parseContent(parser);
					if (message.getSubject(language) == null) {
						message.addSubject(language, subject);
					}

				} else if (name.equals("thread")) {
					if(thread==null)
					 thread = parser.nextText();

				} else if (name.equals("error")) {
					message.setError(parseError(parser));
				} else if (name.equals("properties")
						&& namespace.equals(PROPERTIES_NAMESPACE)) {
					 properties = parseProperties(parser);
				} else if(name.equals("received")&&namespace.equals(RECEIPTS)){   // Receipt ID
					String receiveId = parser.getAttributeValue("","id");
					message.setReceivedId(receiveId);
				}else {
					// Otherwise, it must be a packet extension.
					message.addExtension(PacketParserUtils.parsePacketExtension(
							name, namespace, parser));
				}
			}
		}
		message.setThread(thread);
		if(properties!=null){
			for (String key : properties.keySet()) {
			}
		}
		
		
		return message;
	}
	private static final String PROPERTIES_NAMESPACE = "http://www.jivesoftware.com/xmlns/xmpp/properties";
	private static final String RECEIPTS = "urn:xmpp:receipts";
	public static Map<String, Object> parseProperties(XmlPullParser parser)
			throws Exception {
		Map<String, Object> properties = new HashMap<String, Object>();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG
					&& parser.getName().equals("property")) {
				// Parse a property
				boolean done = false;
				String name = null;
				String valueType = null;
				String valueText = null;
				Object value = null;
				while (!done) {
					eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String startTag = parser.getName();
						if (startTag.equals("name")) {
							name = parser.nextText();
						} else if (startTag.equals("value")) {
							valueType = parser.getAttributeValue("", "type");
							valueText = parser.nextText();
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						if (parser.getName().equals("property")) {
							// Convert value to correct class.
							if ("integer".equals(valueType)) {
								value = Integer.valueOf(valueText);
							} else if ("long".equals(valueType)) {
								value = Long.valueOf(valueText);
							} else if ("float".equals(valueType)) {
								value = Float.valueOf(valueText);
							} else if ("double".equals(valueType)) {
								value = Double.valueOf(valueText);
							} else if ("boolean".equals(valueType)) {
								value = Boolean.valueOf(valueText);
							} else if ("string".equals(valueType)) {
								value = valueText;
							} else if ("java-object".equals(valueType)) {
								try {
									byte[] bytes = StringUtils
											.decodeBase64(valueText);
									ObjectInputStream in = new ObjectInputStream(
											new ByteArrayInputStream(bytes));
									value = in.readObject();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Add the property.
							if (name != null && value != null) {
								properties.put(name, value);
							}
							done = true;
						}
					}
				}
			} else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals("properties")) {
				break;
			}
		}
		return properties;
	}

	/***
	 * 解析错误数据
	 * 
	 * @param parser
	 * @return
	 * @throws Exception
	 */
	public static XMPPError parseError(XmlPullParser parser) throws Exception {
		String errorCode = null;
		String type = null;
		String message = null;
		String condition = null;
		List<PacketExtension> extensions = new ArrayList<PacketExtension>();

		// Parse the error header
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals("code")) {
				errorCode = parser.getAttributeValue("", "code");
			}
			if (parser.getAttributeName(i).equals("type")) {
				type = parser.getAttributeValue("", "type");
			}
		}
		// Parse the text and condition tags
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				// Error text
				if (parser.getName().equals("text")) {
					message = parser.nextText();
				} else {
					String elementName = parser.getName();
					String namespace = parser.getNamespace();
					// Condition tag
					if ("urn:ietf:params:xml:ns:xmpp-stanzas"
							.equals(namespace)) {
						condition = elementName;
					} else {
						extensions.add(parsePacketExtension(elementName,
								namespace, parser));
					}
				}
				// Close error tag
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("error")) {
					done = true;
				}
			}
		}
		XMPPError.Type errorType = XMPPError.Type.CANCEL;
		if (type != null) {
			try {
				errorType = XMPPError.Type.valueOf(type.toUpperCase());
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
			}
		}

		// Create an XMPPError.
		return new XMPPError(errorType, condition, message, extensions);
	}

	public static PacketExtension parsePacketExtension(String elementName,
			String namespace, XmlPullParser parser) throws Exception {

		Object provider = ProviderManager
				.getExtensionProvider(elementName, namespace);
		// Without a usable provider, read the extension into a DefaultPacketExtension.
		if (!(provider instanceof PacketExtensionProvider)) {
			DefaultPacketExtension defaultPacketExtension = new DefaultPacketExtension(
					elementName, namespace);
			// Keep reading tags until the packet extension tag has been closed.
			// This process
			// handles nested tags.
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					// Get the property name.
					String name = parser.getName();
					if (parser.isEmptyElementTag()) {
						defaultPacketExtension.setValue(name, "");
					} else {
						// Get the property value.
						if (parser.next() == XmlPullParser.TEXT) {
							String value = parser.getText();
							defaultPacketExtension.setValue(name, value);
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(elementName)) {
						done = true;
					}
				}
			}
			return defaultPacketExtension;
		} else {
			return ((PacketExtensionProvider) provider)
					.parseExtension(parser);
		}
	}

	/***
	 * 读取当前元素内的全部文本，直到该元素的结束标签
	 * 
	 * @param parser
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */

	private static String parseContent(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		boolean done = false;
		StringBuffer content = new StringBuffer();
		int parserDepth = parser.getDepth();
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.END_TAG
					&& parser.getDepth() == parserDepth) {
				done = true;
			} else {
				content.append(parser.getText());
			}
		}
		return content.toString();
	}

	private static String getLanguageAttribute(XmlPullParser parser) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String attributeName = parser.getAttributeName(i);
			if ("xml:lang".equals(attributeName)
					|| ("lang".equals(attributeName) && "xml".equals(parser
							.getAttributePrefix(i)))) {
				return parser.getAttributeValue(i);
			}
		}
		return null;
	}


	public static void updateMessageStatusByChatId(Context context,String chatId, int status) {
		TalkerDB db = new TalkerDB(context);
		SQLiteDatabase sDb = db.getWritableDatabase();

		ContentValues c = new ContentValues();
		c.put("status", status);

		String where = "messageid" + "=?";
		String whereArgs[] = { chatId+"" };
		sDb.update("talker_message", c, where, whereArgs);
		sDb.close();
		
	}
	
	/**
	 * 根据消息id更新消息状态
	 * 
	 * @param context
	 * @param id
	 *            消息id
	 * @param status
	 */
	public static void updateMessageStauts(Context context, long id, int status) {
		TalkerDB db = new TalkerDB(context);
		SQLiteDatabase sDb = db.getWritableDatabase();

		ContentValues c = new ContentValues();
		c.put("status", status);

		String where = "id" + "=?";
		String whereArgs[] = { id + "" };
		sDb.update("talker_message", c, where, whereArgs);
		sDb.close();
	}

	/**
	 * 保存消息
	 * 
	 * @param context
	 * @param ci
	 * @return
	 */
	public static long insert(Context context, TMessage ci) {
		if (ci == null) {
			return -1;
		}
		long loc = 0;
		TalkerDB adb = new TalkerDB(context);
		SQLiteDatabase db = adb.getWritableDatabase();
		ContentValues c = new ContentValues();
		adb.messageToContentValues(ci, c);
		loc = db.insert("talker_message", null, c);
		Trace.sysout("insert message: "+loc);
		if (db != null)
			db.close();

		return loc;
	}

	public static void updateCMsgById(Context context, long mId,
			TMessage msg) {
		TalkerDB db = new TalkerDB(context);
		SQLiteDatabase sDb = db.getWritableDatabase();

		ContentValues c = new ContentValues();
		c.put("body", msg.getBody());
		c.put("sendtime", msg.getSendtime());

		String where = "id" + "=?";
		String whereArgs[] = { mId + "" };
		sDb.update("talker_message", c, where, whereArgs);
		sDb.close();
	}

	/**
	 * 根据id删除数据
	 * 
	 * @param context
	 * @param mId
	 */
	public static void deleteCMsgById(Context context, long mId) {
		TalkerDB adb = new TalkerDB(context);
		SQLiteDatabase db = adb.getWritableDatabase();
		String sql = "delete from " + "talker_message"
				+ " where " + "id" + " = " + mId;
		db.execSQL(sql);
		if (db != null)
			db.close();
	}

	/**
	 * 删除两方之间的聊天记录
	 * 
	 * @param context
	 * @param from
	 *            一方
	 * @param to
	 *            另一方
	 */
	public static void deleteMsgRecord(Context context, String from, String to) {
		TalkerDB db = new TalkerDB(context);
		String sql = "delete from " + "talker_message"
				+ " where "
				+ " fromx like ?"
				+ " and "
				+ "tox like ?"
				+ " or fromx like ?"
				+ " and "
				+ "tox like ?";
		SQLiteDatabase sDb = db.getWritableDatabase();
		try {
			sDb.execSQL(sql, new Object[] { from + "%", to + "%", to + "%",
					from + "%" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			sDb.close();
		}
	}

	/**
	 * 根据keyword查询一条消息
	 * 
	 * @param context
	 * @param xmppAccount
	 * @return
	 */
	public static TMessage getLastMsgByUser(Context context, String xmppAccount) {
		TalkerDB db = new TalkerDB(context);
		TMessage ci = null;
		String sql = "select * from " + "talker_message"
				+ " where  " + "keyword" + " = ? limit 1";
		Trace.sysout("阿福："+sql);
		SQLiteDatabase sDb = db.getReadableDatabase();
		Cursor c;
		try {
			c = sDb.rawQuery(sql, new String[] { xmppAccount });
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				ci = db.parseMessage(c);
			}
			return ci;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			sDb.close();
		}
		return ci;
	}

	/**
	 * 通过Message，获取TalkerMessage
	 * 
	 * @param context
	 * @param id
	 *            消息id
	 * @return
	 */
	public static TMessage getMsgById(Context context, long id) {
		TalkerDB adb = new TalkerDB(context);
		String sql = "select * from " + "talker_message"
				+ " where " + "mId" + " =" + id;
		TMessage ci = null;
		SQLiteDatabase sDb = adb.getReadableDatabase();
		Cursor c = sDb.rawQuery(sql, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			ci = adb.parseMessage(c);
		}
		if (c != null) {
			c.close();
		}
		if (sDb != null) {
			sDb.close();
		}
		return ci;
	}

	public static List<TMessage> getMsgListByKeywordAndTimemill(
			Context context, String keyword, long timemill) {
		List<TMessage> list = new ArrayList<TMessage>();
		TalkerDB adb = new TalkerDB(context);
		String sql = "select * from " + "talker_message"
				+ " where " + "keyword" + "=?"
				+ " and " + "timemill"
				+ " = " + timemill;
		Trace.sysout("sql>>" + sql);
		SQLiteDatabase sDb = adb.getReadableDatabase();
		Cursor c = sDb.rawQuery(sql, new String[] { keyword });
		if (c != null && c.getCount() > 0) {
			c.moveToLast();
			while (!c.isBeforeFirst()) {
				TMessage ci = adb.parseMessage(c);
				list.add(ci);
				c.moveToPrevious();
			}
		}
		if (c != null) {
			c.close();
		}
		if (sDb != null) {
			sDb.close();
		}
		return list;
	}

	/**
	 * 通过单方获取所有消息集合
	 * 
	 * @param context
	 * @param from
	 * @return
	 */
	@Deprecated
	public static List<TMessage> getMsgListByFrom(Context context,
			String from, long before, int size) {
		List<TMessage> list = new ArrayList<TMessage>();
		TalkerDB adb = new TalkerDB(context);

		String cause = "";
		if (before + 1 != 0) {
			cause = "mId" + "<" + before + " and";
		}
		String sql = "select * from " + "talker_message"
				+ " where " + cause + "(" + "mFrom"
				+ " = ?) order by " + "mTime"
				+ " desc limit " + size;
		SQLiteDatabase sDb = adb.getReadableDatabase();
		Cursor c = sDb.rawQuery(sql, new String[] { from });
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				TMessage ci = adb.parseMessage(c);
				list.add(ci);
				c.moveToNext();
			}
		}
		if (c != null) {
			c.close();
		}
		if (sDb != null) {
			sDb.close();
		}
		return list;
	}

	/***
	 * 删除指定keyword的消息
	 * 
	 * @param context
	 * @param keyword
	 */
	public static void deleteMsgByKeyWord(Context context, String keyword) {
		TalkerDB adb = new TalkerDB(context);
		String sql = "delete from  " + "talker_message"
				+ " where " + "keyword" + "=?";
		Trace.sysout("sql>>" + sql);
		SQLiteDatabase sDb = adb.getReadableDatabase();
		sDb.execSQL(sql, new Object[] { keyword });
		if (sDb != null) {
			sDb.close();
		}
	}

	/**
	 * 获取单方或者多方聊天时间离before最近的size条消息
	 * 
	 * @param context
	 * @param from
	 * @param to
	 * @param befor
	 * @param size
	 * @return
	 */
	public static java.util.List<TMessage> getMsgList(Context context,
			String from, String to, long befor, int size) {
		List<TMessage> list = new ArrayList<TMessage>();
		TalkerDB adb = new TalkerDB(context);
		String sql = "select * from  " + "talker_message"
				+ " where " + "keyword" + "=?"
				+ " and " + "addtime" + "<"
				+ befor + " order by " + "addtime"
				+ " desc limit " + size;
		Trace.sysout("sql>>" + sql);
		SQLiteDatabase sDb = adb.getReadableDatabase();
		Cursor c = sDb.rawQuery(sql, new String[] { from });
		if (c != null && c.getCount() > 0) {
			c.moveToLast();
			while (!c.isBeforeFirst()) {
				TMessage ci = adb.parseMessage(c);
				list.add(ci);
				c.moveToPrevious();
			}
		}
		if (c != null) {
			c.close();
		}
		if (sDb != null) {
			sDb.close();
		}
		return list;
	}

	/**
	 * 获取所有数据库中发送状态不为1的消息
	 * 
	 * @param context
	 * @param size
	 * @return
	 */
	public static java.util.List<TMessage> getMsgListInSending(
			Context context, int size) {
		List<TMessage> list = new ArrayList<TMessage>();
		TalkerDB adb = new TalkerDB(context);
		String sql = "select * from " + "talker_message"
				+ " where " + "status" + " !=1" + " order by "
				+ "addtime" + " desc limit " + size;
		Trace.sysout("sql>>" + sql);
		SQLiteDatabase sDb = adb.getReadableDatabase();
		Cursor c = sDb.rawQuery(sql, null);
		if (c != null && c.getCount() > 0) {
			c.moveToLast();
			while (!c.isBeforeFirst()) {
				TMessage ci = adb.parseMessage(c);
				list.add(ci);
				c.moveToPrevious();
			}
		}
		if (c != null) {
			c.close();
		}
		if (sDb != null) {
			sDb.close();
		}
		return list;
	}

	public static void resetLastMessageCount(Context context, String xmppId) {
		updateLastMessageCount(context, xmppId, 0);
	}

	public static void deleteChatItemByAccount(Context context, String xmppId) {
		TalkerDB db = new TalkerDB(context);
		SQLiteDatabase sDb = db.getWritableDatabase();
		String sql = "delete from " + "talker_combichat" + " where "
				+ "keyword" + "= ?";
		try {
			sDb.execSQL(sql, new Object[] { xmppId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			sDb.close();
		}

		deleteMsgRecord(context, xmppId, User.getCurrentUser(context)
				.getXmppAccount());
	}

	public static void updateLastMessageCount(Context context, String xmppId,
			int messageCount) {
		Tools.os.printStackTrack("TalkerDB");
		TalkerDB db = new TalkerDB(context);
		SQLiteDatabase sDb = db.getWritableDatabase();

		ContentValues c = new ContentValues();
		c.put("messageCount", messageCount);
		String where = "keyword" + "=?";
		String whereArgs[] = { xmppId };
		sDb.update("talker_combichat", c, where, whereArgs);
		Trace.sysout("updateUserMsgCount: " + xmppId);
		sDb.close();
	}

	public static List<LastMessage> getAllLastMessage(Context context) {

		TalkerDB db = new TalkerDB(context);
		List<LastMessage> msgs = new ArrayList<LastMessage>();

		String sql = "select * from " + "talker_combichat"
				+ " order by " + "showtime" + " desc";
		SQLiteDatabase sDb = db.getReadableDatabase();
		Cursor c = sDb.rawQuery(sql, null);
		while (c.moveToNext()) {
			LastMessage message = db.parseLastMessage(c);
			msgs.add(message);
		}
		if (c != null) {
			c.close();
		}
		if (sDb != null) {
			sDb.close();
		}
		return msgs;
	}

	// 获取所有未读的消息
	public static List<LastMessage> getAllMsgNotRead(Context context) {
		List<LastMessage> lists = new ArrayList<LastMessage>();
		TalkerDB db = new TalkerDB(context);
		String sql = "select * from " + "talker_combichat"
				+ " where " + "messagecount" + ">0";
		SQLiteDatabase sDb = db.getReadableDatabase();
		Cursor c = sDb.rawQuery(sql, null);
		while (c.moveToNext()) {
			LastMessage message = db.parseLastMessage(c);
			lists.add(message);
		}
		if (c != null) {
			c.close();
		}
		if (sDb != null) {
			sDb.close();
		}
		return lists;
	}

	// 获取所有未读取的消息
	public static int getALLMsgCount(Context context) {
		TalkerDB db = new TalkerDB(context);

		String sql = "select * from " + "talker_combichat"
				+ " where " + "messagecount" + ">0";
		SQLiteDatabase sDb = db.getReadableDatabase();
		Cursor c = sDb.rawQuery(sql, null);
		int msgCount = 0;
		while (c.moveToNext()) {
			LastMessage message = db.parseLastMessage(c);
			msgCount += message.getMessagecount();
		}
		if (c != null) {
			c.close();
		}
		if (sDb != null) {
			sDb.close();
		}
		return msgCount;
	}

	public static LastMessage getLastMessageByAccount(Context context,
			String xmppAccount, int type) {
		if (xmppAccount == null || xmppAccount.equals("")) {
			return null;
		}
		TalkerDB db = new TalkerDB(context);
		String sql = "select * from " + "talker_combichat"
				+ " where " + "keyword" + "= ?";
		if (type != -1) {
			sql += " and " + "type" + "=" + type;
		}
		SQLiteDatabase sDb = db.getReadableDatabase();
		Cursor c = sDb.rawQuery(sql, new String[] { xmppAccount });
		LastMessage message = null;
		if (c.getCount() > 0) {
			c.moveToFirst();
			message = db.parseLastMessage(c);
		}
		if (c != null) {
			c.close();
		}
		if (sDb != null) {
			sDb.close();
		}
		return message;
	}

	public static void updateLastMessageNotifySwith(Context context,
			String keyworkd, int conversionSwitch) {
		TalkerDB db = new TalkerDB(context);
		SQLiteDatabase sDb = db.getWritableDatabase();
		String sql = "update or rollback " + "talker_combichat"
				+ " set msgswitch = " + conversionSwitch + " where keyword=?";
		sDb.execSQL(sql, new Object[] { keyworkd });
		if (sDb != null) {
			sDb.close();
		}
	}

	/**
	 * 
	 * 根据Message更新LastMessage
	 * 
	 * @param context
	 * @param sqlitedb
	 *            为空时自行打开并关闭数据库
	 * @param message
	 */
	public static void updateLastMessage(Context context,
			SQLiteDatabase sqlitedb, LastMessage message) {
		if (!isLastMessageExsit(context, sqlitedb, message.getKeyword())) {
			insertLastMessage(context, sqlitedb, message);
		} else {
			if (sqlitedb == null) {
				TalkerDB db = new TalkerDB(context);
				SQLiteDatabase sDb = db.getWritableDatabase();

				ContentValues c = new ContentValues();
				db.lastMessageToContentvalues(message, c);

				String where = "keyword" + "=?";
				String whereArgs[] = { message.getKeyword() };
				int row = sDb.update("talker_combichat", c, where, whereArgs);
				Trace.sysout("updateLastMessage(Context context, LastMessage message)"
				+ "row:" + row+message.toString());
				sDb.close();
			} else {
				TalkerDB db = new TalkerDB(context);
				SQLiteDatabase sDb = sqlitedb;

				ContentValues c = new ContentValues();
				db.lastMessageToContentvalues(message, c);

				String where = "keyword" + "=?";
				String whereArgs[] = { message.getKeyword() };
				int row = sDb.update("talker_combichat", c, where, whereArgs);
				Trace.sysout("updateLastMessage(Context context, LastMessage message)"
						+ "row:" + row+message.toString());
			}
		}
	}

	/**
	 * 
	 * 判断LastMessage是否已经存在于数据库中
	 * 
	 * @param context
	 * @param sqlitedb
	 * @param account
	 * @return
	 */
	public static boolean isLastMessageExsit(Context context,
			SQLiteDatabase sqlitedb, String account) {
		if (sqlitedb == null) {
			boolean exsit = false;
			if (account == null || account.equals("")) {
				return exsit;
			}
			TalkerDB db = new TalkerDB(context);
			String sql = "select * from " + "talker_combichat"
					+ " where " + "keyword" + "= ?";
			SQLiteDatabase sDb = db.getReadableDatabase();
			Cursor c = sDb.rawQuery(sql, new String[] { account });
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
		} else {
			boolean exsit = false;
			if (account == null || account.equals("")) {
				return exsit;
			}

			String sql = "select * from " + "talker_combichat"
					+ " where " + "keyword" + "= ?";
			SQLiteDatabase sDb = sqlitedb;
			Cursor c = sDb.rawQuery(sql, new String[] { account });
			if (c.getCount() > 0) {
				exsit = true;
			}
			if (c != null) {
				c.close();
			}
			return exsit;
		}
	}

	/**
	 * 插入LastMessage
	 * 
	 * @param context
	 * @param sqlitedb
	 * @param message
	 */
	private static void insertLastMessage(Context context,
			SQLiteDatabase sqlitedb, LastMessage message) {
		if (sqlitedb == null) {
			TalkerDB db = new TalkerDB(context);
			SQLiteDatabase sDb = db.getWritableDatabase();
			ContentValues c = new ContentValues();
			db.lastMessageToContentvalues(message, c);
			sDb.insert("talker_combichat", null, c);
			sDb.close();
			if (message.getKeyword().length() > 8) {
				addChatFriend(context, message.getKeyword());
			}
		} else {
			TalkerDB db = new TalkerDB(context);
			SQLiteDatabase sDb = sqlitedb;
			ContentValues c = new ContentValues();
			db.lastMessageToContentvalues(message, c);
			sDb.insert("talker_combichat", null, c);
			if (message.getKeyword().length() > 8) {
				addChatFriend(context, message.getKeyword());
			}
		}
	}

	private static void addChatFriend(Context context, String xmppAccount) {
		String url = "/qinqin/chatFriendAdd";
		RequestParams params = new RequestParams();
		params.put("xmppAccount", xmppAccount);
		RestClient.get(context, url, params, null);
	}

	private static Object decode(Class<?> _class, String str) throws Exception {
		Object result = null;
		if (!_class.getName().equals("java.lang.String")) {
			if (_class.getName().equals("boolean")) {
				result = Boolean.valueOf(str).booleanValue();
			} else if (_class.getName().equals("int")) {
				result = Integer.parseInt(str);
			} else if (_class.getName().equals("long")) {
				result = Long.parseLong(str);
			} else if (_class.getName().equals("float")) {
				result = Float.parseFloat(str);
			} else if (_class.getName().equals("double")) {
				result = Double.parseDouble(str);
			} else if (_class.getName().equals("java.lang.Class")) {
				result = Class.forName(str);
			} else {
				result = null;
			}
		} else {
			result = str;
		}
		return result;
	}

	public static class SendMsg {
		public long messageId;
		public String chatId;
		public long sendTime;
		public int sendCount;
		public int id;
	}

}
