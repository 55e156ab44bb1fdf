/*
 * Loads discount categories from a locally stored JSON file and shows them as a grid of square
 * cells with checkboxes, keeping the user's picks in the adapter's selected list. onCreate parses
 * the JSON and calls setAdapter, which attaches a listener so that each successful add or remove
 * on that list refreshes the action bar's right-hand label, then restores earlier picks from
 * shared preferences. Leaving through the back key or the click area first saves the selection
 * with Var.register.saveCats and stays on screen when that returns false. The right panel either
 * sends the saved categories to the server when mUser is set, or opens
 * DiscountBeforeRegistActivity.
 */
package cn.melraro.nb.activityv2;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.DiscountCategory;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.imagechooser.ui.ImageBrowseActivity;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Lets the user pick the discount categories they are interested in.
 */
@ContentView(R.layout.activity_category2)
public class CategoryActivity extends BaseActivity implements
		OnItemClickListener, OnClickListener {

	/**
	 * Callbacks fired by the selected list only after an add or remove has actually changed it;
	 * the whole list is passed so the listener can read the new size.
	 */
	public interface OnSelectedListChange {
		void remove(List<DiscountCategory> selectedList,
				DiscountCategory compareCatgory);

		void add(List<DiscountCategory> selectedList, DiscountCategory add);
	}

	private static final String TAG = "CategoryActivity";
	public static final String KEY_NEEDREFRESH = "CategoryActivityneedrefresh";
	public final static Map<String, Integer> MENU_MAP = new HashMap<String, Integer>();

	@InjectView(R.id.images_gv)
	GridView mImagesGv;

	/**
	 * Number of grid columns, used to size each cell; for a display 1080 px wide, mWith becomes
	 * 1080 / 3 = 360.
	 */
	private static int mCountOfOneRow = 3;

	private ArrayList<String> mImages = new ArrayList<String>();

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	private thisAdapter mAdapter = null;

	private int mWith = 0;
	private String mUrl = "/qinqin/CatFavManager";

	private Api.discountCategory mApi_discountCategory;

	private List<DiscountCategory> mCategories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Integer division gives the side length, in pixels, of each square cell that getView
		// applies.
		mWith = this.getWindowManager().getDefaultDisplay().getWidth()
				/ mCountOfOneRow;

		String json = Tools.file.getStr(this, "categories.json");
		// When the file is missing or empty, no adapter is built and mAdapter stays null.
		// setActionBarCustormView then treats the count as 0, and onBackPressed simply finishes.
		if (!TextUtils.isEmpty(json)) {
			Gson gson = new Gson();
			mApi_discountCategory = gson.fromJson(json,
					Api.discountCategory.class);
			mCategories = mApi_discountCategory.records;
			mAdapter = new thisAdapter();
			setAdapter();
		}

	}


	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		View mActionBarView = getSupportActionBar().getCustomView();
		if (mActionBarView != null) {
			// This may run before any adapter exists, so a null adapter counts as zero picks,
			// which leaves the right panel disabled.
			int size = mAdapter != null ? mAdapter.getSelectedImgs().size() : 0;
			onRightTextChanged(mActionBarView, size);

			View rightpanel = mActionBarView.findViewById(R.id.right_panel);
			rightpanel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mUser != null) {
						getData();	
					}else{
						// not registered yet: go on to registration first
						toNearDiscount();						
					}
				}
			});
			rightpanel.setVisibility(View.VISIBLE);

			View click_area = mActionBarView.findViewById(R.id.click_area);
			click_area.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mAdapter != null) {
						// Whether the activity closes depends on the boolean from saveCats; on
						// false a toast is shown and the user stays on this screen.
						if (Var.register.saveCats(getApplicationContext(),
								mAdapter.getSelectedImgs())) {
							finish();
						} else {
							Toast.makeText(getApplicationContext(),
									"\u4eb2\uff0c\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u5206\u7c7b\u54e6\u2026", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			});

			setActionBarCustomTitle("\u4f60\u559c\u6b22\u8d85\u5e02\u4ec0\u4e48\u7279\u4ef7\u4ea7\u54c1");
		}
	}

	@Override
	public void onBackPressed() {
		// Back is gated the same way as the click area, so the user cannot leave while saveCats
		// returns false, except when no adapter was ever built.
		if (mAdapter != null) {
			if (Var.register.saveCats(getApplicationContext(),
					mAdapter.getSelectedImgs())) {
				super.onBackPressed();
			} else {
				Toast.makeText(getApplicationContext(), "\u4eb2\uff0c\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u5206\u7c7b\u54e6\u2026",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Saves the selected categories and sends them to the server.
	 */
	public void getData() {
		
		// The selection is persisted first so that getCats can read it back as the string sent in
		// the "cats" parameter.
		Var.register.saveCats(getApplicationContext(),
				mAdapter.getSelectedImgs());
		String strCats = Var.register.getCats(getApplicationContext());

		RequestParams params = new RequestParams();
		params.put("cats", strCats.toString());
		// onStart shows the progress bar and onFinish hides it. onSuccess closes the activity only
		// when the parsed result equals 1, and otherwise just shows the server's message.
		RestClient.get(getApplicationContext(), mUrl, params, new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						mProgress.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(String json) {
						Trace.sysout(json);
						// An empty response body is treated as a failure and gets a fixed toast
						// instead of being parsed.
						if (!TextUtils.isEmpty(json)) {
							Api.api_basic mApi = Api.get_api_basic(json);
							if (mApi.result == 1) {
								Toast.makeText(getApplication(), mApi.msg,
										Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(getApplication(), mApi.msg,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getApplication(), "\u8bf7\u6c42\u5931\u8d25",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					}

				});

	}
	
	/**
	 * Saves the selected categories and opens the pre-registration discount screen.
	 */
	private void toNearDiscount() {
		Var.register.saveCats(getApplicationContext(),mAdapter.getSelectedImgs());
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(),DiscountBeforeRegistActivity.class);
		startActivity(intent);
	}

	/**
	 * A positive count enables both the label and the panel with the normal background colour,
	 * while zero disables them. Picking one category therefore turns the button on, and unpicking
	 * it turns the button off again.
	 */
	private void onRightTextChanged(View mActionBarView,int size) {
		TextView title = (TextView) mActionBarView
				.findViewById(R.id.title_area_right);
		View right_panel = mActionBarView.findViewById(R.id.right_panel);
		title.setVisibility(View.VISIBLE);
		
		String rightTxt = "\u8bf7\u9009\u62e9";

		if (size > 0) {
			rightTxt = "\u786e\u5b9a";
			title.setEnabled(true);
			right_panel.setEnabled(true);
			title.setBackgroundColor(getResources().getColor(
					R.color.tk_right_bg_noraml));
		} else {
			title.setEnabled(false);
			right_panel.setEnabled(false);
			title.setBackgroundColor(getResources().getColor(
					R.color.tk_right_bg_unuserd));
		}
		title.setText(rightTxt);
	}

	/**
	 * The listener is attached before earlier picks are restored, so each restored add fires it
	 * and the action bar label matches the restored count.
	 */
	private void setAdapter() {
		mAdapter = new thisAdapter();
		mAdapter.setOnSelectedListChange(new OnSelectedListChange() {

			@Override
			public void remove(List<DiscountCategory> selectedList,
					DiscountCategory compareCatgory) {
				handle(selectedList);
			}

			@Override
			public void add(List<DiscountCategory> selectedList,
					DiscountCategory add) {
				handle(selectedList);
			}

			private void handle(List<DiscountCategory> selectedList) {
				View mActionBarView = getSupportActionBar().getCustomView();
				if (mActionBarView != null) {
					onRightTextChanged(mActionBarView, selectedList.size());
				}
			}
		});

		mImagesGv.setAdapter(mAdapter);
		mImagesGv.setOnItemClickListener(this);

		// restore the previously saved selection
		Set<String> cats = Config
				.getSharedPreferences(getApplicationContext(),
						Config.SPNAME_BEFORE_REGIS).getStringSet(
						Var.register.cats, null);
		// Saved entries are matched against the string form of each category id; saved ids with no
		// matching category are ignored, and a null set restores nothing.
		if (cats != null) {
			for (int i = 0; i < mCategories.size(); i++) {
				DiscountCategory discountCategory = mCategories.get(i);
				String id = String.valueOf(discountCategory.getId());
				if (cats.contains(id)) {
					mAdapter.getSelectedImgs().add(discountCategory);
				}
			}
		}
	}

	/**
	 * Grid adapter showing the categories and tracking the selected ones.
	 */
	class thisAdapter extends BaseAdapter {
		private OnSelectedListChange mOnSelectedListChange;
		/**
		 * An ArrayList subclass that forwards add and remove to the change listener, but only when
		 * the superclass call returns true. A remove of an element that is not in the list
		 * therefore fires nothing.
		 */
		private List<DiscountCategory> mSelectedList = new ArrayList<DiscountCategory>() {
			private static final long serialVersionUID = 6838570463162157767L;

			@Override
			public boolean add(DiscountCategory object) {
				boolean add = super.add(object);
				if (add && mOnSelectedListChange != null) {
					mOnSelectedListChange.add(mSelectedList, object);
				}
				return add;
			}

			@Override
			public boolean remove(Object object) {
				boolean remove = super.remove(object);
				if (remove && mOnSelectedListChange != null) {
					// The cast assumes callers only remove DiscountCategory objects.
					mOnSelectedListChange.remove(mSelectedList,
							(DiscountCategory) object);
				}
				return remove;
			}
		};

		public thisAdapter() {

		}

		@Override
		public int getCount() {
			return mCategories.size();
		}

		@Override
		public DiscountCategory getItem(int position) {
			return mCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Reuses the holder stored in the view's tag so the child views are looked up once per
			// inflated cell.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.category_item, null);
				holder.mImageIv = (ImageView) convertView
						.findViewById(R.id.list_item_iv);
				holder.mSelectedCb = (CheckBox) convertView
						.findViewById(R.id.list_item_cb);
				holder.mContainer = (FrameLayout) convertView
						.findViewById(R.id.fl_container);
				holder.mName = (TextView) convertView
						.findViewById(R.id.first_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ViewGroup.LayoutParams lp = holder.mContainer
					.getLayoutParams();
			// Width and height are both set to mWith so every cell is square and the configured
			// number of cells fills one row.
			lp.height = mWith;
			lp.width = mWith;
			holder.mContainer.setLayoutParams(lp);

			final ViewHolder itemHolder = holder;
			final DiscountCategory discountCategory = getItem(position);
			if (discountCategory != null) {

				holder.mSelectedCb.setVisibility(View.VISIBLE);
				holder.mName.setText(discountCategory.getName());
				holder.mImageIv.setTag(discountCategory);
				getDrawable(holder.mImageIv, discountCategory.getIcon());
				// Recycled views keep their old check state, so the box is cleared first and then
				// set only if an equal category is found in the selected list.
				holder.mSelectedCb.setChecked(false);
				for (DiscountCategory selected : mSelectedList) {
					if (selected.equals(discountCategory)) {
						holder.mSelectedCb.setChecked(true);
						break;
					}
				}
				// The listener is set again on every bind so it captures the category at this
				// position rather than the one the recycled view showed before. The state before
				// toggling decides whether the category is added or deleted.
				holder.mContainer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean ischeck = itemHolder.mSelectedCb.isChecked();
						itemHolder.mSelectedCb.setChecked(!ischeck);
						if (!ischeck) {
							addImage(discountCategory);
						} else {
							deleteImage(discountCategory);
						}
					}
				});
			}
			return convertView;
		}

		private void addImage(DiscountCategory category) {
			// contains relies on equals, the same test getView uses, which keeps duplicate entries
			// out of the list.
			if (!mSelectedList.contains(category)) {
				mSelectedList.add(category);
			}
		}

		private void deleteImage(DiscountCategory category) {
			mSelectedList.remove(category);
		}

		/**
		 * Reads the icon from the "categoryic/" assets folder. Any failure, including a missing
		 * file, clears the image so a recycled cell does not keep the previous category's icon.
		 */
		private void getDrawable(ImageView iv, String name) {

			try {
				String str = "categoryic/" + name;

				InputStream ims = mAssetManager.open(str);
				// build the icon from the asset stream
				Drawable drawable = Drawable.createFromStream(ims, str);
				ims.close();
				iv.setImageDrawable(drawable);

			} catch (Exception e) {
				iv.setImageDrawable(null);
			}
		}

		/**
		 * Returns the live list rather than a copy, so changes made through it, such as the
		 * restores in setAdapter, still reach the change listener.
		 */
		public ArrayList<DiscountCategory> getSelectedImgs() {
			return (ArrayList<DiscountCategory>) mSelectedList;
		}

		public void resetSelectedImgs(ArrayList<DiscountCategory> list) {
			mSelectedList.clear();
			mSelectedList.addAll(list);
		}

		public OnSelectedListChange getOnSelectedListChange() {
			return mOnSelectedListChange;
		}

		public void setOnSelectedListChange(
				OnSelectedListChange mOnSelectedListChange) {
			this.mOnSelectedListChange = mOnSelectedListChange;
		}
	}

	static class ViewHolder {
		public ImageView mImageIv;
		public CheckBox mSelectedCb;
		public TextView mName;
		public FrameLayout mContainer;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Opens the image browser with mImages and the clicked position as extras.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, ImageBrowseActivity.class);
		intent.putExtra("extra_images", mImages);
		intent.putExtra("extra_index", position);
		startActivity(intent);
	}

}
