/*
 * A vertical panel that lists the answers to one question in a pull-to-refresh XListView, for the
 * question ID held in the static questionID. Data comes from a RestClient GET whose success
 * callback stores the parsed reply in mApi and posts _0X01 to mHandler. handleMessage then appends
 * mApi.answers to mList, notifies thisAdapter and calls onLoad to end the refresh UI. onRefresh
 * drops any pending message and clears mList and mApi before requesting again, so a reload
 * replaces the rows instead of adding to them. Only the XML (two-argument) constructor fetches at
 * once.
 */
package cn.melraro.nb.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.NewAnswer;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

public class OneQuestionPanel extends LinearLayout
implements XListView.IXListViewListener{
	
	/**
	 * Message code that handleMessage treats as "answers are ready in mApi"; getData posts it and
	 * onRefresh removes it.
	 */
	protected static final int _0X01 = 0;
	/**
	 * Static, so it is shared by every panel and read when getData builds a request; with no prior
	 * setCurrentQuestionID the request carries "-1".
	 */
	public static long questionID = -1;


	private ProgressBar mProgress;
	private thisAdapter mAdapter;
	private XListView mListView;
	private List<NewAnswer> mList = new ArrayList<NewAnswer>();

	private int mPageNo = -1;
	private int mPageSize = -1;
	private String mLastRefreshTime = "";
	private Api.answerGetOrderByWordCnt mApi;

	/**
	 * Call before a panel is inflated or refreshed, because its value is read only when a request
	 * is built.
	 */
	public static void setCurrentQuestionID(long id){
		OneQuestionPanel.questionID = id;
	}
	
	/**
	 * Builds the views without requesting anything, so the list stays empty until onRefresh runs.
	 */
	public OneQuestionPanel(Context context){
		super(context);
		initUI(context);
	}

	/**
	 * Used for XML inflation, and it requests answers at once for the current questionID.
	 */
	public OneQuestionPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context);
		getData();
	}

	/**
	 * Inflating with attachToRoot true puts the layout's children inside this panel, which lets
	 * findViewById on this find the spinner and list.
	 */
	public void initUI(Context context) {
		setOrientation(LinearLayout.VERTICAL);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.question_answers, this, true);
		mProgress = (ProgressBar)findViewById(R.id.progressBar1);
		mListView = (XListView)findViewById(R.id.listView1);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mAdapter = new thisAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
	}

	/**
	 * Shows the spinner, then requests the answers. The reply is parsed in the callback and handed
	 * to mHandler as _0X01, so the list and adapter change only in handleMessage. An empty body,
	 * a result other than 1 or a failed request sends no message, so the list is left as it is
	 * and onLoad is called directly.
	 */
	private void getData() {
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/answerGetOrderByWordCnt";
		RequestParams params = new RequestParams();
		params.put("questionId", String.valueOf(questionID));
		// This user name is a fixed value sent with every request and is not taken from any user
		// state.
		params.put("questionUserName",  "100000001");
		RestClient.get(this.getContext(), url, params, 
				new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String result) {
				Trace.sysout("result:" + result);
				if(TextUtils.isEmpty(result)){
					onLoad();
					return;
				}
				// Kept in a field because handleMessage reads it later, after the callback has
				// returned.
				mApi = Api.get_5_9(result);
				if(mApi.result == 1){
					mHandler.sendEmptyMessage(_0X01);
				}else{
					onLoad();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				onLoad();
			}
		});
	}

	/**
	 * Ends both pull states, whichever one started, then stamps the refresh time, hides the
	 * spinner and sets the footer text that says there is nothing more.
	 */
	public void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// The pattern gives month/day/two-digit year followed by a 12-hour time and an AM/PM
		// marker.
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		mListView.setLoadMoreText("没有更多了");
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void onRefresh() {
		// Removing a queued _0X01 first keeps an older reply from being appended after the list
		// has been cleared.
		mHandler.removeMessages(_0X01);
		mApi = null;
		mList.clear();
		mAdapter.notifyDataSetChanged();
		getData();
	}
	
	/**
	 * Reads the outer mList directly, so every change to mList must be followed by
	 * notifyDataSetChanged; all item IDs are 0.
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
			mInflater = LayoutInflater.from(getContext());
			ViewHolder mHolder; 
			if (convertView == null) {
				mHolder = new ViewHolder(); 
				convertView = mInflater.inflate(R.layout.question_answer_item, null);

				mHolder.mName = (TextView)convertView.findViewById(R.id.name);
				mHolder.mQuestion = (TextView)convertView.findViewById(R.id.answer);
				mHolder.mAvatar = (SmartImageView)convertView.findViewById(R.id.avatar);
				mHolder.mChat = (ImageView)convertView.findViewById(R.id.imageView1);
				convertView.setTag(mHolder);
			}else{
				// A recycled view whose tag is not a ViewHolder is not reused, and a fresh row is
				// inflated in its place.
				Object tag = convertView.getTag();
				if(tag instanceof ViewHolder)
					mHolder = (ViewHolder) tag;
				else{
					mHolder = new ViewHolder(); 
					convertView = mInflater.inflate(R.layout.question_answer_item, null);
					mHolder.mName = (TextView)convertView.findViewById(R.id.name);
					mHolder.mQuestion = (TextView)convertView.findViewById(R.id.answer);
					mHolder.mAvatar = (SmartImageView)convertView.findViewById(R.id.avatar);
					mHolder.mChat = (ImageView)convertView.findViewById(R.id.imageView1);
					convertView.setTag(mHolder);
				}
			}
			if (mHolder != null) {
				// Only the name and answer text are bound here.
				NewAnswer q = (NewAnswer)getItem(position);
				mHolder.mName.setText(q.getAnswerUser().getNickName());
				mHolder.mQuestion.setText(q.getAnswer());
			}

			return convertView;
		}
	}

	/**
	 * Caches a row's child views in the row's tag, so findViewById runs once for each inflated
	 * row.
	 */
	static class ViewHolder{
		TextView mName;
		TextView mQuestion;
		SmartImageView mAvatar;
		ImageView mChat;
	}

	/**
	 * A no-argument Handler is bound to the Looper of the thread that creates the panel, so list
	 * changes happen on that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case _0X01:
				// Appends rather than replaces; the clear in onRefresh is what keeps repeated
				// loads from repeating rows.
				mList.addAll(mApi.answers);
				mAdapter.notifyDataSetChanged();
				onLoad();
				break;

			default:
				break;
			}
		};
	};
}
