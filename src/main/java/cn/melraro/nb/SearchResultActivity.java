/*
 * Shows a paged list of question search results for a keyword passed in the launching intent.
 * onCreate reads the keyword, wires the list and search icon, and sends the first request.
 * responseHandler parses each reply and either appends it to mCommendUsers or replaces it, then
 * showView refreshes the adapter and the list's header and footer. Pull-to-refresh and the search
 * icon go through refresh, which resets pageNo to 0 and sets mRefresh so the next reply replaces
 * the rows; load-more increments pageNo and clears mRefresh so the reply is appended. The inner
 * adapter renders each user's first question with the keyword coloured, plus its standard answer
 * if one exists, and opens a detail screen on tap.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.TalkerAnswer;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class SearchResultActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {
	/**
	 * Intent extra name under which callers pass the search keyword; it is read once in onCreate.
	 */
	public static final String PARAM = "key";
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.right_button) Button mRight;
	@InjectView(R.id.title) TextView mTitle;
	@InjectView(R.id.listView1) XListView mListView;
	@InjectView(R.id.search_edit) EditText mSearchEdit;
	@InjectView(R.id.search_icon) ImageView mSearchIcon;
	@InjectView(R.id.progressBar1) ProgressBar mProgress;
	
	private LayoutInflater mInflater;
	private thisAdapter mAdapter;
	/**
	 * Taken from each successful reply's nextPage flag and set back to true by refresh; onLoadMore
	 * only requests another page while it is true.
	 */
	private boolean mHasNextPage = true;
	/**
	 * Decides what responseHandler does with the received users: true replaces mCommendUsers,
	 * false appends to it. refresh and onLoadMore set it just before each request.
	 */
	boolean mRefresh = false;
	/**
	 * Backing list for thisAdapter; each user in it becomes one row, built from that user's first
	 * question.
	 */
	List<User> mCommendUsers = new ArrayList<User>();
	private String mLastRefreshTime = "";
	/**
	 * Zero-based page index sent with each request; after refresh it is 0, and two later load-more
	 * calls make it 2.
	 */
	int pageNo = 0;
	int pageSize = 20;
	/**
	 * Current keyword, used both as the request keyword and as the text coloured in each row's
	 * question.
	 */
	String mKey = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		mKey = getIntent().getStringExtra(PARAM);
		mRight.setVisibility(View.GONE);
		mSearchEdit.setText(mKey);
		mLeft.setOnClickListener(this);
		mTitle.setText(mKey);
		mSearchIcon.setOnClickListener(this);
		mInflater = LayoutInflater.from(this);
		mAdapter = new thisAdapter();
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
		// The first request goes out with pageNo 0 and mRefresh false, so its reply is appended to
		// the still empty list.
		requestSearchResult();
		mProgress.setVisibility(View.VISIBLE);
	}
	private void requestSearchResult(){
		String url = "/qinqin/searchQuestionGet";
		RequestParams params = new RequestParams();
		params.put("lat", mLat +"");
		params.put("lng", mLng +"");
		params.put("keyword", mKey);
		params.put("pageNo", pageNo +"");
		params.put("pageSize", pageSize + "");
		 // The reply is handled only in responseHandler, so callers must set pageNo and mRefresh
		 // before calling this.
		 RestClient.get(getApplicationContext(), url,params, responseHandler);
	}
	AsyncHttpResponseHandler responseHandler = new  AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String result) {
			Trace.sysout(result);
			// The spinner and both list indicators are stopped before parsing, so they clear even
			// when result is not 1 or users is null.
			mProgress.setVisibility(View.GONE);
			mListView.stopRefresh();
			mListView.stopLoadMore();
			Api.Commend_api api = Api.get_commend_api(result);
			// Only a result of 1 changes paging state and the rows; any other reply leaves the
			// current list shown.
			if (api.result == 1) {
				mHasNextPage = api.nextPage;
				if (api.users != null) {
					if (!mRefresh) {
						mCommendUsers.addAll(api.users);
					} else {
						// The adapter reads the field on every call, so swapping the list
						// reference here is enough for it to see the new rows.
						mCommendUsers = api.users;
					}
					showView();
				}
			}
		}

	};
	private void showView(){
		try {
			mAdapter.notifyDataSetChanged();
			onLoad(mHasNextPage);
		} catch (Exception e) {
		}
	}
	@Override
	public void onClick(View v) {
		if(v.equals(mLeft)){
			finish();
		}
		else if(v.equals(mSearchIcon)){
			mKey = mSearchEdit.getText().toString();
			mProgress.setVisibility(View.VISIBLE);
			refresh();
		}
		
	}
	private void onLoad(boolean hasNext) {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// Header text uses month/day/two-digit year followed by 12-hour time with an AM/PM marker.
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		// The footer text is only changed when there is no next page; it is not set back here when
		// hasNext is true.
		if(!hasNext){
			mListView.setLoadMoreText("没有更多了");
		}
	}
	public void refresh(){
		mRefresh = true;
		pageNo  = 0;
		mHasNextPage = true;
		requestSearchResult();
	}
	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		// When the last reply reported no next page, no request is sent and the load-more
		// indicator is stopped at once.
		if(mHasNextPage){
			mRefresh = false;
			pageNo++;
			requestSearchResult();
		}
		else{
			mListView.stopLoadMore();
			mListView.setLoadMoreText("没有更多了");
		}
	}
	/**
	 * Adapter over mCommendUsers; getView reuses row views through ViewHolder and fills them in
	 * handleItem.
	 */
	class thisAdapter extends BaseAdapter{

		public thisAdapter() {
		}

		@Override
		public int getCount() {
			return mCommendUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return mCommendUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Object item = getItem(position);

			View view = null;
			ViewHolder viewHolder = null;
			if (item instanceof User) {
				// A recycled convertView is used only when its tag is a ViewHolder; otherwise a
				// fresh row is inflated and tagged.
				if (convertView == null) {
					viewHolder = new ViewHolder();
					view = mInflater.inflate(R.layout.search_result_item, null);
					init(view, viewHolder);
					view.setTag(viewHolder);
				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						viewHolder = (ViewHolder) tag;
						view = convertView;
					} else {
						viewHolder = new ViewHolder();
						view = mInflater.inflate(R.layout.search_result_item, null);
						init(view, viewHolder);
						view.setTag(viewHolder);
					}
				}
				if(viewHolder!=null){
					final User user = (User) item;
					handleItem(viewHolder, user);
				}
			}
			return view;
		}
		/**
		 * Each branch clears or hides the views it does not fill (answer panel, answer names,
		 * click listener), because a recycled row would otherwise keep a previous user's content.
		 */
		private void handleItem(ViewHolder viewHolder,final User user){
			if(user==null){
				return;
			}
			viewHolder.mQuestionUserName.setText(user.getNickName());
			viewHolder.mQusetionUserSchool.setText(user.getSchool());
			List<NewQuestion> ques = user.getQuestions();
			if(ques!=null && ques.size()>0){
				final NewQuestion nq = ques.get(0);
				String questionText = nq.getQuestion();
				if(questionText!=null){
					SpannableStringBuilder ssb = new SpannableStringBuilder(questionText);
					// Only the first occurrence is coloured: with key "math" in "math and math",
					// characters 0 to 4 get the colour.
					int index = questionText.indexOf(mKey);
					if(index!=-1){
						ssb.setSpan(new ForegroundColorSpan(0xff069eec), index, index + mKey.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					viewHolder.mQuestionContent.setText(ssb);
				}
				final TalkerAnswer answer = nq.standardAnswer;
				if(answer!=null){
					viewHolder.mAnswerContent.setVisibility(View.VISIBLE);
					viewHolder.mAnswerPanel.setVisibility(View.VISIBLE);
					int len = 2;//“答：”
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					ssb.append(EmotionProvider.convetCustomFormatToHtml(answer.answer,SearchResultActivity.this));
					// The prefix is inserted after the converted answer is appended, so the two
					// spans over 0 to len cover exactly the two prefix characters.
					ssb.insert(0, "答：");
					ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.assist_text_color)), 0, len,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					ssb.setSpan(new AbsoluteSizeSpan(17,true), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					viewHolder.mAnswerContent.setText(ssb);
					viewHolder.mGoodView.setText(answer.goodCnt+"有用");
					User answerUser = answer.answerUser;
					if(answerUser!=null){
						viewHolder.mAnswerUserName.setText(answerUser.getNickName());
						viewHolder.mAnswerUserSchool.setText(answerUser.getSchool());
					}
					else{
						viewHolder.mAnswerUserName.setText("");
						viewHolder.mAnswerUserSchool.setText("");
					}
				}
				else{
					viewHolder.mAnswerContent.setVisibility(View.GONE);
					viewHolder.mAnswerPanel.setVisibility(View.GONE);
				}
				// The listener captures this row's question and user; the question gets its asking
				// user attached and is passed to the detail activity.
				viewHolder.mLayoutPanel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.putExtra("参数", nq);
						nq.setQuestionUser(user);
						tent.setClass(SearchResultActivity.this, NewTalkerGroupActivity2.class);
						startActivity(tent);
					}
				});
			}
			else{
				viewHolder.mQuestionContent.setText("");
				viewHolder.mAnswerContent.setVisibility(View.GONE);
				viewHolder.mAnswerPanel.setVisibility(View.GONE);
				viewHolder.mLayoutPanel.setOnClickListener(null);
			}
		}

		/**
		 * Looks up every child view once when a row is inflated, so recycled rows skip
		 * findViewById.
		 */
		private void init(View v, ViewHolder holder) {
			holder.mQuestionContent = (TextView) v
					.findViewById(R.id.search_result_question_content);
			holder.mQuestionUserName = (TextView) v.findViewById(R.id.search_result_question_nickname);
			holder.mQusetionUserSchool = (TextView) v.findViewById(R.id.search_result_question_school);
			holder.mAnswerContent = (TextView) v.findViewById(R.id.search_result_answer_content);
			holder.mAnswerUserName = (TextView) v.findViewById(R.id.search_result_anwser_nickname);
			holder.mAnswerUserSchool = (TextView) v.findViewById(R.id.search_result_anwser_school);
			holder.mGoodView = (TextView)v.findViewById(R.id.search_result_anwser_good);
			holder.mLayoutPanel = (LinearLayout)v.findViewById(R.id.layout_feed_content);
			holder.mAnswerPanel = (LinearLayout) v.findViewById(R.id.search_result_answer_panel);
		}

	}

	/**
	 * Per-row cache of child views, stored as the row view's tag and filled by init.
	 */
	static class ViewHolder {
		public TextView mQuestionContent;
		public TextView mQuestionUserName;
		TextView mQusetionUserSchool;
		TextView mAnswerContent;
		TextView mAnswerUserName;
		TextView mAnswerUserSchool;
		TextView mGoodView;
		LinearLayout mLayoutPanel;
		LinearLayout mAnswerPanel;
	}
}
