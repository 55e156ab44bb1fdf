package cn.melraro.nb.imagechooser.model;

import java.util.ArrayList;

/**
 * The pictures of one folder: its name and the paths of its images.
 */
public class ImageGroup extends BaseModel {
	private String dirName;
	private ArrayList<String> images = new ArrayList<String>();

	public ImageGroup() {
	}

	public ImageGroup(String dirName) {
		this.dirName = dirName;
	}

	public String getDirName() {
		return dirName;
	}

	public void setDirName(String dirName) {
		this.dirName = dirName;
	}

	public ArrayList<String> getImages() {
		return images;
	}

	public void setImages(ArrayList<String> images) {
		this.images = images;
	}

	/**
	 * The first image, shown as the folder's cover; null for an empty folder.
	 */
	public String getFirstImgPath() {
		return images.isEmpty() ? null : images.get(0);
	}

	public int getImageCount() {
		return images.size();
	}
}
