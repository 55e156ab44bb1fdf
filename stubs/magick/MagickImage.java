// Stand-in for JMagick's MagickImage over android.graphics: an image read from a file, scaled, and
// with other images composited onto it.
package magick;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class MagickImage {

	/** JMagick's CompositeOperator.CopyCompositeOp: the image's pixels replace those under it. */
	private static final int COPY_COMPOSITE_OP = 13;

	private Bitmap mBitmap;

	public MagickImage(ImageInfo info) throws MagickException {
		mBitmap = info.mFileName == null ? null : BitmapFactory.decodeFile(info.mFileName);
		if (mBitmap == null) {
			throw new MagickException("cannot read image " + info.mFileName);
		}
	}

	private MagickImage(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public MagickImage scaleImage(int cols, int rows) throws MagickException {
		return new MagickImage(Bitmap.createScaledBitmap(mBitmap, cols, rows, true));
	}

	/** Draws image onto this one with its top left corner at (x, y); only the copy operator is known. */
	public boolean compositeImage(int compose, MagickImage image, int x, int y) throws MagickException {
		if (compose != COPY_COMPOSITE_OP) {
			throw new MagickException("composite operator " + compose + " is not supported");
		}
		if (!mBitmap.isMutable()) {
			mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		new Canvas(mBitmap).drawBitmap(image.mBitmap, x, y, paint);
		return true;
	}

	/** The stand-in's own: the pixels, for MagickBitmap. */
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
