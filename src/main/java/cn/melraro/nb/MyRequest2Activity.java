/*
 * Shows the questions the user has answered as a paged, pull-to-refresh XListView backed by the
 * "/qinqin/questionGetHelp" endpoint. getData sends the request and onSuccess parses the reply
 * with Api.get_5_11. A successful result posts after_getData to mHandler, which merges
 * mApi.questions into mList, recomputes mHasNextPage and calls onLoad. onLoad stops the list's
 * spinners and stores the last question's help sort time in mHelpSortTime, which later requests
 * send as the paging cursor. Unlike a plain reload, more refuses to load while that cursor is
 * empty, and tapping a row opens NewTalkerGroupActivity2 for the question.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.PushMessage;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Acts as its own XListView listener for refresh and load more, and as the click listener for the
 * title bar's left button.
 */
public class MyRequest2Activity extends BaseActivity implements  XListView.IXListViewListener,View.OnClickListener{

	@InjectView(R.id.left_button) Button mLeft;
	@InjectView(R.id.title) TextView mTitle;
	@InjectView(R.id.right_button) Button mRight;
	@InjectView(R.id.listView1) XListView mListView;
	@InjectView(R.id.progressBar1) ProgressBar mProgress;
	
	/**
	 * Relative path that RestClient.get resolves against its own base address.
	 */
	private String mUrl = "/qinqin/questionGetHelp";
	private Api.questionGetHelp mApi;
	
	/**
	 * Page size sent with each request; a reply shorter than this marks the last page.
	 */
	private int mPageSize = 10;
	/**
	 * Paging cursor: empty on start and after refresh, then set by onLoad from the last loaded
	 * question.
	 */
	private String mHelpSortTime = "";
	
	/**
	 * Set by refresh and cleared by more; while true, the handler replaces mList instead of
	 * appending to it.
	 */
	private boolean isRefresh = false;
	
	private boolean mHasNextPage = true;
	
	private thisAdapter mAdapter;
	private ImageCallback mImageCallback;
	private List<NewQuestion> mList = new ArrayList<NewQuestion>();
	
	
	protected static final int after_getData = 10;



	private String mLastRefreshTime = "";
	
	/**
	 * Created as a field, so handleMessage runs on the thread that builds the activity.
	 */
	Handler mHandler=new Handler()
	{
 
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			
			case after_getData:
				if(mApi != null)
				{
					if(isRefresh)
					{
						mList.clear();
					}
					// Example with mPageSize 10: a reply of 10 questions keeps mHasNextPage true,
					// and a reply of 4 sets it false so onLoad shows the end text.
					mList.addAll(mApi.questions);
					mHasNextPage = mApi.questions.size() >= mPageSize;
					
					mAdapter.notifyDataSetChanged();
					// onLoad must follow the list update so that the cursor is taken from the
					// newly appended last question.
					onLoad();
				}
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myrequest);
		
		// Image loader used by getView to fill each row's picture.
		mImageCallback = ImgDataTools.createImgCallBack(this);
		
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		
		mAdapter = new thisAdapter();
		mListView.setAdapter(mAdapter);
		
		// Initial load with an empty cursor, so the server is asked for the first page.
		getData(null,null);
		
