package com.nostra13.universalimageloader.core.assist;

import android.widget.ImageView;

/**
 * Definition for {@link ImageView} scale type.
 * 
 */

public enum ViewScaleType {

	/** Scale the image uniformly (maintain the image's aspect ratio) to fit completely inside of View. */
	FIT_INSIDE,

	/** Scale the image uniformly (maintain the image's aspect ratio) so that it fills the View; the excess is cropped. */
	CROP;

	/** Returns {@link ViewScaleType} appropriate for incoming {@link ImageView}. */
	public static ViewScaleType fromImageView(ImageView imageView) {
		switch (imageView.getScaleType()) {
			case CENTER_INSIDE:
			case FIT_CENTER:
			case FIT_END:
			case FIT_START:
			case FIT_XY:
				return FIT_INSIDE;
			case CENTER:
			case CENTER_CROP:
			default:
				return CROP;
		}
	}
}
