// Stand-in for the upload SDK's InputStreamAt: the bytes to upload, here those of a file.
package com.qiniu.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamAt {

	private final File mFile;

	private InputStreamAt(File file) {
		mFile = file;
	}

	public static InputStreamAt fromFile(File file) {
		return new InputStreamAt(file);
	}

	public long length() {
		return mFile.length();
	}

	public InputStream open() throws IOException {
		return new FileInputStream(mFile);
	}
}
