/*
 * Keeps one XMPP client session for the chat service: it reads host, port and credentials from
 * shared preferences, connects with Smack over a custom TLS context, logs in, sends an available
 * presence and attaches a ping monitor. Work runs one task at a time. addTask submits a runnable
 * at once when the worker is idle and otherwise appends it to taskList. Every task ends by calling
 * runTask, which submits the next queued runnable. ConnectTask pings the host before it builds a
 * connection, then calls login, or tears down and queues another ConnectTask. The status code sits
 * in a static field that all instances share.
 */
package cn.melraro.lib.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

public class XmppManager {
    /**
     * Prefix for this package's log tags; LOGTAG below becomes "ChatLog_XmppManager".
     */
    public static final String TAG_BASE = "ChatLog_";
    private static final String LOGTAG = TAG_BASE + "XmppManager";

    // 用于标记耗时相关的日志
    public static final String TIME_LOGTAG = "klwb_time";
    private static final String _TIME = "Time";
    /**
     * The two tags are joined with no separator, which gives "ChatLog_XmppManagerklwb_time".
     */
    private static final String LOGTAG_TIME = LOGTAG + TIME_LOGTAG;
    public static final String XMPP_RESOURCE_NAME = "AndroidClient";

    /**
     * Result of the last host ping in PingTask: 0 is treated as unreachable and 1 as reachable.
     * PingTask only sleeps and pings again while this is 0, so once it is 1 later PingTasks skip
     * straight to queuing a ConnectTask.
     */
    private volatile int pingState = 0;
    /**
     * Replaced by each ConnectTask attempt and null until the first one; isConnected and
     * isAuthenticated check for null before use.
     */
    private XMPPConnection connection;
    private ConnectionListener connectionListener;
    private PacketListener chatMessageListener;

    /**
     * Both come from the owning ChatService; addTask raises the tracker count once per task and
     * runTask lowers it.
     */
    private ChatService.TaskSubmitter taskSubmitter;
    private ChatService.TaskTracker taskTracker;
    private Context context;

    private SharedPreferences sharedPrefs;
    private String xmppHost;
    private int xmppPort;
    private String username;
    private String password;
    private Handler handler;

    /**
     * Static, so every XmppManager instance reads and writes the same status; the static block
     * starts it at DISCONNECTED.
     */
    private static int mStatus;// 定义状态值
    /**
     * Future of the task the submitter is running now; null when the queue is idle or when submit
     * returned null.
     */
    private Future<?> futureTask;

    /**
     * A Thread cannot be restarted, so stopReconnectionThread swaps in a fresh ReconnectionThread
     * after it interrupts a live one.
     */
    private Thread reconnection;

    /**
     * True from the moment a task is submitted until that task calls runTask; together with an
     * empty taskList it is what lets addTask submit directly instead of queuing.
     */
    private boolean running = false;
    private List<Runnable> taskList;

    /**
     * Status codes. This class itself sets only DISCONNECTED, CONNECTING, CONNECTED, LOGINING,
     * LOGINED and DISLOGINED.
     */
    public static final int DISCONNECTED = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    public static final int DISCONNECTING = 4;
    public static final int WAITING_TO_CONNECT = 5;
    public static final int WAITING_FOR_NETWORK = 6;
    public static final int LOGINING = 7;
    public static final int LOGINED = 8;
    public static final int DISLOGINED = 9;
    public static final int DISLOGINING = 10;
    /**
     * Created in login after authentication succeeds and nulled in terminatePersistentConnection;
     * needReconnect only trusts a live link while it is non-null.
     */
    private PingManager mPingManager;

    public PingManager getmPingManager() {
        return mPingManager;
    }

