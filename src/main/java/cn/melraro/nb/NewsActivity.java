/*
 * Shows the stored messages of one news account as a list of article cards. onCreate reads the
 * user and account from the Intent extras. init parses each stored message body into a TalkerNews
 * and keeps the valid ones in mList, and uiLogic then binds that list to an adapter with pull
 * refresh and load-more turned off. The adapter fills each recycled news_item row with either one
 * large card or a stack of top, middle and bottom cards, and tapping any card opens ActFlashPlay
 * with that card's content.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.data.TalkerNews;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.TMessage;
import cn.melraro.nb.http.RestClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_news)
public class NewsActivity extends BaseActivity implements XListView.IXListViewListener,
		View.OnClickListener {

	/**
	 * Holds the User from the USER extra, or the base activity's user when that extra is absent or
	 * not a User.
	 */
	private User mCurrentUser;
	String mNewsName;
	String mNewsAccount;
	@InjectView(R.id.listView1)
	XListView mListView;
	private thisAdapter mAdapter;
	/**
	 * Holds the parsed news items in the order the message query returns them; it is filled once
	 * in init, before the adapter exists, and the adapter reads it by position.
	 */
	private List<TalkerNews> mList = new ArrayList<TalkerNews>();
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	AlertDialog mAlertDialogItemOpe;

	protected static final int after_getData = 1012;

	public static final String PARAM_NAME = "news_name";
	public static final String PARAM_ACCOUNT = "news_account";
	public static final String USER = "用户";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_news);

		Intent intent = getIntent();
		Serializable serializable = intent.getSerializableExtra(USER);
		if (serializable != null && serializable instanceof User) {
			mCurrentUser = (User) serializable;
		}
		// This fallback runs both when the extra is missing and when it holds some other
		// Serializable type.
		if (mCurrentUser == null) {
			mCurrentUser = super.mUser;
		}
		mNewsName = intent.getStringExtra(PARAM_NAME);
		mNewsAccount = intent.getStringExtra(PARAM_ACCOUNT);

		this.init();
		this.uiLogic();
	}

	private void init() {
		// Fetches the messages between the news account and the current user's XMPP account,
		// passing the current time and 13 to the query.
		List<TMessage> mMsgs = Msg.getMsgList(this, mNewsAccount,
				mUser.getXmppAccount(), System.currentTimeMillis(), 13);
		int count = mMsgs.size();
		for (int i = 0; i < count; i++) {
			TMessage msg = mMsgs.get(i);
			String json = msg.getBody();
			TalkerNews talkerNews = TalkerNews.fromJson(json);
			// Bodies that fail to parse give null and are skipped, as are items whose
			// subscriptionId is zero or negative.
			if (talkerNews != null) {
				if (talkerNews.subscriptionId > 0) {
					this.mList.add(talkerNews);
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {

	}

	private void uiLogic() {
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);

		mAdapter = new thisAdapter();
		mListView.setAdapter(mAdapter);
		// Scrolls to the end so the newest item is visible; with zero or one item the list stays
		// at the top.
		if (mList.size() > 1)
			mListView.setSelection(mList.size());

	}

	/**
	 * Caches the panel and time views of one news_item row so a recycled row needs no new lookups.
	 */
	static class ViewHolder {
		public TextView mTime;
		LinearLayout mPanel;
	}

	class thisAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public thisAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.news_item, null);
				init(convertView, holder);
				convertView.setTag(holder);
			} else {
				Object tag = convertView.getTag();
				// A recycled view without a ViewHolder tag is discarded, and a fresh row is
				// inflated in its place.
				if (tag instanceof ViewHolder) {
					holder = (ViewHolder) tag;
				} else {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.news_item, null);
					init(convertView, holder);
					convertView.setTag(holder);
				}
			}
			if (holder != null) {
				TalkerNews infoObject = (TalkerNews) getItem(position);
				handleItem(holder, infoObject);
			}
			return convertView;
		}

		private void handleItem(ViewHolder holder, TalkerNews groupList) {
			if (groupList != null) {
				// Clears the cards left from whatever item this recycled row showed before;
				// without this, cards from several items would pile up in one row.
				holder.mPanel.removeAllViews();
				boolean isSingle = false;
				// Exactly one content entry uses the large single-card layout. Any other size,
				// zero included, takes the multi-card branch, which adds no cards when the list is
				// empty.
				if (groupList.content.size() == 1) {
					isSingle = true;
				}
				if (!isSingle) {
					int count = groupList.content.size();
					for (int i = 0; i < count; i++) {
						TalkerNews.TalkerNewContent talkerContent = groupList.content
								.get(i);
						// The entry's position picks the card style: three entries get flags 0, 1,
						// 2, while two entries get 0 and 2, with no middle card.
						int flag = 1;
						if (i == 0)
							flag = 0;
						else if (i == (count - 1))
							flag = 2;
						View one = getOne(talkerContent, flag);
						holder.mPanel.addView(one);
					}
				} else {
					final TalkerNews.TalkerNewContent talkerContent = groupList.content
							.get(0);
					View view = mInflater.inflate(
							R.layout.chat_item_for_pa_single, null);
					View panel = view.findViewById(R.id.pa_single_layout);
					TextView title = (TextView) view
							.findViewById(R.id.pa_single_title);
					TextView time = (TextView) view
							.findViewById(R.id.pa_single_time);
					TextView des = (TextView) view
							.findViewById(R.id.pa_single_digest);
					ImageView imageDes = (ImageView) view
							.findViewById(R.id.pa_single_image);

					mImageLoader.displayImage(talkerContent.image, imageDes,
							mImageLoaderOptionsBuilder.build());

					title.setText(talkerContent.title);
					des.setText(talkerContent.description);
					String timeStr = TimeUtils.timeInterval(groupList.addTime
							.getTime());
					time.setText(timeStr);

					panel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startWebView(talkerContent);
						}
					});

					holder.mPanel.addView(view);
				}
				// Both branches set the row header's time from the same addTime, using the
				// chat-style interval format.
				String timeStr = TimeUtils.timeIntervalInChat(groupList.addTime
						.getTime());
				holder.mTime.setText(timeStr);
			}
		}

		/**
		 * Hands the article URL and the whole content object to ActFlashPlay as extras.
		 */
		private void startWebView(TalkerNews.TalkerNewContent talkerNewContent) {
			Intent intent = new Intent();
			intent.putExtra("importUrl", talkerNewContent.url);
			intent.putExtra("importModel", talkerNewContent);
			intent.setClass(NewsActivity.this, ActFlashPlay.class);
			NewsActivity.this.startActivity(intent);
		}

		/**
		 * Builds one card of a multi-card item; flags 0, 1 and 2 select the top, middle and bottom
		 * layouts.
		 */
		private View getOne(final TalkerNews.TalkerNewContent infoObject, int flag) {
			View view = null;
			if (flag == 0)
				view = mInflater.inflate(
						R.layout.chat_item_for_pa_multi_child_top, null);
			else if (flag == 1)
				view = mInflater.inflate(
						R.layout.chat_item_for_pa_multi_child_middle, null);
			else if (flag == 2)
				view = mInflater.inflate(
						R.layout.chat_item_for_pa_multi_child_bottom, null);

			TextView title = (TextView) view.findViewById(R.id.pa_multi_title);
			ImageView imageDes = (ImageView) view
					.findViewById(R.id.pa_multi_image);

			String url = "";
			// The top card loads its image path unchanged, while the other cards first pass it
			// through RestClient.getImgUrl with the four -1 arguments.
			if (flag == 0) {
				url = infoObject.image;
				mImageLoader.displayImage(url, imageDes,
						mImageLoaderOptionsBuilder.build());
			} else {
				url = RestClient.getImgUrl(infoObject.image, -1, -1, -1, -1,
						getApplicationContext());
				mImageLoader.displayImage(url, imageDes,
						mImageLoaderOptionsBuilder.build());
			}

			title.setText(infoObject.title);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startWebView(infoObject);
				}
			});

			return view;
		}

		/**
		 * Stores the row's panel and time views in the holder; it is called once for each freshly
		 * inflated row.
		 */
		private void init(View convertView, ViewHolder holder) {
			holder.mPanel = (LinearLayout) convertView.findViewById(R.id.panel);
			holder.mTime = (TextView) convertView.findViewById(R.id.datetime);
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

}
