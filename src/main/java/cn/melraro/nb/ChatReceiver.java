/*
 * Receives chat broadcasts and turns each incoming message into a stored record, an updated
 * conversation-list entry and, if settings allow, a status-bar notification or a vibration. Each
 * broadcast's message text is parsed as a message on one background thread. Delivery receipts and
 * error packets only update send-task state. Other messages are stored once, with duplicates
 * skipped. Group and one-to-one messages then have their room or sender profile loaded locally or
 * fetched over REST before updateChatRecord and Notify run. onReceive refreshes the shared
 * context, system services and send manager that the queued tasks and HTTP callbacks read later.
 */
package cn.melraro.nb;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.melraro.lib.chat.LMessage;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.CommentsMediaBody;
import cn.melraro.nb.datav2.LastMessage;
import cn.melraro.nb.datav2.MediaBody;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.TMessage;
import cn.melraro.nb.datav2.TipsMediaBody;
import cn.melraro.nb.datav2.TxtMediaBody;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.groupchat.GroupChatApi;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.SendMessageManager;
import cn.melraro.nb.push.AndroidNotify;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 消息接收器
 */
public class ChatReceiver extends BroadcastReceiver {

    /**
     * Every notify and cancel below uses this one ID, so only one message notification is shown at
     * a time and each new one replaces the last.
     */
    public static int MOOD_NOTIFICATIONS = R.layout.activity_chattingui;
    private static final String LOGTAG = "ChatReceiver";
    /**
     * Reassigned on every onReceive; queued tasks and late HTTP callbacks use whichever context
     * the latest broadcast supplied.
     */
    private Context mContext;
    private NotificationManager mNotificationManager;
    ActivityManager mActivityManager;

    /**
     * Bound to the looper of the thread that built the receiver; the message content is ignored
     * and each message only sends the MESSAGE_ACTION broadcast so listeners can reload the
     * conversation list.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent newIntent = new Intent();
            newIntent.setAction(AndroidNotify.MESSAGE_ACTION);
            mContext.sendBroadcast(newIntent);
        }

    };

    /**
     * Single-thread executor, so ReceiveTasks run one at a time in the order their broadcasts
     * arrived.
     */
    private ExecutorService executorService;

    public ChatReceiver() {
        executorService = Executors.newSingleThreadExecutor();
    }

    private void addTask(Runnable runnable) {
        executorService.submit(runnable);
    }

    /**
     * Cuts the resource part after the first slash, e.g. "a@host/phone" gives "a@host"; a string
     * with no slash is returned unchanged.
     */
    public static String getXmppAccount(String from) {
        int index = from.indexOf("/");
        String xmppAccount = from;
        if (index != -1) {
            xmppAccount = from.substring(0, index);
        }
        return xmppAccount;
    }

    /**
     * 获取房间信息
     *
     * @param roomAccount
     * @param responseHandler
     */
    private void getRoom(String roomAccount,
                         AsyncHttpResponseHandler responseHandler) {
        // The room lookup runs asynchronously; the result arrives only through responseHandler,
        // after the caller has already returned.
        GroupChatApi.roomsGetByRoomAccount(mContext, roomAccount,
                responseHandler);
    }

    /**
     * The reply goes to a MsgResponseHandler that carries cmsg, so the conversation entry is
     * written only after the sender's profile has been saved.
     */
    private void requestUserInfo(String xmppAccount, TMessage cmsg) {
        String url = "/qinqin/userGetByXmppAccount";
        RequestParams params = new RequestParams();
        params.put("xmppAccount", xmppAccount);

        RestClient.get(mContext, url, params, new MsgResponseHandler(cmsg));
    }

    /**
     * 按用户名请求用户信息
     *
     * @param userName
     * @param asyncHttpResponseHandler
     */
    private void requestUserInfoByName(String userName,
                                       AsyncHttpResponseHandler asyncHttpResponseHandler) {
        String url = "/qinqin/userGet";
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        RestClient.get(mContext, url, params, asyncHttpResponseHandler);
    }

    /**
     * Completes a one-to-one message whose sender was unknown or stale: it saves the fetched
     * profile and then updates the conversation entry and notification.
     */
    class MsgResponseHandler extends AsyncHttpResponseHandler {


        TMessage cmsg;

