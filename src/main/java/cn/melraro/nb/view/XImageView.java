/*
 * An ImageView that tracks whether it is on screen and whether an image is loaded or in flight, so
 * a list can load, drop and reload bitmaps lazily. ifNeedSetImage starts a load only when no
 * bitmap is marked and a URL is set. URLs starting with http: go through the callback's
 * asynchronous task, and other paths are decoded from file at a third of the screen width.
 * setImageBitmap shows the bitmap only while the view is marked shown; otherwise it frees it and
 * clears the image. setShown(false) cancels a pending or running load and clears the flag, so a
 * later call retries.
 */
package cn.melraro.nb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.BitmapRecycle;
import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.nb.data.ImgDataTools;

public class XImageView extends ImageView{
	private String mUrl;
	private String mPicId;
	/**
	 * True once a network load has started, not only once a bitmap is shown, which keeps repeated
	 * calls from starting duplicate requests.
	 */
	private boolean mHasBitmap;
	private Bitmap mBitmap;
	private boolean isShown;
    private Context mContext ;
	public XImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

	}

	public boolean isShown() {
		return isShown;
	}

	public void setShown(boolean isShown) {
		this.isShown = isShown;
		// Only a pending or running task is cancelled; a finished task leaves the flag as it is.
		if(!isShown&&task!=null){
			AsyncTask.Status s= task.getStatus();
			if(s==AsyncTask.Status.RUNNING||s==AsyncTask.Status.PENDING){
			task.cancel(true);
			task=null;
			mHasBitmap = false;
			}
		}

	}

	public boolean isHasBitmap() {
		return mHasBitmap;
	}

	public void setHasBitmap(boolean mHasBitmap) {
		this.mHasBitmap = mHasBitmap;
	
	}

	public String getPicId() {
		return mPicId;
	}

	public void setPicId(String mPicId) {
		this.mPicId = mPicId;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		if (isShown == true) {
			if (mBitmap != null && !mBitmap.isRecycled()) {
				setMinimumWidth(mBitmap.getWidth());
				setMinimumHeight(mBitmap.getHeight());
				mHasBitmap = true;
			} else
				mHasBitmap = false;
			super.setImageBitmap(mBitmap);
		} else {
			if (mBitmap != null && !mBitmap.isRecycled()) {
				setMinimumWidth(mBitmap.getWidth());
				setMinimumHeight(mBitmap.getHeight());
				// The minimum size is still taken from the bitmap before it is freed, so the view
				// keeps its footprint while hidden.
				mHasBitmap = false;
				//回收
				BitmapRecycle.freeeBitmap(mBitmap);
				mBitmap=null;
			} else
				mHasBitmap = false;
			super.setImageBitmap(null);
		}

	}
	
	public Bitmap getBitmap(){	
		return mBitmap;
	}
	private AsyncTask task ;
	public void ifNeedSetImage(ImageCallback mCallback){
		if(mHasBitmap == false && mUrl != null)
		{
			if(mUrl.startsWith("http:"))
			 {mHasBitmap = true;
			 task = mCallback.loadImage(mUrl, this, null);
			}
			else//本地图片
			{	int xw = mContext.getResources().getDisplayMetrics().widthPixels/3;
				Bitmap b = BitmapUtlis.getBitmapFromFileWithWidth(mContext, mUrl, xw, xw);//图片加载
				setImageBitmap(b);
				
			}
		}
	
	}
	
	
	
	
	/**
	 * This overload loads nothing: for a non-http URL it only marks the bitmap flag, and http URLs
	 * are left untouched.
	 */
	public void ifNeedSetImage(ImgDataTools mImageLoader){
		if(mHasBitmap == false &&mUrl != null)
		{
			if(mUrl.startsWith("http:")==false)
			{
				mHasBitmap = true;
			}
		
		}
	
	}	

}
