/*
 * Optional upload settings: MIME type, extra parameters and a CRC32 value, with checkCrc choosing
 * one of three modes (default UNUSE_CRC32).
 */
package com.qiniu.io;

import java.util.HashMap;

public class PutExtra {
	public String mimeType;
	public HashMap<String, String> params = new HashMap<String, String>();
	public long crc32;
	public int checkCrc = UNUSE_CRC32;

	public final static int UNUSE_CRC32 = 0;
	public final static int AUTO_CRC32 = 1;
	public final static int SPECIFY_CRC32 = 2;

}
