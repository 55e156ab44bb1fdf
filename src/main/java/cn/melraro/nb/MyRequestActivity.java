/*
 * Shows the user's own questions as a paged list with pull-to-refresh and load-more, and lets a
 * long press close a question on the server. getData sends an async GET and stores the parsed
 * reply in mApi. On success it posts after_getData to mHandler, which replaces or extends mList,
 * works out mHasNextPage, redraws thisAdapter and calls onLoad. onLoad saves the last item's sort
 * time in mSortTime as the cursor for the next page request. refresh and more set isRefresh before
 * the request, and the handler reads it when the reply arrives.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.PushMessage;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * XListView calls onRefresh and onLoadMore on pull gestures, and onClick handles the back button.
 */
public class MyRequestActivity extends BaseActivity implements XListView.IXListViewListener,
		View.OnClickListener {

	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.listView1)
	XListView mListView;
	@InjectView(R.id.title)
	TextView mTitle;
	
	private thisAdapter mAdapter;
	private ImageCallback mImageCallback;
	/**
	 * Holds the latest parsed list reply; mHandler reads it after getData posts after_getData.
	 */
	private Api.questionGetList mApi;
	private Api.api_basic mApi_close;

	private String mUrl = "/qinqin/questionGetList";
	private String mUrl_close = "/qinqin/questionClose";
	private int mPageSize = 10;
	/**
	 * Paging cursor: empty means first page; otherwise the sort time of the last loaded item, set
	 * by onLoad.
	 */
	private String mSortTime = "";
	/**
	 * True when the next reply should replace mList instead of being appended to it.
	 */
	private boolean isRefresh = false;
	private String mLastRefreshTime = "";

	/**
	 * Cleared when a reply brings fewer than mPageSize questions; onLoadMore then skips the
	 * request.
	 */
	private boolean mHasNextPage = true;

	/**
	 * Backing data for thisAdapter and for context-menu lookups; changed only in mHandler.
	 */
	private List<NewQuestion> mList = new ArrayList<NewQuestion>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myrequest);
		mLeft.setOnClickListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mAdapter = new thisAdapter();
		mListView.setAdapter(mAdapter);
		// First page: mSortTime is still empty, so only pageSize=10 is sent.
		getData(null, null);
		mRight.setVisibility(View.GONE);
		// A long press on a list row now opens the context menu built in onCreateContextMenu.
		registerForContextMenu(mListView);
		mTitle.setText("求助列表");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
        if(v == mListView){
        	getMenuInflater().inflate(R.layout.menu, menu);
        }
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ContextMenu.ContextMenuInfo cmi = item.getMenuInfo();
		if (cmi instanceof AdapterView.AdapterContextMenuInfo) {
			// The menu position indexes mList directly to find the question to close.
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int position = menuInfo.position;
			NewQuestion newQuestion = mList.get(position);
			if(newQuestion != null){
				// Only the server is told; mList keeps the row until the next refresh.
				closeRequest(String.valueOf(newQuestion.getId()));
			}
		}
		
		return super.onContextItemSelected(item);
	}

	public void  closeRequest(String questionId){
		RequestParams params = new RequestParams();
		params.put("questionId", questionId);
		
		// Either branch toasts the message from the server's reply; an empty body gets a fixed
		// failure toast.
		RestClient.get(getApplicationContext(), mUrl_close ,params, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				Trace.sysout(content);
				if (!TextUtils.isEmpty(content)) {
					mApi_close  = Api.get_api_basic(content);
					if(mApi.result == 1){
						Toast.makeText(getApplicationContext(), mApi_close.msg, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), mApi_close.msg, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	
	/**
	 * The page number plays no part; the next page comes from mSortTime, and isRefresh false makes
	 * the handler append.
	 */
	public void more(int page) {
		isRefresh = false;
		getData(null, null);
	}

	/**
	 * Clearing the cursor makes getData omit sortTime so the first page returns, and isRefresh
	 * true makes the handler replace the list.
	 */
	public void refresh() {
		isRefresh = true;
		mSortTime = "";
		getData(null, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redrawing rebinds every visible row, so notification badges pick up new PushMessage
		// counts when returning to this screen.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The request takes its cursor from the mSortTime field, and a non-empty pageSize argument
	 * overrides mPageSize.
	 */
	public void getData(String sortTime, String pageSize) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		if (!TextUtils.isEmpty(mSortTime)) {
			params.put("sortTime", mSortTime);
		}
		if (!TextUtils.isEmpty(pageSize)) {
			params.put("pageSize", pageSize);
		} else {
			params.put("pageSize", String.valueOf(mPageSize));
		}

		RestClient.get(getApplicationContext(), mUrl ,params, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				Trace.sysout(content);
				if (!TextUtils.isEmpty(content)) {
					// Only result 1 leads to a list update; any other result shows the server's
					// msg.
					mApi  = Api.get_5_6(content);
					if(mApi.result == 1){
						// The list change happens in mHandler, which reads mApi set on the line
						// above.
						mHandler.sendEmptyMessage(after_getData);
						List<NewQuestion> list = mApi.questions;
					
					}else{
						Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		});
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		// With no next page known, no request is made; onLoad just resets the footer and shows the
		// end text.
		if (mHasNextPage) {
			more(-1);
		} else {
			onLoad();
		}
	}

	/**
	 * Ends a load: stops animations, stamps the refresh time and moves the cursor. With 25 items,
	 * mSortTime becomes item 24's sort time; an empty list leaves the cursor as it was.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// Twelve-hour time with an AM/PM marker, shown in the list header.
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		int lastIndex = mList.size() - 1;
		if (mList.size() > 0) {
			mSortTime = String.valueOf(mList.get(lastIndex).getSortTime());
		}

		if (!mHasNextPage) {
			mListView.setLoadMoreText("没有更多了");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mLeft) {
			this.finish();
		}
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

		}
	};

	/**
	 * Reads mList directly, so any change to it needs notifyDataSetChanged to appear.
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
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			mInflater = LayoutInflater.from(getApplicationContext());

			ViewHolder holder = null;

			// A new row is inflated when there is nothing to recycle, or when the recycled view's
			// tag is not a ViewHolder; otherwise the cached holder is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.request_item, null);
				holder.mPanel = (LinearLayout) convertView.findViewById(R.id.longclick);
				holder.mLeftTopCout = (TextView) convertView.findViewById(R.id.textView1);
				holder.mLeftTopNoty = (TextView) convertView.findViewById(R.id.tvnotify);
				holder.mLeftTopHint = (TextView) convertView.findViewById(R.id.textView2);
				holder.mQuestionContent = (TextView) convertView.findViewById(R.id.textView5);
				holder.mT = (TextView) convertView.findViewById(R.id.textView6);
				holder.mLeftBottomCout = (TextView) convertView.findViewById(R.id.textView3);
				holder.mLeftBottomHint = (TextView) convertView.findViewById(R.id.textView4);
				holder.mPic  = (SmartImageView) convertView.findViewById(R.id.imageView2);
				holder.mNotify = (TextView)convertView.findViewById(R.id.tvnotify);
				holder.mLeftTopPanel = (FrameLayout)convertView.findViewById(R.id.mltp);
				holder.mLeftBottomPanel = (FrameLayout)convertView.findViewById(R.id.mlbp);
				convertView.setTag(holder);
			} else {
				Object tag = convertView.getTag();
				if (tag instanceof ViewHolder) {
					holder = (ViewHolder) tag;
				} else {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.request_item, null);
					holder.mPanel = (LinearLayout) convertView.findViewById(R.id.longclick);
					holder.mLeftTopCout = (TextView) convertView.findViewById(R.id.textView1);
					holder.mLeftTopNoty = (TextView) convertView.findViewById(R.id.tvnotify);
					holder.mLeftTopHint = (TextView) convertView.findViewById(R.id.textView2);
					holder.mNotify = (TextView)convertView.findViewById(R.id.tvnotify);
					holder.mQuestionContent = (TextView) convertView.findViewById(R.id.textView5);
					holder.mT = (TextView) convertView.findViewById(R.id.textView6);
					holder.mLeftBottomCout = (TextView) convertView.findViewById(R.id.textView3);
					holder.mLeftBottomHint = (TextView) convertView.findViewById(R.id.textView4);
					holder.mPic  = (SmartImageView) convertView.findViewById(R.id.imageView2);
					holder.mLeftTopPanel = (FrameLayout)convertView.findViewById(R.id.mltp);
					holder.mLeftBottomPanel = (FrameLayout)convertView.findViewById(R.id.mlbp);
					convertView.setTag(holder);
				}
			}

			if(holder != null){
				final NewQuestion question = (NewQuestion) getItem(position);
				int answerCnt = question.getAnswerCnt();
				holder.mLeftTopCout.setText(String.valueOf(answerCnt));
				holder.mLeftBottomCout.setText(String.valueOf(question.getVisitCnt()));
				holder.mQuestionContent.setText(question.getQuestion());
				// kk is the 24-hour clock. For example, 14:05 on March 2
				// shows as "03-02 14:05".
				holder.mT.setText(DateFormat.format("MM-dd kk:mm", question.getAddTime().getTime()).toString());
				// The id as a string is the key for the pending push-message count.
				String questionId = new StringBuilder(String.valueOf(question.getId())).toString();
				int notifyCount = PushMessage.getQuestionMessageCount(getApplicationContext(),questionId);
				// The badge appears only when at least one push message is pending for this
				// question.
				if(notifyCount>0){
					holder.mNotify.setVisibility(View.VISIBLE);
				}else{
					holder.mNotify.setVisibility(View.GONE);
				}
				// Returning false reports the long press as not handled.
				holder.mPanel.setOnLongClickListener(new View.OnLongClickListener() {					
					@Override
					public boolean onLongClick(View v) {
						return false;
					}
				});
				holder.mPanel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// The whole question travels as an extra, so NewQuestion must be
						// Serializable or Parcelable.
						intent.setClass(MyRequestActivity.this,	NewTalkerGroupActivity2.class);
						intent.putExtra("参数",question);
						startActivity(intent);
					}
				});
				
				holder.mLeftTopPanel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(MyRequestActivity.this,	NewTalkerGroupActivity2.class);
						intent.putExtra("参数",question);
						startActivity(intent);
					}
				});
				
				holder.mLeftBottomPanel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				// The image shows only when an image path is present; its URL is the image host
				// followed by that path.
				if(TextUtils.isEmpty(question.getQuestionImage()) || TextUtils.isEmpty(question.getQuestionImage())){
					 holder.mPic.setVisibility(View.GONE);
				}else{
					 holder.mPic.setVisibility(View.VISIBLE); 
					 holder.mPic.setImageUrl(new StringBuilder(String.valueOf(question.getQuestionImageHost())).append(question.getQuestionImage()).toString());
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches the child views of a row so findViewById runs once per inflated row; mLeftTopNoty and
	 * mNotify point to the same tvnotify view.
	 */
	static class ViewHolder {
		TextView mLeftTopCout;
		TextView mLeftTopNoty;
		TextView mLeftTopHint;
		TextView mQuestionContent;
		TextView mLeftBottomCout;
		TextView mLeftBottomHint;
		TextView mT;
		SmartImageView mPic;
		TextView mNotify;
		LinearLayout mPanel;
		FrameLayout mLeftTopPanel;
		FrameLayout mLeftBottomPanel;
	}

	protected static final int after_getData = 10;
	/**
	 * Built without a Looper argument, it handles messages on the thread that creates the
	 * activity, the main thread, so mList and the adapter change there.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case after_getData:
				if (mApi != null) {
					if (isRefresh) {
						mList.clear();
					}
					mList.addAll(mApi.questions); // 放到显示集合里面去
					// With mPageSize 10, a reply of 10 keeps loading enabled and a reply of 7
					// stops it. When the last page holds exactly 10, one more request returns 0
					// and ends paging.
					mHasNextPage = mApi.questions.size() >= mPageSize;
					mAdapter.notifyDataSetChanged();
					// Called after the append so the cursor is taken from the new last item.
					onLoad();
				}
				break;

			default:
				break;
			}

		};

	};

}
