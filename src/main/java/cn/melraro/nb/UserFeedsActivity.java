/*
 * Shows a paginated list of one user's feeds, where the user comes from the launching intent under
 * PARAM. onCreate reads that user and requests the first page. responseHandler parses each reply
 * into mApi and queues after_getData on mHandler. mHandler then builds the adapter on first use,
 * clears mList on a refresh, appends the page, redraws the header and calls onLoad. onLoad records
 * the last item's sortTime as the cursor for the next page. The adapter keeps position 0 for a
 * profile header and pulls local drafts to the top on every redraw. Opening a feed starts the
 * detail screen for a result, and a feed deleted there is removed from mList.
 */
package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.lib.view.XListView.IXListViewListener;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.SchoolFeed;
import cn.melraro.nb.data.SchoolFeedPic;
import cn.melraro.nb.data.User;
import cn.melraro.nb.draft.DraftManager;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_school_feeds)
public class UserFeedsActivity extends BaseActivity implements OnClickListener,IXListViewListener{

	/**
	 * Request code for the detail screen; onActivityResult matches it to find a feed deleted
	 * there.
	 */
	public final static int _213 = 213;
	@InjectView(R.id.listView1) XListView mListView;
	@InjectView(R.id.progressBar1) ProgressBar mProgress;
	@InjectView(R.id.message_tips) TextView mTips;
	
	/**
	 * Message code that responseHandler posts so the list update runs in mHandler.
	 */
	protected static final int after_getData = 101;
	
	/**
	 * The latest parsed reply, shared by responseHandler, mHandler and updateHeader, which takes
	 * the header background picurl from it.
	 */
	private Api.schoolFeedGet mApi;
	private FeedsListAdapter adapter;
	private String mLastRefreshTime = "";
	/**
	 * True for pull-to-refresh, so mHandler replaces mList instead of appending to it; more() sets
	 * it back to false.
	 */
	private boolean mRefresh = false;
	
	/**
	 * Paging cursor: the sortTime of the last item in mList, set in onLoad. A value of 0 asks for
	 * the first page.
	 */
	private long mSortTime = 0;
	private boolean mHasNextPage = true;
	private int mPageSize = 10;
	public List<SchoolFeed> mList = new ArrayList<SchoolFeed>();
	/**
	 * Intent extra key for the User whose feeds are shown; the value is cast to User.
	 */
	public static String PARAM = "userName";
	private User mCurrentUser;
	private School mCurrentSchool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Header background images are cached in memory and on disk and follow EXIF orientation.
		mOptionsForHeaderBg = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		mCurrentSchool = mUser.getMySchool();
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(onItemClickListener);
		// The extra must be present, because getData reads its user name right away.
		mCurrentUser = (User) getIntent().getSerializableExtra(PARAM);
		// The adapter does not exist yet; it is created in mHandler after the first successful
		// reply.
		getData(0);
		mProgress.setVisibility(View.VISIBLE);

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case _213:
				if (data != null) {
					Serializable serializable = data
							.getSerializableExtra("删除掉的feed");
					if (serializable != null) {
						// List.remove matches by equals, so the deserialized feed removes an entry
						// only if SchoolFeed equality treats the two as equal.
						SchoolFeed sf = (SchoolFeed) serializable;
						// The item is removed from mList and the adapter is notified so the list
						// rebuilds its rows.
						mList.remove(sf);
						adapter.notifyDataSetChanged();
					}
				}
				break;