        public MsgResponseHandler(TMessage cmsg) {
            super();
            this.cmsg = cmsg;
        }

        @Override
        public void onSuccess(String json) {
            Trace.sysout(json);
            Api.userGet api = Api.userGet_api(mContext, json);
            // Anything other than result 1 with a user leaves the message stored but produces no
            // conversation entry and no notification.
            if (api.result == 1 && api.user != null) {
                User user = api.user;
                Friend f = new Friend();
                f.addTime = new Date();
                f.setUserName(user.getUserName());
                // Stored as a Friend row keyed by XMPP account, with status 7, the current time
                // and an empty application text.
                f.status = 7;
                f.applicationContent = "";
                f.setUser(user);
                Friend.updateFriendByXmppAccount(mContext, f);
                updateChatRecord(user, cmsg);
            }
        }

        /**
         * Failures are dropped; the message stays in the store with no conversation-list update.
         */
        @Override
        public void onFailure(Throwable error) {
        }
    }

    /**
     * 更新消息记录列表，最新消息
     *
     * @param chatUser
     */
    private void updateChatRecord(final User chatUser, TMessage cmsg) {
        try {
            String description = "";
            int type = cmsg.getMediatype();
            if (type == 0) {
                description = EmotionProvider.getInstance(mContext).parseEmoji(
                        ((TxtMediaBody) cmsg.getMediaBody()).getText());
            } else if (type == 1) {
                description = "[图片]";
            } else if (type == 2) {
                description = EmotionProvider.getInstance(mContext).parseEmoji(
                        ((TipsMediaBody) cmsg.getMediaBody()).getText());
            }

            // The existing entry is looked up by the sender's account. A new entry starts at count
            // 0, so the increment below makes its first count 1.
            LastMessage lastMsg = null;
            lastMsg = Msg.getLastMessageByAccount(mContext,
                    chatUser.getXmppAccount(), -1);
            if (lastMsg == null) {
                lastMsg = new LastMessage();
                lastMsg.setMessagecount(0);
            }

            lastMsg.setTitle(chatUser.getNickName());
            lastMsg.setImage(chatUser.getHeadPic());


            lastMsg.setDescription(description);
            lastMsg.setShowtime(cmsg.getSendtime());
            lastMsg.setKeyword(chatUser.getXmppAccount());


            // Unread counter: an entry holding 3 becomes 4 for this message.
            lastMsg.setMessagecount(lastMsg.getMessagecount() + 1);

            lastMsg.setType(cmsg.getType());

            // Saved before the broadcast so listeners that reload from the store see the new
            // entry.
            Msg.updateLastMessage(mContext, null, lastMsg);

            sendMessageNotify();

            Notify(null, chatUser, cmsg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Group version: the title, image and keyword come from the room, and the preview is prefixed
     * with the sender's name.
     */
    private void updateChatRecord(GroupChatApi.Room room, User chatUser, TMessage cmsg) {

        try {
            String description = "";
            int type = cmsg.getMediatype();
            if (type == 0) {

                String mContent = ((TxtMediaBody) cmsg.getMediaBody())
                        .getText();
                description = EmotionProvider.getInstance(mContext)
                        .parseEmoji(mContent);
            } else if (type == 1) {
                description = "[图片]";
            } else if (type == 2) {
                description = EmotionProvider.getInstance(mContext).parseEmoji(
                        ((TipsMediaBody) cmsg.getMediaBody()).getText());
            }

            LastMessage lastMsg = null;
            lastMsg = Msg.getLastMessageByAccount(mContext,
                    room.getRoomAccount(), -1);
            if (lastMsg == null) {
                lastMsg = new LastMessage();
                lastMsg.setMessagecount(0);
            }
            String content = description;

            description = content;
            GroupChatApi.Member m = null;

            lastMsg.setTitle(room.getRoomName());
            lastMsg.setImage(room.getRoombg());

            lastMsg.setKeyword(room.getRoomAccount());
            // A null chatUser (a message from the room itself) and tips (type 2) keep the plain
            // text. Otherwise the room nickname is used if a member row exists, else the user
            // nickname, e.g. "Li" and "hi" give "Li：hi".
            if (chatUser != null) {
                if (type == 2) {
                    description = content;
                } else {
                    m = GroupChatApi.Member.getMember(mContext,
                            String.valueOf(room.getId()),
                            chatUser.getUserName());

                    if (m != null) {
                        description = m.roomNickName + "：" + content;
                    } else {
                        description = chatUser.getNickName() + "："
                                + content;
                    }
                }
            }
            lastMsg.setDescription(description);
            lastMsg.setShowtime(cmsg.getSendtime());
            lastMsg.setKeyword(room.getRoomAccount());


            lastMsg.setMessagecount(lastMsg.getMessagecount() + 1);

            // The stored type is overwritten only for type 0; for other types an existing entry
            // keeps its type.
            if (cmsg.getType() == 0) {
                lastMsg.setType(0);
            }
            Msg.updateLastMessage(mContext, null, lastMsg);

            sendMessageNotify();

            Notify(room, chatUser, cmsg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Goes through the handler so the refresh broadcast is sent from the handler's thread rather
     * than the worker.
     */
    private void sendMessageNotify() {
        handler.sendEmptyMessage(0);
    }

    /**
     * Dedupes by keyword plus the body's timemill. It returns the stored message with its new row
     * ID, or null if a matching row already exists.
     */
    private TMessage insertMsg(TMessage cmsg) {
        TMessage msg = null;
        Trace.sysout("收到聊天信息，更新用户最后聊天记录");

        List<TMessage> list = Msg.getMsgListByKeywordAndTimemill(mContext,
                cmsg.getKeyword(), cmsg.getMediaBody().getTimemill());

        if (list == null || list.size() <= 0) {
            long id = Msg.insert(mContext, cmsg);
            cmsg.setId(id);
            msg = cmsg;
        }
        return msg;
    }

    /**
     * Builds the message from the packet, then applies the same keyword plus timemill check. A
     * null return tells run() the message was already handled.
     */
    private TMessage insertMsg(org.jivesoftware.smack.packet.Message message) {
        TMessage msg = null;
        Trace.sysout("收到聊天信息，更新用户最后聊天记录");

        msg = Msg.createCMsg(null, message, mContext, false);
        List<TMessage> list = Msg.getMsgListByKeywordAndTimemill(mContext,
                msg.getKeyword(), msg.getMediaBody().getTimemill());

        if (list == null || list.size() <= 0) {
            long id = Msg.insert(mContext, msg);
            msg.setId(id);

        } else {
            msg = null;
        }
        return msg;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOGTAG, "action=" + action);
        // These fields must be refreshed before any task is queued, because ReceiveTask and the
        // callbacks read them when they run.
        mContext = context;
        mSendManager = SendMessageManager.getInstance(mContext);

        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mActivityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);

        // SHOW_CHAT and SEND_FAIL are handled the same way: the XML is parsed and processed on the
        // executor, off the broadcast thread.
        if ("com.talker.client.SHOW_CHAT".equals(action)) {
            final String xml = intent.getStringExtra("MESSAGE_XML");

            Runnable mRunnable = new ReceiveTask(xml);

            addTask(mRunnable);

        } else if ("com.talker.client.SEND_FAIL".equals(action)) {
            final String xml = intent.getStringExtra("MESSAGE_XML");

            Runnable mRunnable = new ReceiveTask(xml);

            addTask(mRunnable);

        } else if ("com.talker.client.ACTION_LOGGED".equals(action)) {
            // After login, send tasks that are still pending are resent.
            mSendManager.resendTask();
        }
    }

    /**
     * Processes one message string. Its xml field is also forwarded by RoomCallBack for room-level
     * messages.
     */
    public class ReceiveTask implements Runnable {
        String xml;

        public ReceiveTask(String xml) {
            this.xml = xml;
        }

        @Override
        public void run() {
            LMessage message = Msg.parseMessage(xml);
            String from = message.getFrom();
            String xmppAccount = getXmppAccount(from);

            // A receipt ID that is neither empty nor the literal text "null" marks that send task
            // SUCCESS; nothing is stored or shown.
            String chatId = message.getReceivedId();
            // 收到回执
            if (!TextUtils.isEmpty(chatId) && !chatId.equals("null")) {
                mSendManager.updateTaskState(chatId,
                        SendMessageManager.TaskState.SUCCESS);
            } else {
                // For a non-receipt message, an acknowledgement is sent back when the parser
                // builds one.
                org.jivesoftware.smack.packet.Message receipttxt = Msg.getReceiptMessage(message);
                if (receipttxt != null) {
                    mSendManager.sendRecipt(receipttxt);
                }
                // An error packet moves its own send task back to SENDING and is not stored.
                if (message.getType() == org.jivesoftware.smack.packet.Message.Type.error) {
                    final String xmppid = message.getPacketID();
                    if (!TextUtils.isEmpty(xmppid)) {
                        mSendManager.updateTaskState(xmppid,
                                SendMessageManager.TaskState.SENDING);
                    }

                } else {
                    // A null result means a duplicate, so the rest of the processing is skipped.
                    TMessage msg = insertMsg(message);
                    if (msg != null) {
                        MediaBody mb = msg.getMediaBody();
                        if (message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {

                            // In group chat the sender is the resource after the slash, e.g.
                            // "room@conf/li" gives "li". It stays empty when there is no slash,
                            // which is treated as a room-level message.
                            String mFrom = "";
                            int index = from.indexOf("/");
                            if (index != -1) {
                                mFrom = from.substring(index + 1);
                            }
                            GroupChatApi.Room room = GroupChatApi.Room
                                    .exitByRoomAccount(mContext, xmppAccount);


                            // Operations 0 and 1 force a room refetch even when the room is cached
                            // locally.
                            boolean s1 = mb.getOperation() == 0;
                            boolean s2 = mb.getOperation() == 1;


                            if (room == null || s1 || s2) {
                                getRoom(xmppAccount, new RoomCallBack(mFrom,
                                        msg));
                                // Blocks this worker for two seconds after the asynchronous
                                // request, so the next queued message starts no sooner than that.
                                try {
                                    Thread.sleep(2000);
                                } catch (Exception e) {
                                }

                            } else {
                                whenUserIsNull(room, mFrom, msg);

                            }
                        } else if (message.getType() == org.jivesoftware.smack.packet.Message.Type.chat) {
                            // Type 11 bodies build a notification from their own ticker, title and
                            // text, posted only when their notify flag is 1, and then request
                            // message content using the body's param. No conversation entry is
                            // updated.
                            if (mb.getType() == 11) {
                                CommentsMediaBody cmb = (CommentsMediaBody) mb;
                                int defaults = handleLoacalSettings(msg);
                                String ticker = cmb.getTicker();
                                String title = cmb.getTitle();
                                String description = cmb.getText();
                                if (cmb.getNotify() == 1) {// 检测是否需要系统推送

                                    setDefault(defaults, ticker, title, description, msg);
                                }
                                AndroidNotify notify = new AndroidNotify();
                                RequestParams p = new RequestParams();
                                p.put("param", cmb.getParam());
                                notify.requestMessageContent(mContext, null, p);

                            } else {
                                User chatUser = User.getUserByXmppAccount(
                                        mContext, xmppAccount);

                                // The profile is refreshed when the cached update time is missing
                                // or older than the message's user stamp, e.g. 1000 < 2000
                                // triggers a fetch.
                                long userStamp = mb.getUserstamp();
                                boolean updateUser = false;
                                if (chatUser != null) {
                                    Date update_time = chatUser.getUpdateTime();
                                    if (update_time != null) {
                                        if (update_time.getTime() < userStamp) {

                                            updateUser = true;
                                        }
                                    } else {
                                        updateUser = true;
                                    }
                                }

                                // If the user is unknown or stale, the record update happens in
                                // MsgResponseHandler after the fetch; otherwise it happens here at
                                // once.
                                if (chatUser == null || updateUser) {

                                    requestUserInfo(xmppAccount, msg);
                                    try {
                                        Thread.sleep(2000);
                                    } catch (Exception e) {
                                    }

                                } else {
                                    updateChatRecord(chatUser, msg);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * 用户为空
         *
         * @param room
         * @param mFrom
         * @param msg
         */
        protected void whenUserIsNull(final GroupChatApi.Room room, String mFrom, final TMessage msg) {
            // Looks up the sender by user name. If none is found, it fetches the profile, saves it
            // as a Friend and then updates the group entry; fetch failures and empty replies are
            // ignored.
            User chatUser = User.getUserByName(mContext, mFrom);
            if (chatUser == null) {
                requestUserInfoByName(mFrom, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String restultStr) {
                        Trace.sysout(restultStr);
                        if (!TextUtils.isEmpty(restultStr)) {
                            Api.userGet api = Api.userGet_api(mContext,
                                    restultStr);
                            if (api.result == 1 && api.user != null) {
                                User user = api.user;
                                Friend f = new Friend();
                                f.addTime = new Date();
                                f.setUserName(user.getUserName());
                                f.status = 7;
                                f.applicationContent = "";
                                f.setUser(user);
                                Friend.updateFriendByXmppAccount(mContext, f);

                                updateChatRecord(room, api.user, msg);
                            }
                        }
                    }
                });
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
            } else {
                updateChatRecord(room, chatUser, msg);

            }
        }

        /**
         * Saves the fetched room with conflict mode 5, then finishes the message either as a
         * room-level one (empty sender) or through whenUserIsNull.
         */
        class RoomCallBack extends AsyncHttpResponseHandler {

            private String mFrom;
            private TMessage message;

            public RoomCallBack(String from, TMessage m) {
                this.mFrom = from;
                message = m;
            }

            @Override
            public void onSuccess(int statusCode, String restultStr) {
                Trace.sysout(restultStr);
                if (!TextUtils.isEmpty(restultStr)) {

                    Api.roomsGetByRoomAccount api = Api.get_22_5(restultStr);

                    if (api.result == 1) {
                        GroupChatApi.Room room = api.room;

                        GroupChatApi.Room.updateRoomWithOnConflict(mContext, room, 5);

                        // A room-level message is recorded with no sender, and the raw XML is
                        // broadcast, limited to this app's package, for the group conversation
                        // receiver.
                        if (TextUtils.isEmpty(mFrom)) {

                            updateChatRecord(room, null, message);
                            Intent intent = new Intent();
                            intent.setAction("com.huotu.talker.MUCCOVERSATIONRECEIVER");
                            intent.setPackage(mContext.getPackageName());
                            intent.putExtra("消息内容", xml);
                            mContext.sendBroadcast(intent);
                        } else {
                            whenUserIsNull(room, mFrom, message);
                        }

                    }
                }
            }

        }
    }

    /**
     * Decides between no alert, a vibration only, or a status-bar notification. It returns early
     * for a null message, a null body or a notify flag of 0.
     */
    private void Notify(GroupChatApi.Room room, User chatUser, TMessage cmsg) {
        if (cmsg == null) {
            return;
        }
        MediaBody mb = cmsg.getMediaBody();
        if (mb == null || mb.getNotify() == 0) {
            return;
        }
        User mCurrentUser = User.getCurrentUser(mContext);
        boolean remout_switch = true;
        // In a room, the current user's member row controls pushes: a missing row or push == 1
        // allows them, any other value blocks them.
        if (room != null) {
            GroupChatApi.Member m = GroupChatApi.Member.getMember(mContext,
                    String.valueOf(room.getId()), mCurrentUser.getUserName());
            if (m == null || m.push == 1) {
                remout_switch = true;
            } else {
                remout_switch = false;
            }
        }

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        // Global notification switch, on by default; both it and the room switch must allow the
        // alert.
        boolean preference_msg_notify = sharedPref.getBoolean("preference_msg_notify", true);
        if (preference_msg_notify && remout_switch) {

            // Uses the top activity of the first running task. If it is ChatUiActivity showing
            // this room or this sender, the phone vibrates with 100 ms waits between two 400 ms
            // pulses, with no repeat (-1), and no notification is posted.
            ComponentName cn = mActivityManager.getRunningTasks(1).get(0).topActivity;
            String className = cn.getClassName();
            Log.d("", "cls:" + cn.getClassName());

            if (!TextUtils.isEmpty(className)) {
                String chatUIName = ChatUiActivity.class.getName();
                if (className.equals(chatUIName)) {

                    ChatUiActivity cua = ChatUiActivity.CURRENT_CHAT;
                    if (cua != null) {

                        User mchatUser = cua.getmChatUser();
                        if (mchatUser != null) {
                            String xmpp = mchatUser.getXmppAccount();
                            String xmpproom = "";
                            if (room != null) {
                                xmpproom = room.getRoomAccount();
                            }
                            String s = "";
                            if (chatUser != null) {
                                s = chatUser.getXmppAccount();
                            }
                            if (xmpp.equals(xmpproom) || xmpp.equals(s)) {

                                Vibrator vibrator = (Vibrator) cua
                                        .getSystemService(Context.VIBRATOR_SERVICE);
                                long[] pattern = {100, 400, 100, 400};
                                vibrator.vibrate(pattern, -1);
                                return;
                            }
                        }

                    }

                }
            }
            // The previous notification is cleared first, and the one posted below reuses its ID.
            mNotificationManager.cancel(MOOD_NOTIFICATIONS);
            String ticker = "发送了一条消息";
            String description = "邻宝好友发来几条消息";

            String title = "邻宝好友发来几条消息";

            // Tips (type 2) never post a notification. For other types the text is the message
            // text, the image label, or an upgrade prompt for unknown types.
            if (cmsg.getMediatype() != 2) {
                String typeTxt = "发来新消息，请升级新版查看";
                if (cmsg.getMediatype() == 1) {
                    typeTxt = "[图片]";
                } else if (cmsg.getMediatype() == 0) {
                    typeTxt = ((TxtMediaBody) cmsg.getMediaBody()).getText();
                }
                if (chatUser != null) {
                    ticker = chatUser.getNickName() + ":" + typeTxt;
                }
                // Group: the title is the room name and the description is "nick:text". Direct:
                // the title is the nickname and the description is the bare text. The ticker is
                // "nick:text" whenever a sender is known.
                if (room != null) {
                    title = room.getRoomName();
                    if (chatUser != null) {
                        description = chatUser.getNickName() + ":" + typeTxt;
                    }
                } else {
                    if (chatUser != null) {
                        title = chatUser.getNickName();
                    }

                    description = typeTxt;
                }
                int defaults = handleLoacalSettings(cmsg);
                setDefault(defaults, ticker, title, description, cmsg);
            }
        }

    }

    /**
     * Maps the two sound and vibration settings (both on by default) to Notification defaults.
     * Both off gives 0, a silent notification; cmsg is not read.
     */
    private int handleLoacalSettings(TMessage cmsg) {
        int defaults = 0;
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        boolean preference_msg_notify_sound = sharedPref
                .getBoolean("preference_msg_notify_sound", true);
        boolean preference_msg_notify_vi = sharedPref.getBoolean(
                "preference_msg_notify_vi", true);

        if (preference_msg_notify_sound && !preference_msg_notify_vi) {
            defaults = Notification.DEFAULT_SOUND;

        } else if (!preference_msg_notify_sound && preference_msg_notify_vi) {
            defaults = Notification.DEFAULT_VIBRATE;

        } else if (preference_msg_notify_sound && preference_msg_notify_vi) {
            defaults = Notification.DEFAULT_ALL;
        }
        return defaults;
    }

    /**
     * The ticker, title and description are converted to styled text by EmotionProvider.toHtml.
     * FLAG_NO_CLEAR keeps the notification until it is cancelled or replaced.
     */
    private void setDefault(int defaults, String ticker, String title, String description, TMessage cmsg) {
        PendingIntent contentIntent = makeDefaultIntent(cmsg);
        Notification notification = new Notification(R.drawable.ic_talker_small,
                EmotionProvider.toHtml(ticker, mContext),
                System.currentTimeMillis());
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.setLatestEventInfo(mContext, EmotionProvider.toHtml(title, mContext),
                EmotionProvider.toHtml(description, mContext),
                contentIntent);
        notification.defaults = defaults;
        mNotificationManager.notify(MOOD_NOTIFICATIONS, notification);
    }

    /**
     * Opens the body's click-action URI, or a fixed home-page deep link when that is empty. The
     * explicit class sends it only to CSUrlActivity, which receives the URI as data.
     */
    private PendingIntent makeDefaultIntent(TMessage cmsg) {
        String urlStr = cmsg.getMediaBody().getClickaction();
        if (TextUtils.isEmpty(urlStr)) {
            urlStr = "qinlin://cn.qinlin.activity?which=homePage";
        }

        Uri uri = Uri.parse(urlStr);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setClass(mContext, CSUrlActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
        // updates its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return contentIntent;
    }

    /**
     * Singleton fetched on each broadcast; tasks use it to mark send-task states, send
     * acknowledgements and resend after login.
     */
    private SendMessageManager mSendManager;
}
