/*
 * Shows a pull-to-refresh list of User records inside a vertical LinearLayout, each row built from
 * that user's first question or first skill. Pull and load-more gestures on the inner XListView
 * are passed on to the registered IListPanel. The owner then calls setData, which replaces the
 * rows, rebinds them and stops both list indicators. Row binding happens in the inner adapter,
 * which loads images through one shared ImageCallback and measures distance from the application
 * LocationClient's last known location. The context passed in must be a FragmentActivity, because
 * initUI casts it.
 */
package cn.melraro.nb.emotion;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.HuotuApplication;
import cn.melraro.nb.NewNewSkillDetailActivity;
import cn.melraro.nb.NewTalkerGroupActivity2;
import cn.melraro.nb.R;
import cn.melraro.nb.WebViewActivity;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.fragment.LocationFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.RoundImageView;
import cn.melraro.nb.view.TitleView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the XListView listener itself so it can forward pull events; the View.OnClickListener
 * method is empty.
 */
public class ListPanel extends LinearLayout implements
		XListView.IXListViewListener, View.OnClickListener {

	/**
	 * Implemented by the owner to fetch data; ListPanel calls it from the matching XListView event
	 * and expects setData to be called with the result.
	 */
	public interface IListPanel {

		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * Null until setmIListPanel is called; while null, refresh and load-more gestures do nothing.
	 */
	private IListPanel mIListPanel;

	/**
	 * Caches each row's child views, found once by init, so recycled rows skip findViewById; it is
	 * stored as the row view's tag.
	 */
	static class ViewHolder {
		TitleView mTitleView;
		public TextView mReply;
		public TextView mVisit;
		public View mIcjinghua;
		public View mIczhiding;
		RoundImageView mAvatar;
		TextView mInfo;
		TextView mSex;
		TextView mDistance;
		LinearLayout mItem;
		TextView mXuexiao;
		TextView mTime;
		ImageView mImg;

		LinearLayout mRewardLayout;
		TextView mRewardView;
		ImageView mRewardImageView;

		ImageView mimageViewImport;
		TextView mtextViewimport;

	}

	int height;

	private LayoutInflater mInflater;

	private ImageCallback mImageCallback;
	private User mUser;

	/**
	 * Holds the formatted time of the last setData, shown in the list header.
	 */
	private String mLastRefreshTime = "";

	/**
	 * Selects which question timestamp a row shows: 0 shows reply time labelled "更新", 1 shows add
	 * time labelled "发布"; any other value leaves the time text as it was.
	 */
	private int mQuality;
	/**
	 * Backing data of the adapter; setData clears it and adds the new list, so it is never
	 * appended to across pages.
	 */
	private List<User> mList = new ArrayList<User>();

	private thisAdapter mAdapter;
	XListView mListView;

	/**
	 * Chooses which question field drives the pinned badge: 0 shows it when getTopQuestion() > 0,
	 * 1 shows it when getTopTag() == 1.
	 */
	private int mFromWhere = 0;

	/**
	 * mAssetManager is assigned after initUI; that works because it is only read later, when a row
	 * is bound.
	 */
	public ListPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context);
		mAssetManager = getContext().getAssets();
	}

	public ListPanel(Context context) {
		super(context);
		initUI(context);
		mAssetManager = getContext().getAssets();
	}

	/**
	 * Attaches the adapter and this listener and enables load-more; it needs mListView already
	 * found, so initUI calls it after findViewById.
	 */
	private void first() {
		mAdapter = new thisAdapter();
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Builds rows only for User items; getView returns null for any other object.
	 */
	class thisAdapter extends BaseAdapter {

		/**
		 * Captured when the adapter is created; if it is null, handleItem retries getLoc, but the
		 * row doing the retry still shows 0.0km.
		 */
		private BDLocation mLocaction;

		public thisAdapter() {
			mLocaction = getLoc();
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
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView is reused only when its tag is a ViewHolder; otherwise a
			// fresh row is inflated and tagged.
			final Object object = getItem(position);
			View view = null;
			if (object instanceof User) {
				final ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					view = mInflater.inflate(R.layout.listitem_feed, null);
					init(view, holder);
					view.setTag(holder);
				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						holder = (ViewHolder) tag;
						view = convertView;
					} else {
						holder = new ViewHolder();
						view = mInflater.inflate(R.layout.listitem_feed, null);
						init(view, holder);
						view.setTag(holder);
					}
				}

				if (holder != null) {
					final User user = (User) object;
					handleItem(holder, user);
				}
			}
			return view;
		}

		/**
		 * Binds one user: the first question is applied, then the first skill, if any, overwrites
		 * time, text, image, counts and click target. Visit and reply counts default to "0" when
		 * neither exists.
		 */
		private void handleItem(final ViewHolder holder, final User user) {
			if (user != null) {
				holder.mTitleView.setUser(user, getContext());
				String nianji = user.getEntranceYear();
				StringBuilder sb = new StringBuilder();
				// Sex 0 gives the female symbol and background, 1 the male ones; other values add
				// no symbol and keep the previous background.
				if (user.getSex() == 0) {
					sb.append("♀");
					holder.mSex.setBackgroundResource(R.drawable.bg_dash_female);
				} else if (user.getSex() == 1) {
					sb.append("♂");
					holder.mSex.setBackgroundResource(R.drawable.bg_dash_male);
				}
				// substring(2) drops the first two characters of the entrance year, so sex 1 with
				// "2014" gives "♂14级".
				if (!TextUtils.isEmpty(nianji)) {
					sb.append("").append(nianji.substring(2)).append("级");
				}
				holder.mSex.setText(sb.toString());

				String url = user.getHeadPic();
				url = RestClient.getImgUrl(url, -1, -1, -1, -1, getContext()
						.getApplicationContext());
				// Clears the recycled avatar before the async load; the callback sets the bitmap
				// only when it is non-null and not recycled.
				holder.mAvatar.setImageBitmap(null);
				mImageCallback.loadImage(url, new ICallback() {

					@Override
					public void onPreExecute() {
					}

					@Override
					public void onProgressUpdate(Integer... values) {

					}

					@Override
					public void onPostExecute(Bitmap result) {
						if (result != null && !result.isRecycled()) {
							holder.mAvatar.setImageBitmap(result);
						}
					}

					@Override
					public void onCancelled() {

					}

				});

				// The current user (by User.equals) always shows 0.0; for others getDistance uses
				// the user's lat/lng and the cached location, and the raw double gets "km"
				// appended, e.g. 1.5 shows as "1.5km".
				double distance = 0.0;
				if (user.equals(mUser)) {
					distance = 0.0;
				} else {
					if (mLocaction != null) {
						distance = LocationFragment.getDistance(user.getLat(),
								user.getLng(), mLocaction.getLatitude(),
								mLocaction.getLongitude());
					} else {
						mLocaction = getLoc();
					}
				}
				holder.mDistance.setText(String.valueOf(distance) + "km");

				holder.mXuexiao.setText(user.getSchool() + "/"
						+ user.getSpecialty());

				String vistcnt = "0";
				String replycnt = "0";

				// Only the first question is shown.
				List<NewQuestion> ques = user.getQuestions();
				if (ques != null && ques.size() > 0) {
					final NewQuestion q = ques.get(0);

					String text = q.getQuestion();
					if (text != null) {
						SpannableStringBuilder ssb = new SpannableStringBuilder();

						// isHighquality 0 hides the badge and 1 shows it; other values keep the
						// recycled state.
						if (q.getIsHighquality() == 0) {
							holder.mIcjinghua.setVisibility(View.GONE);
						} else if (q.getIsHighquality() == 1) {
							holder.mIcjinghua.setVisibility(View.VISIBLE);
						}

						switch (mFromWhere) {
						case 0:
							if (q.getTopQuestion() > 0) {
								holder.mIczhiding.setVisibility(View.VISIBLE);
							} else {
								holder.mIczhiding.setVisibility(View.GONE);
							}
							break;
						case 1:
							if (q.getTopTag() == 1) {
								holder.mIczhiding.setVisibility(View.VISIBLE);
							} else if (q.getTopTag() == 0) {
								holder.mIczhiding.setVisibility(View.GONE);
							}
							break;
						}

						// Converts custom emotion codes through EmotionProvider, sizing inline
						// images by mTextHeight.
						ssb.append(EmotionProvider.convetCustomFormatToHtml(
								text, getContext(), mTextHeight));
						holder.mInfo.setText(ssb);
					}
					// Host and image name are joined and passed through getImgUrl; if either is
					// empty, the image is hidden.
					if (!TextUtils.isEmpty(q.getQuestionImageHost())
							&& !TextUtils.isEmpty(q.getQuestionImage())) {
						holder.mImg.setVisibility(View.VISIBLE);
						url = q.getQuestionImageHost() + q.getQuestionImage();

						url = RestClient.getImgUrl(url, 1, -1, -1, -1,
								getContext());
						mImageCallback.loadImage(url, holder.mImg, null);
						holder.mImg.setVisibility(View.VISIBLE);
					} else {
						holder.mImg.setVisibility(View.GONE);
					}
					vistcnt = q.getVisitCnt() + "";
					replycnt = q.getReplyCnt() + "";

					// Tapping opens NewTalkerGroupActivity2 with the question as extra "参数", after
					// the user is attached to it.
					holder.mItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent tent = new Intent();
							tent.putExtra("参数", q);
							q.setQuestionUser(user);
							tent.setClass(getContext(),
									NewTalkerGroupActivity2.class);
							getContext().startActivity(tent);

						}
					});

					if (mQuality == 0) {
						String delta = TimeUtils.calTimeBefore(q.getReplyDateTime());

						holder.mTime.setText("更新:" + delta);
					} else if (mQuality == 1) {
						String delta = TimeUtils.calTimeBefore(q.getAddTime()
								.getTime());
						holder.mTime.setText("发布:" + delta);
					}

					// A reward of 0 hides the reward layout. Otherwise the count is shown and the
					// icon is read from asset "ic_coin/list/ic_conin_list_<n>.png", e.g. 5 reads
					// ic_conin_list_5.png. A missing asset throws IOException, which is printed,
					// leaving the icon and its click handler unchanged.
					int rewardCoin = q.rewardCoin;
					if (rewardCoin == 0) {
						holder.mRewardLayout.setVisibility(View.GONE);
					} else {
						holder.mRewardLayout.setVisibility(View.VISIBLE);
						holder.mRewardView.setText(rewardCoin + "");

						String name = "ic_coin/list/ic_conin_list_" + rewardCoin
								+ ".png";

						try {
							InputStream is = mAssetManager.open(name);
							Drawable drawable = Drawable.createFromStream(is,
									name);
							holder.mRewardImageView.setImageDrawable(drawable);
							is.close();
							holder.mRewardImageView
									.setOnClickListener(new View.OnClickListener() {
										// Opens the coin help page in WebViewActivity.
										@Override
										public void onClick(View v) {
											Intent tent = new Intent();
											tent.setClass(getContext(),
													WebViewActivity.class);
											tent.putExtra(
													"url",
													"http://mobile-web.campusapp.example/coinHelper/");
											tent.putExtra("title", "有关学币");
											getContext().startActivity(tent);
										}
									});
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// 汇总
					String importTitle = q.getImportTitle();

					// A non-empty title shows the title and loads its picture when one is given;
					// an empty title clears both.
					if (!importTitle.equals("")) {
						holder.mtextViewimport.setText(importTitle);
						String pic = q.getImportPicUrl();
						if (!pic.equals("")) {
							pic = RestClient.getImgUrl(pic, 1, -1, -1, -1,
									getContext().getApplicationContext());
							System.out.println(">>>>>>>>>>>>>>>>>>" + pic);
							holder.mimageViewImport.setImageBitmap(null);

							mImageCallback.loadImage(pic, new ICallback() {
								@Override
								public void onPreExecute() {
								}

								@Override
								public void onProgressUpdate(Integer... values) {
								}

								@Override
								public void onPostExecute(Bitmap result) {
									if (result != null && !result.isRecycled()) {
										holder.mimageViewImport
												.setImageBitmap(result);
									}
								}

								@Override
								public void onCancelled() {
								}
							});
						}
					} else {
						holder.mtextViewimport.setText("");
						holder.mimageViewImport.setImageBitmap(null);
					}

				} else {
					// With no question, question-only decorations are reset so a recycled row does
					// not keep them; text, image and time are not reset here.
					holder.mIcjinghua.setVisibility(View.GONE);
					holder.mIczhiding.setVisibility(View.GONE);
					holder.mRewardLayout.setVisibility(View.GONE);
					holder.mtextViewimport.setText("");
					holder.mimageViewImport.setImageBitmap(null);
					holder.mItem.setOnClickListener(null);
				}

				// The skill branch runs after the question branch, so a user with both shows the
				// skill.
				List<Skill> skills = user.getSkills();
				if (skills != null && skills.size() > 0) {
					if (skills != null && skills.size() > 0) {
						final Skill s = skills.get(0);
						// For skill rows the time always comes from the skill's add time, whatever
						// mQuality is.
						holder.mTime.setText("发布:" + TimeUtils.calTimeBefore(s.getAddTime().getTime()));
						String hs = s.getSkillName() + "：";
						SpannableStringBuilder header = new SpannableStringBuilder(
								hs);
						// The skill name plus "：" is styled with MyStyleSpan, and the converted
						// description follows in the same text.
						header.setSpan(new MyStyleSpan(getContext(), 0), 0,
								hs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						String text = s.getSkillDesc();
						if (text != null) {
							SpannableStringBuilder ssb = EmotionProvider
									.convetCustomFormatToHtml(text,
											getContext(), mTextHeight);
							header.append(ssb);
							holder.mInfo.setText(header);
						}
						if (!TextUtils.isEmpty(s.getSkillImageHost())
								&& !TextUtils.isEmpty(s.getSkillImage())) {
							holder.mImg.setVisibility(View.VISIBLE);
							url = s.getSkillImageHost() + s.getSkillImage();
							url = RestClient.getImgUrl(url, 1, -1, -1, -1,
									getContext());
							mImageCallback.loadImage(url, holder.mImg, null);
							holder.mImg.setVisibility(View.VISIBLE);
						} else {
							holder.mImg.setVisibility(View.GONE);
						}
						// Visitor and interest counts fill the visit and reply labels.
						vistcnt = s.getVisitorCnt() + "";
						replycnt = s.getInterestCnt() + "";

						holder.mItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent tent = new Intent();
								tent.putExtra(NewNewSkillDetailActivity.PARAM, s);
								s.setSkillUser(user);
								tent.setClass(getContext(),
										NewNewSkillDetailActivity.class);
								getContext().startActivity(tent);

							}
						});
					}
				}
				holder.mVisit.setText(vistcnt + "浏览");
				holder.mReply.setText(replycnt + "回复");
			} else {
				// Shown for a null user, and the row is left unbound.
				Toast.makeText(getContext().getApplicationContext(), "出错了+_+",
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Finds every child view once per inflated row and sets the avatar's round background and
		 * offset of 6 at that time.
		 */
		private void init(View view, ViewHolder holder) {

			holder.mItem = (LinearLayout) view
					.findViewById(R.id.layout_feed_content);
			holder.mInfo = (TextView) view.findViewById(R.id.info);
			holder.mIcjinghua = view.findViewById(R.id.ic_jinghua);
			holder.mIczhiding = view.findViewById(R.id.ic_zhiding);
			holder.mSex = (TextView) view.findViewById(R.id.sex);
			holder.mXuexiao = (TextView) view.findViewById(R.id.xuexiao);
			holder.mTime = (TextView) view.findViewById(R.id.time);
			holder.mReply = (TextView) view.findViewById(R.id.reply);
			holder.mVisit = (TextView) view.findViewById(R.id.visit);
			holder.mAvatar = (RoundImageView) view.findViewById(R.id.avatar);
			holder.mAvatar.setRoundBackground(R.drawable.bg_male_photo);
			holder.mAvatar.setOffset(6);
			holder.mDistance = (TextView) view.findViewById(R.id.distance);
			holder.mImg = (ImageView) view.findViewById(R.id.imageView1);
			holder.mRewardLayout = (LinearLayout) view
					.findViewById(R.id.rewardcoin_layout);
			holder.mRewardView = (TextView) view.findViewById(R.id.rewardcoin);
			holder.mRewardImageView = (ImageView) view
					.findViewById(R.id.ic_coins);
			holder.mTitleView = (TitleView) view.findViewById(R.id.titleview);

			holder.mtextViewimport = (TextView) view
					.findViewById(R.id.textView1);
			holder.mimageViewImport = (ImageView) view
					.findViewById(R.id.imageView2);
		}

	}

	/**
	 * Reads the last known location from the application's LocationClient and may return null; the
	 * application context must be a HuotuApplication.
	 */
	public BDLocation getLoc() {
		// 获取位置信息

		HuotuApplication mAPP = (HuotuApplication) getContext()
				.getApplicationContext();
		LocationClient mLocClient = mAPP.mLocationClient;

		BDLocation loadLocation = mLocClient.getLastKnownLocation();

		if (loadLocation != null) {

			Trace.sysout("init location: " + loadLocation.getLatitude() + "  "
					+ loadLocation.getLongitude());

		}
		return loadLocation;
	}

	public IListPanel getmIListPanel() {
		return mIListPanel;
	}

	public XListView getmListView() {
		return mListView;
	}

	/**
	 * Pixel size from ts_cemoji, used to size inline emotion images.
	 */
	private int mTextHeight;
	AssetManager mAssetManager;

	/**
	 * Opens the growth help page in WebViewActivity.
	 */
	protected void gotoScoreDes() {

		Intent tent = new Intent();
		tent.setClass(getContext(), WebViewActivity.class);
		tent.putExtra("url", "http://mobile-web.campusapp.example/scoreHelper/");
		tent.putExtra("title", "成长体系体说明");
		getContext().startActivity(tent);
	}

	/**
	 * Order matters: mImageCallback and mInflater must exist before first(), view_listpanel must
	 * be inflated into this before listView1 is found, and first() needs mListView. The adapter
	 * constructor also calls getLoc.
	 */
	private void initUI(Context context) {
		this.setOrientation(LinearLayout.VERTICAL);
		mImageCallback = ImgDataTools
				.createImgCallBack((FragmentActivity) context);
		mInflater = LayoutInflater.from(context);
		mUser = User.getCurrentUser(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_listpanel, this, true);
		mListView = (XListView) findViewById(R.id.listView1);
		first();

		height = getResources().getDimensionPixelOffset(R.dimen.ts_1);
		mTextHeight = getResources().getDimensionPixelOffset(R.dimen.ts_cemoji);

	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Stops both indicators, whichever one is running, and stamps the header with
	 * month/day/two-digit year and 12-hour time; with no next page the load-more text is changed,
	 * and it is not changed back here.
	 */
	private void onLoad(boolean mHasNextPage) {
		mListView.stopRefresh();
		mListView.stopLoadMore();

		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);

		if (!mHasNextPage) {
			mListView.setLoadMoreText("没有更多了");
		}
	}

	@Override
	public void onLoadMore() {
		if (mIListPanel != null) {
			mIListPanel.onLoadMore();
		}
	}

	@Override
	public void onRefresh() {
		if (mIListPanel != null) {
			mIListPanel.onRefresh();
		}
	}

	/**
	 * Sets mode fields before notifyDataSetChanged so rebound rows use them; mRefresh is not read,
	 * and list must be non-null for addAll.
	 */
	public void setData(List<User> list, boolean mRefresh, boolean mHasNextPage,
			int quality, int fromWhere) {

		this.mFromWhere = fromWhere;
		mList.clear();
		mQuality = quality;
		mList.addAll(list);
		mAdapter.notifyDataSetChanged();

		onLoad(mHasNextPage);
	}

	public void setmIListPanel(IListPanel mIListPanel) {
		this.mIListPanel = mIListPanel;
	}

	/**
	 * Replaces only the field; the adapter and listener stay on the XListView wired in first().
	 */
	public void setmListView(XListView mListView) {
		this.mListView = mListView;
	}

	/**
	 * Filter 0 reads indexQuestionFilter and 1 reads indexSkillFilter. A setting value of 0 or 1
	 * picks one of two header tips, while any other value or no stored setting hides the tips
	 * view. Other filter values change nothing.
	 */
	public void updateTips(int filter) {
		User.getCurrentUser(getContext());

		if (filter == 0) {

			Api.UserSetting set = Config.getUserSetting(getContext());
			if (set != null) {
				if (set.userSettingModel.indexQuestionFilter == 0) {
					mListView.getmHeaderView().setHeaderTips("当前设置：只看女生");
				} else if ((set.userSettingModel.indexQuestionFilter == 1)) {
					mListView.getmHeaderView().setHeaderTips("当前设置：只看男生");
				} else {
					mListView.getmHeaderView().getmTips().setVisibility(View.GONE);
				}
			} else {
				mListView.getmHeaderView().getmTips().setVisibility(View.GONE);
			}

		} else if (filter == 1) {
			Api.UserSetting set = Config.getUserSetting(getContext());

			if (set != null) {
				if (set.userSettingModel.indexSkillFilter == 0) {
					mListView.getmHeaderView().setHeaderTips("当前设置：只看女生");
				} else if (set.userSettingModel.indexSkillFilter == 1) {
					mListView.getmHeaderView().setHeaderTips("当前设置：只看男生");
				} else {
					mListView.getmHeaderView().getmTips().setVisibility(View.GONE);
				}
			} else {
				mListView.getmHeaderView().getmTips().setVisibility(View.GONE);
			}
		}
	}

}
