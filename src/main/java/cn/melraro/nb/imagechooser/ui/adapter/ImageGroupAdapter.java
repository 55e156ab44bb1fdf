package cn.melraro.nb.imagechooser.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.melraro.nb.R;
import cn.melraro.nb.imagechooser.model.ImageGroup;
import cn.melraro.nb.imagechooser.ui.QLImageListActivity;
import cn.melraro.nb.imagechooser.utils.FileUtil;
import cn.melraro.nb.imagechooser.widget.MyImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of picture folders: cover picture, folder name and number of pictures.
 */
public class ImageGroupAdapter extends BaseAdapter {

	private Context mContext;
	private List<ImageGroup> mGroups;
	private DisplayImageOptions mOptions;

	public ImageGroupAdapter(Context context, ArrayList<ImageGroup> groups, View container) {
		mContext = context;
		mGroups = groups == null ? new ArrayList<ImageGroup>() : groups;
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_chat_content_loadingpic)
				.showImageForEmptyUri(R.drawable.ic_chat_content_loadingpic)
				.showImageOnFail(R.drawable.ic_chat_content_loadingpic)
				.cacheInMemory(true).considerExifParams(true).build();
	}

	@Override
	public int getCount() {
		return mGroups.size();
	}

	@Override
	public ImageGroup getItem(int position) {
		return mGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.imagechooser_group_item, null);
			holder.mImageIv = (MyImageView) convertView.findViewById(R.id.group_item_iv);
			holder.mDirNameTv = (TextView) convertView.findViewById(R.id.group_item_name);
			holder.mCountTv = (TextView) convertView.findViewById(R.id.group_item_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageGroup group = getItem(position);
		// the cover is the first real picture: the first group may hold the chooser's menu entries
		String cover = null;
		int count = 0;
		for (String path : group.getImages()) {
			if (!QLImageListActivity.MENU_MAP.containsKey(path)) {
				if (cover == null) {
					cover = path;
				}
				count++;
			}
		}
		holder.mDirNameTv.setText(group.getDirName());
		holder.mCountTv.setText(count + "张");
		ImageLoader.getInstance().displayImage(FileUtil.getFormatFilePath(cover), holder.mImageIv, mOptions);
		return convertView;
	}

	static class ViewHolder {
		MyImageView mImageIv;
		TextView mDirNameTv;
		TextView mCountTv;
	}
}
