/*
 * Shows one user's feed posts as a paged, pull-to-refresh list with a profile header row. onCreate
 * reads the User from the intent and asks for the first page. responseHandler parses the reply and
 * posts after_getData to mHandler, which builds the adapter once, merges the page into mList and
 * calls onLoad to save the paging cursor. Refresh clears mList and asks again from sortTime 0,
 * while load-more passes the sort time of the last feed. Tapping a feed opens its detail screen
 * for a result, and a deleted feed that comes back is removed from both the list view and mList.
 */
package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.DynamicConfig;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.SchoolFeed;
import cn.melraro.nb.data.SchoolFeedPic;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class UserFriendsFeedsActivity extends BaseActivity implements
		View.OnClickListener, XListView.IXListViewListener {

	/**
	 * Message code posted to mHandler after a successful reply.
	 */
	protected static final int after_getData = 101;
	public static String PARAM = "userName";
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.listView1)
	XListView mListView;

	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.message_tips)
	TextView mTips;
	@InjectView(R.id.title)
	TextView mTitle;
	protected ImageCallback mImageLoader;
	private School mCurrentSchool;
	private String mLastRefreshTime = "";
	/**
	 * When true, the next handled page replaces mList instead of being appended; refresh sets it
	 * and more clears it.
	 */
	private boolean mRefresh = false;
	/**
	 * Paging cursor: the sort time of the last feed in mList, set in onLoad and sent by more(); 0
	 * asks for the first page.
	 */
	private long mSortTime = 0;
	private boolean mHasNextPage = true;
	private Api.schoolFeedGet mApi;
	/**
	 * A page with at least this many feeds means more pages may follow.
	 */
	private int mPageSize = 10;
	private User mCurrentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_feeds);
		DynamicConfig mConfig = DynamicConfig
				.getInstance(getApplicationContext());

		List<School> mDishTypes = mConfig
				.get("学校菜单列表");
		if (mDishTypes != null && mDishTypes.size() > 0) {
			mCurrentSchool = mDishTypes.get(0);
		}

		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setVisibility(View.GONE);
		mTitle.setText("个人动态");
		mImageLoader = ImgDataTools.createImgCallBack(this);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(onItemClickListener);
		// The intent must carry the User whose feeds are shown, under PARAM. getData and initTitle
		// both read its user name, so it has to be set before they run.
		Intent got = getIntent();
		mCurrentUser = (User) got
				.getSerializableExtra(UserFriendsFeedsActivity.PARAM);
		getData(0);

		initTitle();

		mProgress.setVisibility(View.VISIBLE);
	}

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			Trace.sysout(content);
			mProgress.setVisibility(View.GONE);
			// A result of 1 counts as success. Any other result goes to the toast branch, while
			// an empty body, which parses to null, shows no toast.
			mApi = Api.get_11_2(content);

			// mHandler only queues the message. When this callback and the handler share the main
			// looper, mCurrentUser has already been replaced by the first feed's user before
			// handleMessage builds the header.
			if (mApi != null && mApi.result == 1) {
				mHandler.sendEmptyMessage(after_getData);
				List<SchoolFeed> list = mApi.schoolFeeds;
				if (list != null && list.size() > 0) {
					SchoolFeed f = list.get(0);
					mCurrentUser = f.getUser();
				}
			} else {
				// Both list spinners are stopped here because onLoad, which normally stops them,
				// only runs on success.
				mListView.stopRefresh();
				mListView.stopLoadMore();
				if (mApi != null) {
					Toast.makeText(UserFriendsFeedsActivity.this, mApi.msg,
							Toast.LENGTH_SHORT).show();
				}
			}

		}

		@Override
		public void onFailure(Throwable error) {
			mProgress.setVisibility(View.GONE);
			mListView.stopRefresh();
			mListView.stopLoadMore();
			Toast.makeText(UserFriendsFeedsActivity.this, "请求失败",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFinish() {

		}

	};

	/**
	 * Requests one page of the user's feeds. sortTime 0 asks for the newest page, and a feed's
	 * sort time asks for the page after it. The reply always goes to responseHandler, and mRefresh
	 * decides whether it replaces or extends mList.
	 */
	private void getData(long sortTime) {
		String url = "/qinqin/friendFeedMy";
		RequestParams params = new RequestParams();
		params.put("sortTime", sortTime + "");
		params.put(PARAM, mCurrentUser.getUserName());
		RestClient.get(this, url, params, responseHandler);

	}

	/**
	 * The right button appears, labelled 消息 and leading to FriendsFeedsActivity through onClick,
	 * only when the shown user's name equals the name of the base class's mUser.
	 */
	void initTitle() {
		if (mUser.getUserName().equals(mCurrentUser.getUserName())) {
			mRight.setVisibility(View.VISIBLE);
			mRight.setText("消息");
			mRight.setOnClickListener(this);
		}
	}

	/**
	 * Ends a refresh or load-more in the list view, stamps the refresh time and saves the last
	 * feed's sort time as the cursor for the next page. When mList is empty the cursor keeps its
	 * old value.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		if (mList.size() > 0) {
			int lastIndex = mList.size() - 1;
			SchoolFeed sf = mList.get(lastIndex);
			mSortTime = sf.getSortTime();
		}
		// This footer text stays until refresh resets it.
		if (!mHasNextPage) {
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
		// With no next page no request is sent; onLoad just stops the footer spinner and shows the
		// end text.
		if (mHasNextPage) {
			more();
		} else {
			onLoad();
		}

	}

	/**
	 * Request code for the feed detail screen, checked in onActivityResult.
	 */
	public static final int _213 = 213;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mRight)) {
			Intent t = new Intent();
			t.setClass(UserFriendsFeedsActivity.this,
					FriendsFeedsActivity.class);
			startActivity(t);
		} else if (v.equals(mLeft)) {
			finish();
		}
	}

	/**
	 * Created once, by mHandler, on the first successful reply.
	 */
	FeedsListAdapter adapter;

	/**
	 * Adapter with a profile header at position 0 followed by mList's feeds, so feed i sits at
	 * adapter position i + 1.
	 */
	class FeedsListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		Context context;

		/**
		 * The header view is inflated and filled only once, here, from mCurrentUser as it is when
		 * the adapter is created.
		 */
		public FeedsListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(getApplicationContext());
			mHeader = mInflater
					.inflate(R.layout.sns_friend_header_item, null);
			updateHeader();

		}

		/**
		 * Removes the on-screen child view of a feed. It must run before the feed leaves mList,
		 * because indexOf needs it still present. The list position is the mList index plus the
		 * adapter header plus one more leading row; subtracting the first visible position gives
		 * the child index. Example: index 3 with first visible position 2 gives 3 + 1 + 1 - 2 =
		 * child 3.
		 */
		public void removeCurrent(SchoolFeed currentAnswer) {
			int position = mList.indexOf(currentAnswer);
			int header = 1;
			position += header;
			int firstIndex = mListView.getFirstVisiblePosition();
			position += 1;
			int visible_count = position - firstIndex;
			mListView.removeViews(visible_count, 1);
		}

		private View mHeader;

		/**
		 * Fills the header from the captured user: nickname, avatar, and tap handlers on both that
		 * open NewUserProfileActivity with the user under the key "用户 " as it stands.
		 */
		private void updateHeader() {

			final User user = mCurrentUser;

			TextView name = (TextView) mHeader
					.findViewById(R.id.nickname_tv);
			final ImageView avatar = (ImageView) mHeader
					.findViewById(R.id.avatar_iv);
			avatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent tent = new Intent();
					tent.putExtra("用户 ", user);
					tent.setClass(UserFriendsFeedsActivity.this,
							NewUserProfileActivity.class);
					UserFriendsFeedsActivity.this.startActivity(tent);

				}

			});
			name.setText(user.getNickName());
			name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent tent = new Intent();
					tent.putExtra("用户 ", user);
					tent.setClass(UserFriendsFeedsActivity.this,
							NewUserProfileActivity.class);
					UserFriendsFeedsActivity.this.startActivity(tent);
				}
			});

			String imgUrl = user.getHeadPic();
			imgUrl = RestClient.getImgUrl(imgUrl, -1, -1, -1, -1,
					getApplicationContext());

			mImageLoader.loadImage(imgUrl, new ICallback() {

				@Override
				public void onProgressUpdate(Integer... values) {

				}

				@Override
				public void onPreExecute() {

				}

				@Override
				public void onPostExecute(Bitmap result) {
					// The bitmap is applied only when it exists and has not been recycled.
					if (result != null && !result.isRecycled()) {
						avatar.setImageBitmap(result);
					}
				}

				@Override
				public void onCancelled() {

				}
			});
		}

		/**
		 * One extra row for the header, so the count is 1 even with no feeds.
		 */
		public int getCount() {

			return mList != null ? (mList.size() + 1) : 1;

		}

		/**
		 * Position 0 returns a String marker, which getView recognises as the header row.
		 */
		public Object getItem(int position) {
			if (position == 0) {
				return "个人背景";
			} else {
				return mList.get(position - 1);
			}
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binds one feed: its content with emotion codes turned into spans, its relative add time,
		 * and its first picture when picCnt is positive.
		 */
		private void handleItem(ViewHolder viewHolder, SchoolFeed feed) {
			String source = feed.getContent();
			SpannableStringBuilder sp = EmotionProvider
					.convetCustomFormatToHtml(source,
							getApplicationContext());
			viewHolder.contentView.setText(sp);
			String mTime = TimeUtils.timeInterval(feed.getAddTime().getTime());
			viewHolder.timeView.setText(mTime);

			if (feed.getPicCnt() > 0) {
				SchoolFeedPic sfp = (SchoolFeedPic) feed.getPics().get(0);
				String imgUrl = sfp.getPicHost() + sfp.getPicName();
				imgUrl = RestClient.getImgUrl2(imgUrl, -1, -1,
						80, -1,
						getApplicationContext());
				// Visibility is set in both branches because a recycled row may still carry an
				// earlier feed's picture state.
				viewHolder.imageView.setVisibility(View.VISIBLE);
				viewHolder.imageView.setImageUrl(imgUrl);
			} else {
				viewHolder.imageView.setVisibility(View.GONE);
			}
		}

		class ViewHolder {
			SmartImageView imageView;
			TextView contentView;
			TextView timeView;
		}

		private void init(View convertView, ViewHolder viewHolder) {
			viewHolder.imageView = (SmartImageView) convertView
					.findViewById(R.id.imageView1);
			viewHolder.contentView = (TextView) convertView
					.findViewById(R.id.feed_content);
			viewHolder.timeView = (TextView) convertView
					.findViewById(R.id.feed_time);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object obj = getItem(position);
			// The same header view is returned each time, and convertView is not reused for it.
			if(obj instanceof String){
				return mHeader;
			}else if (obj instanceof SchoolFeed) {
				ViewHolder viewHolder = null;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.user_feeds_item, null);
					init(convertView, viewHolder);
					convertView.setTag(viewHolder);
				} else {
					// A recycled view without a ViewHolder tag, such as the header, cannot hold a
					// feed, so a new row is inflated instead.
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						viewHolder = (ViewHolder) tag;
					} else {
						viewHolder = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.user_feeds_item, null);
						init(convertView, viewHolder);
						convertView.setTag(viewHolder);
					}
				}

				if (viewHolder != null) {
					SchoolFeed feed = (SchoolFeed) getItem(position);
					handleItem(viewHolder, feed);
				}
				return convertView;
			} else {
				return null;
			}

		}
	}

	public List<SchoolFeed> mList = new ArrayList<SchoolFeed>();

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// List positions run two ahead of mList: position 1 is the adapter header, and feed i
			// is at position i + 2.
			if (position == 1) {
				return;
			}
			SchoolFeed currentFeed = mList.get(position - 2);
			Intent intent = new Intent();
			intent.setClass(UserFriendsFeedsActivity.this,
					FriendFeedDetailActivity.class);
			intent.putExtra("feed_id",
					currentFeed);
			intent.putExtra("feed_name",
					currentFeed.getUser().getUserName());
			// Started for a result so that a deletion on the detail screen can be reported back
			// under _213.
			UserFriendsFeedsActivity.this.startActivityForResult(intent,
					_213);
		}
	};
	/**
	 * Runs after each successful reply. It creates and attaches the adapter once, clears mList on
	 * refresh, appends the page, and decides from the page size whether another page exists.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int id = msg.what;
			switch (id) {
			case after_getData:
				if (mApi != null) {
					if (adapter == null) {
						adapter = new FeedsListAdapter(UserFriendsFeedsActivity.this);
						mListView.setAdapter(adapter);
					}
					if (mRefresh) {
						mList.clear();
					}
					if (mApi.schoolFeeds != null) {
						mList.addAll(mApi.schoolFeeds);
					}
					// Example: 10 feeds with mPageSize 10 keep load-more on; 7 feeds, or none,
					// turn it off.
					mHasNextPage = mApi.schoolFeeds != null
							&& mApi.schoolFeeds.size() >= mPageSize;
					adapter.notifyDataSetChanged();
					onLoad();
				}
			}
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list changes only on a RESULT_OK reply to the detail screen that carries the deleted
		// feed under 删除掉的feed.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case _213:
				if (data != null) {
					Serializable obj = data
							.getSerializableExtra("删除掉的feed");
					if (obj != null) {
						SchoolFeed currentFeed = (SchoolFeed) obj;
						// removeCurrent must run before mList.remove because it finds the row by
						// the feed's index in mList.
						adapter.removeCurrent(currentFeed);
						mList.remove(currentFeed);
						adapter.notifyDataSetChanged();
					}
				}
				break;

			}
		}
	}

	/**
	 * The next reply replaces mList. The footer text is reset because an earlier end-of-list text
	 * may still be showing.
	 */
	public void refresh() {
		mRefresh = true;
		mListView.setLoadMoreText("查看更多");
		getData(0);

	}
}
