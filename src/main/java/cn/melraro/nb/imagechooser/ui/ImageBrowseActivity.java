package cn.melraro.nb.imagechooser.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.imagechooser.utils.FileUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * 图片浏览: pages through the pictures of "extra_images" (paths or URLs), starting at
 * "extra_index". The chooser's menu entries show their icon.
 */
public class ImageBrowseActivity extends BaseActivity {

	public static final String EXTRA_IMAGES = "extra_images";
	public static final String EXTRA_INDEX = "extra_index";

	private ViewPager mPager;
	private TextView mIndexTv;
	private ArrayList<String> mImages;
	private DisplayImageOptions mOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagebrowse);
		mPager = (ViewPager) findViewById(R.id.imagebrowse_pager);
		mIndexTv = (TextView) findViewById(R.id.imagebrowse_index);

		mImages = getIntent().getStringArrayListExtra(EXTRA_IMAGES);
		if (mImages == null) {
			mImages = new ArrayList<String>();
		}
		int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
		if (index < 0 || index >= mImages.size()) {
			index = 0;
		}
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_chat_content_loadingpic)
				.showImageForEmptyUri(R.drawable.ic_chat_content_loadingpic)
				.showImageOnFail(R.drawable.ic_chat_content_loadingpic)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

		mPager.setAdapter(new BrowseAdapter());
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		mPager.setCurrentItem(index);
		showIndex(index);
	}

	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		setActionBarCustomTitle("图片浏览");
	}

	private void showIndex(int position) {
		if (mImages.isEmpty()) {
			mIndexTv.setText("没有图片");
		} else {
			mIndexTv.setText((position + 1) + "/" + mImages.size());
		}
	}

	private String toUri(String path) {
		if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://")
				|| path.startsWith("content://") || path.startsWith("drawable://") || path.startsWith("assets://")) {
			return path;
		}
		return FileUtil.getFormatFilePath(path);
	}

	private class BrowseAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(ImageBrowseActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			String path = mImages.get(position);
			Integer menuIcon = QLImageListActivity.MENU_MAP.get(path);
			if (menuIcon != null) {
				iv.setScaleType(ImageView.ScaleType.CENTER);
				iv.setImageResource(menuIcon);
			} else {
				mImageLoader.displayImage(toUri(path), iv, mOptions);
			}
			container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			mImageLoader.cancelDisplayTask((ImageView) view);
			container.removeView(view);
		}
	}
}
