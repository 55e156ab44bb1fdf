/*
 * Shows a grid of image paths passed in the launching intent under "tags" and lets the user tick
 * them. onCreate loads the paths into mImages, which the inner adapter reads directly for its
 * count and items. The adapter's selection list notifies an OnSelectedListChange on each
 * successful add or remove. The activity's listener then refreshes the action bar's done label
 * through onRightTextChanged, and once the count is positive, sendPICType stores the picture type
 * and the selection in config and starts SnsUploadActivity. Paths found in
 * QLImageListActivity.MENU_MAP are drawn as fixed icons that cannot be selected.
 */
package cn.melraro.nb.activityv2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.SnsUploadActivity;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.imagechooser.ui.QLImageListActivity;
import cn.melraro.nb.imagechooser.utils.Util;
import cn.melraro.nb.imagechooser.widget.MyImageView;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_tags)
public class TagsActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	private static final String TAG = "TagsActivity";
	@InjectView(R.id.images_gv)
	GridView mImagesGv;
	private ArrayList<String> mImages = new ArrayList<String>();
	private ImageListAdapter mImageAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the extra is absent, mImages becomes null and no adapter is set, so the grid stays
		// empty.
		mImages = getIntent().getStringArrayListExtra("tags");
		if(mImages != null) {
			mImages.size();
			setAdapter();
		}
	}
	
	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		View customView = getSupportActionBar().getCustomView();
		if (customView != null) {
			// Starts at zero selected, so the label shows plain 完成, disabled, on the unused
			// background colour.
			onRightTextChanged(customView, 0);
			View panel = customView.findViewById(R.id.right_panel);
			panel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					sendPICType();
				}});
			panel.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Records the upload type as PIC under the config key 类型, saves the adapter's current
	 * selection, then starts the upload screen; with no adapter, only the type is saved.
	 */
	private void sendPICType(){
		Intent intent = new Intent();
		Config.getEditor(getApplicationContext(), null).putString("类型",SnsUploadActivity.Type.PIC.toString()).commit();
		// The upload screen reads the selection that the image chooser saves.
		if (mImageAdapter != null) {
			Util.saveSelectedImags(getApplicationContext(), mImageAdapter.getSelectedImgs());
		}
		intent.setClass(getApplicationContext(), SnsUploadActivity.class);
		startActivity(intent);
	}
	
	/***
	 * 显示右侧完成TextView
	 * 
	 * @param customView
	 * @param selectedCount
	 */
	private void onRightTextChanged(View customView, int selectedCount) {
		TextView completeBtn = (TextView) customView.findViewById(R.id.title_area_right);
		completeBtn.setVisibility(View.VISIBLE);
		String str = "完成";
		// Example: one tick gives "1/1完成" and enables the label, and because the count is then at
		// least one, sendPICType runs at once, so selecting a single image starts the upload
		// screen.
		if (selectedCount > 0) {
			str = selectedCount + "/1" + "完成";
			completeBtn.setEnabled(true);
			completeBtn.setBackgroundColor(getResources().getColor(
					R.color.tk_right_bg_noraml));
			if(selectedCount >= 1){
				sendPICType();
			}
		} else {
			completeBtn.setEnabled(false);
			completeBtn.setBackgroundColor(getResources().getColor(
					R.color.tk_right_bg_unuserd));
		}
		completeBtn.setText(str);
	}	
	private void setAdapter() {
		mImageAdapter = new ImageListAdapter(this, mImagesGv);
		// Both add and remove go through handle, so the label always shows the list size after the
		// change.
		mImageAdapter.setOnSelectedListChange(new OnSelectedListChange() {

			@Override
			public void remove(List<String> selectedList, String imgUrl) {
				handle(selectedList);
			}

			@Override
			public void add(List<String> selectedList, String imgUrl) {
				handle(selectedList);
			}

			private void handle(List<String> selectedList) {
				View customView = getSupportActionBar().getCustomView();
				if (customView != null) {
					onRightTextChanged(customView, selectedList.size());
				}
			}
		});
		mImagesGv.setAdapter(mImageAdapter);
		mImagesGv.setOnItemClickListener(this);
	}	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mImageAdapter.getItem(position);
	}	

	@Override
	public void onClick(View v) {
	}
	
	public class ImageListAdapter extends BaseAdapter {

		private Context mContext = null;
		/**
		 * Selection list whose overridden add and remove notify the listener only when the list
		 * actually changed; clear is not overridden, so resetSelectedImgs reports no clearing.
		 */
		private List<String> mSelectedList = new ArrayList<String>() {
			private static final long serialVersionUID = 6838570463162157767L;

			@Override
			public boolean add(String object) {
				boolean result = super.add(object);
				if (result && mOnSelectedListChange != null) {
					mOnSelectedListChange.add(mSelectedList, object);
				}
				return result;
			}

			@Override
			public boolean remove(Object object) {
				boolean result = super.remove(object);
				if (result && mOnSelectedListChange != null) {
					mOnSelectedListChange.remove(mSelectedList, object.toString());
				}
				return result;
			}
		};
		private OnSelectedListChange mOnSelectedListChange;

		public ImageListAdapter(Context context, View container) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public String getItem(int position) {
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.tag_list_item, null);
				holder.mImageIv = (MyImageView) convertView.findViewById(R.id.list_item_iv);
				holder.mClickArea = convertView.findViewById(R.id.list_item_cb_click_area);
				holder.mSelectedCb = (CheckBox) convertView.findViewById(R.id.list_item_cb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final String path = getItem(position);
			
			// Paths found in MENU_MAP show their mapped drawable with no checkbox and a null click
			// listener, so a recycled row does not keep a previous row's toggle handler.
			Integer iDrawable = QLImageListActivity.MENU_MAP.get(path);
			if (iDrawable == null) {
				holder.mSelectedCb.setVisibility(View.VISIBLE);
				holder.mImageIv.setTag(path);
				// Reset first, because convertView may be a recycled row still showing another
				// path's state; the loop then ticks it if the path is already selected.
				holder.mSelectedCb.setChecked(false);

				for (String string : mSelectedList) {
					if (string.equals(path)) {
						holder.mSelectedCb.setChecked(true);
					}
				}
				final ViewHolder itemHolder = holder;
				holder.mClickArea.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The checkbox is flipped before the list changes, so when the listener
						// fires, the row already shows the new state.
						boolean isSelected = itemHolder.mSelectedCb.isChecked();
						itemHolder.mSelectedCb.setChecked(!isSelected);
						if (!isSelected) {
							addImage(path);
						} else {
							deleteImage(path);
						}
					}
				});
			} else {
				holder.mImageIv.setImageResource(iDrawable);
				holder.mSelectedCb.setVisibility(View.GONE);
				holder.mClickArea.setOnClickListener(null);
			}
			
			return convertView;
		}

		/**
		 * 添加已选图片
		 * 
		 * @param path
		 */
		private void addImage(String path) {
			// The contains check keeps paths unique, so the list size counts distinct images.
			if (!mSelectedList.contains(path)) {
				mSelectedList.add(path);
			}
		}

		/**
		 * 删除已选图片
		 * 
		 * @param path
		 */
		private void deleteImage(String path) {
			// Removing an absent path returns false and notifies no one.
			mSelectedList.remove(path);
		}

		public ArrayList<String> getSelectedImgs() {
			// The cast holds because mSelectedList is an anonymous ArrayList subclass; the caller
			// receives the live list, not a copy.
			return (ArrayList<String>) this.mSelectedList;
		}

		/***
		 * 更新已选择的photo
		 * 
		 * @param selectedList
		 */
		public void resetSelectedImgs(ArrayList<String> selectedList) {
			mSelectedList.clear();
			mSelectedList.addAll(selectedList);
		}

		/**
		 * @return the mOnSelectedListChange
		 */
		public OnSelectedListChange getOnSelectedListChange() {
			return mOnSelectedListChange;
		}

		/**
		 * @param mOnSelectedListChange
		 *          the mOnSelectedListChange to set
		 */
		public void setOnSelectedListChange(OnSelectedListChange mOnSelectedListChange) {
			this.mOnSelectedListChange = mOnSelectedListChange;
		}

	}
	
	/**
	 * Callbacks receive the whole selection after the change, plus the path that was added or
	 * removed.
	 */
	public interface OnSelectedListChange {

		void remove(List<String> selectedList, String imgUrl);

		void add(List<String> selectedList, String imgUrl);		
	}
	
	/**
	 * Caches a row's child views on the row through setTag, so getView skips findViewById for
	 * recycled rows.
	 */
	static class ViewHolder {
		public MyImageView mImageIv;
		public CheckBox mSelectedCb;
		public View mClickArea;
	}
}
