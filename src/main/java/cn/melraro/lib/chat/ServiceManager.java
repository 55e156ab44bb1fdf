/*
 * Keeps chat client settings (version, callback activity, XMPP host and port, user credentials,
 * notification icon) in the private "client_preferences" SharedPreferences and starts or stops
 * ChatService through the Intent that ChatService builds. Each setter commits its values at once,
 * so they are on disk before the call returns. Connection state comes from ChatService's static
 * XmppManager, which may be null, so every check guards for that. One shared instance sits in a
 * static field and is created by the first getInstance call.
 */
package cn.melraro.lib.chat;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 外界通过此类来操作接收服务
 * 
 * 
 */
public final class ServiceManager
{
	private static final String LOGTAG = "ChatLog_ServiceManager";
	/**
	 * 客户端当前的版本号
	 */
	private String version = "0.5.0";
	private Context context;
	private String callbackActivityPackageName;
	private String callbackActivityClassName;
	private SharedPreferences sharedPrefs;

	/**
	 * 构造函数
	 * @param context
	 */
	public ServiceManager(Context context)
	{
		this.context = context;
		// Only an Activity context gives callback names. For any other context both stay null, and
		// putString with null removes those two keys instead of storing a value.
		if(context instanceof Activity)
		{
			Log.i("ChatLog_ServiceManager", "Callback Activity...");
			Activity callbackActivity = (Activity) context;
			callbackActivityPackageName = callbackActivity.getPackageName();
			callbackActivityClassName = callbackActivity.getClass().getName();
		}

		sharedPrefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);

		Editor editor = sharedPrefs.edit();
		editor.putString("VERSION", version);
		editor.putString("CALLBACK_ACTIVITY_PACKAGE_NAME", callbackActivityPackageName);
		editor.putString("CALLBACK_ACTIVITY_CLASS_NAME", callbackActivityClassName);
		// commit writes synchronously, so the version and callback keys exist as soon as the
		// constructor returns.
		editor.commit();
	}

	/**
	 * The context is used only when the instance is first created. Later calls return the same
	 * object and ignore their argument.
	 */
	public static ServiceManager getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new ServiceManager(context);
		}
		return instance;
	}

	/**
	 * 设置服务变量
	 * @param host
	 * @param port
	 */
	public void setXmppConfig(String host, String port)
	{
		this.xmppHost = host;
		this.xmppPort = port;
		Editor editor = sharedPrefs.edit();
		editor.putString("XMPP_HOST", xmppHost);
		// The port is kept as a String field but stored as an int. A null or non-numeric port
		// makes parseInt throw NumberFormatException after both fields have already been set and
		// before anything is committed.
		editor.putInt("XMPP_PORT", Integer.parseInt(xmppPort));
		editor.commit();
	}

	private String xmppHost;
	private String xmppPort;
	private static ServiceManager instance;

	/**
	 * 设置用户信息
	 * @param userId
	 * @param password
	 */
	public void setChatUser(String userId, String password)
	{
		Editor editor = sharedPrefs.edit();
		editor.putString("XMPP_USERNAME", userId);
		editor.putString("XMPP_PASSWORD", password);
		editor.commit();
	}

	/**
	 * 检测服务是否运行
	 * @param mContext
	 * @return
	 */
	public static boolean isServiceRunning(Context mContext)
	{
		boolean isServiceRunning = false;

		ActivityManager manager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 30 running services are scanned, so a ChatService beyond that list reads
		// as not running. The match is on the full class name.
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(30);
		if(serviceList.size() > 0)
		{
			for(int i = 0; i < serviceList.size(); i++)
			{
				if(serviceList.get(i).service.getClassName().equals(
						"cn.melraro.lib.chat.ChatService"))
				{
					isServiceRunning = true;
					break;
				}
			}
		}
		else
		{
			isServiceRunning = false;
		}

		return isServiceRunning;
	}

	/**
	 * 判断连还没有连上
	 * @param mContext
	 * @return
	 */
	public boolean isServiceConnected(Context mContext)
	{
		// Returns true only when a manager exists and its connection is both connected and
		// authenticated. Any exception thrown during the check leaves the result false.
		boolean isServiceConnected = false;
		try
		{
			XmppManager xMpp = ServiceManager.getXmppManager();
			if(null == xMpp)
			{
				isServiceConnected = false;
				Trace.sysout("MyBroadcastReceiver>>xmppManager>>" + isServiceConnected);
			}
			else
			{
				XMPPConnection cn = xMpp.getConnection();
				if(null != cn && cn.isConnected() && cn.isAuthenticated())
				{
					isServiceConnected = true;
				}
				else
				{
					isServiceConnected = false;
					Trace.sysout("MyBroadcastReceiver>>connection>>" + isServiceConnected);
				}
			}
		}
		catch(Exception e)
		{

		}
		return isServiceConnected;
	}

	/**
	 * 取得协议管理对象，建立连接，收发消息，断开
	 * @return
	 */
	public static XmppManager getXmppManager()
	{
		return ChatService.getXmppManager();
	}

	/**
	 * 启动聊天协议
	 */
	public void startService()
	{
		if(ServiceManager.getXmppManager() != null)
		{
			int status = ServiceManager.getXmppManager().getStatus();
			Log.i(LOGTAG, "status:" + status + " getted by thread:" + Thread.currentThread().getId());
			// 已连接或正在连接的状态下不再重复启动
			if(status == 2 || status == 7 || status == 8 || status == 3)
			{
				return;
			}
		}
		//在后台线程中启动聊天服务
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Intent intent = ChatService.getIntent();
					context.startService(intent);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		t.start();
		Log.i(LOGTAG, "startService() by" + Tools.os.threadLog());
		Tools.os.printStackTrack(LOGTAG);
	}

	/**
	 * 停止聊天服务
	 */
	public void stopService()
	{
		Tools.os.printStackTrack(LOGTAG);
		Log.i(LOGTAG, "stopService()" + Tools.os.threadLog());
		Intent intent = ChatService.getIntent();
		// Stopping is requested through startService carrying this action string, not through
		// Context.stopService.
		intent.setAction("cn.melraro.lib.StopChatService");
		context.startService(intent);
	}

	/**
	 * 设置系统tray栏里的通知的icon
	 * @param resourceId
	 */
	public void setNotificationIcon(int resourceId)
	{
		Editor editor = sharedPrefs.edit();
		// Only the resource id is stored, so it must be a valid drawable id in this app's package.
		editor.putInt("NOTIFICATION_ICON", resourceId);
		editor.commit();
	}
}
