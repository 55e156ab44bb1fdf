/*
 * Pings a host over and over on a background thread and reports each result to registered
 * listeners, then stops itself after a fixed timeout. getInstance lazily creates the single shared
 * instance. start() launches the pingTask2 thread if it is not already running. It then re-arms a
 * Timer task that calls stop() after mTimeOut, so each start() pushes the stop deadline back. Each
 * ping stores its result in pingState and passes it to notifyPingLister.
 */
package cn.melraro.nb.guard;

import android.util.Log;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;

import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GuardPing {

    protected static final String LOGTAG = "ChatLog_GuardPing";

	enum GuarderState {
		RUNNING, STOPED
	};

	private long mPingInterval;

	private volatile GuarderState mGuarderState;

	public interface pingResultListener {
		void pingSuccess();

		void pingFailed();
	}

	private List<pingResultListener> mPingResultListeners;

	private pingTask2 mRunnable = null;
	private Thread mThread = null;
	private Timer mTimer;
	private TimerTask mStoptask;
	private static volatile GuardPing instance;
	private String mXmppHost;
	private long mLastPingSuccessTime;
	private long mTimeOut;
	private static AsyncHttpClient client=new AsyncHttpClient();
	private int pingState;
	private boolean timeout;
	private boolean taskSwitch;

	private GuardPing() {
		this.timeout=false;
		this.mGuarderState = GuarderState.STOPED;
		mPingResultListeners = new ArrayList<pingResultListener>();
		this.mXmppHost = "www.baidu.com";
		mLastPingSuccessTime = 0;
		// 60 * 1000 = 60,000 ms, so pinging stops one minute after the most recent start().
		this.mTimeOut = 60 * 1000;
		this.taskSwitch=true;
		// Sleep between pings in the loop, in milliseconds.
		setmPingInterval(1000);
		// One Timer thread runs the scheduled stop task for this instance.
		mTimer = new Timer();
		mRunnable = new pingTask2();
	}

	public void addPingResultListener(pingResultListener pListener) {
		synchronized (mPingResultListeners) {
			mPingResultListeners.add(pListener);
		}
	}

	public GuarderState getmGuarderState() {
		return mGuarderState;
	}

	public long getmPingInterval() {
		return mPingInterval;
	}

	public String getmXmppHost() {
		return mXmppHost;
	}

	public void setmGuarderState(GuarderState mGuarderState) {

		this.mGuarderState = mGuarderState;
	}

	public void setmPingInterval(long ms) {
		mPingInterval = ms;
	}

	public void setmXmppHost(String host) {
		mXmppHost = host;
	}

	/**
	 * The first check skips locking once the instance exists. The second check, inside the lock,
	 * keeps two racing threads from both constructing it.
	 */
	public static GuardPing getInstance() {
		if (instance == null) {
			synchronized (GuardPing.class) {
				if (instance == null)
					instance = new GuardPing();
			}
		}
		return instance;
	}

	private void notifyPingLister(int pingState) {

		List<pingResultListener> listeners;
		synchronized (mPingResultListeners) {
			// A snapshot is taken under the lock, so listeners can be added during callbacks
			// without concurrent modification.
			listeners = new ArrayList<pingResultListener>(mPingResultListeners);
		}
		int size = listeners.size();

		for (int i = 0; i < size; i++) {
			pingResultListener pListener = listeners.get(i);
			// Only 1 maps to success and 0 to failure; any other value notifies nobody.
			if (pingState == 1) {
				pListener.pingSuccess();
			} else if (pingState == 0) {
				pListener.pingFailed();
			}
		}
	}

	private class pingRunnable implements Runnable {
		@Override
		public void run() {
			while (!timeout) {
				setmGuarderState(GuarderState.RUNNING);
				try {
					Thread.sleep(mPingInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				pingState = Tools.os.pingHost(mXmppHost);
				notifyPingLister(pingState);
			}
			setmGuarderState(GuarderState.STOPED);
		}
	}

	public void start() {
		Log.i(LOGTAG+"klwb_time", "GuardPing start...");
		Trace.sysout(LOGTAG+"klwb_time", "GuardPing start...");
		// A repeated start() while the thread runs spawns no second thread, but it still re-arms
		// the timeout below.
		if(!mRunnable.threadStart)
		mRunnable.start();
		startTimeOutTask();
	}

	public void stop() {
		Tools.os.printStackTrack(LOGTAG);
		mRunnable.stop();
		Log.i(LOGTAG+"klwb_time", "GuardPing stop...");
		Trace.sysout(LOGTAG+"klwb_time", "GuardPing stop...");
	}

	// Stops pinging once mTimeOut has passed since the last start().
	private void startTimeOutTask() {
		// The previous stop task is cancelled, so only the newest deadline fires.
		if (mStoptask != null) {
			mStoptask.cancel();
		}
		mStoptask = new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer thread and ends pinging through the outer stop().
				stop();
			}
		};
		mTimer.schedule(mStoptask, mTimeOut);
	}

	public long getmLastPingSuccessTime() {
		return mLastPingSuccessTime;
	}

	public synchronized void setmLastPingSuccessTime(long mLastPingSuccessTime) {
		this.mLastPingSuccessTime = mLastPingSuccessTime;
	}
	
	
	/**
	 * The loop keeps running only while myThread still refers to the running thread. Clearing or
	 * replacing that field ends it.
	 */
	public class pingTask2 implements Runnable{
		private Thread myThread;


		/**
		 * Toggled by suspend(); while set, the ping loop waits.
		 */
		private volatile boolean threadSuspended;
		private volatile boolean threadStart;
	    public void start() {
	        myThread = new Thread(this, "myThread");
	        threadStart=true;
	        setmGuarderState(GuarderState.RUNNING);
	        myThread.start();
	    }
		@Override
		public void run() {
			Thread thisThread = Thread.currentThread();
			
			while (myThread == thisThread) {

				try {

					
					// The ping comes before the sleep, so the first result arrives immediately
					// after start().
					pingState = Tools.os.pingHost(mXmppHost);
					notifyPingLister(pingState);

					Thread.sleep(getmPingInterval());

					
					// While suspended, the thread waits on this object's monitor until suspend()
					// toggles back and notifies it, or until stop() clears myThread.
					if (threadSuspended) {
						if (myThread == thisThread) {
							synchronized (this) {
								while (threadSuspended && myThread == thisThread) {
									wait();
								}
							}
						}
					}
				} catch (InterruptedException e) {
					Log.e(LOGTAG, thisThread.getName()+" is interrupted by InterruptedException.");
					Trace.sysout(LOGTAG, thisThread.getName()+" is interrupted by InterruptedException.");
				}

			}
		}

		public synchronized void stop() {

			if (myThread != null) {
				// The field is cleared before the interrupt, so the loop condition is already
				// false when the thread wakes.
				Thread moribund = myThread;
				myThread = null;
				moribund.interrupt();
				threadStart=false;
				setmGuarderState(GuarderState.STOPED);
			}
		}

		public synchronized void suspend() {
			// The first call pauses the loop; the second resumes it and wakes the waiting thread.
			threadSuspended = !threadSuspended;
			if (!threadSuspended) {
				notify();
			}
		}
	}
	public synchronized boolean isTimeout() {
		return timeout;
	}
	
	public synchronized void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}
}
