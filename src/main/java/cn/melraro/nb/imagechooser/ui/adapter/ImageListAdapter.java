package cn.melraro.nb.imagechooser.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import cn.melraro.nb.R;
import cn.melraro.nb.imagechooser.ui.QLImageListActivity;
import cn.melraro.nb.imagechooser.utils.FileUtil;
import cn.melraro.nb.imagechooser.utils.Util;
import cn.melraro.nb.imagechooser.widget.MyImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture grid with a check box on each picture. The menu entries of QLImageListActivity show
 * their icon and cannot be selected. The selection starts from the one saved by Util and every
 * change is told to the OnSelectedListChange.
 */
public class ImageListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<String> mImages;
	private DisplayImageOptions mOptions;

	/**
	 * Only add and remove notify, and only when the list changed; clear and addAll in
	 * resetSelectedImgs send no notification.
	 */
	private ArrayList<String> mSelectedList = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;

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

	public ImageListAdapter(Context context, ArrayList<String> images, View container) {
		mContext = context;
		mImages = images == null ? new ArrayList<String>() : images;
		mSelectedList.addAll(Util.getSeletedImages(context));
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_chat_content_loadingpic)
				.showImageForEmptyUri(R.drawable.ic_chat_content_loadingpic)
				.showImageOnFail(R.drawable.ic_chat_content_loadingpic)
				.cacheInMemory(true).considerExifParams(true).build();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.imagechooser_list_item, null);
			holder.mImageIv = (MyImageView) convertView.findViewById(R.id.list_item_iv);
			holder.mClickArea = convertView.findViewById(R.id.list_item_cb_click_area);
			holder.mSelectedCb = (CheckBox) convertView.findViewById(R.id.list_item_cb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final String path = getItem(position);
		Integer iDrawable = QLImageListActivity.MENU_MAP.get(path);
		if (iDrawable == null) {
			holder.mSelectedCb.setVisibility(View.VISIBLE);
			holder.mClickArea.setVisibility(View.VISIBLE);
			holder.mImageIv.setTag(path);
			ImageLoader.getInstance().displayImage(FileUtil.getFormatFilePath(path), holder.mImageIv, mOptions);
			holder.mSelectedCb.setChecked(mSelectedList.contains(path));
			holder.mClickArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean isSelected = holder.mSelectedCb.isChecked();
					holder.mSelectedCb.setChecked(!isSelected);
					if (!isSelected) {
						addImage(path);
					} else {
						deleteImage(path);
					}
				}
			});
		} else {
			ImageLoader.getInstance().cancelDisplayTask(holder.mImageIv);
			holder.mImageIv.setTag(null);
			holder.mImageIv.setImageResource(iDrawable);
			holder.mSelectedCb.setVisibility(View.GONE);
			holder.mClickArea.setVisibility(View.GONE);
			holder.mClickArea.setOnClickListener(null);
		}
		return convertView;
	}

	/**
	 * 添加已选图片
	 */
	private void addImage(String path) {
		if (!mSelectedList.contains(path)) {
			mSelectedList.add(path);
		}
	}

	/**
	 * 删除已选图片
	 */
	private void deleteImage(String path) {
		mSelectedList.remove(path);
	}

	/**
	 * The live selection.
	 */
	public ArrayList<String> getSelectedImgs() {
		return mSelectedList;
	}

	/**
	 * 更新已选择的photo
	 */
	public void resetSelectedImgs(ArrayList<String> selectedList) {
		mSelectedList.clear();
		mSelectedList.addAll(selectedList);
		notifyDataSetChanged();
	}

	public void setOnSelectedListChange(OnSelectedListChange onSelectedListChange) {
		mOnSelectedListChange = onSelectedListChange;
	}

	public interface OnSelectedListChange {

		void remove(List<String> selectedList, String imgUrl);

		void add(List<String> selectedList, String imgUrl);
	}

	static class ViewHolder {
		MyImageView mImageIv;
		CheckBox mSelectedCb;
		View mClickArea;
	}
}
