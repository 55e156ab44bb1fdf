/*
 * Shows the skills list of one user, either the user passed in the intent extra or, failing that,
 * the signed-in mUser. onCreate picks that user, wires the views through uiLogic and starts a
 * load, and onResume and pull-to-refresh reload through refresh. getData sends the user name to
 * the skill-list endpoint; a parsed response with result 1 is stored in mApi and handed to
 * mHandler. mHandler then fills mList, which the adapter reads directly. isRefresh and mApi are
 * shared fields read only when the message is handled, so they reflect the latest call and
 * response rather than the request that produced it.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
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
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class MySkillsActivity extends BaseActivity implements XListView.IXListViewListener, View.OnClickListener {
	public static final String USER = "用户";
	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.imageView3)
	View mHelp;
	@InjectView(R.id.listView1)
	XListView mListView;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	private thisAdapter mAdapter;
	private Api.skillGetList mApi;
	private ImageCallback mImageCallback;
	private String mUrl = "/qinqin/skillGetList";
	private boolean isRefresh = false;
	private String mLastRefreshTime = "";
	private List<Skill> mList = new ArrayList<Skill>();
	protected static final int after_getData = 1012;
	AlertDialog mAlertDialogItemOpe;
	private User mCurrentUser;
	/**
	 * A Handler built with no Looper binds to the thread that creates the activity, so list and
	 * adapter changes happen there rather than on the HTTP callback path. A refresh replaces the
	 * list; otherwise the new skills are appended.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			switch (what) {
			case after_getData:
				if (mApi != null) {
					if (isRefresh) {
						mList.clear();
						
					}
					mList.addAll(mApi.skills);
					mAdapter.notifyDataSetChanged();
					onLoad();
				} 
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myskills);
		mImageCallback = ImgDataTools.createImgCallBack(MySkillsActivity.this);
		mImageCallback.setLoadingImage(R.drawable.ic_upload);
		

		
		// The extra is used only when it really is a User; anything else falls back to mUser
		// below, and all later code assumes mCurrentUser is non-null.
		Serializable serializable = getIntent().getSerializableExtra(USER);
		if(serializable!=null && serializable instanceof User)
			this.mCurrentUser = (User) serializable;
		
		if(mCurrentUser == null)
			mCurrentUser = mUser;
		
		uiLogic();
		// onResume runs right after onCreate and calls refresh, so a first start sends two
		// requests; both set mApi, and the handler applies whichever has been stored when each
		// message arrives.
		getData(null, null);
		if(!Tools.activityhelper.contains(NewUserProfileActivity.class)) Tools.activityhelper.clearBetween(MainTabActivity.class, MySkillsActivity.class);
	}

	/**
	 * The page argument is not sent; a load is just a non-refresh request that appends.
	 */
	public void more(int page) {
		isRefresh = false;
		getData(null, null);
	}

	public void refresh() {
		this.isRefresh = true;
		this.getData(null, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.refresh();
	}

	public void getData(String sortTime, String pageSize) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		// Only the user name is sent; the sortTime and pageSize arguments are not added to the
		// request.
		params.put("userName", mCurrentUser.getUserName());
		RestClient.get(this.getApplicationContext(), mUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Trace.sysout(content);
				if (!TextUtils.isEmpty(content)) {
					// The body is parsed into the shared mApi field, which the handler reads
					// later; a result other than 1 shows the server's msg and leaves the list
					// unchanged.
					mApi = Api.get_3_5(content);
					if (mApi.result == 1) {
						mHandler.sendEmptyMessage(after_getData);
					} else {
						Toast.makeText(MySkillsActivity.this.getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(MySkillsActivity.this.getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onFinish() {
				// This runs after success and failure alike, so neither the progress bar nor the
				// pull-to-refresh header stays shown. onLoad also hides them after a successful
				// load.
				mProgress.setVisibility(View.GONE);
				mListView.stopRefresh();
			}
		});

	}

	@Override
	public void onRefresh() {
		this.refresh();
	}

	@Override
	public void onLoadMore() {
	}

	private void onLoad() {
		// This is reached only after data was applied, so a failed request leaves the refresh
		// time unchanged.
		mListView.stopRefresh();
		// The format uses a 12-hour clock with an AM/PM marker, so 16:05 shows as 4:05PM after the
		// month/day/year part.
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Only the left, help and right buttons are registered in uiLogic; a right-button tap
		// opens the add-skill screen.
		if (v == mLeft) {
			this.finish();
		} else if (v == mLeft) {
			this.finish();
		}
		// 帮助
		else if (v == mHelp) 
			startHelp();
		else if (v == mRight) {
				Intent tent = new Intent();
				tent.setClass(this, AddSkillActivity.class);
				startActivity(tent);
		}
	}
	
	private void startHelp() {
		Intent intent  = new Intent();
		intent.setClass(this, AboutHelpActivity.class);
		startActivity(intent);
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list header takes position 0, so row 1 maps to mList index 0.
			Skill skill = mList.get(position - 1);// 前面有header占位
			Intent tent=new Intent();
			tent.setClass(MySkillsActivity.this, NewNewSkillDetailActivity.class);
			// The detail screen receives the skill with the shown user attached as its owner.
			skill.setSkillUser(mCurrentUser);
			tent.putExtra(NewNewSkillDetailActivity.PARAM,skill);
			startActivity(tent);
		}
	};

	/**
	 * Row views come straight from mList, so every change to mList must be followed by
	 * notifyDataSetChanged, as the handler does.
	 */
	class thisAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public thisAdapter() {
			mInflater = LayoutInflater.from(MySkillsActivity.this.getApplicationContext());
		}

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
			ViewHolder holder = null;
			Object obj = getItem(position);
			// A recycled view is reused only if its tag is a ViewHolder; otherwise a fresh row is
			// inflated so the holder's views always belong to the returned view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.skill_item, null);
				init(convertView, holder);
				convertView.setTag(holder);
			} else {
				obj = convertView.getTag();
				if (obj instanceof ViewHolder) {
					holder = (ViewHolder) obj;
				} else {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.skill_item, null);
					init(convertView, holder);
					convertView.setTag(holder);
				}
			}
			// Binding runs on every call, new or recycled view, so each field and listener is
			// reset for the current position.
			handleItem(position, holder);
			return convertView;
		}

		private void handleItem(int position, ViewHolder holder) {
			if (holder != null) {
				final Skill skill = (Skill) getItem(position);

				// Interest count fills the top counter and visitor count the bottom one, both
				// shown as plain integers.
				holder.mLeftTopCout.setText(String.valueOf(skill.getInterestCnt()));
				holder.mLeftBottomCout.setText(String.valueOf(skill.getVisitorCnt()));

				String desc = skill.getSkillDesc();
				if (desc != null) {
					// Custom emotion markup in the description is turned into styled text; a null
					// description leaves whatever a recycled row showed before.
					SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(desc, getApplicationContext());
					holder.mQuestionContent.setText(ssb);
				}
				holder.mName.setText(skill.getSkillName());
				// getAddTime must not be null. "kk" is a 24-hour clock, so
				// 16:05 on 7 March shows as "03-07 16:05".
				holder.mT.setText(DateFormat.format("MM-dd kk:mm", skill.getAddTime().getTime()).toString());
				// Listeners are reattached on each bind so a recycled row opens the skill now at
				// its position, not the one it showed before.
				holder.mPanel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.setClass(MySkillsActivity.this, NewNewSkillDetailActivity.class);
						skill.setSkillUser(mCurrentUser);
						tent.putExtra(NewNewSkillDetailActivity.PARAM, skill);
						startActivity(tent);
					}
				});
				holder.mLeftTopPanel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.setClass(MySkillsActivity.this, NewNewSkillDetailActivity.class);
						skill.setSkillUser(mCurrentUser);
						tent.putExtra(NewNewSkillDetailActivity.PARAM, skill);
						startActivity(tent);
					}
				});
				holder.mLeftBottomPanel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
				// The picture is shown only when both host and path are non-empty; the URL is
				// their concatenation, then passed through RestClient.getImgUrl with size
				// arguments.
				if (TextUtils.isEmpty(skill.getSkillImageHost()) || TextUtils.isEmpty(skill.getSkillImage())) {
					holder.mPic.setVisibility(View.GONE);
				} else {
					holder.mPic.setVisibility(View.VISIBLE);
					String url = skill.getSkillImageHost() + skill.getSkillImage();
					url = RestClient.getImgUrl(url, 1, -1, -1, -1, MySkillsActivity.this);
					mImageCallback.loadImage(url, holder.mPic, null);
					holder.mPic.setVisibility(View.VISIBLE);
					
				}
			}
		}

		private void init(View convertView, ViewHolder holder) {
			holder.mPanel = (LinearLayout) convertView.findViewById(R.id.longclick);
			holder.mLeftTopCout = (TextView) convertView.findViewById(R.id.textView1);
			holder.mLeftTopNoty = (TextView) convertView.findViewById(R.id.tvnotify);
			holder.mLeftTopHint = (TextView) convertView.findViewById(R.id.textView2);
			holder.mQuestionContent = (TextView) convertView.findViewById(R.id.textView5);
			holder.mT = (TextView) convertView.findViewById(R.id.textView6);
			holder.mLeftBottomCout = (TextView) convertView.findViewById(R.id.textView3);
			holder.mLeftBottomHint = (TextView) convertView.findViewById(R.id.textView4);
			holder.mPic = (SmartImageView) convertView.findViewById(R.id.imageView2);
			holder.mNotify = (TextView) convertView.findViewById(R.id.tvnotify);
			holder.mStatus = (TextView) convertView.findViewById(R.id.textView7);
			holder.mName = (TextView) convertView.findViewById(R.id.textView71);
			holder.mLeftTopPanel = (FrameLayout) convertView.findViewById(R.id.mltp);
			holder.mLeftBottomPanel = (FrameLayout) convertView.findViewById(R.id.mlbp);
		}
	}

	private boolean already() {
		boolean result = true;
		return result;
	}

	private void uiLogic() {
		mHelp.setOnClickListener(this);
		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		// Only pull-to-refresh reloads this list; onLoadMore has no body.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mAdapter = new thisAdapter();
		mListView.setAdapter(mAdapter);
		String str = "我的技能";
		// Viewing someone else, decided by User.equals against mUser, shows their nickname in the
		// title and hides the add button.
		if(!mCurrentUser.equals(mUser)) {
			str = mCurrentUser.getNickName() + "的技能";
			mRight.setVisibility(View.GONE);
		}
		mTitle.setText(str);
	}

	/**
	 * Holds each row's subviews, looked up once in init so rebinding skips findViewById.
	 */
	static class ViewHolder {
		LinearLayout mPanel;
		TextView mLeftTopCout;
		TextView mLeftBottomHint;
		FrameLayout mLeftTopPanel;
		FrameLayout mLeftBottomPanel;
		TextView mLeftTopHint;
		TextView mLeftTopNoty;
		TextView mQuestionContent;
		TextView mT;
		TextView mLeftBottomCout;
		SmartImageView mPic;
		TextView mNotify;
		TextView mStatus;
		TextView mName;
	}
}
