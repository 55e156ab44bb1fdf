/*
 * Turns a push signal into local state and a system notification by fetching the pending push
 * records from the server. The response drives a fixed sequence: each record is stored as a chat
 * message and a conversation-list entry according to its type, the push's notification is posted,
 * badge counters are merged into PushMessage storage, subscription news is stored, and a
 * MESSAGE_ACTION broadcast is sent. mContext, mPushMsg and mMessage are shared fields, set by
 * notify/requestMessageContent and by the system-notify branch of parseMessages. responseHandler
 * reads them later when a sender has to be looked up first.
 */
package cn.melraro.nb.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;

import cn.melraro.lib.chat.ServiceManager;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.ChatReceiver;
import cn.melraro.nb.MainTabActivity;
import cn.melraro.nb.MyRequest2Activity;
import cn.melraro.nb.NewFriendsActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.Subscriber;
import cn.melraro.nb.data.TalkerAnswer;
import cn.melraro.nb.data.TalkerAnswerReply;
import cn.melraro.nb.data.TalkerNews;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.commentReply;
import cn.melraro.nb.data.skillComment;
import cn.melraro.nb.datav2.LastMessage;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.TMessage;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

public class AndroidNotify implements Notify {
    /**
     * Broadcast after a fetch whose result is 1 has been fully processed without an exception.
     */
    public static String MESSAGE_ACTION = "com.huotu.talker.MESSAGE_ACTION";

    /**
     * Used as the id of every notification posted here, so a new notification replaces the one
     * already shown instead of adding another.
     */
    public static int MOOD_NOTIFICATIONS = R.id.androidnotify;

    /**
     * Set by notify and requestMessageContent and read by showNotify, responseHandler and
     * requestUserInfo, so a fetch must have started before any of those run.
     */
    private Context mContext;

    /**
     * Chat message parsed from a PUSH_SYSTEM_NOTIFY record, held until responseHandler can record
     * it against the fetched sender.
     */
    private Message mMessage;
    /**
     * Push that started the latest fetch; it is shown again after a sender lookup finishes.
     */
    private PushMessage mPushMsg;

    /**
     * Returns null for a null push; otherwise it returns a notification with the small app icon,
     * an empty ticker and the default sound, and showNotify fills in the text and target.
     */
    Notification getNotification(PushMessage mes) {
        Notification notification = null;
        if (mes != null) {
            notification = new Notification();
            notification.icon = R.drawable.ic_talker_small;
            notification.tickerText = "";
            notification.defaults = Notification.DEFAULT_SOUND;
        }
        return notification;
    }

    /**
     * Maps the push type to the activity opened from the notification: verification pushes open
     * NewFriendsActivity, read and grade pushes open MyRequest2Activity, and the other listed
     * types open MainTabActivity; returns null for a null push.
     */
    private Intent getIntent(PushMessage mes) {
        Intent intent = null;
        if (mes != null) {
            intent = new Intent();
            String type = mes.pushType;
            if (type.equals("PUSH_ANSWER")){
                intent.setClass(mContext, MainTabActivity.class);
            } else if (type.equals("PUSH_REPLY")) {
                intent.setClass(mContext, MainTabActivity.class);
            } else if (type.equals("PUSH_PASS_VERIFY")) {
                intent.setClass(mContext, NewFriendsActivity.class);
            } else if (type.equals("PUSH_ANSWER_READED")) {
                intent.setClass(mContext, MyRequest2Activity.class);
            } else if (type.equals("PUSH_MESSAGE")) {
                intent.setClass(mContext, MainTabActivity.class);
            } else if (type.equals("PUSH_ANSWER_GRADE")) {
                intent.setClass(mContext, MyRequest2Activity.class);
            } else if (type.equals("PUSH_FRIEND_VERIFY")) {
                intent.setClass(mContext, NewFriendsActivity.class);
            } else if (type.equals("PUSH_QUESTION_NEARPUSH")) {
                intent.setClass(mContext, MainTabActivity.class);
            } else if (type.equals("PUSH_SKILL_COMMENT") ||
            		   type.equals("PUSH_SKILL_COMMENT_REPLY")){
                intent.setClass(mContext, MainTabActivity.class);
            } else if(type.equals("PUSH_SCHOOL_FEED_REPLY")) {
            	intent.setClass(mContext, MainTabActivity.class);
            } else if(type.equals("PUSH_FRIEND_FEED_REPLY")) {
            	intent.setClass(mContext, MainTabActivity.class);
            } else if (type.equals("PUSH_ANSWER_ACCEPT")){
            	intent.setClass(mContext, MainTabActivity.class);
            } else if (type.equals("PUSH_NEWS_NOTIFY")) {
            	intent.setClass(mContext, MainTabActivity.class);
            } else if (type.equals("PUSH_SYSTEM_NOTIFY")) {
            	intent.setClass(mContext, MainTabActivity.class);
            } else {
                intent.putExtra("checkupdate", true);
                intent.setClass(mContext, MainTabActivity.class);
            }
        }
        return intent;
    }

