/*
 * Shows the stored question-and-answer messages for the "helpReply" message tool as a list, and
 * opens a detail screen for the tapped entry. onCreate first calls init, which reads the messages
 * and fills two parallel lists, and only then builds the adapter. Each message body is parsed from
 * JSON into a question and its answer, stored at the same index in mList and mAnswerList. The
 * adapter draws one row per question from those lists. The application's last known location is
 * copied into mLat and mLng when one is available.
 */
package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.TalkerAnswer;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.TMessage;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.HttpMessage;
import cn.melraro.nb.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class QuestionReplyActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Holds the questions; index i pairs with index i of mAnswerList, since init appends to both
	 * in the same loop step.
	 */
	public List<NewQuestion> mList = new ArrayList<NewQuestion>();
	public List<TalkerAnswer> mAnswerList = new ArrayList<TalkerAnswer>();
	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.right_button) 
	Button mRight;
	@InjectView(R.id.thanks_list)
	ListView mListView;
	@InjectView(R.id.message_tips)
	TextView mTips;
	QuestionReplyListAdapter adapter;
	/**
	 * Latitude and longitude of the last known location; they stay at 0.0 when the location client
	 * returns none.
	 */
	double mLat;
	double mLng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thanks);
		mLeft.setOnClickListener(this);
		mRight.setVisibility(View.GONE);
		mTitle.setText("问题回复");
		// init must run before the adapter is created and attached, because getCount reads mList
		// directly.
		init();
		adapter = new QuestionReplyListAdapter(this);
		mListView.setAdapter(adapter);
		// Scrolls to the last row, which holds the first element of msgList, because init walks
		// that list backwards.
		mListView.setSelection(mList.size()-1);
		LocationClient mLocClient = ((HuotuApplication)getApplication()).mLocationClient;
		BDLocation location = mLocClient.getLastKnownLocation();
		if(location!=null){
			Trace.sysout("init location: "+location.getLatitude()+"  "+location.getLongitude());
			 mLat = location.getLatitude();
			 mLng = location.getLongitude();
		}
	}
	
	private void init(){
		Api.SystemConfig.MessageTool msgTool =  Config.getMessageTool(this,"helpReply");
		// Fetches the messages for this tool and the current user's XMPP account, passing the
		// current time and a count of 13.
		List<TMessage> msgList = Msg.getMsgList(this, msgTool.id, mUser.getXmppAccount(), System.currentTimeMillis(), 13);
		int count = msgList.size();
		// With no messages the tip view is shown and both lists stay empty, so the adapter draws
		// no rows.
		if(count == 0){
			mTips.setVisibility(View.VISIBLE);
			mTips.setText("暂时没有附近的问答");
		}else{
		    // Walks msgList from its last element to its first, so with messages m0, m1, m2 the
		    // lists receive m2, m1, m0 in that order.
		    for (int i=count-1;i>=0;i--){
		    	HttpMessage message = HttpMessage.fromJson(msgList.get(i).getBody());
		    	mList.add(message.questionModel);
		    	mAnswerList.add(message.answerModel);
		    }
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mRight))
		{
			
		}
		else if(v.equals(mLeft))
		{
			this.finish();
		}
	}

	class QuestionReplyListAdapter extends BaseAdapter
	{
		Context context;

		public QuestionReplyListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// The row count comes only from mList, and getView reads mAnswerList at the same
			// position, so both lists must keep the same length.
			return mList != null?  mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final NewQuestion question = mList.get(position);
			final TalkerAnswer answer = mAnswerList.get(position);
			// The answering user may be null; then the name and head image keep whatever the
			// inflated layout shows.
			final User user = answer.getAnswerUser();
			// A new row is inflated on every call and the passed view is not reused, so the
			// ViewHolder only gathers the child views for this one call.
			view = LayoutInflater.from(context).inflate(
					R.layout.chat_list_item, null);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.headImage = (RoundImageView) view.findViewById(R.id.chat_head_image);
			viewHolder.nameView = (TextView)view.findViewById(R.id.chat_nickname);
			viewHolder.tipsView = (TextView)view.findViewById(R.id.chat_tips);
			viewHolder.chatView = (TextView) view.findViewById(R.id.chat_content);
			viewHolder.timeView = (TextView)view.findViewById(R.id.chat_time);
			viewHolder.headImage.setRoundBackground(R.drawable.bg_chat_head);
			viewHolder.headImage.setOffset(4);
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(QuestionReplyActivity.this, QuestionReplyDetailActivity.class);
					// The answer is attached to the question before it goes into the intent, so
					// the detail screen receives both through the single "question" extra.
					question.setAnswer(answer);
					intent.putExtra("question", question);
					startActivity(intent);
				}
			});
			// The time label is derived from the answer's add time in milliseconds.
			String timeStr= TimeUtils.timeInterval(answer.addTime.getTime());
			viewHolder.timeView.setText(timeStr);
			
			// EmotionProvider turns the answer's custom text format into a spannable before it is
			// displayed.
			SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(answer.answer, QuestionReplyActivity.this);
			viewHolder.chatView.setText(ssb);
			if(user!=null){
			viewHolder.nameView.setText(user.getNickName());
			String headPic = RestClient.getImgUrl(user.getHeadPic(), -1, -1,-1,-1,QuestionReplyActivity.this);
			// The image is loaded only for a non-null, non-empty URL; it is cached in memory and
			// on disk, and bg_loading is shown while it loads.
			if (headPic != null
					&& !headPic.equals("")) {
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true).cacheOnDisk(true)
						.showImageOnLoading(R.drawable.bg_loading).build();
				mImageLoader.displayImage(headPic,
						viewHolder.headImage, options);
			}
			}
			return view;
		}
		
		class ViewHolder {
			RoundImageView headImage;
			TextView nameView;
			TextView tipsView;
			TextView timeView;
			TextView chatView;
		}
		
	}
}
