/*
 * Shows a grid of discount categories parsed from a locally stored categories.json, lets the user
 * tick several, and saves the ticked ones before updating the WeChat user's info through
 * WXManager. onCreate parses the JSON and builds the inner adapter. The adapter keeps the
 * selection in a list whose add and remove notify a listener. setAdapter connects that listener to
 * the action bar's right-hand label and pre-ticks categories whose ids were saved in shared
 * preferences. Tapping a cell toggles its checkbox and the selection, and next, getData and
 * toNearDiscount each store the selection through Var.register.saveCats before sending or leaving.
 */
package cn.melraro.nb.activityv2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import cn.melraro.nb.manager.WXManager;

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

@ContentView(R.layout.activity_categoryinwx)
public class CategoryInWxActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = "CategoryActivity";
	@InjectView(R.id.images_gv)
	GridView mImagesGv;
	@InjectView(R.id.address_select_finish_btn)
	Button mNext;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	private ArrayList<String> mImages = new ArrayList<String>();
	private thisAdapter mAdapter = null;
	/**
	 * Side length in pixels of each square grid cell: screen width divided by mCountOfOneRow, e.g.
	 * 1080 / 3 = 360.
	 */
	private int mWith = 0;
	/**
	 * Relative path for the category request that getData sends through RestClient.
	 */
	private String mUrl = "/qinqin/CatFavManager";
	private Api.discountCategory mApi_discountCategory;
	/**
	 * Stays null when categories.json is empty, in which case no adapter is built and the grid
	 * shows nothing.
	 */
	private List<DiscountCategory> mCategories;

	public static final String KEY_NEEDREFRESH = TAG + "needrefresh";

	public static final Map<String, Integer> MENU_MAP = new HashMap<String, Integer>();
	private static int mCountOfOneRow = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Integer division, so any leftover pixels are dropped, e.g. 1000 / 3 gives 333.
		mWith = getWindowManager().getDefaultDisplay().getWidth()
				/ mCountOfOneRow;

		String strCategories = Tools.file.getStr(this, "categories.json");
		// An empty stored string skips all grid setup and leaves mAdapter null, which is why
		// onClick and setActionBarCustormView check for null before counting the selection.
		if (!TextUtils.isEmpty(strCategories)) {
			Gson gson = new Gson();
			mApi_discountCategory = gson.fromJson(strCategories,
					Api.discountCategory.class);
			mCategories = mApi_discountCategory.records;

			mAdapter = new thisAdapter();

			setAdapter();
		}

		mNext.setOnClickListener(this);
	}

	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		View custormView = getSupportActionBar().getCustomView();
		if (custormView != null) {
			// With no adapter yet the count falls back to 0, so the label starts in its disabled
			// state.
			int count = mAdapter != null ? mAdapter.getSelectedImgs().size() : 0;
			onRightTextChanged(custormView, count);
			View mRightPanel = custormView.findViewById(R.id.right_panel);
			mRightPanel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					next();
				}
			});
			// The panel keeps its listener and label state but is taken out of the layout here.
			mRightPanel.setVisibility(View.GONE);
			custormView.findViewById(R.id.click_area).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});

			setActionBarCustomTitle("你喜欢超市什么特价产品");
		}
	}

	public void getData() {
		// Stores the selection first and reads it back, so the request carries the stored text
		// form of the categories rather than the list objects.
		Var.register.saveCats(getApplicationContext(), mAdapter
				.getSelectedImgs());
		String str_cats = Var.register.getCats(getApplicationContext());

		RequestParams mParams = new RequestParams();
		mParams.put("cats", str_cats.toString());

		RestClient.get(getApplicationContext(), mUrl, mParams,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						mProgress.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(String response) {

						Trace.sysout(response);
						if (!TextUtils.isEmpty(response)) {
							Api.api_basic mApi = Api.get_api_basic(response);
							// A result of 1 shows the server message and closes the screen; any
							// other value shows the message and keeps the screen open.
							if (mApi.result == 1) {
								Toast.makeText(getApplication(), mApi.msg,
										Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(getApplication(), mApi.msg,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getApplication(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinish() {
						// onFinish runs after success or failure, so the spinner is hidden either
						// way.
						mProgress.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Saves the selection and opens DiscountBeforeRegistActivity without closing this screen.
	 */
	private void toNearDiscount() {
		Var.register.saveCats(getApplicationContext(), mAdapter
				.getSelectedImgs());
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(),
				DiscountBeforeRegistActivity.class);
		startActivity(intent);
	}

	/**
	 * Switches the right label between a disabled prompt state and an enabled confirm state: a
	 * count of 0 disables both label and panel with the unused background, while 2 enables them
	 * with the normal background.
	 */
	private void onRightTextChanged(View action_bar, int currentCount) {
		TextView right_tv = (TextView) action_bar
				.findViewById(R.id.title_area_right);
		View rightPanel = action_bar.findViewById(R.id.right_panel);

		right_tv.setVisibility(View.VISIBLE);
		String rightText = "请选择";
		if (currentCount > 0) {
			rightText = "确定";
			right_tv.setEnabled(true);
			rightPanel.setEnabled(true);
			right_tv.setBackgroundColor(getResources().getColor(
					R.color.tk_right_bg_noraml));
		} else {
			right_tv.setEnabled(false);
			rightPanel.setEnabled(false);
			right_tv.setBackgroundColor(getResources().getColor(
					R.color.tk_right_bg_unuserd));
		}
		right_tv.setText(rightText);
	}

	private void setAdapter() {
		// Builds a fresh adapter, so the listener below is attached to the same adapter the grid
		// uses.
		mAdapter = new thisAdapter();

		mAdapter.setOnSelectedListChange(new OnSelectedListChange() {
			@Override
			public void remove(List<DiscountCategory> selectedList,
					DiscountCategory Obj) {
				handle(selectedList);
			}

			@Override
			public void add(List<DiscountCategory> selectedList,
					DiscountCategory Obj) {
				handle(selectedList);
			}

			private void handle(List<DiscountCategory> selectedList) {
				View action_bar = CategoryInWxActivity.this
						.getSupportActionBar().getCustomView();
				// The custom bar view may not exist yet, so label updates are skipped until it
				// does.
				if (action_bar != null)
					onRightTextChanged(action_bar, selectedList.size());
			}
		});

		mImagesGv.setAdapter(mAdapter);
		mImagesGv.setOnItemClickListener(this);

		SharedPreferences mSp = Config.getSharedPreferences(
				getApplicationContext(), Config.SPNAME_BEFORE_REGIS);
		// Saved ids are strings, so each category's id is converted to text to match, e.g. id 7
		// matches "7". Adding through getSelectedImgs fires the listener set above, so the label
		// follows the restored count.
		Set<String> cats = mSp.getStringSet(Var.register.cats, null);
		if (cats != null) {
			for (int i = 0; i < mCategories.size(); i++) {
				DiscountCategory db = mCategories.get(i);
				String str = String.valueOf(db.getId());
				if (cats.contains(str)) {
					mAdapter.getSelectedImgs().add(db);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Intent intent = new Intent(this, ImageBrowseActivity.class);
		intent.putExtra("extra_images", mImages);
		// Passes mImages and the tapped position as extras to ImageBrowseActivity.
		intent.putExtra("extra_index", position);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v == mNext) {
			// A null adapter counts as nothing selected; with no selection the user gets a toast
			// instead of next().
			int currentCount = mAdapter == null ? 0 : mAdapter
					.getSelectedImgs().size();
			if (currentCount > 0) {
				next();
			} else {
				Toast.makeText(getApplicationContext(), "请至少选择一项",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void next() {
		// The selection is saved before the WeChat update, so the stored categories are in place
		// whatever the response is.
		mProgress.setVisibility(View.VISIBLE);
		Var.register.saveCats(getApplicationContext(), mAdapter
				.getSelectedImgs());

		final WXManager mWxManager = WXManager.getInstance(this);
		mWxManager.UpdateWeiXinUserInfo(getApplicationContext(), null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(content);
						Api.Login_api api = Api.get_login_api(content);
						// A null parse, a result other than 1, and a transport failure each end in
						// a toast and leave the screen open; only result 1 hands the login data to
						// WXManager.setLogin.
						if (api != null) {
							if (api.result == 1) {
								mWxManager.setLogin(api,
										CategoryInWxActivity.this);
							} else {
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getApplicationContext(),
									"get_login_api is null", Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						mProgress.setVisibility(View.GONE);
						// Falls back to a fixed message when the failure carries no body text.
						Toast.makeText(
								getApplicationContext(),
								TextUtils.isEmpty(content) ? "未知错误" : content,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Adapter over mCategories that also owns the current selection; ticks survive view recycling
	 * because each row's checkbox is rebuilt from mSelectedList.
	 */
	class thisAdapter extends BaseAdapter {

		private OnSelectedListChange mOnSelectedListChange;
		/**
		 * Only a successful add or remove notifies the listener, with the whole list and the
		 * changed item. Because this is an ArrayList subclass, the cast in getSelectedImgs holds.
		 */
		private List<DiscountCategory> mSelectedList = new ArrayList<DiscountCategory>() {
			private static final long serialVersionUID = 6838570463162157767L;

			public boolean add(DiscountCategory object) {
				boolean result = super.add(object);
				if (result && mOnSelectedListChange != null) {
					mOnSelectedListChange.add(mSelectedList, object);
				}
				return result;
			}

			public boolean remove(Object object) {
				// Removal matches by equals, and the callback casts the argument, so callers must
				// pass a DiscountCategory.
				boolean result = super.remove(object);
				if (result && mOnSelectedListChange != null) {
					mOnSelectedListChange.remove(mSelectedList,
							(DiscountCategory) object);
				}
				return result;
			}
		};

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

			// Position doubles as the id, so ids stay stable only while mCategories keeps its
			// order.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			View result = convertView;

			// Inflates and looks up child views only for a new row; a recycled row reuses the
			// holder stored in its tag.
			if (result == null) {
				holder = new ViewHolder();
				result = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.category_item, null);
				holder.mImageIv = (ImageView) result
						.findViewById(R.id.list_item_iv);
				holder.mSelectedCb = (CheckBox) result
						.findViewById(R.id.list_item_cb);
				holder.mContainer = (FrameLayout) result
						.findViewById(R.id.fl_container);
				holder.mName = (TextView) result.findViewById(R.id.first_tv);
				result.setTag(holder);
			} else {
				holder = (ViewHolder) result.getTag();
			}
			// 设置布局
			android.view.ViewGroup.LayoutParams lp;
			lp = holder.mContainer.getLayoutParams();
			// Forces each cell to be a square of mWith by mWith pixels.
			lp.height = mWith;
			lp.width = mWith;
			holder.mContainer.setLayoutParams(lp);

			// 赋值
			final DiscountCategory discountCategory = getItem(position);

			if (discountCategory != null) {
				holder.mSelectedCb.setVisibility(View.VISIBLE);
				holder.mName.setText(discountCategory.getName());
				holder.mImageIv.setTag(discountCategory);

				getDrawable(holder.mImageIv, discountCategory.getIcon());

				// Reset first because a recycled row may still show the previous item's tick; the
				// loop then re-ticks it only if the selection holds an equal category.
				holder.mSelectedCb.setChecked(false);
				for (DiscountCategory selected : mSelectedList) {
					if (selected.equals(discountCategory)) {
						holder.mSelectedCb.setChecked(true);
					}
				}

				final ViewHolder clickHolder = holder;

				// The listener is replaced on every bind, so it always toggles the category now
				// shown; the checkbox state read before flipping decides whether to add or remove.
				holder.mContainer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						boolean checked = clickHolder.mSelectedCb.isChecked();
						clickHolder.mSelectedCb.setChecked(!checked);
						if (!checked) {
							addImage(discountCategory);
						} else {
							deleteImage(discountCategory);
						}
					}
				});
			}

			return result;
		}

		private void addImage(final DiscountCategory image) {
			// The contains check keeps duplicates out, so the count on the action bar matches the
			// distinct selections.
			if (!mSelectedList.contains(image))
				mSelectedList.add(image);
		}

		private void deleteImage(DiscountCategory image) {
			mSelectedList.remove(image);
		}

		/**
		 * Loads the icon from assets under categoryic/. Any failure is swallowed, and the
		 * ImageView is then cleared.
		 */
		private void getDrawable(ImageView categoryIong, String imgName) {

			try {
				final String image = "categoryic/" + imgName;// 这里自己放置跟res目录类似
				final InputStream inputStream = mAssetManager.open(image);
				final Drawable drawable = Drawable.createFromStream(
						inputStream, image);
				inputStream.close();
				categoryIong.setImageDrawable(drawable);
			} catch (Exception e) {
				categoryIong.setImageDrawable(null);
			}
		}

		public ArrayList<DiscountCategory> getSelectedImgs() {
			// Returns the live list, not a copy, so adds made by callers still trigger the
			// listener.
			return (ArrayList<DiscountCategory>) mSelectedList;
		}

		public void resetSelectedImgs(ArrayList<DiscountCategory> selectedImgs) {
			// clear is not overridden, so emptying the list raises no callback.
			mSelectedList.clear();
			mSelectedList.addAll(selectedImgs);
		}

		public OnSelectedListChange getOnSelectedListChange() {
			return mOnSelectedListChange;
		}

		public void setOnSelectedListChange(
				OnSelectedListChange mOnSelectedListChange) {
			this.mOnSelectedListChange = mOnSelectedListChange;
		}
	}

	/**
	 * Caches a row's child views in its tag so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		public FrameLayout mContainer;
		public ImageView mImageIv;
		public CheckBox mSelectedCb;
		public TextView mName;
	}

	/**
	 * Callback fired after the selection list changes; setAdapter uses both methods only to
	 * refresh the action-bar label with the new size.
	 */
	public static interface OnSelectedListChange {
		public void add(List<DiscountCategory> selectedList,
				DiscountCategory Obj);

		public void remove(List<DiscountCategory> selectedList,
				DiscountCategory Obj);
	}
}
