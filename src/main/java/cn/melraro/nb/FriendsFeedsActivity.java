/*
 * Lists replies and likes on friends' feeds in a pull-to-refresh XListView, fetched page by page
 * from friendFeedReplyGetList. Tapping a row opens the feed's detail screen. getData sends a
 * sortTime cursor, and responseHandler parses the reply with Api.get_11_2. On result 1 it posts
 * after_getData, so mHandler appends to mList (or replaces it after a refresh) and calls onLoad.
 * onLoad stops the spinners and takes the last item's sortTime as the cursor for more().
 * FeedsListAdapter draws each feed from its first reply, or failing that its first like.
 */
package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.SchoolFeed;
import cn.melraro.nb.data.SchoolFeedBack;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

public class FriendsFeedsActivity extends BaseActivity implements
		View.OnClickListener, XListView.IXListViewListener {

	/**
	 * Message code posted once a successful response has been parsed into mApi.
	 */
	protected static final int after_getData = 0x65;

	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.listView1)
	XListView mListView;

	@InjectView(R.id.title)
	TextView mTitle;

	FeedsListAdapter adapter;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@InjectView(R.id.message_tips)
	TextView mTips;

	// 获取校内消息
	private Api.schoolFeedGet mApi;
	private String mLastRefreshTime = "";
	/**
	 * True when the next after_getData should clear mList before appending; refresh sets it and
	 * more clears it.
	 */
	private boolean mRefresh = false;
	/**
	 * Cursor for the next page, set from the last item in mList by onLoad; 0 requests the first
	 * page.
	 */
	private long mSortTime = 0;
	/**
	 * Goes false when a page comes back null or empty, after which load-more stops sending
	 * requests.
	 */
	private boolean mHasNextPage = true;
	private int mPageSize = 10;

	/**
	 * 加载的数据,新加载的数据追加到listview的列表
	 */
	public List<SchoolFeed> mList = new ArrayList<SchoolFeed>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends_feeds);
		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setVisibility(View.GONE);
		mTitle.setText("消息");
		adapter = new FeedsListAdapter(this);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(adapter);
		mListView.setSelection(mList.size() - 1);
		mListView.setOnItemClickListener(onItemClickListener);
		// The first page is requested with cursor 0 and mRefresh false, so it is appended to the
		// still empty mList.
		getData(0);
		mProgress.setVisibility(View.VISIBLE);
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			SchoolFeed feed = mList.get(position - 1);// 前面有header占位
			Intent intent = new Intent();
			intent.setClass(FriendsFeedsActivity.this,
					FriendFeedDetailActivity.class);
			intent.putExtra("feed_id", feed);
			intent.putExtra("feed_name", feed.getUser().getUserName());
			// The detail screen also gets the user of the first reply, or of the first like when
			// there are no replies. With neither, be_user is omitted.
			User beUser = null;
			List<SchoolFeedBack> commentsList = feed.getReplys();
			if (commentsList != null && commentsList.size() > 0) {
				beUser = commentsList.get(0).getUser();
			} else {
				commentsList = feed.getZans();
				if (commentsList != null && commentsList.size() > 0) {
					beUser = commentsList.get(0).getUser();
				}
			}
			if (beUser != null) {
				intent.putExtra("be_user", beUser);
			}
			startActivity(intent);
		}
	};

	public void refresh() {
		mRefresh = true;
		// The next successful response replaces mList, and paging is allowed again.
		mHasNextPage = true;
		mListView.setLoadMoreText("查看更多");
		getData(0);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case after_getData:
				// mList is cleared only here, after a response arrives, so a failed refresh keeps
				// the old items.
				if (mApi != null) {
					if (mRefresh) {
						mList.clear();
					}
					if (mApi.schoolFeeds != null) {
						mList.addAll(mApi.schoolFeeds);
					}
					adapter.notifyDataSetChanged();
					onLoad();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 获取好友动态的回复列表.
	 */
	private void getData(long sortTime) {
		String URL = "/qinqin/friendFeedReplyGetList";
		RequestParams rqst = new RequestParams();
		// Sent as a decimal string: 0 for the first page or a refresh, otherwise the sortTime of
		// the last loaded item.
		rqst.put("sortTime", sortTime + "");
		RestClient.get(this, URL, rqst, responseHandler);
	}

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String arg0) {
			Trace.sysout(arg0);
			// hidden Progress Bar.
			mProgress.setVisibility(View.GONE);

			mApi = Api.get_11_2(arg0);
			// Only result 1 counts as success. Any other result shows mApi.msg and stops both
			// spinners without touching mList.
			if (mApi.result == 1) {
				// The message is queued, so when this callback runs on the main thread,
				// mHasNextPage is already updated by the time onLoad reads it.
				mHandler.sendEmptyMessage(after_getData);
				List<SchoolFeed> list = mApi.schoolFeeds;
				if (list == null
						|| (list != null && list != null && list.size() == 0)) {
					mHasNextPage = false;
				}

			} else {
				Toast.makeText(FriendsFeedsActivity.this, mApi.msg,
						Toast.LENGTH_SHORT).show();
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		};

		@Override
		public void onFailure(Throwable arg0) {
			// A network failure only hides progress and stops the spinners; mList, mApi and the
			// cursor keep their earlier values.
			mProgress.setVisibility(View.GONE);
			mListView.stopRefresh();
			mListView.stopLoadMore();
		}
	};

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// The label is formatted as month/day/year followed by 12-hour time with an AM/PM marker.
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		// Only a non-empty list moves the cursor; after an empty page, mSortTime keeps the last
		// known item's value.
		if (mList.size() > 0) {
			int lastIndex = mList.size() - 1;
			SchoolFeed lastFeed = mList.get(lastIndex);
			mSortTime = lastFeed.getSortTime();
		}
		// Once no further page exists the footer text changes, and onLoadMore then calls onLoad
		// instead of requesting.
		if (mHasNextPage == false) {
			mListView.setLoadMoreText("没有更多了");
		}
	}

	public void more() {
		mRefresh = false;
		getData(mSortTime);
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		if (mHasNextPage) {
			more();
		} else {
			onLoad();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mRight)) {

		} else if (v.equals(mLeft)) {
			finish();
		}
	}

	class FeedsListAdapter extends BaseAdapter {

		Context context;

		public FeedsListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Sizes the list from mList, which mHandler changes before each notifyDataSetChanged.
			return (mList != null ? mList.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder {
			RoundImageView headImage;
			TextView nameView;
			TextView contentView;
			TextView timeView;
			TextView srcView;
		}

		/**
		 * Handle Feed Item element.
		 * */
		private void handleItem(ViewHolder viewHolder, SchoolFeed feed) {
			// Uses the first reply if there is one, else the first like. With neither, the texts
			// and avatar are blanked and only the feed's own content is shown.
			String content = null;
			User user = null;
			SchoolFeedBack item = null;
			String src = feed.getContent();
			List<SchoolFeedBack> commentsList = feed.getReplys();
			if (commentsList != null && commentsList.size() > 0) {
				item = commentsList.get(0);
				content = commentsList.get(0).getReplyContent();
				user = commentsList.get(0).getUser();
			} else {
				commentsList = feed.getZans();
				if (commentsList != null && commentsList.size() > 0) {
					item = commentsList.get(0);
					content = commentsList.get(0).getReplyContent();
					user = commentsList.get(0).getUser();
				} else {
					viewHolder.nameView.setText("");
					viewHolder.contentView.setText("");
					viewHolder.timeView.setText("");
					viewHolder.srcView.setText(src);
					viewHolder.headImage.setImageBitmap(null);
					return;
				}
			}

			// 如果评论类型是 赞
			if (item.replyType == 1) {
				// For like replies the text is a single star whose span is replaced by the like
				// icon at 27 by 22 pixels. The pattern finds that one star, so exactly one span is
				// set.
				String text = "★";
				SpannableStringBuilder sBuilder = new SpannableStringBuilder(
						text);
				Drawable drawable = getResources()
						.getDrawable(
								R.drawable.friendactivity_comment_likeicon_pressed);
				drawable.setBounds(0, 0, 27, 22);// 设置表情图片的显示大小
				String zanString = "★";
				Pattern pattern = Pattern.compile(zanString);
				Matcher matcher = pattern.matcher(text);
				ImageSpan imageSpan = new ImageSpan(drawable);
				while (matcher.find()) {
					sBuilder.setSpan(imageSpan, matcher.start(), matcher.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				viewHolder.contentView.setText(sBuilder);
			} else {
				// Other reply types show the reply content as the spannable produced by
				// EmotionProvider.
				SpannableStringBuilder ssb = EmotionProvider
						.convetCustomFormatToHtml(content,
								getApplicationContext());
				viewHolder.contentView.setText(ssb);
			}

			viewHolder.srcView.setText(src);
			// Shows the reply's addTime as an interval computed by TimeUtils.
			String timeStr = TimeUtils.timeInterval(item.getAddTime().getTime());
			viewHolder.timeView.setText(timeStr);

			if (user != null) {
				viewHolder.nameView.setText(user.getNickName());
				// 下载头像，在thread中执行
				String headPic = user.getHeadPic();
				// All four size arguments are -1, and image loading is skipped when the resulting
				// URL is null or empty.
				String headImageUrl = RestClient.getImgUrl(headPic, -1, -1, -1,
						-1, context);
				if (headImageUrl != null && !headImageUrl.equals("")) {
					// Clearing first keeps a recycled row from showing its previous avatar while
					// the loader fetches, and the images are cached in memory and on disk.
					viewHolder.headImage.setImageBitmap(null);
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheInMemory(true).cacheOnDisk(true)
							.showImageOnLoading(R.drawable.bg_loading).build();
					mImageLoader.displayImage(headImageUrl,
							viewHolder.headImage, options);
				}
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SchoolFeed feed = mList.get(position);
			ViewHolder viewHolder;
			// A row is inflated only when no recycled view is given. Its round background and
			// offset are set once here, and later binds reuse the holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.school_feeds_item, null);
				viewHolder = new ViewHolder();
				viewHolder.headImage = (RoundImageView) convertView
						.findViewById(R.id.feed_head_image);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.feed_nickname);
				viewHolder.contentView = (TextView) convertView
						.findViewById(R.id.feed_content);
				viewHolder.timeView = (TextView) convertView
						.findViewById(R.id.feed_time);
				viewHolder.srcView = (TextView) convertView
						.findViewById(R.id.feed_src);
				viewHolder.headImage.setRoundBackground(R.drawable.bg_male_photo);
				viewHolder.headImage.setOffset(6);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			handleItem(viewHolder, feed);
			return convertView;
		}
	}

}