		mLeft.setOnClickListener(this);
		mRight.setVisibility(View.GONE);
		mTitle.setText("回答过的问题");
		
	}
	
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v == mListView) {
			getMenuInflater().inflate(R.layout.menu, menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}
	
	/**
	 * The argument i is not read; the page that follows comes from the mHelpSortTime cursor.
	 */
	public void more(final int i) {
		// An empty cursor means the first page or a refresh is still pending.
		if (TextUtils.isEmpty(mHelpSortTime)) {
			mListView.stopLoadMore();
			return;
		}
		isRefresh = false;
		getData(null,null);
	}

	/**
	 * Clearing the cursor before getData makes the request ask for the first page again.
	 */
	public void refresh() {
		isRefresh = true;
		mHelpSortTime = "";
		getData(null,null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
		
	}
	
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
		}
	};


    
	/**
	 * Both arguments are null at every call site here, so pageSize is always sent as mPageSize and
	 * helpSortTime only when the cursor is non-empty.
	 */
	public void getData(String sortTime,String pageSize)
	{
		mProgress.setVisibility(View.VISIBLE);
		
		RequestParams params = new RequestParams();
		if (!TextUtils.isEmpty(mHelpSortTime))params.put("helpSortTime", mHelpSortTime);
		if (TextUtils.isEmpty(pageSize)) params.put("pageSize", String.valueOf(mPageSize));
		
		RestClient.get(getApplicationContext(), mUrl, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String arg0) {
						Trace.sysout(arg0);
						if (!TextUtils.isEmpty(arg0)) {
							// Api.get_5_11 parses the JSON into mApi; result 1 is success, and any
							// other value shows mApi.msg as a toast and stops the indicators.
							mApi = Api.get_5_11(arg0);
							if (mApi.result == 1) {
								mHandler.sendEmptyMessage(after_getData);
								List<NewQuestion> list = mApi.questions;
							} else {
								Toast.makeText(getApplicationContext(),
										mApi.msg, 0).show();
								onLoad();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									0).show();
							onLoad();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Toast.makeText(getApplicationContext(), "请求失败",
								0).show();
						// Calling onLoad on failure stops the pull indicators; the cursor is still
						// taken from the existing list.
						onLoad();
					}

					@Override
					public void onFinish() {
						// Runs after either outcome, hiding the progress bar that getData showed.
						mProgress.setVisibility(View.GONE);
					}
				});
	}
	
	/**
	 * Adapter over mList; notifyDataSetChanged must follow every change to mList.
	 */
	class thisAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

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

			// mInflater is assigned here on every call, before initui needs it, because this
			// adapter has no constructor that sets it.
			mInflater = LayoutInflater.from(MyRequest2Activity.this
					.getApplicationContext());
			ViewHolder vh;
			// A convertView whose tag is not a ViewHolder is replaced by a freshly inflated row.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = initui(vh);
				convertView.setTag(vh);
			} else {
				Object obj = convertView.getTag();
				if (obj instanceof ViewHolder) {
					vh = (ViewHolder) obj;
				} else {
					vh = new ViewHolder();
					convertView = initui(vh);
					convertView.setTag(vh);
				}
			}

			if (vh != null)
			{
				final NewQuestion q = (NewQuestion) getItem(position);
				
				// Status 0 shows the mState label and status 1 hides it; any other value leaves
				// the visibility the reused row already had.
				if(q.getQuestionStatus() == 0) vh.mState.setVisibility(View.VISIBLE);
				else if(q.getQuestionStatus() == 1) vh.mState.setVisibility(View.GONE);;
				vh.mLeftTopCout.setText(String.valueOf(q.getAnswerCnt()));
				vh.mLeftBottomCout.setText(String.valueOf(q.getVisitCnt()));
				// The question text is passed through EmotionProvider so its custom emotion markup
				// renders as spans; a null question leaves the previous text in a reused row.
				String tv1 = q.getQuestion();
				if (tv1 != null) {
					SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(tv1, getApplicationContext());
					vh.mQuestionContent.setText(ssb);
				}
				// 24-hour clock: an add time of 14:30 on 5 March shows as "03-05 14:30".
				vh.mT.setText(DateFormat.format("MM-dd kk:mm", q.getAddTime().getTime()).toString());
				vh.mPanel.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						
						return false;
					}
				});
				vh.mPanel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						gotoDetail(q);
					}
				});
				vh.mLeftTopPanel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						gotoDetail(q);
					}
				});
				vh.mLeftBottomPanel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
					}
				});
				// The picture appears only when both host and path are non-empty; otherwise it is
				// hidden so a recycled row shows no stale image.
				if (!TextUtils.isEmpty(q.getQuestionImageHost()) && !TextUtils.isEmpty(q.getQuestionImage()) ) {
					vh.mPic.setVisibility(View.VISIBLE);
					String url = q.getQuestionImageHost() + q.getQuestionImage();
					url = RestClient.getImgUrl(url, -1, -1, -1, -1, MyRequest2Activity.this);
					mImageCallback.loadImage(url, vh.mPic, null);
				} else {
					vh.mPic.setVisibility(View.GONE);
				}
				
			}
			return convertView;
		}
		 
		 
		/**
		 * Resets the push message count for this question's id and then opens
		 * NewTalkerGroupActivity2 with the NewQuestion under the literal extra key "参数", which the
		 * receiving activity must read with the same key.
		 */
		private void gotoDetail(final NewQuestion q) {
			PushMessage.resetQuestionMessageCount(getApplicationContext(),
					String.valueOf(q.getId()));
			Intent tent = new Intent();
			tent.setClass(MyRequest2Activity.this,
					NewTalkerGroupActivity2.class);
			tent.putExtra("参数", q);
			startActivity(tent);
		}
		
		

		/**
		 * Inflates a request_item row and caches its child views in vh; it relies on getView
		 * having set mInflater first.
		 */
		private View initui(ViewHolder vh) {
			View convertView = mInflater.inflate(R.layout.request_item,
					null);
			vh.mPanel = (LinearLayout) convertView.findViewById(R.id.longclick);
			vh.mState = (TextView) convertView.findViewById(R.id.textView7);
			vh.mLeftTopCout = (TextView) convertView.findViewById(R.id.textView1);
			vh.mLeftTopNoty = (TextView) convertView.findViewById(R.id.tvnotify);
			vh.mLeftTopHint = (TextView) convertView.findViewById(R.id.textView2);
			vh.mQuestionContent = (TextView) convertView.findViewById(R.id.textView5);
			vh.mT = (TextView) convertView.findViewById(R.id.textView6);
			vh.mLeftBottomCout = (TextView) convertView.findViewById(R.id.textView3);
			vh.mLeftBottomHint = (TextView) convertView.findViewById(R.id.textView4);
			vh.mPic = (SmartImageView) convertView.findViewById(R.id.imageView2);
			vh.mLeftTopPanel = (FrameLayout) convertView.findViewById(R.id.mltp);
			vh.mLeftBottomPanel = (FrameLayout) convertView.findViewById(R.id.mlbp);
			return convertView;
		}
		
	}
	
	
	
	
	/**
	 * Holds one row's views and is stored as that row's tag.
	 */
	static class ViewHolder {
		/** 问题内容 */
		TextView mQuestionContent;
		/** 配图 */
		SmartImageView mPic;
		TextView mT;
		TextView mLeftTopCout;
		TextView mLeftTopHint;
		TextView mLeftTopNoty;
		FrameLayout mLeftTopPanel;
		TextView mLeftBottomCout;
		TextView mLeftBottomHint;
		FrameLayout mLeftBottomPanel;
		public TextView mState;
		LinearLayout mPanel;

	}

	@Override
	public void onRefresh()
	{
		refresh();
	}

	/**
	 * With no next page, only onLoad runs, which stops the load-more spinner and keeps the end
	 * text.
	 */
	@Override
	public void onLoadMore() {
		if (mHasNextPage)
		{
			more(-1);
		} else
		{
			onLoad();
		}
	}
	
	/**
	 * Runs after every response and on load-more once paging has ended.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// Refresh stamp with a two-digit year and a 12-hour clock with an AM/PM marker.
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		
		mProgress.setVisibility(View.GONE);
		int i = mList.size();
		i = i - 1;
		// An empty list keeps the current cursor, so after a refresh that returned nothing, more
		// keeps declining to load.
		if (mList.size()>0) mHelpSortTime = String.valueOf(mList.get(i).getHelpSortTime());
		
		if (!mHasNextPage)
		{
			mListView.setLoadMoreText("没有更多了");
		}
	}

	@Override
	public void onClick(View v) {
		if(v == mLeft) finish();
		
	}
	
}
