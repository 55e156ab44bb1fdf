/*
 * Sends outgoing XMPP messages one at a time on a single background thread. sendMessage wraps each
 * message in a SendTask. An image message is first uploaded through RestClient and queued only
 * when the upload succeeds. addTask and runTask share taskList and running under the taskList
 * lock: when nothing is running, addTask submits the task directly, and otherwise it appends it.
 * Each SendTask calls runTask when it finishes, which submits the next queued task. resendTask
 * reloads stored messages still marked as sending and passes them through sendMessage again.
 */
package cn.melraro.nb.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.melraro.lib.chat.ServiceManager;
import cn.melraro.lib.chat.XmppManager;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.datav2.ImgMediaBody;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.TMessage;
import cn.melraro.nb.http.RestClient;
import com.qiniu.auth.JSONObjectRet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONObject;

/**
 * 消息发送管理
 */
public class SendMessageManager {
	private static String TAG ="ChatLog_SendMessageManager";
	private static String TIME = "klwb_"+"sendmessage";
	static SendMessageManager instance = null;
	private Context mContext;
	/**
	 * Holds tasks waiting behind the one that is running, in FIFO order, and is guarded by its own
	 * monitor.
	 */
	private List<Runnable> taskList = new ArrayList<Runnable>();
	/**
	 * True while a SendTask has been submitted and has not yet reached runTask, and is read and
	 * written only under the taskList lock.
	 */
	private boolean running = false;
	/**
	 * The tracker goes up once per addTask and down in runTask, so it roughly counts tasks that
	 * are queued or in flight.
	 */
	private TaskTracker taskTracker = new TaskTracker();
	private ExecutorService executorService = Executors.newSingleThreadExecutor();

	private SendMessageManager(Context context) {
		mContext = context;
	}

	public static SendMessageManager getInstance(Context context) {

		if (context == null)
			return null;

		if (instance == null) {
			instance = new SendMessageManager(context);
		}
		return instance;

	}

