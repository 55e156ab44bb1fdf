/*
 * Shows a paged list of school feed items, each with its first reply or like, and opens a detail
 * screen when one is tapped. The list's pull-to-refresh and load-more callbacks call refresh or
 * more, and both go through getData, which sends a GET request with a sortTime cursor. The
 * response handler parses the reply into mApi and posts after_getData to mHandler. mHandler merges
 * the feeds into mList, redraws the adapter and calls onLoad, which ends the loading state and
 * saves the last item's sort time as the next cursor. mList, mApi, mRefresh and mHasNextPage are
 * shared across these steps, so a refresh must set mRefresh before its request returns.
 */
package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_school_feeds)
public class SchoolFeedsActivity extends BaseActivity implements
		XListView.IXListViewListener {
	/**
	 * Message code that the response handler posts to mHandler once a page of feeds has been
	 * parsed.
	 */
	protected static final int after_getData = 101;

	@InjectView(R.id.listView1)
	XListView mListView;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.message_tips)
	TextView mTips;

	private FeedsListAdapter adapter;

	private String mLastRefreshTime = "";
	/**
	 * When true, the next successful page replaces mList instead of being appended; refresh sets
	 * it and more clears it.
	 */
	private boolean mRefresh = false;
	/**
	 * Paging cursor holding the sort time of the last item in mList, sent by more(); the first
	 * load and refresh send 0 instead.
	 */
	private long mSortTime = 0;
	/**
	 * Becomes false once a successful response carries no feeds; refresh sets it back to true.
	 */
	private boolean mHasNextPage = true;

	private int mPageSize = 10;

	public List<SchoolFeed> mList = new ArrayList<SchoolFeed>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new FeedsListAdapter(this);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(adapter);
		mListView.setSelection(mList.size() - 1);
		mListView.setOnItemClickListener(onItemClickListener);

		// The first load sends cursor 0 with mRefresh false, so its page is appended to the still
		// empty list.
		getData(0);

		mProgress.setVisibility(View.VISIBLE);

	}

	/**
	 * Reloads from the start: cursor 0 together with mRefresh makes the result replace the list,
	 * and paging is re-enabled with the load-more label reset.
	 */
	public void refresh() {
		mRefresh = true;
		mHasNextPage = true;
		mListView.setLoadMoreText("查看更多");

		getData(0);
	}

	/**
	 * Every page request goes through here, and the same responseHandler serves first pages and
	 * later pages alike.
	 */
	private void getData(long sortTime) {
		String url = "/qinqin/schoolFeedReplyGetList";
		RequestParams params = new RequestParams();
		params.put("sortTime", sortTime + "");
		RestClient.get(this, url, params, responseHandler);
	}

	/**
	 * Stops both the refresh and load-more indicators, so it is called after success, server error
	 * and network failure alike.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		// With an empty list the old cursor is kept. Example: if the last of ten loaded feeds has
		// sort time 800, the next more() sends sortTime=800.
		if (mList.size() > 0) {
			int maxPos = mList.size() - 1;
			this.mSortTime = mList.get(maxPos).getSortTime();
		}

		// The end-of-list label is only set here; refresh restores the normal label.
		if (!this.mHasNextPage) {
			mListView.setLoadMoreText("没有更多了");
		}
	}

	public void more() {
		mRefresh = false;
		getData(mSortTime);
	}

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String json) {
			Trace.sysout(json);
			mProgress.setVisibility(View.GONE);
			// The parsed reply is kept in a field so mHandler can read it when the message is
			// handled.
			mApi = Api.get_11_2(json);
			if (mApi.result == 1) {
				// Posting only queues the merge, so when both run on the main thread the
				// empty-page check below has finished before the handler's onLoad reads
				// mHasNextPage.
				mHandler.sendEmptyMessage(after_getData);

				List<SchoolFeed> list = mApi.schoolFeeds;
				if (list == null || (list != null && list.size() == 0)) {
					mHasNextPage = false;
				}
			} else {
				// A result other than 1 shows the server's message and leaves mList unchanged.
				Toast.makeText(SchoolFeedsActivity.this, mApi.msg,
						Toast.LENGTH_SHORT).show();
				onLoad();
			}
		}

		@Override
		public void onFailure(Throwable arg0) {
			// On a network failure the list keeps its data, and onLoad still stops the spinners.
			mProgress.setVisibility(View.GONE);
			onLoad();
		}

	};

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case after_getData:
				if (mApi != null) {
					// Only a refresh drops the old items before the new page is added.
					if (mRefresh)
						mList.clear();
					if (mApi.schoolFeeds != null)
						mList.addAll(mApi.schoolFeeds);
					adapter.notifyDataSetChanged();
					onLoad();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Last parsed response, written by responseHandler and read by mHandler.
	 */
	private Api.schoolFeedGet mApi;

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		// With no next page no request is sent; onLoad just closes the load-more footer and keeps
		// the end label.
		if (mHasNextPage)
			more();
		else {
			onLoad();
		}
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Positions from the list are one higher than the index in mList, so position 1 opens
			// mList.get(0).
			SchoolFeed feed = mList.get(arg2 - 1);
			Intent intent = new Intent();
			intent.setClass(SchoolFeedsActivity.this,
					SchoolFeedDetailActivity.class);
			intent.putExtra("feed_id", feed);
			intent.putExtra("feed_name", feed.getUser().getUserName());

			// The detail screen gets the user of the first reply, or of the first like when there
			// are no replies; with neither, be_user is left out.
			User u = null;
			List<SchoolFeedBack> replys = feed.getReplys();
			if (replys != null && replys.size() > 0) {
				u = replys.get(0).getUser();
			} else {
				replys = feed.getZans();
				if (replys != null && replys.size() > 0) {
					u = replys.get(0).getUser();
				}
			}
			if (u != null) {
				intent.putExtra("be_user", u);
			}

			startActivity(intent);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class FeedsListAdapter extends BaseAdapter {
		Context context;
		/**
		 * Pixel size passed to EmotionProvider for emotion images; the constructor replaces the
		 * default 100 with the ts_0 dimension.
		 */
		int size = 100;

		public FeedsListAdapter(Context context) {
			size = getResources().getDimensionPixelOffset(R.dimen.ts_0);
			this.context = context;
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change when a refresh replaces the list.
			return position;
		}

		class ViewHolder {
			public ImageView headImage;
			public TextView nameView;
			public TextView contentView;
			public TextView timeView;
			public TextView srcView;
		}

		/**
		 * Shows the first reply, or the first like when there are no replies, beside the feed's
		 * own text, on a row that may be recycled from another feed.
		 */
		private void handleItem(ViewHolder viewHolder, SchoolFeed feed) {
			String aboutstr = null;
			String src = feed.getContent();
			List<SchoolFeedBack> replys = feed.getReplys();
			SchoolFeedBack srb = null;
			User u = null;
			if (replys != null && replys.size() > 0) {
				srb = replys.get(0);// TODO 暂且显示回复列表中的第一条
				aboutstr = replys.get(0).getReplyContent();
				u = replys.get(0).getUser();
			} else {
				replys = feed.getZans();
				if (replys != null && replys.size() > 0) {
					srb = replys.get(0);
					aboutstr = replys.get(0).getReplyContent();
					u = replys.get(0).getUser();// TODO 暂且显示赞列表中的第一条
				} else {
					// Rows with neither replies nor likes only show the source text; from here
					// on srb is non-null.
					viewHolder.contentView.setText("");
					viewHolder.timeView.setText("");
					viewHolder.nameView.setText("");
					viewHolder.headImage.setImageBitmap(null);
					viewHolder.srcView.setText(src);
					return;
				}
			}
			// reply type 1 is a "like": show the like icon instead of text
			if (srb.replyType == 1) {
				String aboutStr = "★";
				SpannableStringBuilder sBuilder = new SpannableStringBuilder(
						aboutStr);

				Drawable drawable = getResources()
						.getDrawable(
								R.drawable.friendactivity_comment_likeicon_pressed);
				// The span takes its size from these bounds, so the icon is drawn at 27 by 22
				// pixels.
				drawable.setBounds(0, 0, 27, 22);
				Pattern pattern = Pattern.compile("★");
				Matcher matcher = pattern.matcher(aboutStr);
				ImageSpan span = new ImageSpan(drawable);
				// The string holds a single star, so the loop sets the span once, over positions 0
				// to 1.
				while (matcher.find()) {
					sBuilder.setSpan(span, matcher.start(), matcher.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				viewHolder.contentView.setText(sBuilder);
			} else {
				// The reply's text is rendered with emotions at the adapter's pixel size.
				Spanned ssb = EmotionProvider.toHtml(aboutstr, getApplicationContext(), viewHolder.contentView, size);
				
				viewHolder.contentView.setText(ssb);
			}
			viewHolder.srcView.setText(src);
	
			
			// The time shown belongs to the chosen reply or like, not to the feed, and
			// TimeUtils.timeInterval builds it from the millisecond value.
			String timeStr = TimeUtils.timeInterval(srb.getAddTime().getTime());
			viewHolder.timeView.setText(timeStr);

			if (u != null) {
				viewHolder.nameView.setText(u.getNickName());

				String url = RestClient.getImgUrl(u.getHeadPic(), -1, -1, -1,
						-1, context);
				// Only a non-empty url starts a load; the old bitmap is cleared first so a
				// recycled row does not keep the previous avatar.
				if (url != null && !url.equals("")) {
					viewHolder.headImage.setImageBitmap(null);

					// Avatars are cached in memory and on disk, with bg_loading shown until the
					// image arrives.
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheInMemory(true)
							.cacheOnDisk(true) 
							.showImageOnLoading(R.drawable.bg_loading).build();

					mImageLoader.displayImage(url, viewHolder.headImage,
							options);

				}
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SchoolFeed feed = mList.get(position);

			ViewHolder viewHolder = null;
			// Views are looked up once per inflated row and kept in its tag, so reused rows skip
			// findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.school_feeds_item, null);
				viewHolder = new ViewHolder();
				viewHolder.headImage = (ImageView) convertView
						.findViewById(R.id.feed_head_image);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.feed_nickname);
				viewHolder.contentView = (TextView) convertView
						.findViewById(R.id.feed_content);
				viewHolder.timeView = (TextView) convertView
						.findViewById(R.id.feed_time);
				viewHolder.srcView = (TextView) convertView
						.findViewById(R.id.feed_src);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			handleItem(viewHolder, feed);

			return convertView;
		}

	}
}
