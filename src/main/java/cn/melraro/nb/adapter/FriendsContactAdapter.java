/*
 * Binds Friend entries to contact-list rows, showing each friend's head picture and a name taken
 * from the item's index text. The base ContactListAdapter supplies the row views and asks this
 * class for each row's section header view. The head picture is loaded asynchronously through the
 * shared Universal Image Loader, using display options built once in the constructor. A shadow
 * avatar is shown while loading, for an empty URL and on failure.
 */
package cn.melraro.nb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melraro.lib.contact.ContactItemInterface;
import cn.melraro.lib.contact.ContactListAdapter;
import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.http.RestClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

public class FriendsContactAdapter extends ContactListAdapter {

	private ImageLoader mImageLoader;

	private Context context;

	DisplayImageOptions mOptionsForHeader;

	@SuppressWarnings("deprecation")
	public FriendsContactAdapter(Context context, int resource,
			List<ContactItemInterface> items) {
		super(context, resource, items);
		this.context = context;
		mImageLoader = ImageLoader.getInstance();
		// Built once per adapter and reused for every row. Images are cached in memory and on
		// disk, so rows that scroll back into view reuse the fetched bitmap.
		mOptionsForHeader = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.mini_avatar_shadow)
				.showImageForEmptyUri(R.drawable.mini_avatar_shadow)
				.showImageOnFail(R.drawable.mini_avatar_shadow)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).displayer(new SimpleBitmapDisplayer())
				.build();
	}

	@Override
	public void populateDataForRow(View parentView, ContactItemInterface item,
			int position) {
		// The cast requires every item given to this adapter to be a Friend; any other
		// ContactItemInterface throws ClassCastException.
		Friend cur = (Friend) item;
		ImageView head = (ImageView) parentView
				.findViewById(R.id.friends_contact_head_image);
		String imgKey = cur.getUser().getHeadPic();
		imgKey = RestClient.getImgUrl(imgKey, -1, -1, -1, -1, context);
		// A load is started only when the built URL is non-null and non-empty. Otherwise the
		// loader shows the empty-URL placeholder for this row.
		if (imgKey != null && !imgKey.equals("")) {
			ICallback callback = new ProfilePhotoCallback(head);
			mImageLoader.displayImage(imgKey, head, mOptionsForHeader);
		} else {
			// Passing null still goes through the loader, so a recycled row's earlier avatar is
			// replaced by the empty-URL placeholder instead of staying visible.
			mImageLoader.displayImage(null, head, mOptionsForHeader);
		}
		TextView itemTitleView = (TextView) parentView
				.findViewById(R.id.friends_contact_nick_name);
		// The visible name is whatever getItemForIndex returns for the item.
		itemTitleView.setText(item.getItemForIndex());

	}

	@Override
	public TextView getSectionTextView(View rowView) {
		TextView sectionTextView = (TextView) rowView
				.findViewById(R.id.sectionTextView);
		return sectionTextView;
	}

	/**
	 * Holds the target ImageView and, when a load finishes, sets the bitmap on it. The other
	 * lifecycle events are ignored, and a null view is skipped.
	 */
	class ProfilePhotoCallback implements ICallback {

		ImageView photoView;

		ProfilePhotoCallback(ImageView photoView) {
			this.photoView = photoView;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgressUpdate(Integer... values) {
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onPostExecute(Bitmap result) {
			if (photoView != null)
				photoView.setImageBitmap(result);
		}
	}

}