    public static void updateChatRecord(Context context, User chatUser, Message message,  boolean needNotify) {
    }


    /**
     * Marks the friend named by content "userName" with status 4, only when the record's type is
     * PUSH_PASS_VERIFY and that friend is already stored locally.
     */
    private void updatePassVerify(Context context, HttpMessage message ) {
        if (message.type.equals("PUSH_PASS_VERIFY")) {
            String userName = (String)message.content.get("userName");
            Friend f = Friend.getFriendByUsername(context, userName);
            if (f != null) {
                f.status = 4;
                Friend.updateFriend(context, f);
            }
        }
    }

    /**
     * Issues the asynchronous GET to /qinqin/pushMessageGetV2, using the caller's params or an
     * empty set, and does all processing in the success callback. It stores context and message in
     * fields first because showNotify and the sender-lookup handler read them later.
     */
    public void requestMessageContent(final Context context, final PushMessage message, RequestParams _params) {
        mContext = context;
        mPushMsg = message;
        String url = "/qinqin/pushMessageGetV2";

        RequestParams params = _params == null ? new RequestParams() : _params;
        RestClient.get(context, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String json) {
                Trace.sysout(json);
                Api.Message_api api = Api.get_message_api(json);
                // A null parse result or any result other than 1 ends processing: nothing is
                // stored, notified or broadcast.
                if (api != null && api.result == 1) {
                    try {
                        List<HttpMessage> msgs = api.pushMessages;
                        // Records are stored before the notification is posted. A null
                        // push-message list throws here, the catch below takes it, and the rest of
                        // the steps are skipped.
                        parseMessages(context, msgs);

                        // A null push still gets its records and counters processed, but no
                        // notification is posted.
                        if(message != null) {
                            showNotify(message);
                        }

                        int feedCount = api.newSchoolFeedCnt;
                        int friendfeedCount = api.newFriendFeedCnt;
                        int replyCount = api.newSchoolReplyCnt;
                        int friendreplyCount = api.newFriendReplyCnt;
                        int questionFavoriteNewCnt = api.questionFavoriteNewCnt;
                        int newFriendCount = api.newFriendCnt;
                        int newNeiborsCnt = api.newNeighborsCnt;
                        int newDiscountCnt = api.newDiscountCnt;

                        // Each counter helper follows its own merge rule: some add the new count
                        // to the stored one, some replace the stored count, and some only write
                        // when the count is positive.
                        dealWithDiscount(context, newDiscountCnt);

                        dealWithShoucang(context, questionFavoriteNewCnt);

                        dealWithLinjuquan(context, feedCount, replyCount);

                        dealWithPengyouquan(context, friendfeedCount, friendreplyCount);

                        dealWithNewFriends(newFriendCount);

                        dealWithNewNeibors(newNeiborsCnt);


                        // Each news item becomes a stored message and bumps its subscription's
                        // list entry; see updateTalkerNews.
                        List<TalkerNews> subscriptionMessages = api.subscriptionMessages;
                        if (subscriptionMessages != null && subscriptionMessages.size() > 0) {
                            int count = subscriptionMessages.size();
                            for (int i = 0; i < count; i++) {
                                TalkerNews _talkerNews = subscriptionMessages.get(i);
                                updateTalkerNews(context, _talkerNews);
                            }


                        }

                        // Broadcast only after everything above has been stored, so receivers read
                        // the updated data.
                        Intent newIntent = new Intent();
                        newIntent.setAction(MESSAGE_ACTION);
                        context.sendBroadcast(newIntent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Adds the new discount count to the stored one when both are positive; for example,
            // new 3 with stored 2 stores 5. A count of 0 keeps the stored value.
            private void dealWithDiscount(Context context, int newDiscountCnt) {
                if (newDiscountCnt > 0) {
                    int oldCount = PushMessage.getNewDiscountCount(context);
                    int allcount = newDiscountCnt;
                    if (oldCount > 0) {
                        allcount = allcount + oldCount;
                    }

                    PushMessage.setNewDiscountCount(context, allcount);
                } else {
                    int oldCount = PushMessage.getNewDiscountCount(context);
                    PushMessage.setNewDiscountCount(context, oldCount);
                }
            }

            // Same accumulation as dealWithDiscount, applied to the neighbors count; for example,
            // new 1 with stored 4 stores 5.
            private void dealWithNewNeibors(int newNeiborsCnt) {
                if (newNeiborsCnt > 0) {
                    int oldCount = PushMessage.getNewNeiborsCount(context);
                    int allcount = newNeiborsCnt;
                    if (oldCount > 0) {
                        allcount = allcount + oldCount;
                    }

                    PushMessage.setNewNeiborsCount(context, allcount);
                } else {
                    int oldCount = PushMessage.getNewNeiborsCount(context);
                    PushMessage.setNewNeiborsCount(context, oldCount);
                }
            }

            // Replaces the stored favorite count with the new count rather than adding, and only
            // when the new count is positive.
            private void dealWithShoucang(Context context,
                    int questionFavoriteNewCnt) {
                if (questionFavoriteNewCnt > 0) {
                    PushMessage.setFavCount(context, questionFavoriteNewCnt);
                }
            }

            // Replaces the stored friend-message count when positive; it writes through the shared
            // mContext field rather than a parameter.
            private void dealWithNewFriends(int newFriendCount) {
                if (newFriendCount > 0) {
                    PushMessage.setFriendMessageCount(mContext, newFriendCount);
                }
            }

            // Acts only when either friend count is nonzero. A positive reply count replaces slot
            // 1's stored message count, for example 2 stores 2 whatever was there. Otherwise a
            // stored value at or below zero is reset to 0.
            private void dealWithPengyouquan(Context context, int friendfeedCount, int friendreplyCount) {
                if (friendfeedCount != 0 || friendreplyCount != 0) {

                    if (friendreplyCount > 0) {
                        PushMessage.setTimelineMessageCount(context, friendreplyCount, 1);
                    } else if (PushMessage.getTimelineMessageCount(context, 1) <= 0) {
                        PushMessage.setTimelineMessageCount(context, 0, 1);
                    }
                }
            }

            // Slot 0's feed count is always replaced, with 0 when none are new, while reply counts
            // add up: new 2 with stored 4 stores 6, and new 0 keeps 4.
            private void dealWithLinjuquan(Context context, int feedCount,
                    int replyCount) {
                if (feedCount > 0) {
                    PushMessage.setTimelineCount(context, feedCount, 0);
                } else {
                    PushMessage.setTimelineCount(context, 0, 0);
                }

                if (replyCount > 0) {
                    int oldCount = PushMessage.getTimelineMessageCount(context, 0);
                    int allcount = replyCount;
                    if (oldCount > 0) {
                        allcount = allcount + oldCount;
                    }

                    PushMessage.setTimelineMessageCount(context, allcount, 0);
                } else {
                    int oldCount = PushMessage.getTimelineMessageCount(context, 0);
                    PushMessage.setTimelineMessageCount(context, oldCount, 0);
                }
            }

            // A failed request leaves stored messages, counters and notifications as they were.
            @Override
            public void onFailure(Throwable e) {

            }
        });
    }

    /**
     * Saves one reply/thanks record: the chat message is keyed by thxMsg's recipient, and the
     * tool's list entry of type 100 gets the given text as its preview and one more unread.
     */
    private void updateLastMessage(Context context, Api.SystemConfig.MessageTool msgTool, String content, Message thxMsg) {
        // 解析并保存消息： 创建聊天消息，保存聊天消息到数据库， 修改或添加列表消息到数据库
        // 创建聊天消息对象
        TMessage newMsg = Msg.createCMsg(null, thxMsg, context, false);
        // 检查设置的聊天消息是否已经存在
        TMessage cmsg = Msg.getLastMsgByUser(context, thxMsg.getTo());
        // An existing record for the same recipient key is updated in place, so repeated pushes
        // about one item do not add rows.
        if (cmsg == null) {
            cmsg = newMsg;
            // 更新聊天消息到数据库
            Msg.insert(context, cmsg);
        } else {
            long mId = cmsg.getId();
            // 更新存在的聊天消息到数据库
            Msg.updateCMsgById(context, mId, newMsg);
        }

        // 100: reply/thanks list entry type
        LastMessage lastMsg = Msg.getLastMessageByAccount(context, msgTool.id, 100);
        // A new list entry starts at 0 so the increment below makes its first count 1.
        if (lastMsg == null) {
            lastMsg = new LastMessage();
            lastMsg.setMessagecount(0);
        }

        lastMsg.setTitle(msgTool.name);
        lastMsg.setImage(msgTool.icon);
        lastMsg.setDescription(content);
        lastMsg.setShowtime(cmsg.getSendtime());
        lastMsg.setKeyword(msgTool.id);
        lastMsg.setType(100);
        lastMsg.setMessagecount(lastMsg.getMessagecount() + 1);
        Msg.updateLastMessage(context, null, lastMsg);
    }


    /**
     * Stores a subscription news item as a chat message from the subscriber to the current user,
     * with the item's JSON as its body. It also bumps the subscriber's list entry of type 400,
     * previewing the first content item's title and stamped with the current time.
     */
    private void updateTalkerNews(Context context, TalkerNews talkerNews) {
        Gson g = new GsonBuilder().
                setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        String json = g.toJson(talkerNews);

        User me = User.getCurrentUser(context);
        Subscriber sub = Subscriber.getSubscriberBy(context, talkerNews.subscriptionId);
        // News from a subscriber not stored locally is dropped, with no message and no list entry.
        if (sub != null) {
            Message thxMsg = new Message(me.getXmppAccount());
            thxMsg.setFrom(new StringBuilder().append(sub.id).toString());
            thxMsg.setBody(json);

            TMessage newMsg = Msg.createCMsg(null, thxMsg, context, false);
            Msg.insert(context, newMsg);

            String content = talkerNews.content.get(0).title;
            // 400: subscription list entry type
            LastMessage lastMessage = Msg.getLastMessageByAccount(context, new StringBuilder().append(sub.id).toString(), 400);
            if (lastMessage == null) {
                lastMessage = new LastMessage();
                lastMessage.setMessagecount(0);
            }

            lastMessage.setTitle(sub.name);
            lastMessage.setImage(sub.headImage);
            lastMessage.setDescription(content);
            lastMessage.setShowtime(System.currentTimeMillis());
            lastMessage.setKeyword(new StringBuilder().append(sub.id).toString());
            lastMessage.setType(400);
            lastMessage.setMessagecount(lastMessage.getMessagecount() + 1);
            Msg.updateLastMessage(context, null, lastMessage);
        }
    }

    /**
     * Dispatches each record on its type; records missing a needed model are skipped with
     * continue. PUSH_ANSWER_READED, PUSH_MESSAGE and unlisted types store nothing. Always returns
     * true.
     */
    private boolean parseMessages(Context context, List<HttpMessage> msgs) {
        int count = msgs.size();
        for (int i = 0; i < count; i++) {
            HttpMessage message = msgs.get(i);

            // The whole record is serialized with the same date pattern HttpMessage parses with,
            // and that JSON becomes the body of any stored message.
            Gson g = new GsonBuilder().
                    setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            String json = g.toJson(message);

            String type = message.type;
            if (type.equals("PUSH_SKILL_COMMENT")){
            	Skill skill = message.skillModel;
            	if(skill == null) continue;

            	// Comment and comment-reply records are keyed by the skill id alone, so all
            	// comments on one skill share one chat record.
            	String to = new StringBuilder().append(skill.getId()).toString();
            	Api.SystemConfig.MessageTool msgTool = Config.getMessageTool(context, "replyThanks");
                Message thxMsg = new Message(to);
                thxMsg.setFrom(msgTool.id);
                thxMsg.setBody(json);
                
                skillComment comment = message.skillCommentModel;
                if(comment == null) continue;
                updateLastMessage(context, msgTool, comment.comment, thxMsg);
            } else if (type.equals("PUSH_SKILL_COMMENT_REPLY")){
                Skill skill = message.skillModel;
                User user = message.skillUserModel;
                if(skill == null || user == null) continue;

                String to = new StringBuilder().append(skill.getId()).toString();
                Api.SystemConfig.MessageTool msgTool = Config.getMessageTool(context, "replyThanks");
                Message thxMsg = new Message(to);
                thxMsg.setFrom(msgTool.id);
                thxMsg.setBody(json);

                commentReply reply = message.commentReplyModel;
                if( reply == null) continue;

                updateLastMessage(context, msgTool, reply.reply, thxMsg);
            } else if (type.equals("PUSH_ANSWER")) {
                NewQuestion question = message.questionModel;
                String answerId = (String)message.content.get("answerId");
                if(question == null) continue;

                // The key joins question id and answer id with no separator; for example, question
                // 12 and answer "7" give "127".
                String to = new StringBuilder().append(question.id).append(answerId).toString();
                Api.SystemConfig.MessageTool msgTool = Config.getMessageTool(context, "replyThanks");
                Message thxMsg = new Message(to);
                thxMsg.setFrom(msgTool.id);
                thxMsg.setBody(json);

                TalkerAnswer answer = message.answerModel;
                if(answer == null) continue;
                updateLastMessage(context, msgTool, answer.answer, thxMsg);
            } else  if (type.equals("PUSH_ANSWER_ACCEPT")) {
                NewQuestion question = message.questionModel;
                String answerId = (String)message.content.get("answerId");
                if(question == null) continue;

                String to = new StringBuilder().append(question.id).append(answerId).toString();
                Api.SystemConfig.MessageTool msgTool = Config.getMessageTool(context, "replyThanks");
                Message thxMsg = new Message(to);
                thxMsg.setFrom(msgTool.id);
                thxMsg.setBody(json);
                
                User user = message.questionUserModel;
                // With no question user, the preview text starts directly with the accepted-answer
                // wording.
                String nickname = "";
                if (user != null) {
                	nickname = user.getNickName();
                }

                updateLastMessage(context, msgTool, nickname + "采纳了你的回答", thxMsg);
            } else if (type.equals("PUSH_REPLY")) {
                NewQuestion question = message.questionModel;
                User user = message.questionUserModel;
                String answerId = (String)message.content.get("answerId");
                if(question == null ||
                   user == null) continue;

                TalkerAnswerReply reply = message.replyModel;
                if(reply == null) continue;

                // Replies add the reply id to the question-and-answer key, so each reply gets its
                // own chat record.
                String to = new StringBuilder().append(question.id).append(answerId).append(reply.id).toString();
                Api.SystemConfig.MessageTool msgTool = Config.getMessageTool(context, "replyThanks");
                Message thxMsg = new Message(to);
                thxMsg.setFrom(msgTool.id);
                thxMsg.setBody(json);

                updateLastMessage(context, msgTool, reply.reply, thxMsg);
            }else if (type.equals("PUSH_PASS_VERIFY")) {
                // Raises the friend-message count and then marks the friend as verified.
                PushMessage.addFriendMessageCount(context);
                updatePassVerify(context, message);
            } else if (type.equals("PUSH_ANSWER_READED") || type.equals("PUSH_MESSAGE")) {
            } else if (type.equals("PUSH_SYSTEM_NOTIFY")) {
                // The record's message field holds an XMPP message as XML, parsed into a Smack
                // Message.
                String xml = message.message;
                Trace.sysout("PUSH_SYSTEM_NOTIFY: " + xml);

                Message msg = Msg.parseMessage(xml);
                String from = msg.getFrom();
                String xmppAccount = ChatReceiver.getXmppAccount(from);
                User user = User.getCurrentUser(mContext);
                // The recipient is rewritten to the current user's XMPP account before the message
                // is stored.
                msg.setTo(user.getXmppAccount());

                // Kept so responseHandler can store the message once the sender is fetched.
                this.mMessage = msg;

                User chatUser = User.getUserByXmppAccount(context,xmppAccount);
                // For a sender not stored locally, the record is saved asynchronously after the
                // user lookup.
                if (chatUser == null) {
                    requestUserInfo(xmppAccount, msg);
                    continue;
                }

                Msg.updateChatRecord(mContext, chatUser, msg);
            } else if (type.equals("PUSH_ANSWER_GRADE")) {
                // Increments the counter for the question id found in content "questionId".
                String id = (String)message.content.get("questionId");
                PushMessage.addQuestionMessageCount(context, id);
            } else if (type.equals("PUSH_FRIEND_VERIFY")) {
                PushMessage.addFriendMessageCount(context);
            } else if (type.equals("PUSH_QUESTION_NEARPUSH")) {
                // Nearby-help questions are always inserted as new messages from the "nearHelp"
                // tool, and its list entry of type 200 is updated with the current time.
                Api.SystemConfig.MessageTool msgTool = Config.getMessageTool(context, "nearHelp");
                User me = User.getCurrentUser(context);
                Message thxMsg = new Message(me.getXmppAccount());
                thxMsg.setFrom(msgTool.id);
                thxMsg.setBody(json);

                TMessage newMsg = Msg.createCMsg(null, thxMsg, context, false);
                Msg.insert(context, newMsg);

                // 200: nearby help list entry type
                LastMessage lastMessage = Msg.getLastMessageByAccount(context, msgTool.id, 200);
                if (lastMessage == null) {
                    lastMessage = new LastMessage();
                    lastMessage.setMessagecount(0);
                }

                lastMessage.setTitle(msgTool.name);
                lastMessage.setImage(msgTool.icon);

                // An empty question text makes the entry title the asker's nickname and leaves the
                // previous description; otherwise the text becomes the description.
                String content = message.questionModel.question;
                if (content == null || content.equals("")) {
                    lastMessage.setTitle(message.questionModel.questionUser.getNickName());
                } else {
                    lastMessage.setDescription(content);
                }

                lastMessage.setShowtime(System.currentTimeMillis());
                lastMessage.setKeyword(msgTool.id);
                lastMessage.setMessagecount(lastMessage.getMessagecount() + 1);
                lastMessage.setType(200);
                Msg.updateLastMessage(context, null, lastMessage);
            }
        }

        return true;
    }

    /**
     * Posts the notification for a push with its alert body as text, unless the push is a chat
     * message and the chat service is connected. Any exception ends it without posting.
     */
    private void showNotify(PushMessage mes){
        try {
            boolean isChatInfo = mes.pushType.equals("PUSH_MESSAGE");
            boolean isChatOnline = ServiceManager.getInstance(mContext).isServiceConnected(mContext);
            // A chat push while the chat service is connected posts nothing.
            if(isChatInfo && isChatOnline) {
            } else {
                Notification notification = getNotification(mes);
                Intent intent = getIntent(mes);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its
                // extras with the latest intent's.
                PendingIntent messagePendingIntent = PendingIntent.getActivity(
                  mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Emoticon markup in the alert body is converted through EmotionProvider, and only
                // the plain string is used as text.
                Spanned ssb = EmotionProvider.toHtml(mes.alertBody, mContext);

                notification.setLatestEventInfo(mContext,"你有一条新消息", ssb.toString(), messagePendingIntent);
                notification.flags = Notification.FLAG_AUTO_CANCEL;

                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(MOOD_NOTIFICATIONS, notification);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Entry point for a push: it records the context and starts the fetch, and prints any
     * exception thrown while starting it.
     */
    @Override
    public void notify(Context context, PushMessage mes) {
        try {
            mContext = context;
            requestMessageContent(context, mes, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared handler for sender lookups: it stores the fetched user as a friend with status 7,
     * then records mMessage against that user and shows the current push again.
     */
    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String json) {
            Trace.sysout(json);
            Api.userGet api = Api.userGet_api(mContext, json);
            if (api.result == 1) {
                User user = api.user;
                if (user != null) {
                    Friend f = new Friend();
                    f.addTime = new Date();
                    f.setUserName(user.getUserName());
                    // Status 7, with an empty application text and the current time as add time.
                    f.status = 7;
                    f.applicationContent = "";
                    f.setUser(user);

                    Friend.updateFriendByXmppAccount(mContext, f);

                    // The friend is stored before the chat record is written, and mMessage must
                    // already hold the message for this sender.
                    Msg.updateChatRecord(mContext, user, mMessage);
                    showNotify(mPushMsg);
                }

            }
        }

        @Override
        public void onFailure(Throwable e) {
        }
    };

    /**
     * Fetches the user for an XMPP account via /qinqin/userGetByXmppAccount and hands the response
     * to responseHandler.
     */
    private void requestUserInfo(String xmppAccount, final Message msg) {
        String url = "/qinqin/userGetByXmppAccount";
        RequestParams params = new RequestParams();
        params.put("xmppAccount", xmppAccount);
        // Each request records its own message, so several unknown senders in one batch keep theirs.
        RestClient.get(mContext, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String json) {
                mMessage = msg;
                responseHandler.onSuccess(json);
            }
        });
    }
}