    /**
     * Time of the last ping, set from outside through setmLastPing. It starts at construction time
     * and is read by the ping-failure listener.
     */
    private long mLastPing = System.currentTimeMillis();
    static {
        mStatus = DISCONNECTED;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The preference defaults are an empty host, user and password and port 5222. The Handler is
     * bound to the constructing thread's Looper, so this must run on a thread that has one.
     */
    public XmppManager(ChatService context) {
        this.context = context;
        taskSubmitter = context.getTaskSubmitter();
        taskTracker = context.getTaskTracker();
        this.sharedPrefs = context.getSharedPreferences();
        xmppHost = sharedPrefs.getString("XMPP_HOST", "");
        xmppPort = sharedPrefs.getInt("XMPP_PORT", 5222);
        username = sharedPrefs.getString("XMPP_USERNAME", "");
        password = sharedPrefs.getString("XMPP_PASSWORD", "");
        Trace.sysout("聊天服务器>>host" + "：" + xmppHost + "|port:" + xmppPort + "|username:" + username + "|password:***" + "|servicname:" + getServiceName());

        connectionListener = new PersistentConnectionListener(this);

        chatMessageListener = new ChatMessageListener(this);

        handler = new Handler();
        taskList = new ArrayList<Runnable>();

        // Created here but not started; stopReconnectionThread only acts on it once it is alive.
        reconnection = new ReconnectionThread(this);
    }

    /**
     * Queues a ConnectTask only when needReconnect finds no working link. Before that it refills
     * the ping budget.
     */
    public void connect() {
        Log.d(LOGTAG, "try to connect()...");
        Trace.sysout(LOGTAG, "try to connect()...");
        // At 1000 ms per failed ping, 60000 gives ConnectTask 60 one-second waits, and the 61st
        // failure gives up.
        mTryTime = 60000L;
        if (needReconnect()) {
            submitLoginTask();
        }
    }

    /**
     * Teardown runs when the link is not proven alive or when forceAction is set. Clearing the
     * queue and the running flag lets the next addTask submit at once.
     */
    public void reset(boolean forceAction) {
        Log.d(LOGTAG, "try to reset()...");
        Trace.sysout(LOGTAG, "try to reset()...");
        if (needReconnect() || forceAction) {
            try {
                disconnect(forceAction);
                stopReconnectionThread();
                taskList.clear();
                running = false;

                // 无论什么状态，这里都假设任务还在继续执行，
                if (futureTask != null) {
                    // cancel(true) also interrupts the worker thread if the task has already
                    // started.
                    futureTask.cancel(true);
                }
            } catch (Exception e) {
                Log.e(LOGTAG, "XMPP reset failed", e);
                Trace.sysout(LOGTAG, "XMPP reset failed");
            }
        }
    }

    /**
     * Returns false only when a PingManager exists and pingMyServer answers true. A null manager,
     * a false reply or any exception gives true.
     */
    private boolean needReconnect() {

        /* 判断xmpp链接是否真的失败，如果失败才重连 */
        try {
            if (mPingManager != null) {
                boolean pingResult = mPingManager.pingMyServer();
                if (pingResult) {
                    Log.i(LOGTAG,
                            "no need to reset() or connect() or disconnect() because of already pinged");
                    Trace.sysout(LOGTAG,
                            "no need to reset() or connect() or disconnect() because of already pinged");
                    return false; // 有效连接，可以直接返回不执行后续操作
                }
            }
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * With forceAction the ping check is still made, but its answer is ignored.
     */
    public void disconnect(boolean forceAction) {
        Log.d(LOGTAG, "try todisconnect()...");
        Trace.sysout(LOGTAG, "try to disconnect()...");
        if (needReconnect() || forceAction) {
            terminatePersistentConnection();
        }
    }

    /**
     * Status and the PingTask attempt counter are reset first, so any backoff starts again from
     * zero. Listeners are removed before disconnect, so the listener added in ConnectTask is not
     * called for this close. The closing runTask frees the queue for the caller's next task.
     */
    public void terminatePersistentConnection() {
        Tools.os.printStackTrack(LOGTAG);
        Trace.sysout(LOGTAG, "try to terminatePersistentConnection()...");
        updateStatus(DISCONNECTED);
        setmCurrentTimes(0);// 清除已经链接次数

        if (mPingManager != null) {
            mPingManager = null;
        }
        if (isConnected()) {
            Trace.sysout(LOGTAG, "terminatePersistentConnection()... run()");
            try {
                // Each getConnection call reads the field again; this relies on no other thread
                // replacing the connection in the meantime.
                getConnection().removeConnectionListener(
                        getConnectionListener());
                getConnection().removePacketListener(
                        getNotificationPacketListener());
                getConnection().disconnect();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
        runTask();
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    public void setConnection(XMPPConnection connection) {
        this.connection = connection;
    }

    public String getUsername() {
        // Bare user part of the stored account, used as the login name.
        return getXmppAccount(username, false);
    }

    public String getServiceName() {
        // Domain part of the stored account, handed to ServerTrustManager and written to the
        // startup log.
        return getXmppAccount(username, true);
    }

    public String getXmppAccount(String from, boolean releatePart) {
        String xmppName = from;
        int skip = from.indexOf("@");
        if (skip != -1) {
            if (releatePart) {
                xmppName = from.substring(skip + 1);
            } else {
                xmppName = from.substring(0, skip);
            }
        }
        return xmppName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public PacketListener getNotificationPacketListener() {
        return chatMessageListener;
    }

    public void startReconnectionThread() {
    }

    public void stopReconnectionThread() {
        // The lock is on the current thread object. Once the field is replaced inside the block,
        // later callers lock the new object instead.
        synchronized (reconnection) {
            if (reconnection.isAlive()) {
                reconnection.interrupt();
                reconnection = new ReconnectionThread(this);
            }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Only the stored preferences lose the credentials; the username and password fields keep
     * their values, so the queued ConnectTask still logs in with them.
     */
    public void reregisterAccount() {
        removeAccount();
        submitLoginTask();
        runTask();
    }

    public List<Runnable> getTaskList() {
        return taskList;
    }

    public Future<?> getFutureTask() {
        return futureTask;
    }

    /**
     * Must be called once at the end of every task. It clears running and futureTask, then takes
     * the oldest queued runnable, so the queue is first in, first out, and submits it.
     */
    public void runTask() {
        Log.d(LOGTAG, "runTask()...");
        Trace.sysout(LOGTAG, "runTask()...");
        synchronized (taskList) {
            running = false;
            futureTask = null;
            if (!taskList.isEmpty()) {
                // Removing index 0 right after reading it keeps the queue in order; both steps
                // happen under the same lock that addTask uses.
                Runnable runnable = (Runnable) taskList.get(0);
                taskList.remove(0);
                running = true;
                futureTask = taskSubmitter.submit(runnable);
                if (futureTask == null) {
                    taskTracker.decrease();
                }
            }
        }
        taskTracker.decrease();
        Log.d(LOGTAG, "runTask()...done");
        Trace.sysout(LOGTAG, "runTask()...done");
    }

    /**
     * Logs a stack trace and the state on each call, so calls in hot paths add log noise.
     */
    private boolean isConnected() {
        Tools.os.printStackTrack(LOGTAG);
        if (connection != null) {
            Trace.sysout(LOGTAG, "isConnected:" + connection.isConnected());
        } else {
            Trace.sysout(LOGTAG, "connection =null isConnected:can't get");
        }
        return connection != null && connection.isConnected();
    }

    private boolean isAuthenticated() {
        Tools.os.printStackTrack(LOGTAG);
        if (connection != null) {
            Trace.sysout(LOGTAG, "isConnected:" + connection.isConnected());
        } else {
            Trace.sysout(LOGTAG, "connection =null isConnected:can't get");
        }
        // Authentication is only checked on a connection that is already open.
        return connection != null && connection.isConnected()
                && connection.isAuthenticated();
    }

    private void submitConnectTask() {
        Log.d(LOGTAG, "try submitConnectTask()...");
        Trace.sysout(LOGTAG, "try submitConnectTask()...");
        // Queues a ConnectTask only when the host ping returns exactly 1; any other value queues
        // nothing.
        int ping = Tools.os.pingHost(xmppHost);
        if (ping == 1)
            addTask(new ConnectTask());
    }

    private void submitLoginTask() {
        Log.d(LOGTAG, "submitLoginTask()...");
        Trace.sysout(LOGTAG, "submitLoginTask()...");
        // Queues a ConnectTask without checking first; login happens inside that task once the
        // connection is up.
        addTask(new ConnectTask());
    }

    private void submitPingTask() {
        Log.d(LOGTAG, "submitPingTask()...");
        Trace.sysout(LOGTAG, "submitPingTask()...");
        addTask(new PingTask());
    }

    private void addTask(Runnable runnable) {
        Log.d(LOGTAG, "addTask(runnable)...");
        Trace.sysout(LOGTAG, "addTask(runnable)...");

        // The count is raised for every task, whether it is submitted now or queued; runTask
        // lowers it later.
        taskTracker.increase();
        synchronized (taskList) {
            // Submits directly only when nothing is queued and no task is running; otherwise the
            // task waits for the current task's runTask call.
            if (taskList.isEmpty() && !running) {
                running = true;
                futureTask = taskSubmitter.submit(runnable);
                if (futureTask == null) {
                    taskTracker.decrease();
                }
            } else {
                taskList.add(runnable);
            }
        }
        Log.d(LOGTAG, "addTask(runnable)... done");
        Trace.sysout(LOGTAG, "addTask(runnable)... done");
    }

    private void removeAccount() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.remove("XMPP_USERNAME");
        editor.remove("XMPP_PASSWORD");
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Connects if needed, then passes to login, a retry, or the next queued task. Every path ends
     * in runTask, either directly or through disconnect or login.
     */
    private class ConnectTask implements Runnable {
        final XmppManager xmppManager;

        private ConnectTask() {
            xmppManager = XmppManager.this;
        }

        public void run() {
            Log.i(LOGTAG, "ConnectTask.run()...");
            Trace.sysout(LOGTAG, "ConnectTask.run()...");
            // Used only for the elapsed-time log in the already-logged-in branch.
            long start = System.currentTimeMillis();
            if (!xmppManager.isConnected()) {
                // The loop is left only by break after a connect or after any caught exception, or
                // by return when the ping budget runs out.
                while (true) {
                    try {
                        Log.i(LOGTAG_TIME, "ping before connect also has " + mTryTime + "mills");
                        Trace.sysout(LOGTAG_TIME, "ping before connect also has " + mTryTime + "mills");

                        /*
                         * 在初始化ConnectionConfiguration前先执行pingHost，
                         * 失败则每秒重试一次，mTryTime耗尽后直接返回
                         */
                        int result = Tools.os.pingHost(xmppHost);
                        // A value of 0 waits a second and tries again; any other value goes on to
                        // connect.
                        if (result == 0) {
                            Log.i(LOGTAG, "ping fail before connect");
                            Trace.sysout(LOGTAG, "ping fail before connect");
                            try {
                                if (mTryTime <= 0) {
                                    Log.i(LOGTAG, "ping timeout(60s) before connect");
                                    Trace.sysout(LOGTAG, "ping timeout(60s) before connect");
                                    // The queue must move on even on timeout. The status is left
                                    // as it was and no retry is queued.
                                    xmppManager.runTask();
                                    return;
                                }
                                // mTryTime is reset only in connect(), so ConnectTasks queued by
                                // retries keep using whatever budget is left.
                                mTryTime = mTryTime - 1000;
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (result == 1) {
                                Log.i(LOGTAG_TIME, "ping success before connect");
                                Trace.sysout(LOGTAG_TIME, "ping success before connect");
                            }
                        }
                        // Values other than 1 also reach here, without the success log.
                        if (result != 0) {
                            updateStatus(CONNECTING);
                            // This is a static Smack default, so the 20-second reply timeout
                            // applies to every connection created after this point.
                            SmackConfiguration.setDefaultPacketReplyTimeout(20 * 1000);// 20秒超时
                            AndroidConnectionConfiguration config = new AndroidConnectionConfiguration(xmppHost, xmppPort, 20 * 1000);
                            // Smack's own automatic reconnection is turned off; reconnecting goes
                            // through this class's task queue instead.
                            config.setReconnectionAllowed(false);
                            config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
                            config.setSaslAuthenticationEnabled(true);
                            config.setDebuggerEnabled(Trace.isDebug);

                            Log.i(LOGTAG, "ConnectTask.run() config...");
                            Trace.sysout(LOGTAG + "ConnectTask.run() config...");
                            // 使用自己的证书
                            SSLContext sc = SSLContext.getInstance("TLS");
                            // Server certificates are checked by ServerTrustManager, which is
                            // given the service name and the config; the SSLContext is attached
                            // before the connection object is built from the config.
                            sc.init(null, new TrustManager[]{new ServerTrustManager(getServiceName(), config)},
                                    new SecureRandom());
                            config.setCustomSSLContext(sc);

                            XMPPConnection connection = new XMPPTCPConnection(config);
                            // The new connection is stored and given the connection listener
                            // before connect, so that listener sees this connection's events from
                            // the start.
                            xmppManager.setConnection(connection);
                            if (getConnectionListener() != null) {
                                getConnection().addConnectionListener(getConnectionListener());
                            }
                            Log.d(LOGTAG_TIME, "XMPP begin connect");
                            Trace.sysout(LOGTAG_TIME, "XMPP begin connect");
                            connection.connect();
                            Log.d(LOGTAG_TIME, "XMPP connected successfully");
                            Trace.sysout(LOGTAG_TIME, "XMPP connected successfully");
                            updateStatus(CONNECTED);
                            break;
                        }

                    } catch (XMPPException e) {
                        // Every failure sets DISCONNECTED before breaking, which sends the
                        // dispatch below into its teardown-and-retry branch.
                        updateStatus(DISCONNECTED);
                        Log.e(LOGTAG_TIME, "XMPP connection failed " + e.getClass().getSimpleName(), e);
                        Trace.sysout(LOGTAG_TIME, "XMPP connection failed " + e.getClass().getSimpleName(), e);
                        break;
                    } catch (SmackException.ConnectionException e) {
                        updateStatus(DISCONNECTED);
                        // Each failed host address is logged separately and also gathered into one
                        // summary line as message, port and host.
                        List<HostAddress> failedAddresses = e.getFailedAddresses();
                        StringBuilder sBuilder = new StringBuilder();
                        if (failedAddresses != null && failedAddresses.size() > 0) {
                            for (int i = 0; i < failedAddresses.size(); i++) {
                                HostAddress hostAddress = failedAddresses.get(i);
                                sBuilder.append(hostAddress.getErrorMessage()).append(",").append(hostAddress.getPort()).append(",").append(hostAddress.getFQDN()).append("\n");
                                Log.e(LOGTAG,hostAddress.getErrorMessage(),hostAddress.getException());
                                Trace.sysout(LOGTAG,hostAddress.getErrorMessage());
                            }
                        }
                        Log.e(LOGTAG_TIME, "XMPP connection failed " + sBuilder.toString() + e.getClass().getSimpleName(), e);
                        Trace.sysout(LOGTAG_TIME, "XMPP connection failed " + sBuilder.toString() + e.getClass().getSimpleName());
                        break;
                    } catch (Exception e) {
                        updateStatus(DISCONNECTED);
                        Log.e(LOGTAG_TIME, "XMPP connection failed " + e.getClass().getSimpleName(), e);
                        Trace.sysout(LOGTAG_TIME, "XMPP connection failed " + e.getClass().getSimpleName());
                        break;
                    }
                }

                // DISCONNECTED: disconnect(true) tears down and calls runTask, leaving the queue
                // idle, so the ConnectTask added next is submitted at once. This retries with no
                // limit other than the ping budget.
                if (getStatus() == DISCONNECTED) {
                    disconnect(true);
                    submitLoginTask();
                } else if (getStatus() == CONNECTED) {
                    login();
                } else {
                    // Any other status just passes the queue on without logging in.
                    xmppManager.runTask();
                }
            } else {
                // Already connected: only a LOGINED status skips login.
                if (getStatus() == LOGINED) {
                    Log.d(LOGTAG + _TIME, "already logined ,time "
                            + String.valueOf(System.currentTimeMillis()
                            - start));
                    Trace.sysout(LOGTAG + "already logined ,time "
                            + String.valueOf(System.currentTimeMillis() - start));
                    xmppManager.runTask();
                } else {
                    Log.i(LOGTAG, "XMPP connected already");
                    Trace.sysout(LOGTAG, "XMPP connected already");
                    updateStatus(CONNECTED);
                    login();
                }
            }

        }
    }

    public long getmLastPing() {
        return mLastPing;
    }

    public void setmLastPing(long mLastPing) {
        this.mLastPing = mLastPing;
        Trace.sysout(String.valueOf(this.mLastPing));
    }

    /**
     * 登录验证
     */
    private void login() {
        // Login is skipped when the connection is already authenticated, but the status is still
        // set to LOGINED.
        if (!isAuthenticated()) {
            Log.d(LOGTAG, "username=" + username);
            updateStatus(LOGINING);
            try {
                Log.d(LOGTAG_TIME, "begin login");
                Trace.sysout(LOGTAG_TIME, "begin login");
                getConnection().login(getUsername(), getPassword(),
                        XMPP_RESOURCE_NAME);
                Log.d(LOGTAG_TIME, "Loggined in successfully");
                Trace.sysout(LOGTAG_TIME, "Loggined in successfully");
                updateStatus(LOGINED);
                // 设置Ping间隔
                mPingManager = PingManager.getInstanceFor(getConnection());
                // The interval is in seconds, so the server is pinged every 120 seconds.
                mPingManager.setPingInterval(120);

                // 当ping失败时，通知我们的App
                mPingManager.registerPingFailedListener(new PingFailedListener() {
                    @Override
                    public void pingFailed() {
                        Log.i(LOGTAG, "ping failed");
                        Trace.sysout(LOGTAG, "ping failed");
                        long duration = System.currentTimeMillis() - getmLastPing();
                        // The threshold is 180000 ms. If the last ping was at time t, a failure at
                        // t+200000 marks the link DISCONNECTED and starts the service with the
                        // connect action, while a failure at t+100000 is ignored.
                        if (duration > 1000 * 60 * 3) {
                            Log.i(LOGTAG, "PingManager reported failed ping, calling xmppManager.disconnect() and ServiceManager.startService()");
                            Trace.sysout(LOGTAG, "PingManager reported failed ping, calling xmppManager.disconnect() and ServiceManager.startService()");
                            updateStatus(DISCONNECTED);
                            Intent intent1 = new Intent("cn.melraro.nb.action.CONNECT");
                            // setPackage keeps the intent inside this app's own package.
                            intent1.setPackage(getContext().getPackageName());
                            getContext().startService(intent1);
                        } else {
                            Log.i(LOGTAG,"Ping failure reported too early. Skipping this occurrence.");
                        }
                    }
                });

                Presence presence = new Presence(Presence.Type.available);
                getConnection().sendPacket(presence);
                PacketListener pl = getNotificationPacketListener();
                // Registered only after the presence is sent, and with no filter;
                // terminatePersistentConnection removes it again.
                connection.addPacketListener(pl, null);
                stopReconnectionThread();
            } catch (XMPPException e) {
                Log.e(LOGTAG_TIME, "login() method... xmpp error");
                Trace.sysout(LOGTAG_TIME, "login() method... xmpp error");

                Log.e(LOGTAG_TIME, "Failed to login to xmpp server. Caused by: "
                        + e.getMessage() + " :"
                        + "Exception " + e.getClass().getSimpleName());

                Trace.sysout(LOGTAG_TIME,"Failed to login to xmpp server. Caused by: "+ e.getMessage()+" :"+"Exception "+ e.getClass().getSimpleName());

                // A failed login leaves the connection open with status DISLOGINED; the next
                // ConnectTask finds it connected and tries login again.
                updateStatus(DISLOGINED);

                startReconnectionThread();
            } catch (Exception e) {
                Log.e(LOGTAG_TIME, "login() method... other error");
                Trace.sysout(LOGTAG_TIME, "login() method... other error");

                Log.e(LOGTAG_TIME, "Failed to login to xmpp server. Caused by: "
                        + e.getMessage() + " :"
                        + "Exception " + e.getClass().getSimpleName());

                Trace.sysout(LOGTAG_TIME,"Failed to login to xmpp server. Caused by: "+ e.getMessage()+" :"+"Exception "+ e.getClass().getSimpleName());

                updateStatus(DISLOGINED);

                startReconnectionThread();
            }
            // Runs after both success and failure so the queue always advances.
            runTask();
        } else {
            updateStatus(LOGINED);
            Log.i(LOGTAG, "logined in already");
            Trace.sysout(LOGTAG, "logined in already");
            runTask();
        }
    }

    /**
     * 等待后ping服务器：不通则重新提交自身，通则提交连接任务
     */
    private class PingTask implements Runnable {
        /**
         * Waits for a delay from getChafen(20, attempts), pings the host and counts the attempt. A
         * new PingTask or ConnectTask is added while running is still true, so it is queued, and
         * the runTask at the end submits it next.
         */
        public void run() {
            if (pingState == 0) {
                try {
                    long wait = Tools.algorithm.getChafen(20, getmCurrentTimes());
                    Log.i(LOGTAG,"ping will sleep " + wait + Tools.os.threadLog()+ " already ping " + getmCurrentTimes() + "次");
                    Trace.sysout(LOGTAG,"ping will sleep " + wait + Tools.os.threadLog()+ " already ping " + getmCurrentTimes() + "次");
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                pingState = Tools.os.pingHost(xmppHost);
                setmCurrentTimes(getmCurrentTimes() + 1);
            }
            // Unreachable: another PingTask is queued, and its sleep is based on the attempt
            // count, which has just gone up.
            if (pingState == 0) {
                submitPingTask();
            }
            if (pingState == 1) {
                addTask(new ConnectTask());
            }
            runTask();
        }
    }

    /**
     * Counts PingTask pings since the last terminatePersistentConnection. The static accessors
     * lock on the class object.
     */
    private static synchronized int getmCurrentTimes() {
        return mCurrentTimes;
    }

    private static synchronized void setmCurrentTimes(int mCurrentTimes) {
        XmppManager.mCurrentTimes = mCurrentTimes;
    }

    private static int mCurrentTimes = 0;

    /**
     * Logs the numeric code together with the calling thread's id so the order of status changes
     * can be traced across worker threads.
     */
    private synchronized void updateStatus(int action) {
        Log.i(LOGTAG, action + " by thread:" + Thread.currentThread().getId());
        Trace.sysout(LOGTAG, action + " by thread:" + Thread.currentThread().getId());
        setStatus(action);
    }

    public synchronized int getStatus() {
        return mStatus;
    }

    public synchronized void setStatus(int mStatus) {
        XmppManager.mStatus = mStatus;
    }

    /**
     * ConnectTask's remaining ping budget in milliseconds. It starts at 30000, is set to 60000 by
     * connect(), and only ConnectTask decreases it.
     */
    private volatile long mTryTime = 30000L;

}
