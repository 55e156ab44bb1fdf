/*
 * Fetches the current school's question tags from the server and lists them, sending a tapped tag
 * either to its detail screen or to the request-adding screen. onCreate wires the adapter and
 * starts the asynchronous request, and reads the public flag from the intent. The response handler
 * stores the tag list in mTags, which the inner adapter reads for its count and its rows. mPublic
 * is shared by the click handlers and the adapter: when set, rows lose their arrow and both taps
 * and the right button lead to AddRequestActivity; otherwise the tips view is hidden and the right
 * button opens search.
 */
package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.QuestionTag;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.List;

import roboguice.inject.InjectView;

public class CategoryActivity extends BaseActivity  implements View.OnClickListener  {
	
	/**
	 * RoboGuice fills these views from the layout, so they can only be used after setContentView
	 * in onCreate.
	 */
	@InjectView(R.id.progressBar1) ProgressBar mProgress;
	@InjectView(R.id.title) TextView mTitle;
	@InjectView(R.id.category_list) ListView mListView;
	@InjectView(R.id.right_button) Button mRight;
	@InjectView(R.id.left_button) Button mLeft;
	@InjectView(R.id.category_tips) View mCategoryTips;
	
	/**
	 * Stays null until a successful response; getCount treats null as an empty list.
	 */
	List<QuestionTag> mTags ;
	CategoryAdapter adapter;
	/**
	 * Intent extra key; a true value switches the screen into tag-picking mode for a new request.
	 */
	public static final String PARAM_PUBLIC = "ispublic";
	boolean mPublic = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        adapter = new CategoryAdapter(CategoryActivity.this);
        mListView.setAdapter(adapter);
        // The request is asynchronous, so the progress bar shown next stays up until onSuccess or
        // onFailure hides it.
        requestData();
        mProgress.setVisibility(View.VISIBLE);
        mRight.setText("搜索");
        mRight.setOnClickListener(this);
        mLeft.setOnClickListener(this);
        mTitle.setText("专区");
        // Defaults to false when the extra is absent. Rows are only drawn after the response fills
        // mTags, so getView sees this value.
        mPublic = getIntent().getBooleanExtra(PARAM_PUBLIC, false);
        if (!mPublic) {
        	 mCategoryTips.setVisibility(View.GONE);
        }
        else {
        	 mRight.setText("跳过");
        }
        
        mListView.setOnItemClickListener(onItemClickListener);
    }
    
    private void requestData() {
    	String url =  "/qinqin/questionTagGetList" ;
    	RequestParams params = new RequestParams();
    	params.put("schoolId", ""+Config.getCurrentSchool(this).getId());
    	RestClient.get(getApplicationContext(), url, params, responseHandler);
    }
    
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onFailure(Throwable error) {
			mProgress.setVisibility(View.GONE);
			Toast.makeText(CategoryActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess(String result) {
			Trace.sysout(result);
			mProgress.setVisibility(View.GONE);
			
			Api.questionTagList api = Api.get_5_29(result);
			// Only a result of 1 replaces the list; any other value just hides the progress bar.
			if (api.result == 1) {
				mTags = api.questionTags;
				// Makes the ListView ask getCount and getView again for the new mTags.
				adapter.notifyDataSetChanged();
			}
			
		}
	};
	
    
	
	@Override
	public void onClick(View v) {
		if (v.equals(mLeft))
			this.finish();
		else if (v.equals(mRight)) {
			Intent intent = new Intent();
			// In public mode the right button skips choosing a tag and opens AddRequestActivity
			// with no tag extra.
			if (mPublic) {
				intent.setClass(this, AddRequestActivity.class);
			}
			else {
				intent.setClass(this, SearchActivity.class);
			}
			startActivity(intent);
		}
	}
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			if (!mPublic) {
				intent.setClass(CategoryActivity.this, CategoryDetailActivity.class);
				// The row position indexes mTags directly, e.g. tapping the third row sends
				// mTags.get(2); the receiver reads it with getSerializableExtra.
				QuestionTag tag = mTags.get(position);
				intent.putExtra(CategoryDetailActivity.PARAM, tag);
			}
			else {
				intent.setClass(CategoryActivity.this, AddRequestActivity.class);
				QuestionTag tag = mTags.get(position);
				intent.putExtra(AddRequestActivity.PARAM_TAG, tag);
			}
			startActivity(intent);
		}
	};
	
	class CategoryAdapter extends BaseAdapter {
		Context context;
		public CategoryAdapter(Context context) {
			this.context = context;
		}
		@Override
		public int getCount() {
			// Returning 0 for null lets the list show empty before any data arrives.
			return mTags==null? 0: mTags.size();
		}
		@Override
		public Object getItem(int pos) {
			return mTags.get(pos);
		}
		@Override
		public long getItemId(int pos) {
			// The row id is simply its position.
			return pos;
		}
		@Override
		public View getView(int pos, View convertView, ViewGroup v) {
			View view = LayoutInflater.from(context).inflate(R.layout.category_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.headImage = (SmartImageView) view.findViewById(R.id.category_head_image);
			holder.nameView = (TextView) view.findViewById(R.id.category_name);
			holder.tipsView = (TextView) view.findViewById(R.id.category_tips);
			holder.desView = (TextView) view.findViewById(R.id.category_des);
			holder.arrowView = (ImageView) view.findViewById(R.id.arrow);
			if (mPublic)
				holder.arrowView.setVisibility(View.GONE);
			QuestionTag tag = mTags.get(pos);
			holder.nameView.setText(tag.tagName);
			// A null or empty icon URL falls back to the bundled drawable instead of loading a
			// remote image.
			if (TextUtils.isEmpty(tag.icon))
				holder.headImage.setImageResource(R.drawable.ic_message_thx);
			else
				holder.headImage.setImageUrl(tag.icon);
			holder.desView.setText(tag.description);
			return view;
		}
		
		class ViewHolder {
			SmartImageView headImage ;
			TextView nameView;
			TextView tipsView;
			TextView desView;
			ImageView arrowView;
		}
	}
}