			default:
				break;
			}
		}
	}
	

	/**
	 * Resets the footer text that onLoad may have changed, then reloads from the first page.
	 */
	public void refresh() {
		mRefresh = true;
		mListView.setLoadMoreText("查看更多");
		getData(0);
	}
	/**
	 * Sends a GET with the cursor and the viewed user's name; the reply arrives asynchronously in
	 * responseHandler.
	 */
	private void getData(long sortTime) {
		String url = "/qinqin/schoolFeedMy";
		RequestParams params = new RequestParams();
		params.put("sortTime", sortTime+"");
		params.put("userName",mCurrentUser.getUserName());
		RestClient.get(this, url, params, responseHandler);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu item is added only when the viewed user's name equals the logged-in user's
		// name.
		if (mUser.getUserName().equals(mCurrentUser.getUserName())) {
			menu.add(Menu.NONE, R.id.tk__right, Menu.NONE, "消息")
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.tk__right:
				Intent it = new Intent();
				it.setClass(UserFeedsActivity.this, SchoolFeedsActivity.class);
				startActivity(it);
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs after each handled page, and from onLoadMore when paging has ended; it stops both
	 * XListView indicators.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// The pattern gives month/day/year and a 12-hour time with an AM/PM marker.
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		
		mProgress.setVisibility(View.GONE);
		// Drafts are inserted at the front, so the tail is the oldest server feed. For example,
		// with 10 items whose last sortTime is 5000, the next more() sends sortTime=5000.
		if (mList.size()>0) {
			int i = mList.size()-1;
			mSortTime = mList.get(i).getSortTime();
		}
		// The footer text stays changed until refresh() sets it back.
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
		// mHasNextPage becomes false once a response brings no feeds, which stops further
		// requests.
		if (mHasNextPage) {
			more();
		}else{
			onLoad();
		}
	}
	
	/**
	 * A null reply or a result other than 1 counts as a failure: the indicators stop, and the
	 * server msg is shown when one exists.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(String response) {
			Trace.sysout(response);
			mProgress.setVisibility(View.GONE);
			mApi = Api.get_11_2(response);
			if (mApi == null || mApi.result != 1) {
				mListView.stopRefresh();
				mListView.stopLoadMore();
				if (mApi != null) {
					Toast.makeText(UserFeedsActivity.this, mApi.msg,
							Toast.LENGTH_SHORT).show();
				}
			}else{
				// The message is queued on mHandler, not handled here, so mCurrentUser is updated
				// below before mHandler calls updateHeader.
				mHandler.sendEmptyMessage(after_getData);
				List<SchoolFeed> list = mApi.schoolFeeds;
				// The viewed user is refreshed from the first feed's user; an empty page keeps the
				// previous user.
				if (list != null && list.size()>0) {
						SchoolFeed feed = list.get(0);
						mCurrentUser = feed.getUser();
				}

			}
		}
		
		@Override
		public void onFinish() {
		}
		
		// A failure leaves mList and the cursor unchanged, so the same page can be requested
		// again.
		@Override
		public void onFailure(Throwable error) {
			mProgress.setVisibility(View.GONE);
			mListView.stopRefresh();
			mListView.stopLoadMore();
		};
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * Adapter position 0 is the header and position p holds mList[p-1]. It reads and reorders the
	 * activity's mList directly.
	 */
	class FeedsListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private View mHeader;
		Context context ;
		public FeedsListAdapter(Context context){
			this.context = context;
			// Pixel size passed to EmotionProvider.toHtml when each row's content is rendered.
			size = getResources().getDimensionPixelOffset(R.dimen.ts_0);
			mInflater = LayoutInflater.from(getApplicationContext());
			// Inflated once and returned for position 0 every time.
			mHeader = mInflater.inflate(R.layout.sns_header_item, null);
			updateHeader();
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Local drafts are moved to the top of the list
			List<SchoolFeed> draftList = DraftManager.getDraftList(getApplicationContext(), mUser);
			// Drafts already in mList are removed first so they are not duplicated, then the whole
			// draft list goes to index 0 in its own order. For example, [A,B,D1] with drafts
			// [D1,D2] becomes [D1,D2,A,B].
			if (draftList != null && draftList.size()>0) {
				for(int i = 0;i<draftList.size();i++){
					SchoolFeed draft = draftList.get(i);
					if(mList.contains(draft)){
						mList.remove(draft);
					}
				}
				mList.addAll(0, draftList);
			}
			super.notifyDataSetChanged();
		}
		
		 public void removeCurrent(SchoolFeed currentAnswer){
			 // Turns the feed's index into a child index of the visible rows. For example, index 3
			 // with first visible position 2 removes child 3.
			 int i = mList.indexOf(currentAnswer)+1;
				int visiblePosition = mListView.getFirstVisiblePosition();
				mListView.removeViews(i+1 - visiblePosition, 1);
		 }

		private void updateHeader() {
			// The user is captured at call time, so the click listeners open the profile shown
			// when the header was last updated.
			final User user = mCurrentUser;
			TextView name = (TextView) mHeader.findViewById(R.id.nickname_tv);
			// The background loads only once a reply has been parsed; the constructor may run
			// before that.
			if (mApi != null) {
				ImageView mSns_back_ll = (ImageView) mHeader.findViewById(R.id.sns_back_ll);
				mImageLoader.displayImage(mApi.picurl, mSns_back_ll, mOptionsForHeaderBg);
			}
			ImageView avatar = (ImageView)mHeader.findViewById(R.id.avatar_iv);
			avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent tent = new Intent();
	        		tent.putExtra("用户 ", user);
	        		tent.setClass(UserFeedsActivity.this, NewUserProfileActivity.class);
	        		startActivity(tent);
				}
			});
			// The user must be non-null here.
			name.setText(user.getNickName());
			name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent tent = new Intent();
	        		tent.putExtra("用户 ", user);
	        		tent.setClass(UserFeedsActivity.this, NewUserProfileActivity.class);
	        		startActivity(tent);
				}
			});
			String headPic = user.getHeadPic();
			headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
					getApplicationContext());
			mImageLoader.displayImage(headPic, avatar);
			
		}
		
		@Override
		public int getCount() {
			// The +1 is for the header row, so an empty list still shows the header.
			return mList!=null?mList.size()+1:1;
		}

		@Override
		public Object getItem(int position) {
			// The String marker lets getView spot the header by its type.
			return position==0?"个人背景":mList.get(position-1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		private void handleItem(ViewHolder viewHolder,SchoolFeed feed){
			String src = feed.getContent();
			
			Spanned ssb =EmotionProvider.toHtml(src,getApplicationContext(),viewHolder.contentView,size);
			viewHolder.contentView.setText(ssb);
			
			// addTime must be non-null; the time interval is computed from its millisecond value.
			String timeStr = TimeUtils.timeInterval((feed.getAddTime().getTime()));
			viewHolder.timeView.setText(timeStr);
			dealWithImage(viewHolder, feed);
			// Rows are recycled, so the icon is set to visible or gone on every bind.
			if(feed.isLocalPackage()){
				viewHolder.failicon.setVisibility(View.VISIBLE);
			}else{
				viewHolder.failicon.setVisibility(View.GONE);
			}
		}
		
		private void dealWithImage(ViewHolder viewHolder,SchoolFeed feed){
			// Only the first picture is shown. It is hidden when both host and name are empty.
			if (feed.getPics() != null && feed.getPics().size()>0) {
				final SchoolFeedPic schoolFeedPic = feed.getPics().get(0);
				if(TextUtils.isEmpty(schoolFeedPic.getPicHost()) && TextUtils.isEmpty(schoolFeedPic.getPicName())){
					viewHolder.imageView.setVisibility(View.GONE);
				}else if(!TextUtils.isEmpty(schoolFeedPic.getPicName())){
					viewHolder.imageView.setVisibility(View.VISIBLE);
					// A local thumbnail file is preferred and decoded at 100 by 100; otherwise the
					// host and name are joined and loaded remotely.
					String thumpath = QFile.getPathByKey(schoolFeedPic.getPicName(), false);
					File file = new File(thumpath);
					if(file.exists()){
						Bitmap bitmap = BitmapUtlis.getBitmapFromFileWithWidth(getApplicationContext(), thumpath, 100, 100);
						viewHolder.imageView.setImageBitmap(bitmap);
					}else{
						if(!TextUtils.isEmpty(schoolFeedPic.getPicHost())){
							String url = schoolFeedPic.getPicHost()+schoolFeedPic.getPicName();
							url = RestClient.getImgUrl(url, 1, -1, -1, -1,UserFeedsActivity.this);
							mImageLoader.displayImage(url, viewHolder.imageView);
						}
					}
					
					viewHolder.imageView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent  = new Intent();
							intent.setClass(getApplicationContext(), ImageViewActivity.class);
							// The viewer receives the picture name as its key.
							intent.putExtra("imgkey", schoolFeedPic.getPicName());
							startActivity(intent);
						}
					});
				}
				
			}else{
				viewHolder.imageView.setVisibility(View.GONE);
			}
		}
		
		private void init(View convertView,ViewHolder viewHolder){
			viewHolder.imageView = (SmartImageView) convertView.findViewById(R.id.imageView1);
			viewHolder.failicon = (ImageView) convertView.findViewById(R.id.sns_notify_lastimg2);
			viewHolder.contentView = (TextView) convertView.findViewById(R.id.feed_content);
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.feed_time);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			Object object = getItem(position);
			View view=null;
			// The header ignores convertView and always returns the same mHeader instance.
			if (object instanceof String) {
				view = mHeader;
			}else if(object instanceof SchoolFeed){
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.user_feeds_item, null);
					init(convertView, viewHolder);
					convertView.setTag(viewHolder);
				}else{
					Object tag = convertView.getTag();
					// A recycled view without a ViewHolder tag, such as the untagged header, is
					// not reused; a new row is inflated instead.
					if (tag instanceof ViewHolder) {
						viewHolder = (ViewHolder) tag;
					}else{
						viewHolder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.user_feeds_item, null);
						init(convertView, viewHolder);
						convertView.setTag(viewHolder);
					}
				}
				if (viewHolder != null) {
					SchoolFeed feed = (SchoolFeed) getItem(position);
					handleItem(viewHolder, feed);
				}
				view = convertView;
			}
			return view;
		}
		
		class ViewHolder{
			SmartImageView imageView;
			TextView contentView, timeView;
			public ImageView failicon;
		}
		private int size;
		
		
	}
	
	DisplayImageOptions mOptionsForHeaderBg;
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Click positions here are treated as one higher than adapter positions: position 1 is
			// the header and position p maps to mList[p-2], so position 2 opens mList[0].
			if (position != 1) {
				SchoolFeed feed =mList.get(position-2);
				Intent it = new Intent();
				it.setClass(UserFeedsActivity.this,SchoolFeedDetailActivity.class);
				it.putExtra("feed_id", feed);
				it.putExtra("feed_name", feed.getUser().getUserName());
				// Started for a result so that a deletion comes back through onActivityResult with
				// request code _213.
				startActivityForResult(it, _213);
				
			}
			
		}
	};
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case after_getData:
				if(mApi != null){
					// The adapter is created lazily; its constructor calls updateHeader, which
					// needs mCurrentUser to be set.
					if (adapter == null) {
						adapter = new FeedsListAdapter(UserFeedsActivity.this);
						mListView.setAdapter(adapter);
					}
					if(mRefresh){
						mList.clear();
					}
					// Only a null or empty page ends paging. A page shorter than mPageSize, say 3
					// items, still leaves mHasNextPage true.
					mHasNextPage = mApi.schoolFeeds != null && !mApi.schoolFeeds.isEmpty();
					if (mApi.schoolFeeds != null) {
						mList.addAll(mApi.schoolFeeds);
					}
					// The page is appended before notifying, so the draft merge sees the full
					// list.
					adapter.notifyDataSetChanged();
					adapter.updateHeader();
					
					// onLoad runs after the append so the cursor comes from the new last item.
					onLoad();
				}
				break;
			default:
			}
			
		}
	};
	
	@Override
	public void onClick(View v) {
		
	}
}
