/*
 * Shows nearby question-and-answer messages that were stored on the device, with each question's
 * author, text, optional image and time plus distance. onCreate sets the title bar, loads the
 * stored messages into mList through init, attaches the adapter and reads the last known location
 * into mLat and mLng. The adapter reads mList and those coordinates directly, and tapping a row
 * opens the question in a talk screen.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.TMessage;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.fragment.LocationFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.HttpMessage;
import cn.melraro.nb.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class NearByActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.thanks_list)
	ListView mListView;
	@InjectView(R.id.message_tips)
	TextView mTips;
	/**
	 * Filled once in init before the adapter is created; nothing else in the activity changes it.
	 */
	public List<NewQuestion> mList = new ArrayList<NewQuestion>();
	
	NearbyListAdapter adapter;
	
	/**
	 * Stays 0,0 when no last known location exists, and distances are then measured from that
	 * point.
	 */
	double mLat,mLng;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thanks);
		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setText("设置");
		mRight.setVisibility(View.GONE);
		mTitle.setText("附近问答");
		init();
		
		
		adapter = new NearbyListAdapter(this);
		mListView.setAdapter(adapter);
		// Scrolls to the last stored message; with an empty list the index is -1.
		mListView.setSelection(mList.size() - 1);
		
		LocationClient mLocClient = ((HuotuApplication)getApplication()).mLocationClient;
		BDLocation bdLoc = mLocClient.getLastKnownLocation();
		if (bdLoc != null)
		{
			Trace.sysout("init location: " + bdLoc.getLatitude() + "  " +  bdLoc.getLongitude());
			mLat = bdLoc.getLatitude();
			mLng = bdLoc.getLongitude();
		}
	}
	
	/**
	 * 读取本地保存的附近问答消息，没有数据时显示提示
	 */
	private void init() 
	{
		// Messages are looked up by the id of the message tool configured under the nearHelp key
		// and the current user's XMPP account.
		Api.SystemConfig.MessageTool messageTool = Config.getMessageTool(this, "nearHelp");
		List<TMessage> databaseMsgList = Msg.getMsgList(this, messageTool.id, mUser.getXmppAccount(), System.currentTimeMillis(), 13);
		int i, size = databaseMsgList.size(), k = 0;
		for (i = 0; i < size; i++) 
		{
			// Each stored body is JSON; the question's author is attached to it because the
			// adapter reads the user through getQuestionUser.
			HttpMessage message = HttpMessage.fromJson(databaseMsgList.get(i).getBody());
			message.questionModel.setQuestionUser(message.questionUserModel);
			mList.add(message.questionModel);
			k++;
		}
		
		// k counts the questions added, so the empty-state tip appears only when no stored message
		// was found.
		if(k == 0) 
		{
			mTips.setVisibility(View.VISIBLE);
			mTips.setText("暂时没有附近的问答");
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mRight)) {
			
		} else if (v.equals(mLeft)) {
			// Back returns to an existing MainTabActivity if the helper tracks one; otherwise it
			// starts one first so leaving does not close the app's last screen.
			if(Tools.activityhelper.contains(MainTabActivity.class)) finish();
			else {
				Intent intent = new Intent();
				intent.setClass(this, MainTabActivity.class);
				startActivity(intent);
				this.finish();
			}
		}
	}

	class NearbyListAdapter extends BaseAdapter{
		
		Context context;
		
		public NearbyListAdapter(Context context){
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows read mList directly, and the question's user must be non-null since its fields
			// are read below.
			final NewQuestion newQuestion = mList.get(position);
			User user = newQuestion.getQuestionUser();
			ViewHolder viewHolder;
			if(convertView == null){
				LayoutInflater mInflater = LayoutInflater.from(context);
				convertView = mInflater.inflate(R.layout.nearby_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.headImage = (RoundImageView)convertView.findViewById(R.id.nearby_head_image);
				viewHolder.nameView = (TextView)convertView.findViewById(R.id.nearby_nickname);
				viewHolder.contentView = (TextView)convertView.findViewById(R.id.nearby_content);
				viewHolder.timeView = (TextView)convertView.findViewById(R.id.nearby_item_time);
				viewHolder.schoolView = (TextView)convertView.findViewById(R.id.nearby_school);
				viewHolder.mImageView = (ImageView)convertView.findViewById(R.id.question_detail_image);
				viewHolder.headImage.setRoundBackground(R.drawable.bg_chat_head);
				viewHolder.headImage.setOffset(6);
				convertView.setTag(viewHolder);
			}else viewHolder = (ViewHolder) convertView.getTag();

			// The listener is set on each bind so a recycled row opens the question now shown in
			// it.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(NearByActivity.this, NewTalkerGroupActivity2.class);
					intent.putExtra("参数", newQuestion);
					startActivity(intent);
				}
			});
			
			
			String questionContent = newQuestion.getQuestion();
			if(questionContent != null && !questionContent.equals("")){
				viewHolder.contentView.setVisibility(View.VISIBLE);
				SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(questionContent, context);
				viewHolder.contentView.setText(ssb);
			}else viewHolder.contentView.setVisibility(View.GONE);
			
			// The image is requested at the screen's full pixel width through getImgUrl2, with
			// memory and disk caching and a loading placeholder.
			if(newQuestion.getQuestionImage() != null && !newQuestion.getQuestionImage().equals("")){
				int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				String imgurl = RestClient.getImgUrl2(newQuestion.getQuestionImage(), 2, 60, width, -1,getApplicationContext());
				DisplayImageOptions options = null;
				options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.showImageOnLoading(R.drawable.bg_loading)
						.build(); 
				mImageLoader.displayImage(imgurl, viewHolder.mImageView, options);
			}else viewHolder.mImageView.setVisibility(View.GONE);
			
			viewHolder.nameView.setText(user.getNickName());
			
			// The head picture URL is built with all size arguments at -1; an empty result leaves
			// the recycled view's previous picture.
			String headPic = RestClient.getImgUrl(user.getHeadPic(), -1, -1, -1, -1, context);
			if (headPic != null && !headPic.equals("")){
				DisplayImageOptions options = null;
				options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.showImageOnLoading(R.drawable.bg_loading)
						.build(); 
				mImageLoader.displayImage(headPic, viewHolder.headImage, options);
			}
			
			// School and specialty join as school/specialty, school alone shows without a slash,
			// and the post is used only when there is no school, so school A with specialty B
			// shows A/B.
			StringBuffer postInfo = new StringBuffer("");
			
			String school = user.getSchool();
			if(school != null && !school.equals("")){
				postInfo.append(school);
				String subject = user.getSpecialty();
				if(subject != null && !subject.equals("")){
					postInfo.append("/");
					postInfo.append(subject);
				}
			}else if(user.getPost() != null) postInfo.append(user.getPost());
			viewHolder.schoolView.setText(postInfo.toString());
			
			
			// The distance double is printed as-is with no rounding, after the relative time, for
			// example a value of 1.5 shows as the time then /1.5km.
			double distance =  LocationFragment.getDistance(mLat, mLng, user.getLat(), user.getLng());
			String timeStr = TimeUtils.timeInterval(newQuestion.getAddTime().getTime());
			viewHolder.timeView.setText(timeStr + "/" + distance + "km");
			return convertView;
		}
		
		
		class ViewHolder{
			RoundImageView headImage;
			TextView nameView;
			TextView contentView;
			TextView timeView;
			TextView schoolView;
			ImageView mImageView;
		}
		
	}
	
}
