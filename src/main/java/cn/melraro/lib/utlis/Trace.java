/*
 * Wraps Android logging and console output, with debug output gated by isDebug. logFile(String)
 * prepares a log path under external storage on its first call, then appends one timestamped line
 * per call, reopening the file each time.
 */
package cn.melraro.lib.utlis;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

public class Trace {

	public static boolean isDebug = false;
	/**
	 * Set by logFile(String) on first use; while null, the log directory and marker file have not
	 * been prepared.
	 */
	public static String logFile = null;
	
	public static void logV(String tag,String msg){
		Log.v(tag, msg);
	}
	
	public static void logE(String tag,String msg){
		Log.e(tag, msg);
	}
	
	public static void logI(String tag,String msg){
		Log.i(tag, msg);
	}
	
	public static void logFile(String msg) {
		if (logFile == null){
			String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
			String logDir = ROOT+"/qinlin/melraro/log/";
			try {
				DataStorage.ensureDir(logDir);//创建文件夹
				// A .nomedia marker keeps Android media scanners from indexing the log folder.
				File noMediaFile = new File(logDir+".nomedia");
				if(!noMediaFile.exists()){
					noMediaFile.createNewFile();
					noMediaFile.setReadOnly();
				}
				logFile = logDir+"log.bak";
			} catch (Exception e) {}
		}
			String logTime = TimeUtils.dateToString(new Date());
			logTime += "   "+msg;
			System.out.println(logTime);
			BufferedWriter out = null;
			try{		
				out = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(logFile,true)));
				out.write(logTime);
				out.newLine();
			}catch(Exception error){
				error.printStackTrace();
			} finally {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
	
	public static void sysout(String msg){
		// Prints only when debugging is on and msg is neither null nor empty.
		if(isDebug&&!TextUtils.isEmpty(msg))
		System.out.println(msg);
	}
	
	public static void sysout(String logtag, String string) {
		if(isDebug){
				Log.d(logtag, string);
			System.out.println(logtag+">>"+string);
		}
	}
	
	public static void sysout(String logtag, String string, Exception e) {
		if(isDebug){
			
			System.out.println(logtag+">>"+string);
		}
	}

}
