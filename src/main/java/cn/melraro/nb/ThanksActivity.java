/*
 * Lists reply notifications stored locally under the "replyThanks" message tool: answers, replies,
 * accepted answers, skill comments and comment replies. init loads the first page before the
 * adapter exists. mList runs from newest to oldest, and the adapter reads it in reverse, so the
 * screen shows the oldest message at the top and the newest at the bottom. When a scroll stops
 * with the first row flush at the top, the mBefore cursor fetches an older page; it is appended to
 * mList and appears above the rows already shown. Tapping a row opens the question or the skill
 * comments that the message points to.
 */
package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.TalkerAnswer;
import cn.melraro.nb.data.TalkerAnswerReply;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.commentReply;
import cn.melraro.nb.data.skillComment;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.TMessage;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.HttpMessage;
import cn.melraro.nb.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class ThanksActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.thanks_list)
	ListView mListView;
	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.message_tips)
	TextView mTips;
	@InjectView(R.id.left_button)
	Button mLeft;
	/**
	 * Index 0 holds the newest message, and later indexes hold older ones; paging only appends to
	 * the end.
	 */
	public List<HttpMessage> mList = new ArrayList<HttpMessage>();

	ThanksListAdapter adapter;
	/**
	 * -1 while nothing is loaded. init sets it to the oldest message of the first page, and after
	 * each paging load it holds the id of the last message fetched, which is the cursor for the
	 * next older page.
	 */
	long mBefore = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thanks);
		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setText("设置");
		mRight.setVisibility(View.GONE);
		mTitle.setText("回复通知");
		// Runs before the adapter is created, so the adapter's first getCount already sees the
		// loaded page.
		init();
		adapter = new ThanksListAdapter(this);
		mListView.setAdapter(adapter);
		// Under the reversed mapping the last position is the newest message, so the list opens
		// scrolled to the bottom.
		mListView.setSelection(mList.size() - 1);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			boolean can = false;
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
					can = true;
				}
				else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					can = false;
					int position = mListView.getFirstVisiblePosition();
					View v = mListView.getChildAt(position);
					// 列表滚到顶部时再读取一页较早的消息
					if(v != null && v.getTop() == 0){
						Trace.sysout("到顶了到顶了");
						// This pixel offset is applied below to place the restored row slightly
						// above the top edge.
						int padding = getResources().getDimensionPixelOffset(R.dimen.padding_7);
						Api.SystemConfig.MessageTool msgTool = Config.getMessageTool(ThanksActivity.this, "replyThanks");
						// Asks for up to 10 messages from the same message tool that init uses,
						// starting from the cursor mBefore.
						List<TMessage> msgs = Msg.getMsgListByFrom(ThanksActivity.this, msgTool.id, mBefore, 10);
						int size = msgs.size();
						if(msgs.size() > 0){
							for(int s=0;s<size;s++){
								TMessage msg = msgs.get(s);
								mList.add(HttpMessage.fromJson(msg.getBody()));
								// Each pass overwrites the cursor, so after the loop it holds the
								// id of the last message in the batch.
								mBefore = msg.getId();
							}
							adapter.notifyDataSetChanged();
							// Fetched rows are appended to the end of mList, so getView places
							// them at positions 0 to size-1. For example, with 10 rows shown and 4
							// fetched, position 3 is the row just above the old top row, and it is
							// placed padding pixels above the list top.
							mListView.setSelectionFromTop(size - 1,-1 * padding);
						}
					}
					
				}
				else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
					can = true;
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	/**
	 * Loads the first page. When nothing is stored, it shows the empty tips text and leaves
	 * mBefore at -1.
	 */
	private void init(){
		Api.SystemConfig.MessageTool msgTool = Config.getMessageTool(this, "replyThanks");
		// The first page takes the latest 10 messages, oldest first.
		List<TMessage> msgs = Msg.getMsgList(this, msgTool.id, mUser.getXmppAccount(), System.currentTimeMillis(), 10);
		int size = msgs.size();
		if(size == 0){
			mTips.setVisibility(View.VISIBLE);
			mTips.setText("暂时没有收到回复通知");
		}
		else{
			// Walks msgs backwards so that mList starts with the newest message. For example, msgs
			// [m1..m10] (oldest first) becomes mList [m10..m1], and getView reverses it again to
			// show m1 at the top.
			for(int s=size-1;s>=0;s--){
				mList.add(HttpMessage.fromJson(msgs.get(s).getBody()));
			}
			// msgs[0] is the oldest message of the first page, and it becomes the starting cursor
			// for paging.
			mBefore = msgs.get(0).getId();
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if(v.equals(mRight)){
		}
		else if(v.equals(mLeft)){
			this.finish();
		}
	}

	class ThanksListAdapter extends BaseAdapter {
		Context context;
		public ThanksListAdapter(Context context) {
			this.context = context;
		}
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Picks content, title and author for each push type. For an unknown type, content and
		 * title stay empty, so those views are cleared below.
		 */
		private void handleItem(ViewHolder viewhoder,final HttpMessage message){
			String content = "";
			String title = "";
			User user = null;
			// Each type reads different model fields. The title prefixes the question or skill
			// text, and the content stays empty when its model is missing.
			if(message.type.equals("PUSH_ANSWER")){
				TalkerAnswer answer = message.answerModel;
				NewQuestion question = message.questionModel;
				if(answer != null) content = answer.answer;
				user = message.answerUserModel;
				title = "问： "+question.question;
			}
			else if(message.type.equals("PUSH_REPLY")){
				NewQuestion question = message.questionModel;
				TalkerAnswerReply reply = message.replyModel;
				user = message.replyUserModel;
				if(reply != null)content = reply.reply;
				title = "问： "+question.question;
			}
			else if(message.type.equals("PUSH_ANSWER_ACCEPT")){
				NewQuestion question = message.questionModel;
				user = message.questionUserModel;
				// The content names the question's author as the one who accepted, and that same
				// user is shown as the row's author.
				if(user != null)content = user.getNickName()+"采纳了你的回答";
				title = "问： "+question.question;
			}
			else if(message.type.equals("PUSH_SKILL_COMMENT")){
				Skill sikll = message.skillModel;
				skillComment comment = message.skillCommentModel;
				user = message.commentUserModel;
				if(comment != null)content = comment.comment;
				title = "技能： "+sikll.getSkillName();
			}
			else if(message.type.equals("PUSH_SKILL_COMMENT_REPLY")){
				Skill sikll = message.skillModel;
				commentReply reply = message.commentReplyModel;
				user = message.replyUserModel;
				if(reply != null)content = reply.reply;
				title = "技能： "+sikll.getSkillName();
			}
			
			// An empty content clears the view, so a recycled row shows no previous row's text. The
			// same applies to the title.
			if(content != null && !content.equals("")){
				SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(content, context);
				viewhoder.contentView.setText(ssb);
			}
			else{
				viewhoder.contentView.setText("");
			}
			
			if(title != null && !title.equals("")){
				SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(title, context);
				viewhoder.titleView.setText(ssb);
			}
			else{
				viewhoder.titleView.setText("");
			}
			
			// The listener is set again on every bind, so a recycled row opens the message it
			// currently shows.
			viewhoder.itemPanel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					// The three question types open the reply detail screen. beUser is the answer
					// author for PUSH_ANSWER, the question author for PUSH_ANSWER_ACCEPT, and the
					// reply author for PUSH_REPLY.
					if(message.type.equals("PUSH_ANSWER") || message.type.equals("PUSH_REPLY") || message.type.equals("PUSH_ANSWER_ACCEPT")){
						NewQuestion question = message.questionModel;
						intent.setClass(ThanksActivity.this, QuestionReplyDetailActivity.class);
						String answerId = null;
						String replyId = null;
						User questionUser = message.questionUserModel;
						User beUser = null;
						if(message.type.equals("PUSH_ANSWER"))beUser = message.answerUserModel;
						else if(message.type.equals("PUSH_ANSWER_ACCEPT"))beUser = message.questionUserModel;
						else beUser = message.replyUserModel;
						// When the payload has no question author, the current user is attached as
						// the question's owner.
						if(questionUser == null)question.setQuestionUser(mUser);
						else question.setQuestionUser(questionUser);
						// Reading the ids from content and starting the screen share one try
						// block. Any exception is printed, and the tap then opens nothing.
						try{
							answerId = message.content.get("answerId");
							replyId = message.content.get("replyId");
							intent.putExtra("reply", replyId);
							intent.putExtra("answer", answerId);
							intent.putExtra("question", question);
							intent.putExtra("beuser", beUser);
							startActivity(intent);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					else if(message.type.equals("PUSH_SKILL_COMMENT") || message.type.equals("PUSH_SKILL_COMMENT_REPLY")){
						Skill skill = message.skillModel;
						intent.setClass(ThanksActivity.this, CommentsActivity.class);
						User skillUser = message.skillUserModel;
						// When the payload has no skill owner, the current user is attached as the
						// skill's owner.
						if(skillUser == null)skill.setSkillUser(mUser);
						else skill.setSkillUser(skillUser);
						try{
							String commentId = message.content.get("skillCommentId");
							intent.putExtra("comment", commentId);
							intent.putExtra("skill", skill);
							startActivity(intent);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
			});
			
			if(user != null){
				viewhoder.nameView.setText(user.getNickName());
				String url = RestClient.getImgUrl(user.getHeadPic(), -1, -1, -1, -1, context);
				if(url != null && !url.equals("")){
					// Clearing the bitmap first removes the previous row's avatar. The loader then
					// shows bg_loading until the image arrives and caches the image in memory and
					// on disk.
					viewhoder.headImage.setImageBitmap(null);
					DisplayImageOptions options = new DisplayImageOptions.Builder()
													.cacheInMemory(true)
													.cacheOnDisk(true)
													.showImageOnLoading(R.drawable.bg_loading)
													.build();
					mImageLoader.displayImage(url, viewhoder.headImage, options);
				}
			}
		}
		/**
		 * Maps a list position to mList index size-1-position. For example, with 12 items,
		 * position 0 reads mList[11], the oldest message loaded.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			int size = mList.size();
			// 列表倒序显示
			HttpMessage message = mList.get(size - 1 - position);
			ViewHolder viewhoder;
			// The child views are looked up only when a row is inflated, then kept in the holder
			// stored as the row's tag and reused on recycled rows.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.thanks_list_item, null);
				viewhoder = new ViewHolder();
				viewhoder.headImage = (RoundImageView) convertView.findViewById(R.id.thanks_head_image);
				viewhoder.nameView = (TextView) convertView.findViewById(R.id.thanks_nickname);
				viewhoder.contentView = (TextView)convertView.findViewById(R.id.thanks_content);
				viewhoder.timeView = (TextView)convertView.findViewById(R.id.thanks_item_time);
				viewhoder.titleView = (TextView)convertView.findViewById(R.id.thanks_item_title);
				viewhoder.headImage.setRoundBackground(R.drawable.bg_male_photo);
				viewhoder.headImage.setOffset(6);
				viewhoder.itemPanel  = (LinearLayout)convertView.findViewById(R.id.thanks_item_panel);
				convertView.setTag(viewhoder);
			} else {
				viewhoder = (ViewHolder) convertView.getTag();
			}
			
			handleItem(viewhoder,message);
			// The time is set for every row from the message's addTime, after handleItem has
			// filled the other views.
			String date = TimeUtils.timeIntervalInChat(message.addTime.getTime());
			viewhoder.timeView.setText(date);
			return convertView;
		}

		class ViewHolder {
			RoundImageView headImage;
			TextView nameView;
			TextView contentView;
			TextView timeView;
			TextView titleView;
			LinearLayout itemPanel;
		}
	}
}
