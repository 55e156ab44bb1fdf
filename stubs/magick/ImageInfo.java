// Stand-in for JMagick's ImageInfo: names the image file to read.
package magick;

public class ImageInfo {

	String mFileName;

	public ImageInfo() {
	}

	public ImageInfo(String fileName) {
		mFileName = fileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}
}
