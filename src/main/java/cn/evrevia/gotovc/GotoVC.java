package cn.evrevia.gotovc;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.CSUrlActivity;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.UserDB;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.TMessage;
import cn.melraro.nb.datav2.TalkerDB;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GotoVC extends CordovaPlugin {

	public static final String TAG = "GotoVC";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Trace.sysout("action: " + action);
		Trace.sysout("args: " + args.toString());
		Uri uri = null;
		if(action.equals("gotochat")){
			int len = args.length();
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<len;i++){
				sb.append(args.getString(i));
				if(i<len-1){
					sb.append("/");
				}
			}
			// With an empty args array, get(0) throws JSONException here, so the call fails before
			// any URI is built.
			Trace.sysout("userName: " + args.get(0));
			uri = Uri.parse("talker://cn.evrevia.chat/"+sb.toString());
		}
		else if(action.equals("gotoquestion")){
			// The single argument is a JSON string that must be parsed again; a missing "userName"
			// or "questionId" throws.
			JSONObject obj = new JSONObject(args.getString(0));
			String questionUserName = obj.getString("userName");
			int questionId = obj.getInt("questionId");
			uri = Uri.parse("talker://cn.evrevia.talkerdetail/"+questionUserName+"/"+questionId);
		}
		else if(action.equals("gotouser")){
			String questionUserName = args.getString(0);
			uri = Uri.parse("talker://cn.evrevia.userprofile/"+questionUserName);
		}
		else if(action.equals("gotourl")){
			// The URI is used as given, but the shared ending still routes it to CSUrlActivity
			// because setClass fixes the target.
			uri = Uri.parse(args.getString(0));
		}
		else if(action.equals("insertmsg")){
			User me = User.getCurrentUser(cordova.getActivity());
			JSONObject obj = new JSONObject(args.getString(0));
			String from = obj.getString("from");
			String to = obj.getString("to");
			String msg = obj.getString("msg");
			String type = obj.optString("type", "txt");
			// Only one side is filled in: if "to" is empty it becomes the current user's account
			// and "from" is kept as given, even when it is empty too.
			if(TextUtils.isEmpty(to)){
				to = me.getXmppAccount();
			}
			else if(TextUtils.isEmpty(from)){
				from = me.getXmppAccount();
			}
			Message _msg = new Message();
			// Only "txt" sets a body; for "img" or any other type the message goes on with no
			// body.
			if(type.equals("txt")){
				_msg.setBody(EmotionProvider.convertCustomFormatToMsg(msg, cordova.getActivity()));
			}
			else if(type.equals("img")){
			}
			// The "/AndroidClient" resource is added only to the message's sender, while the
			// comparison below uses the plain from value.
			_msg.setFrom(from+"/AndroidClient");
			_msg.setTo(to);
			_msg.setType(Message.Type.chat);
			TMessage cmsg = Msg.createCMsg(null, _msg, cordova.getActivity(), false);
			cmsg.setStatus(1);
			
			// 更新聊天记录
			// 会话是两人的，from 或 to 总有一个是自己
			String xmppAccount;
			if(me.getXmppAccount().equals(from)){
				xmppAccount=to;
			}
			else{
				xmppAccount=from;
			}
			User chatUser = User.getUserByXmppAccount(cordova.getActivity(), xmppAccount);
			if (chatUser != null) {
				Msg.updateChatRecord(cordova.getActivity(), chatUser, _msg);
			} else {
				// Success is reported right away; the chat record for an unknown partner is
				// written later, and only if the lookup succeeds.
				requestUserInfo(xmppAccount, _msg);
			}
			
			JSONObject r = new JSONObject().put("result", "success");
			callbackContext.success(r);
			
			return true;
		}
		else if(action.equals("excuteSql")){
			// Only the app's own start page (no link, or a "#..." route of it, see PhoneGapActivity)
			// runs statements on the databases; a page opened from a full URL is refused.
			String link = cordova.getActivity().getIntent().getStringExtra("link");
			if(!TextUtils.isEmpty(link) && !link.startsWith("#")){
				JSONObject r = new JSONObject().put("result", "fail");
				callbackContext.error(r);
				// The refusal goes through the error callback but still returns true, because the
				// action itself was recognised.
				return true;
			}
			JSONObject obj = new JSONObject(args.getString(0));
			String dbname = obj.getString("dbname");
			String sql = obj.getString("sql");
			// A dbname other than "msg" or "user" runs nothing yet still reports success; each
			// helper is closed in finally, so a failing statement still closes it before the
			// exception reaches Cordova.
			if(dbname.equals("msg")){
				TalkerDB db = new TalkerDB(cordova.getActivity());
				try {
					db.getWritableDatabase().execSQL(sql);
				} finally {
					db.close();
				}
			}
			else if(dbname.equals("user")){
				UserDB db = new UserDB(cordova.getActivity());
				try {
					db.getWritableDatabase().execSQL(sql);
				} finally {
					db.close();
				}
			}
			JSONObject r = new JSONObject().put("result", "success");
			callbackContext.success(r);
			return true;
		}
		else if(action.equals("wechat")){
			JSONObject obj = new JSONObject(args.getString(0));
			String type = obj.getString("type");
			String contentType = obj.getString("contentType");
			String content = obj.getString("content");
			String transaction = obj.optString("transaction");
			
			String title = obj.optString("title");
			String des = obj.optString("des");
			String thumb = obj.optString("thumb");
			
			String src = "talker://cn.evrevia.wechat/" + type + "/" + contentType + "/" + content;
			if(!TextUtils.isEmpty(transaction))
			{
				src += "/"+transaction;
			}
			if(contentType.equals("3")){
				src += "/"+title+"/"+des+"/"+thumb;
			}
			uri = Uri.parse(src);
		}
		else{
			JSONObject r = new JSONObject().put("result", "fail");
			callbackContext.error(r);
			return false;
		}
		// Shared ending for the URI actions: the explicit class sends the view intent to
		// CSUrlActivity rather than to any matching app.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClass(cordova.getActivity(), CSUrlActivity.class);
		cordova.getActivity().startActivity(intent);
		JSONObject r = new JSONObject().put("result", "success");
		callbackContext.success(r);
		
		
		return true;
	}
	
	/**
	 * The GET is asynchronous, so it returns before the profile arrives and the message is handled
	 * in MsgResponseHandler.
	 */
	private void requestUserInfo(String xmppAccount, Message msg) {
		String url = "/qinqin/userGetByXmppAccount";
		RequestParams params = new RequestParams();
		params.put("xmppAccount", xmppAccount);
		RestClient.get(cordova.getActivity(), url, params, new MsgResponseHandler(msg));
	}

	class MsgResponseHandler extends AsyncHttpResponseHandler {
		Message msg;
		
		public MsgResponseHandler(Message msg){
			this.msg = msg;
		}

		@Override
		public void onSuccess(String json) {
			Trace.sysout(json);
			// Only a reply with result 1 and a user stores that user as a friend with status 7 and
			// then updates the chat record; any other reply records nothing.
			Api.userGet api = Api.userGet_api(cordova.getActivity(), json);
			if (api.result==1&&api.user!=null) {
				User user = api.user;
				Friend friend = new Friend();
				friend.addTime = new Date();
				friend.setUserName(user.getUserName());
				friend.status = 7;
				friend.applicationContent = "";
				friend.setUser(user);
				Friend.updateFriendByXmppAccount(cordova.getActivity(), friend);
				Msg.updateChatRecord(cordova.getActivity(), user, msg);
			}
		}

		/**
		 * A failed request is ignored, so the message passed in is never recorded.
		 */
		@Override
		public void onFailure(Throwable e) {
		}
	}

}
