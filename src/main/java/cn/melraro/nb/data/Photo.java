package cn.melraro.nb.data;

import java.io.Serializable;

/**
 * 用户相册里的一张照片. photoName is the key on the photo host.
 */
public class Photo implements Serializable {
	private static final long serialVersionUID = -7710640934551265903L;

	int id;
	String photoName;

	public int getId() {
		return id;
	}

	public String getPhotoName() {
		return photoName;
	}
}
