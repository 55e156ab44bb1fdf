// Stand-in for JMagick's MagickBitmap: an image as an Android Bitmap.
package magick.util;

import android.graphics.Bitmap;

import magick.MagickException;
import magick.MagickImage;

public class MagickBitmap {

	public static Bitmap ToBitmap(MagickImage image) throws MagickException {
		return image.getBitmap();
	}
}
