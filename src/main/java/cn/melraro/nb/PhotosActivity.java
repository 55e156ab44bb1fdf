/*
 * Shows a swipeable full-screen gallery of images named by string keys, which the caller passes in
 * the launching Intent as a serialized Params object. onCreate inflates one TouchImageView per key
 * up front and gives them to a PagerAdapter that attaches and detaches those same views as pages
 * come and go. Each time a page is instantiated, initImage loads its picture, either from a local
 * file derived from the key or, when that file is absent, through the image callback from a URL
 * built from the key and host. Tapping any image closes the activity, and onDestroy passes every
 * view to BitmapRecycle.release.
 */
package cn.melraro.nb;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.BitmapRecycle;
import cn.melraro.lib.view.TouchImageView;
import cn.melraro.lib.view.viewpagerindicator.PageIndicator;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.Photo;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.http.RestClient;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import roboguice.inject.InjectView;

public class PhotosActivity extends BaseActivity {
	/**
	 * Intent extra name under which the caller must put a Params instance; onCreate casts it
	 * directly and reads its keys, so both must be present.
	 */
	public static final String PARAM = "参数";
	/**
	 * Duration in milliseconds of the white-to-image crossfade started in setImageBitmap.
	 */
	private static final int FADE_IN_TIME = 200;
	private Params mParams = null;
	/**
	 * One view per key, indexed like Params keys; the adapter reuses these instances, so a page
	 * destroyed and later re-instantiated gets the same view back and reloads its image.
	 */
	private TouchImageView mImageViews[];
	private LayoutInflater mInflater;
	private ImageCallback mImgCallback;
	
	@InjectView(R.id.pager)
	ViewPager mPager;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	

	PageIndicator mIndicator;
	
	private View.OnClickListener mCloseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photos);
		
		mInflater = LayoutInflater.from( getApplicationContext() );
		// Created before the adapter is set because instantiateItem calls initImage, which uses
		// this callback.
		mImgCallback = ImgDataTools.createImgCallBack(this);
		mIndicator = (PageIndicator)findViewById(R.id.indicator);
		
		mParams = (Params) getIntent().getSerializableExtra(PARAM);
		final int size = mParams.getKeys().length;
		mImageViews = new TouchImageView[size];
		for(int i=0;i<size;i++){
			// Inflated with a null parent so the view stays detached until the adapter adds it;
			// the layout's root must be a TouchImageView or this cast fails.
			TouchImageView imageView =  (TouchImageView) mInflater.inflate(R.layout.photo_item_pager, null);		
			mImageViews[i] = imageView;
		}
		
		mPager.setAdapter(new PagerAdapter() {

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Only detaches the view; it stays in mImageViews and keeps its content until
				// instantiateItem adds it again.
				container.removeView(mImageViews[position]); 
			}
	
			@Override
			public int getCount() {
				return mImageViews.length;
			}
			
			@Override
		    public Object instantiateItem(ViewGroup container, int position) {
				// The returned view itself serves as the page object, which isViewFromObject
				// matches by identity.
				container.addView(mImageViews[position], 0);
				mImageViews[position].setOnClickListener(mCloseListener);
				initImage(position, mImageViews[position]);
				return mImageViews[position];
			}
			@Override
			public int getItemPosition(Object object) {
			    return super.getItemPosition(object);
			}
	
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
		});
		
		// With three keys and an index of 2, for example, the pager opens on the third image and
		// the indicator is synced to that same page.
		mPager.setCurrentItem(mParams.getmCurrentIndex());
		mIndicator.setViewPager(mPager,mParams.getmCurrentIndex());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mImageViews != null){
			int size = mImageViews.length;
			for(int i=0;i<size;i++){
				TouchImageView imageView =  mImageViews[i];
				BitmapRecycle.release(imageView);
			}
		}
	}
	
	/**
	 * One progress bar is shared by all pages, so whichever load finishes first hides it even
	 * while another page is still loading.
	 */
	private void initImage(int pos,final TouchImageView imageView){
		mProgress.setVisibility(View.VISIBLE);
		
		final String key = mParams.getKeys()[pos];
		final String host = mParams.getmHost();
		
		final String thumpath = QFile.getPathByKey(key, true);

		File f = new File(thumpath);
		if( f.exists() ){
			imageView.setImageBitmap( QFile.getBitmapByPath( getApplicationContext() , thumpath) );
			mProgress.setVisibility(View.GONE);
		}else{
			String qurl = RestClient.getOriginationUrl( getApplicationContext(), key, host);
			mImgCallback.loadImage(qurl, new ICallback() {

				@Override
				public void onProgressUpdate(Integer... values) {
				}

				@Override
				public void onPreExecute() {
				}

				@Override
				public void onPostExecute(Bitmap result) {
					// A null result leaves the view unchanged, but the progress bar is still
					// hidden.
					if( result != null )
						setImageBitmap(imageView, result);
					mProgress.setVisibility(View.GONE);
				}


				@Override
				public void onCancelled() {
				}
				
			});
		}
		
	}
	
	private  void setImageBitmap(ImageView imageView, Bitmap drawable) {
		// Layers a white drawable under the bitmap so the image fades in over FADE_IN_TIME instead
		// of appearing at once.
		TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                new ColorDrawable(getResources().getColor(android.R.color.white)),
                 new BitmapDrawable(getResources(), drawable)
        });
        imageView.setImageDrawable(td);
        td.startTransition(FADE_IN_TIME);
	}
	
	
	/**
	 * Serializable so it can travel as an Intent extra; keys stays null until one of the setKeys
	 * variants is called, and mCurrentIndex, 0 by default, picks the first page shown.
	 */
	public static class Params implements Serializable{
		private String mHost="";
		private String keys[] = null;
		private int mCurrentIndex=0;
		
		public String getmHost() {
			return mHost;
		}
		public void setmHost(String mHost) {
			this.mHost = mHost;
		}
		public String[] getKeys() {
			return keys;
		}
		public void setKeys(String[] keys) {
			this.keys = keys;
		}
		public int getmCurrentIndex() {
			return mCurrentIndex;
		}
		public void setmCurrentIndex(int mCurrentIndex) {
			this.mCurrentIndex = mCurrentIndex;
		}
		/**
		 * Copies each photo's name into a new array in list order, so photos named a and b give
		 * keys {a, b}.
		 */
		public void setKeys(List<Photo> photos) {
			
			String keys[] = new String[photos.size()];
			for(int i=0;i<photos.size();i++){
				Photo p = photos.get(i);
				keys[i] = p.getPhotoName();
			}
			this.keys = keys;
		}
		/**
		 * Builds a new array rather than keeping the list, so later changes to the list do not
		 * alter the keys.
		 */
		public void setKeysFromStringList(List<String> mAllReadyUploadList) {
			String keys[] = new String[mAllReadyUploadList.size()];
			for(int i=0;i<mAllReadyUploadList.size();i++){				
				String key =  mAllReadyUploadList.get(i);
				keys[i] = key;
			}
			this.keys = keys;
		}
	}

}
