/*
 * Shows discount categories read from local JSON files as a grid of three per row, built on a
 * ListView. onCreate parses "areas.json" into city data and "categories.json" into mCategories.
 * thisAdapter slices that list into rows of three and loads each icon from the assets. Tapping a
 * category either opens DiscountByCategoryActivity or returns the category to the caller,
 * depending on the REQUEST_CODE extra. The located city is stored in Var, and the search bar opens
 * DiscountSearchActivity. mInflater has to be set before the adapter is attached, because getView
 * inflates rows with it.
 */
package cn.melraro.nb.activityv2;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.DiscountCategory;
import cn.melraro.nb.data.Var;

import com.actionbarsherlock.widget.SearchView;
import com.baidu.location.BDLocation;
import com.google.gson.Gson;
import com.google.inject.Inject;

import java.io.InputStream;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * 优惠分类
 * 
 */
@ContentView(R.layout.activity_discountcategory)
public class DiscountCategoryActivity extends BaseActivity implements
		View.OnClickListener , SearchView.OnQueryTextListener {
	/**
	 * Parsed from areas.json, and left null when the text read is empty.
	 */
	private Api.allcityGet mApi_allcityGet;
	private Api.discountCategory mApi_discountCategory;
	/**
	 * thisAdapter reads this list directly and never checks for null. It is assigned in the same
	 * block that creates and attaches the adapter.
	 */
	private List<DiscountCategory> mCategories;
	private LayoutInflater mInflater;
	private thisAdapter mAdapter;
	@InjectView(R.id.category_lv)
	ListView mListView;
	@InjectView(R.id.uikit_searchbar)
	LinearLayout mGoToSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mListView.setFastScrollEnabled(true);

		handleComeIntent();

		// 城市列表
		String str = Tools.file.getStr(this, "areas.json");
		mInflater = LayoutInflater.from(this);
		// Parsing is skipped when the text read is empty.
		if (!TextUtils.isEmpty(str)) {
			Gson gson = new Gson();
			mApi_allcityGet = gson.fromJson(str, Api.allcityGet.class);
		}
		registerLocationReceiver();

		// 类别
		String categories = Tools.file.getStr(this, "categories.json");
		// When the text read is empty, no adapter is attached and the list stays blank.
		if (!TextUtils.isEmpty(categories)) {
			Gson gson = new Gson();
			mApi_discountCategory = gson.fromJson(categories,
					Api.discountCategory.class);
			mCategories = mApi_discountCategory.records;
			mAdapter = new thisAdapter();
			mListView.setAdapter(mAdapter);
		}
		
		mGoToSearch.setOnClickListener(this);
	}

	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		setActionBarCustomTitle("分类");
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			}
		}
	};

	@Override
	protected void onResume() {
		// The location client is started on every resume, before the superclass resume runs.
		mLocationClient.start();
		super.onResume();
	}

	protected void handleComeIntent() {
		Intent intent = getIntent();
	}

	@Override
	protected void onBDLocationChanged(BDLocation bdloc) {
		super.onBDLocationChanged(bdloc);
		// The city is read from getmLocation() rather than from bdloc. An empty city is ignored,
		// so a previously stored value is not replaced with a blank.
		String city = getmLocation().getCity();
		if (!TextUtils.isEmpty(city))
			Var.put(Var.register.city, city);
	}

	/**
	 * One listener is created per slot on every bind, so a recycled row always points at the
	 * category it currently shows.
	 */
	class HandleCategoryClick implements View.OnClickListener {
		private DiscountCategory mDC;

		public HandleCategoryClick(DiscountCategory dc) {
			mDC = dc;
		}

		@Override
		public void onClick(View v) {
			// REQUEST_CODE comes from the launching intent and defaults to 0 when absent. With 0
			// the screen browses and opens the category list. With 1000 it acts as a picker and
			// returns the choice. Any other value makes the click do nothing.
			int requestcode = getIntent().getIntExtra("REQUEST_CODE", 0);
			
			if(requestcode == 0) {
				
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), DiscountByCategoryActivity.class);
	            intent.putExtra("discountCategory", mDC);
	            startActivity(intent);
				
				
	        //选择优惠分类后关闭
			}else if(requestcode == 1000){
				// In picker mode the chosen category goes back under "discountCategory" with
				// RESULT_OK, and the screen closes.
				Intent intent = new Intent();
				intent.putExtra("discountCategory", mDC);
				setResult(RESULT_OK, intent);
				finish();
			}
			
		}
	}

	/**
	 * Holds the container, label and icon for each of the three slots in one row.
	 */
	static class ViewHolder {
		public LinearLayout mFirst;
		public LinearLayout mSecond;
		public LinearLayout mThird;
		public TextView mFirstTv;
		public TextView mSecondTv;
		public TextView mThirdTv;
		public ImageView mFirstIv;
		public ImageView mSecondIv;
		public ImageView mThirdIv;
	}

	@Inject
	AssetManager mAssetManager;

	/**
	 * Each list position is one row that holds up to three consecutive categories.
	 */
	public class thisAdapter extends BaseAdapter {
		private int count = 3;// 一行3个

		@Override
		public int getCount() {
			// Rows are the category count divided by 3, rounded up. For example, 7 categories give
			// ceil(2.33) = 3 rows, and the last row holds one item.
			return (int) Math.ceil(mCategories.size() * 1.0 / count);
		}

		@Override
		public Object getItem(int position) {
			return mCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only when its tag is a ViewHolder. Otherwise a fresh row
			// is inflated and tagged.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.type_item, null);
				init(convertView, holder);
				convertView.setTag(holder);
			} else {
				Object object = convertView.getTag();
				if (object instanceof ViewHolder) {
					holder = (ViewHolder) object;
				} else {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.type_item, null);
					init(convertView, holder);
					convertView.setTag(holder);
				}
			}

			if (holder != null) {
				handleItem(holder, position);
			}

			return convertView;
		}

		private void handleItem(ViewHolder holder, int position) {
			int index0 = position;
			int count0 = count;
			// A row starts at category row*3 and ends at min((row+1)*3, size). For example, with 7
			// categories, row 2 gives index 6, start 9 > 7, so end is 7 and the slice holds one
			// item.
			int index = index0 * count0;
			int start = (position + 1) * count0;
			int end = 0;
			if (start > mCategories.size())
				end = mCategories.size();
			else
				end = start;
			// subList is a view over mCategories, so the list must not change while the slice is
			// used.
			List<DiscountCategory> subData = mCategories.subList(index, end);
			int size = subData.size();
			
			// The slots that have a category in this slice are bound and the rest are cleared; the
			// size is always 1 to 3 here.
			if (size == 1) {
				DiscountCategory mDC = subData.get(0);
				holder.mFirst.setOnClickListener(new HandleCategoryClick(mDC));
				holder.mFirstTv.setText(mDC.getName());
				getDrawable(holder.mFirstIv, mDC.getIcon());
				clearSlot(holder.mSecond, holder.mSecondTv, holder.mSecondIv);
				clearSlot(holder.mThird, holder.mThirdTv, holder.mThirdIv);

			} else if (size == 2) {
				DiscountCategory mDC = subData.get(0);
				holder.mFirst.setOnClickListener(new HandleCategoryClick(mDC));
				holder.mFirstTv.setText(mDC.getName());
				getDrawable(holder.mFirstIv, mDC.getIcon());

				mDC = subData.get(1);
				holder.mSecond.setOnClickListener(new HandleCategoryClick(mDC));
				holder.mSecondTv.setText(mDC.getName());
				getDrawable(holder.mSecondIv, mDC.getIcon());
				clearSlot(holder.mThird, holder.mThirdTv, holder.mThirdIv);

			} else if (size == 3) {
				DiscountCategory mDC = subData.get(0);
				holder.mFirst.setOnClickListener(new HandleCategoryClick(mDC));
				holder.mFirstTv.setText(mDC.getName());
				getDrawable(holder.mFirstIv, mDC.getIcon());

				mDC = subData.get(1);
				holder.mSecond.setOnClickListener(new HandleCategoryClick(mDC));
				holder.mSecondTv.setText(mDC.getName());
				getDrawable(holder.mSecondIv, mDC.getIcon());

				mDC = subData.get(2);
				holder.mThird.setOnClickListener(new HandleCategoryClick(mDC));
				holder.mThirdTv.setText(mDC.getName());
				getDrawable(holder.mThirdIv, mDC.getIcon());
			}
		}

		/**
		 * Removing the listener makes a tap on an empty slot do nothing.
		 */
		private void clearSlot(LinearLayout layout, TextView tv, ImageView iv) {
			layout.setOnClickListener(null);
			tv.setText("");
			iv.setImageDrawable(null);
		}

		/**
		 * Icons are read from the "categoryic/" assets folder. Any failure, such as a missing
		 * file, is swallowed and clears the ImageView.
		 */
		private void getDrawable(ImageView iv, String icon) {
			InputStream is0 = null;
			try {
				String picture_name = "categoryic/" + icon;
				is0 = mAssetManager.open(picture_name);
				// The asset path is passed as the drawable's source name.
				Drawable d = Drawable.createFromStream(is0, picture_name);
				iv.setImageDrawable(d);
			} catch (Exception e) {
				iv.setImageDrawable(null);
			} finally {
				// The stream is closed whether decoding succeeded or failed, and errors from close
				// are ignored.
				if (is0 != null) {
					try {
						is0.close();
					} catch (Exception e) {
					}
				}
			}
		}

		/**
		 * Runs once per inflated row, so findViewById is not repeated when rows are recycled.
		 */
		private void init(View convertView, ViewHolder holder) {
			holder.mFirst = (LinearLayout) convertView
					.findViewById(R.id.first_linear);
			holder.mSecond = (LinearLayout) convertView
					.findViewById(R.id.second_linear);
			holder.mThird = (LinearLayout) convertView
					.findViewById(R.id.third_linear);

			holder.mFirstTv = (TextView) convertView.findViewById(R.id.first_tv);
			holder.mSecondTv = (TextView) convertView.findViewById(R.id.second_tv);
			holder.mThirdTv = (TextView) convertView.findViewById(R.id.third_tv);

			holder.mFirstIv = (ImageView) convertView.findViewById(R.id.first_iv);
			holder.mSecondIv = (ImageView) convertView.findViewById(R.id.second_iv);
			holder.mThirdIv = (ImageView) convertView.findViewById(R.id.third_iv);
		}
	}

	@Override
	public void onClick(View v) {
		// Only a click on the search bar is handled, and it opens the search screen.
		if(v == mGoToSearch) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), DiscountSearchActivity.class);
            startActivity(intent);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		
		boolean done = false;
		
		// An empty query returns false, which leaves the SearchView's default handling in place. A
		// non-empty query opens DiscountByCategoryActivity with "searchKey" and returns true to
		// consume the submit.
		if(!TextUtils.isEmpty(query)){
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), DiscountByCategoryActivity.class);
            intent.putExtra("searchKey", query);
            startActivity(intent);
            done = true;
		}
		
		return done;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to the SearchView's default handling.
		return false;
	}
}
