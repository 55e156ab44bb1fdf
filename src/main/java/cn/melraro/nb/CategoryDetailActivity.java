/*
 * Shows a paged list of users for one question tag, which arrives as a serialized intent extra.
 * onCreate reads the tag, registers itself as the ListPanel's callback and fetches the first page.
 * onRefresh and onLoadMore set mRefresh and the paging cursor before calling requestData. Its
 * handler then replaces or extends mCommendUsers and passes them to the panel. lastAddTime is the
 * cursor: 0 asks for the first page, and each successful response stores the server's nextPageTime
 * for the next request.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.QuestionTag;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.ListPanel;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class CategoryDetailActivity extends BaseActivity implements View.OnClickListener, ListPanel.IListPanel {
	
	@InjectView(R.id.progressBar1) ProgressBar mProgress;
	@InjectView(R.id.title) TextView mTitle;
	@InjectView(R.id.left_button) Button mLeft;
	@InjectView(R.id.right_button) ImageButton mRight;
	@InjectView(R.id.home_listpanel) ListPanel mListPanel;
	XListView mListView ;
	List<User> mCommendUsers = new ArrayList<User>();
	/**
	 * Paging cursor sent as nextPageTime; 0 means start from the first page.
	 */
	long lastAddTime = 0;
	private boolean mHasNextPage = true;
	/**
	 * True after a pull-to-refresh, so the next response replaces the list; false after load-more,
	 * so it appends.
	 */
	boolean mRefresh = false;
	
	public static final String PARAM = "tag-id";
	QuestionTag mTag = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_detail);
        // The tag extra is required: tagName is read two lines below, so a null tag throws there.
        mTag = (QuestionTag) getIntent().getSerializableExtra(PARAM);
        mProgress.setVisibility(View.VISIBLE);
        mRight.setOnClickListener(this);
        mLeft.setOnClickListener(this);
        mTitle.setText(mTag.tagName);
        mListPanel.setmIListPanel(this);
        // Kept so the response handler can stop the panel's refresh and load-more indicators.
        mListView = mListPanel.getmListView();
        requestData();
    }
    
    private void requestData() {
    	String url =  "/qinqin/questionGetByTag" ;
    	RequestParams params = new RequestParams();
    	params.put("tagId",  ""+mTag.id);
    	params.put("schoolId", ""+Config.getCurrentSchool(this).getId());
    	params.put("lat", mLat+"");
    	params.put("lng", mLng+ "");
    	// E.g. the first call sends "0"; after a response carrying nextPageTime T, the following
    	// more() sends T.
    	params.put("nextPageTime", ""+lastAddTime);

    	RestClient.get(this, url, params, responseHandler);
    }
    
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String result) {
			Trace.sysout(result);
			mProgress.setVisibility(View.GONE);
			Api.Commend_api api = Api.get_commend_api(result);
			if (api!=null) {
				if (api.result == 1) {
					mHasNextPage = api.nextPage;
					if (api.users != null) {
						// Example: two load-more pages of 10 give 20 users, while a refresh sets
						// the list to just the 10 from the new response.
						if (!mRefresh) {
							mCommendUsers.addAll(api.users);
						}
						else {
							mCommendUsers = api.users;
						}
						
						lastAddTime = api.nextPageTime;
						
						showView();
					}
				} else {
					// A result other than 1 only stops the indicators; the list and cursor stay as
					// they were.
					mListView.stopRefresh();
					mListView.stopLoadMore();
				}
			} else {

				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			mProgress.setVisibility(View.GONE);
			mListView.stopRefresh();
			mListView.stopLoadMore();
		}
	};
	
	private void showView() {
		try {
			// Passes the refresh flag and the server's next-page flag on to the panel; any
			// exception from here is swallowed.
			mListPanel.setData(mCommendUsers, mRefresh ,mHasNextPage, 0, 1);
		
			User user = mCommendUsers.get(mCommendUsers.size()-1);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(mLeft))
			this.finish();
		else if (v.equals(mRight)) {
			Intent intent = new Intent();
			intent.setClass(this, AddRequestActivity.class);
			intent.putExtra(AddRequestActivity.PARAM_TAG, mTag);
			startActivity(intent);
		}
	}
	
	@Override
	public void onLoadMore() {
		more();
		
	}
	@Override
	public void onRefresh() {
		refresh();
	}

	/**
	 * Resets the cursor to 0 and assumes more pages so the reload starts from the top.
	 */
	public void refresh() {
		mRefresh = true;
		mHasNextPage = true;
		lastAddTime = 0;
		requestData();
	}
	
	public void more() {
		// Keeps lastAddTime so the request continues from the last page received.
		mRefresh = false;
		
		requestData();
	}
}
