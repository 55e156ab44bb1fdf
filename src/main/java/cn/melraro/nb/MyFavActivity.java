/*
 * Shows the signed-in user's favourites as a paged list of users, each row showing that user's
 * first question or first skill. onCreate wires the XListView to the inner adapter and requests
 * the first page. getData sends the request with the stored page cursor, and a success posts
 * after_getData to mHandler, which fills mList and calls onLoad to stop the list's refresh and
 * load-more spinners. Pull-to-refresh resets the cursor and sets isRefresh so that the next result
 * replaces the list, while load-more appends to it. mList, mApi, mNextPageTime, mHasNextPage and
 * isRefresh are shared by these callbacks, which are all handled on the main thread.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.MyStyleSpan;
import cn.melraro.nb.fragment.LocationFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.RoundImageView;
import cn.melraro.nb.view.TitleView;

import com.baidu.location.BDLocation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class MyFavActivity extends BaseActivity implements XListView.IXListViewListener,
		android.view.View.OnClickListener {

	@InjectView(R.id.title)
	private TextView mTitle;
	@InjectView(R.id.left_button)
	private Button mLeft;
	@InjectView(R.id.right_button)
	private Button mRight;

	private thisAdapter mAdapter;

	/**
	 * True while a pull-to-refresh request is pending; the handler then clears mList before adding
	 * results, and onLoad sets it back to false.
	 */
	private boolean isRefresh = false;
	/**
	 * Set false once the server returns -1 as nextPageTime; onLoadMore then stops sending
	 * requests, and onLoad shows the end-of-list text.
	 */
	private boolean mHasNextPage = true;
	private String mLastRefreshTime = "";
	@InjectView(R.id.listView1)
	private XListView mListView;
	private LayoutInflater mInflater;
	/**
	 * Backing data for the adapter; it only grows by whole pages and is cleared only when a
	 * refresh result arrives.
	 */
	private List<User> mList = new ArrayList<User>();
	/**
	 * Latest parsed response, written in onSuccess and read by mHandler when after_getData is
	 * handled.
	 */
	private Api.questionFavoriteGetByUserId mApi;
	@InjectView(R.id.progressBar1)
	private ProgressBar mProgress;
	/**
	 * Pixel size passed to the emotion converter, set by the adapter's constructor before any row
	 * is drawn.
	 */
	private int mTextHeight;
	private ImageCallback mImageCallback;
	private AssetManager mAssetManager;

	/**
	 * Message code posted to mHandler once a page has been parsed successfully.
	 */
	protected static final int after_getData = 10;

	
	private String mUrl = "/qinqin/questionFavoriteGetByUserId";
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {

			// A refresh result replaces the current rows, and a load-more result is appended to
			// them; onLoad then stops the spinners and resets isRefresh.
			case MyFavActivity.after_getData: {
				if (mApi != null) {
					if (isRefresh) {
						mList.clear();
					}
					mList.addAll(mApi.users);
					mAdapter.notifyDataSetChanged();
					onLoad();
				}
			}
				break;
			}

		};
	};
	/**
	 * Page cursor sent as nextPageTime: -1 requests the first page, and after each successful page
	 * it holds the server's nextPageTime, so -1 also marks that no page is left.
	 */
	private long mNextPageTime = -1;

	/**
	 * sortTime and pageSize are not read; only mNextPageTime decides which page is fetched.
	 */
	public void getData(String sortTime, String pageSize) {
		RequestParams params = new RequestParams();

		params.put("nextPageTime", mNextPageTime + "");

		RestClient.get(this, mUrl,
				params, new AsyncHttpResponseHandler() {
 
					// Result 1 is a success; -1 and every other code show the server's msg and
					// only stop the spinners, leaving mList as it was.
					@Override
					public void onSuccess(String json) {

						Trace.sysout(json);
						if (!TextUtils.isEmpty(json)) {
							mApi = Api.get_5_31(json);
							if (mApi.result == 1) {
								// The message is queued rather than handled here, so by the time
								// the handler's onLoad runs, mHasNextPage and mNextPageTime below
								// are already updated and the end-of-list text appears on the last
								// page.
								mHandler.sendEmptyMessage(after_getData);
								// -1 marks the last page
								if (mApi.nextPageTime == -1) {
									mHasNextPage = false;

								}
								mNextPageTime = mApi.nextPageTime;
								
							} else if (mApi.result == -1) {
								Toast.makeText(getApplicationContext(),
										mApi.msg, Toast.LENGTH_SHORT).show();
								onLoad();
							} else {
								Toast.makeText(getApplicationContext(),
										mApi.msg, Toast.LENGTH_SHORT).show();
								onLoad();

							}
						} else {
							// An empty body counts as a failed request and ends the spinners
							// without touching the list.
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
							onLoad();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						// Only this failure path hides the progress bar.
						mProgress.setVisibility(View.GONE);
						Toast.makeText(MyFavActivity.this, "请求数据出错",
								Toast.LENGTH_SHORT).show();
						onLoad();

					}

				});
	}

	/**
	 * pos is not used. While a refresh is pending, the load-more spinner is stopped instead, so
	 * that an append cannot use the cursor that the refresh has just reset.
	 */
	public void more(int pos) {
		if (isRefresh) {
			mListView.stopLoadMore();
			return;
		}
		isRefresh = false;
		getData(null, null);
	}

	@Override
	public void onClick(View v) {
		if (v == mLeft) {
			finish();

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The @InjectView fields are used below, so they must be filled before these lines run,
		// after the content view is set.
		setContentView(R.layout.activity_fav);

		// mInflater has to be set before the adapter is attached, because getView inflates rows
		// with it.
		mInflater = LayoutInflater.from(this.getApplicationContext());
		mAssetManager = getAssets();
		mImageCallback = ImgDataTools.createImgCallBack(this);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mAdapter = new thisAdapter();
		mListView.setAdapter(mAdapter);

		// The first page is requested only after the adapter and listeners are attached, so the
		// result has somewhere to go.
		getData(null, null);
		mLeft.setOnClickListener(this);
		mRight.setVisibility(View.GONE);
		mTitle.setText("我的收藏");
	}

	/**
	 * Common end of every request path: it stops both spinners, clears isRefresh and stamps the
	 * refresh time; once no page is left it also swaps the load-more label.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		isRefresh = false;
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		if (!mHasNextPage) {
			mListView.setLoadMoreText("没有更多了");
		}
	}

	@Override
	public void onLoadMore() {
		// With no page left, only the spinner is stopped, so no request goes out.
		if (mHasNextPage) {
			more(-1);
		} else {
			onLoad();
		}

	}

	@Override
	public void onRefresh() {
		refresh();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAdapter != null) {
			// Redraws the rows on return to this screen, which rebinds them from mList without
			// fetching again.
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Resets the cursor to -1 and re-enables paging, so a pull-to-refresh starts again from the
	 * first page even after the end was reached.
	 */
	public void refresh() {
		mHasNextPage = true;
		mNextPageTime = -1;
		isRefresh = true;
		getData(null, null);
	}

	/**
	 * Caches the row's child views so that a recycled row skips findViewById; init fills it once
	 * per inflated row.
	 */
	static class ViewHolder {
		TextView mInfo;
		TextView mSex;
		TextView mXuexiao;
		RoundImageView mAvatar;

		ImageView mImg;

		TextView mTime;
		TextView mVisit;
		public TextView mReply;
		public View mIcjinghua;
		public View mIczhiding;
		TextView mDistance;
		LinearLayout mItem;

		LinearLayout mRewardLayout;
		TextView mRewardView;
		ImageView mRewardImageView;
		TitleView mTitleView;

	}

	class thisAdapter extends BaseAdapter {

		/**
		 * Position used for the distance column; getLoc is tried again from handleItem while it is
		 * null.
		 */
		private BDLocation mLocaction;

		public thisAdapter() {
			mLocaction = getLoc();
			mTextHeight = getResources().getDimensionPixelOffset(
					R.dimen.ts_cemoji);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int pos) {
			return mList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View group = null;
			Object obj = getItem(pos);

			if (obj instanceof User) {
				ViewHolder m;
				if (convertView == null) {
					m = new ViewHolder();
					// A row view is inflated only when there is none to recycle or the recycled
					// one carries some other tag, and its holder is stored as the tag for later
					// reuse.
					convertView = mInflater.inflate(R.layout.listitem_fav, null);
					init(convertView, m);
					convertView.setTag(m);
				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						m = (ViewHolder) tag;
					} else {
						m = new ViewHolder();
						convertView = mInflater.inflate(R.layout.listitem_fav, null);
						init(convertView, m);
						convertView.setTag(m);
					}
				}
				if (m != null) {
					final User user = (User) obj;
					handleItem(m, user);
				}
				group = convertView;
			}
			// Null is returned for an item that is not a User, but mList holds only User objects.
			return group;
		}

		/**
		 * Binds one user: the header, the sex/year badge, the avatar, the distance and the school,
		 * then the first question, then the first skill. When a user has both, the skill block
		 * runs last and overwrites the text, the image, the counts and the click target set by the
		 * question block.
		 */
		private void handleItem(final ViewHolder m, final User user) {
			if (user != null) {
				m.mTitleView.setUser(user, getApplicationContext());
				
				final String nianji = user
						.getEntranceYear();
				StringBuilder sb = new StringBuilder();
				// Sex 0 gives the female symbol and background, and 1 the male ones; any other
				// value adds no symbol and leaves the background as this view last had it.
				if (user.getSex() == 0) {
					sb.append("♀");
					m.mSex.setBackgroundResource(R.drawable.bg_dash_female);
				} else if (user.getSex() == 1) {
					sb.append("♂");
					m.mSex.setBackgroundResource(R.drawable.bg_dash_male);
				}
				if (!TextUtils.isEmpty(nianji)) {
					// Keeps the year from its third character on, so "2013" becomes "13" before
					// the suffix is added.
					sb.append("").append(
							nianji.substring(2))
							.append("级");
				}
				m.mSex.setText(sb.toString());
				final String headPic = user
						.getHeadPic();
				String imgUrl = RestClient.getImgUrl(headPic, -1, -1,
						-1, -1, getApplicationContext());

				// The avatar is cleared and tagged with this user, so that a bitmap arriving after
				// the row has been recycled for another user is dropped by the tag check below.
				m.mAvatar.setImageBitmap(null);
				m.mAvatar.setTag(R.id.avatar, user);
				mImageCallback.loadImage(imgUrl,
						new ICallback() {

							@Override
							public void onCancelled() {

							}

							@Override
							public void onPostExecute(
									final Bitmap bitmap) {
								if (null != bitmap
										&& !bitmap.isRecycled()
										&& m.mAvatar.getTag(R.id.avatar) == user) {

									m.mAvatar
											.setImageBitmap(bitmap);
								}
							}

							@Override
							public void onPreExecute() {
							}

							@Override
							public void onProgressUpdate(
									final Integer... values) {

							}
						}); 

				// The signed-in user shows 0.0km; without a known location this row also shows
				// 0.0km, and getLoc is retried for later rows. The double is concatenated as is,
				// so 1.5 shows as "1.5km".
				double distance = 0.0;
				if (user.equals(mUser)) {
					distance = 0.0;
				} else if (mLocaction != null) {
					distance = LocationFragment.getDistance(
							user.getLat(), user.getLng(),
							mLocaction.getLatitude(),
							mLocaction.getLongitude());
				} else {
					mLocaction = getLoc();
				}

				m.mDistance.setText(distance + "km");

				m.mXuexiao.setText(user.getSchool() + "/"
						+ user.getSpecialty());
				SpannableStringBuilder hello = null;

				String vistcnt = "0";
				String replycnt = "0";

				List<NewQuestion> ques = user.getQuestions();
				// Every field that either block below may set is reset first, so a recycled row
				// never keeps the previous user's question, image, reward or click handler.
				m.mInfo.setText("");
				m.mIcjinghua.setVisibility(View.GONE);
				m.mIczhiding.setVisibility(View.GONE);
				m.mTime.setText("");
				m.mRewardLayout.setVisibility(View.GONE);
				m.mImg.setVisibility(View.GONE);
				m.mItem.setOnClickListener(null);
				if (ques != null && ques.size() > 0) {
					final NewQuestion nq = ques.get(0);
					final String tv1 = nq
							.getQuestion();
					if (null != tv1) {

						hello = new SpannableStringBuilder();
						String textContent = tv1;

						if (nq.getIsHighquality() == 0) {

							m.mIcjinghua.setVisibility(View.GONE);

						} else if (nq.getIsHighquality() == 1) {

							m.mIcjinghua.setVisibility(View.VISIBLE);
						}
						// The pinned icon shows when either the top-question count is positive or
						// the top tag equals 1.
						if (nq.getTopQuestion() > 0
								|| nq.getTopTag() == 1) {
							m.mIczhiding.setVisibility(View.VISIBLE);
						} else {

							m.mIczhiding.setVisibility(View.GONE);
						}

						SpannableStringBuilder cem = EmotionProvider
								.convetCustomFormatToHtml(
										textContent,
										getApplicationContext(),
										mTextHeight);
						hello.append(cem);
						m.mInfo.setText(hello);
					}

					if (!TextUtils
							.isEmpty(nq
									.getQuestionImageHost())
							&& !TextUtils
									.isEmpty(nq
											.getQuestionImage())) {
						m.mImg.setVisibility(View.VISIBLE);
						String imgurl = nq
								.getQuestionImageHost()
								+ nq.getQuestionImage();
						imgurl = RestClient
								.getImgUrl(imgurl, 1, -1,
										-1, -1,
										getApplicationContext());

						mImageCallback.loadImage(
								imgurl, m.mImg, null);
						m.mImg.setVisibility(View.VISIBLE);

					} else {

						m.mImg.setVisibility(View.GONE);
					}
					vistcnt = nq.getVisitCnt() + "";
					replycnt = nq.getReplyCnt() + "";

					m.mItem.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent tent = new Intent();

							tent.putExtra("参数", nq);
							// The owning user is attached to the question when the row is tapped,
							// before the activity starts.
							nq.setQuestionUser(user);
							tent.setClass(getApplicationContext(),
									NewTalkerGroupActivity2.class);
							startActivity(tent);
						}
					});
					final String calTimeBefore = TimeUtils
							.calTimeBefore(nq
									.getReplyDateTime());
					m.mTime.setText("更新:" + calTimeBefore);
					final int rewardCoin = nq
							.rewardCoin;
					if (rewardCoin == 0) {

						m.mRewardLayout
								.setVisibility(View.GONE);
					} else {
						m.mRewardLayout
								.setVisibility(View.VISIBLE);
						m.mRewardView
								.setText(rewardCoin
										+ "");
						// The icon is an asset whose name comes from the coin count, so 5 coins
						// opens "ic_coin/list/ic_conin_list_5.png"; if that asset is missing, the
						// IOException is caught, and the icon and its click listener are left as
						// they were.
						String srcName = "ic_coin/list/ic_conin_list_"
								+ rewardCoin + ".png";
						try {
							InputStream is = mAssetManager
									.open(srcName);
							Drawable drawable = Drawable
									.createFromStream(is,
											srcName);
							is.close();
							m.mRewardImageView
									.setImageDrawable(drawable);

							m.mRewardImageView
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(
												View v) {

											Intent tent = new Intent();
											tent.setClass(
													getApplicationContext(),
													WebViewActivity.class);
											tent.putExtra(
													"url",
													"http://mobile-web.app.example/coinHelper/");
											tent.putExtra(
													"title",
													"有关学币");
											startActivity(tent);
										}
									});
						} catch (IOException e) {
							e.printStackTrace();
						}

					}

				}

				List<Skill> skills = user.getSkills();
				if (skills != null && skills.size() > 0) {

					// Only the first skill is shown, with its name and a full-width colon styled
					// as a header before the emotion-converted description.
					if (skills != null && skills.size() > 0) {
						final Skill s = skills.get(0);
						TimeUtils.calTimeBefore(s
								.getAddTime().getTime());
						String hs = s.getSkillName()
								+ "：";
						SpannableStringBuilder header = new SpannableStringBuilder(
								hs);
						header.setSpan(
								new MyStyleSpan(
										getApplicationContext(),
										Typeface.NORMAL), 0,
								hs.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						// With a null description, mInfo keeps the question text set above, or the
						// empty text from the reset.
						String tv1 = s.getSkillDesc();

						if (tv1 != null) {
							SpannableStringBuilder cem = EmotionProvider
									.convetCustomFormatToHtml(
											tv1,
											getApplicationContext(),
											mTextHeight);
							header.append(cem);
							m.mInfo.setText(header);
						}

						if (!TextUtils
								.isEmpty(s
										.getSkillImageHost())
								&& !TextUtils
										.isEmpty(s
												.getSkillImage())) {
							m.mImg.setVisibility(View.VISIBLE);
							String imgurl = s
									.getSkillImageHost()
									+ s.getSkillImage();
							imgurl = RestClient
									.getImgUrl(imgurl,
											1, -1,
											-1, -1,
											getApplicationContext());

							mImageCallback
									.loadImage(
											imgurl,
											m.mImg,
											null);
							m.mImg.setVisibility(View.VISIBLE);

						} else {

							m.mImg.setVisibility(View.GONE);
						}
						vistcnt = s.getVisitorCnt()
								+ "";
						replycnt = s.getInterestCnt()
								+ "";
						m.mItem.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(
									View v) {
								Intent tent = new Intent();
								
								tent.putExtra(NewNewSkillDetailActivity.PARAM, s);
								// As with questions, the skill's owner is attached when the row is
								// tapped, before the detail activity opens.
								s.setSkillUser(user);
								tent.setClass(getApplicationContext(),
										NewNewSkillDetailActivity.class);
								startActivity(tent);
							
							}
						
						});

					}
				}
				// The counts are "0" unless a question or skill set them; for a skill, the reply
				// column shows its interest count.
				m.mVisit.setText(vistcnt + "浏览");
				m.mReply.setText(replycnt + "回复");
			} else {
				Toast.makeText(getApplicationContext(), "出错了+_+",
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Looks up every child view once per inflated row; the avatar's round background and
		 * offset are also set here, since they are the same for every row.
		 */
		private void init(View convertView, ViewHolder m) {
			m.mItem = (LinearLayout) convertView
					.findViewById(R.id.layout_feed_content);
			m.mInfo = (TextView) convertView.findViewById(R.id.info);
			m.mIcjinghua = convertView.findViewById(R.id.ic_jinghua);
			m.mIczhiding = convertView.findViewById(R.id.ic_zhiding);

			m.mSex = (TextView) convertView.findViewById(R.id.sex);
			m.mXuexiao = (TextView) convertView.findViewById(R.id.xuexiao);

			m.mTime = (TextView) convertView.findViewById(R.id.time);
			m.mReply = (TextView) convertView.findViewById(R.id.reply);
			m.mVisit = (TextView) convertView.findViewById(R.id.visit);
			m.mAvatar = ((RoundImageView) convertView
					.findViewById(R.id.avatar));
			m.mAvatar.setRoundBackground(R.drawable.bg_male_photo);
			m.mAvatar.setOffset(6);
			m.mDistance = (TextView) convertView
					.findViewById(R.id.distance);

			m.mImg = (ImageView) convertView
					.findViewById(R.id.imageView1);

			m.mRewardLayout = (LinearLayout) convertView
					.findViewById(R.id.rewardcoin_layout);
			m.mRewardView = (TextView) convertView
					.findViewById(R.id.rewardcoin);
			m.mRewardImageView = (ImageView) convertView
					.findViewById(R.id.ic_coins);
			m.mTitleView = (TitleView) convertView.findViewById(R.id.titleview);
		}

	}

}
