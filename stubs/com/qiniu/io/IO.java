// Stand-in for the upload SDK's IO: a multipart form upload (token, key, file) to the upload host,
// reporting progress and the host's JSON answer to the JSONObjectRet on the main thread.
package com.qiniu.io;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.qiniu.auth.JSONObjectRet;
import com.qiniu.conf.Conf;
import com.qiniu.utils.InputStreamAt;

public class IO {

	/** The upload host; runs and tests point it at the server stand-in. */
	public static String UP_HOST = Conf.UP_HOST;

	public static void put(final String uptoken, final String key, final InputStreamAt isa, final PutExtra extra,
			final JSONObjectRet ret) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread("upload " + key) {
			@Override
			public void run() {
				try {
					final byte[] answer = upload(uptoken, key, isa, extra, ret, main);
					main.post(new Runnable() {
						@Override
						public void run() {
							ret.onSuccess(answer);
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							ret.onFailure(e);
						}
					});
				}
			}
		}.start();
	}

	private static byte[] upload(String uptoken, String key, InputStreamAt isa, PutExtra extra, final JSONObjectRet ret,
			Handler main) throws IOException {
		String boundary = "----upload" + System.nanoTime();
		String mimeType = extra != null && extra.mimeType != null ? extra.mimeType : "application/octet-stream";
		byte[] head = (field(boundary, "token", uptoken) + field(boundary, "key", key) + "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + key + "\"\r\n"
				+ "Content-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8");
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		final long total = isa.length();

		HttpURLConnection conn = (HttpURLConnection) new URL(UP_HOST).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", Conf.USER_AGENT);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(head.length + total + tail.length);
			OutputStream out = conn.getOutputStream();
			out.write(head);
			InputStream in = isa.open();
			try {
				byte[] buf = new byte[32 * 1024];
				long sent = 0;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					sent += n;
					final long current = sent;
					main.post(new Runnable() {
						@Override
						public void run() {
							ret.onProcess(current, total);
						}
					});
				}
			} finally {
				in.close();
			}
			out.write(tail);
			out.close();

			int status = conn.getResponseCode();
			InputStream body = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			byte[] answer = body == null ? new byte[0] : readAll(body);
			if (status != 200) {
				throw new IOException("upload host answered " + status + ": " + new String(answer, "UTF-8"));
			}
			return answer;
		} finally {
			conn.disconnect();
		}
	}

	private static String field(String boundary, String name, String value) {
		return "--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
				+ (value == null ? "" : value) + "\r\n";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