	public SendTask sendMessage(Message msg, long msgLocalId,
			SendResponser responser) {
		// The message is converted to its stored form only to read its media type and body.
		TMessage tMsg = Msg.createCMsg(null, msg,mContext, false);
		Trace.sysout(TAG+TIME,"sendMessage:"+msg.getPacketID());
		SendTask task = new SendTask(msg, msgLocalId, responser);
		// media type 1: image, uploaded before the message is sent
		if (tMsg.getMediatype()==1) {
			// The image's URL acts as a storage key, and the upload uses the large-size local path
			// for that key.
			this.uploadChatImage(task,((ImgMediaBody)tMsg.getMediaBody()).getUrl());
		}
		else {
			this.addTask(task);
		}
		
		return task;
	}
	
	
	private void uploadChatImage(final SendTask task,String key){
		String bigPath=QFile.getPathByKey(key, true);
		RestClient.transferChatImage(mContext, bigPath, new JSONObjectRet() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				// Queueing happens only after the upload finishes, so the recipient never gets a
				// message whose image is missing on the server.
				SendMessageManager.this.addTask(task);
			}
			
			@Override
			public void onProcess(long current, long total) {
				
			}
			
			@Override
			public void onFailure(Exception ex) {
				task.sendFail(ex);
			}
		});
	}
	

	/**
	 * Receipts skip the image check and carry no local id or responser.
	 */
	public SendTask sendRecipt(Message msg) {
		SendTask task = new SendTask(msg, 0, null);
		this.addTask(task);
		return task;
	}

	// 重新发送
	public void resendTask() {
		
		// Loads messages still in the sending state, passing 30. Each one is re-sent with local id
		// 0 and no responser.
		List<TMessage> sendingList = Msg.getMsgListInSending(mContext, 30);
		if (sendingList.size() == 0) {
			Trace.sysout(TAG+TIME, "ingore resendTask...no task need to resend ..");
		}
		for (int i = 0; i < sendingList.size(); i++) {
			Message st = Msg.parseTmessageToMessage(sendingList.get(i));
			sendMessage(st, 0, null);
			Trace.sysout(TAG+TIME, "resendTask:"+st.getPacketID());
		}
		
	}

	public void updateTaskState(String id, TaskState state) {
		Trace.sysout(TAG+TIME,"updateTaskState:"+id+","+state.toString());
		if (state == TaskState.SUCCESS) {

			// Status 1 marks the message as delivered, and any other state, including SENDING,
			// stores status 2.
			Msg.updateMessageStatusByChatId(mContext, id, 1);

		} else {
			Msg.updateMessageStatusByChatId(mContext, id, 2);
		}
	}

	private void addTask(final Runnable runnable){
		taskTracker.increase();
		synchronized (taskList) {
			// A task is submitted directly only when nothing is waiting and nothing is running,
			// which keeps tasks from overlapping even though the executor has a single thread.
			if(taskList.isEmpty()&&!running){
				running=true;
				Future<?> futureTask=executorService.submit(runnable);
				if(futureTask==null){
					taskTracker.decrease();
				}
			}else{
				taskList.add(runnable);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void runTask(){
		Future<Runnable> futureTask=null;
		synchronized (taskList) {
			// The finishing task clears running first, so when the queue is empty the next addTask
			// submits directly.
			running=false;
			if(!taskList.isEmpty()){
				final Runnable runnable=taskList.get(0);
				taskList.remove(0);
				running=true;
				futureTask=(Future<Runnable>) executorService.submit(runnable);
				if(futureTask==null){
					taskTracker.decrease();
				}
			}
		}
		// Balances the increase made by addTask for the task that just finished.
		taskTracker.decrease();
	}
	
	
	

	class TaskTracker {
		public int count = 0;

		public void increase() {
			synchronized (this) {
				count++;
			}
		}

		public void decrease() {
			synchronized (this) {
				count--;
			}
		}
	}

	public enum TaskState {
		SUCCESS, SENDING;
	}

	public class SendTask implements Runnable {
		public Message msg;
		public long localId;
		public SendResponser responser;
		boolean sendDone = false;

		public SendTask(Message _msg, long id, SendResponser res) {
			msg = _msg;
			localId = id;
			responser = res;
		}

		@Override
		public void run() {
			// The finally block sets sendDone on every path, including the continue path, so the
			// body runs once per task.
			while (!sendDone) {
				try {
					XmppManager mXmppManager = ServiceManager.getXmppManager();
					XMPPConnection mXMPPConnection = mXmppManager
							.getConnection();
					// A missing, disconnected or unauthenticated connection is reported as a
					// failure, and the next queued task then starts.
					if (mXMPPConnection == null
							|| mXMPPConnection.isConnected() == false
							|| mXMPPConnection.isAuthenticated() == false) {
						Trace.sysout(TAG+TIME, "sendMessg fail:"+msg.getPacketID()+" not connected");
						Exception e = new Exception("链接已断开");
						sendFail(e);
						continue;
					}
					if (msg.getType() == Message.Type.groupchat) {
						MultiUserChat muc = new MultiUserChat(mXMPPConnection,
								msg.getTo());
						// A delivery receipt is requested so that the receiving client can confirm
						// arrival.
						DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
						Trace.sysout("group: "+msg.toXML());
						Trace.sysout(TAG+TIME,"SendTask.run()sendMessage:"+msg.getPacketID());
						muc.sendMessage(msg);
						
					} else {
						// 发送新消息
						ChatManager mChatManager = ChatManager
								.getInstanceFor(mXMPPConnection);
						// Passing a null listener means replies are not handled through this Chat.
						Chat mChat = mChatManager.createChat(msg.getTo(), null);

						DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
						Trace.sysout(TAG+TIME,"SendTask.run()sendMessage:"+msg.getPacketID());
						mChat.sendMessage(msg);
					}
				} catch (Exception e) {

					Trace.sysout(TAG+TIME, "sendMessg fail:"+msg.getPacketID());
					sendFail(e);
					e.printStackTrace();
				} finally {
					sendDone = true;
				}
				sendDone = true;
			}
			// Runs after success or failure alike, so one failed message does not stall the queue.
			runTask();
		}

		/**
		 * Reports the failure to the responser with the packet id. Any exception raised while
		 * reporting is caught and printed, so it never escapes run.
		 */
		protected void sendFail(Exception e) {
			try {
				String erro = e.getLocalizedMessage();
				if (TextUtils.isEmpty(erro)) {
					erro = e.getMessage();
				}
				if (TextUtils.isEmpty(erro)) {
					erro = e.toString();
				}
				if (TextUtils.isEmpty(erro)) {
				}
				responser.onFailure(msg.getPacketID(), e);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// 发送消息
	public interface SendResponser {
		public void onSuccess(long localId);

		public void onFailure(String packetId, Exception e);

	}
}
