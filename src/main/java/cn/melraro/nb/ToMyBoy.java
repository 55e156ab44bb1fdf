/*
 * Shows the user's skills as a horizontal row of coloured square tiles, with an example fragment
 * above them and an add tile at the end of the row. On start the activity measures the scroll
 * view, builds the add tile and then loads the skills from the server. Each skill is stored in
 * mMap under its id, and that same id is the tile's tag, so taps, long presses and edits can find
 * the Skill behind a tile. Adding and editing happen in AddSkill, and its results come back
 * through onActivityResult into addSkillUI. Deleting removes the tile and sends the skill id to
 * the delete endpoint.
 */
package cn.melraro.nb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.FontUtil;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.fragment.HomeFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.FontFitTextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * 包涵“示例”和“添加”功能
 */
public class ToMyBoy extends BaseActivity implements View.OnClickListener, View.OnLongClickListener{

	/** intent bundle key */
	public static final String SKILL = "skill";
	
	@InjectView(R.id.left_button_split) View mLeftSplit;
	@InjectView(R.id.left_button) View mLeft;
	@InjectView(R.id.right_button) View mRight;

	@InjectView(R.id.imageView3)		View mHelp;
	
	@InjectView(R.id.progressBar1) ProgressBar mProgress;

	@InjectView(R.id.horizontalScrollView1) HorizontalScrollView mHScroll;
	@InjectView(R.id.gallery)FrameLayout mQuesPanel;
	@InjectView(R.id.linearlayout1)LinearLayout mSkillPanel;
	
	/** call api to get data */
	private Api.skillDel mApi;
	private Api.skillGetList mApi_skills;

	private int mWhiteColor;

	/**
	 * Holds skills by id, filled from the list request and from AddSkill results; the keys match
	 * the Integer tags set on the tiles.
	 */
	private Map<Integer, Skill> mMap = new HashMap<Integer, Skill>();

	private int mSpace;
	private ImageView mAdd;
	
	/**
	 * Width of the scroll view and side length of each square tile in pixels; both stay 0 until
	 * the delayed runnable in onCreate has run.
	 */
	private int mScrollW = 0;
	private int mItemW = 0;
	private String mUrl = "/qinqin/skillDel";
	
	/**
	 * Request codes for startActivityForResult, handled in onActivityResult.
	 */
	public static final int First_ADD_SKILL = 100;
	public static final int UPDATE_SKILL = 10;
	public static final int ADD_SKILL = 10000;
	
	/**
	 * The add tile counts as one child of the panel, so addRealSkill compares against max_skill +
	 * 1.
	 */
	private static final int max_skill = 20;

	private View.OnClickListener mHandleItem = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// indexOfChild returns -1 for a view that is not in the panel, so index + 1 != 0 means
			// the view is a child of the panel.
			int index = mSkillPanel.indexOfChild(v);
			if(index+1 != 0){
				// Editing opens only when MainTabActivity is not in the helper's list; the Skill
				// is found in mMap by the tile's Integer tag.
				if(!Tools.activityhelper.contains(MainTabActivity.class)) {
					Intent intent = new Intent();
					intent.setClass(ToMyBoy.this, AddSkill.class);
					intent.putExtra(SKILL, mMap.get(v.getTag()));
					startActivityForResult(intent, UPDATE_SKILL);
				}
			}
		}
	};
	
	FontUtil fontUtil = new FontUtil();

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_tomyboy);
    	mWhiteColor = getResources().getColor(R.color.white);
    	uiLogic();

    	// executePendingTransactions applies the fragment add right away instead of waiting for
    	// the main thread to get to it.
    	FragmentManager fmg = getSupportFragmentManager();
		FragmentTransaction ft = fmg.beginTransaction();
		Bundle b = new Bundle();
		b.putInt("sex", mUser.getSex());
		Fragment f = Fragment.instantiate(this, HomeFragment.class.getName(), b);
		ft.add(R.id.gallery, f, "示例");
		ft.commit();
		fmg.executePendingTransactions();
		
		// Runs after a 20 ms delay because getWidth returns 0 until the scroll view has been laid
		// out.
		mSkillPanel.postDelayed(new Runnable() {
    		@Override
    		public void run() {
    			mScrollW = mHScroll.getWidth();
    			mSpace = getResources().getDimensionPixelOffset(R.dimen.dimen_3dp);
    			// The space term is multiplied by 0, so a tile is 2/9 of the scroll width: a 900
    			// px wide scroll view gives 200 px tiles.
    			mItemW = (int)((mScrollW-mSpace*9*0)*2.0/9.0);
    			final Drawable drawable = getResources().getDrawable(R.drawable.bg_addskill);
    			drawable.setBounds(0, 0, mItemW, mItemW);
				mAdd = new ImageView(getApplicationContext());
				mAdd.setBackgroundDrawable(drawable);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mItemW, mItemW);
				lp.leftMargin = mSpace;
				lp.rightMargin = mSpace;
				mAdd.setLayoutParams(lp);
				mSkillPanel.addView(mAdd);
				mAdd.setOnClickListener(ToMyBoy.this);
				// Loading starts only after mAdd is in the panel, because addSkillUI inserts each
				// new tile just before the last child.
				getData();
    		}
    	},20);

		// The back button and its divider show only when MainTabActivity is in the helper's list.
		if(!Tools.activityhelper.contains(MainTabActivity.class)) {
			mLeft.setVisibility(View.GONE);
			mLeftSplit.setVisibility(View.GONE);
		}
    }
    
    /**
     * 从server获取用户所有的技能
     */
	public void getData() {
		String url = "/qinqin/skillGetList";
		RequestParams rp = new RequestParams();
		// A success response is parsed with Api.get_3_5; when result is 1, each skill is stored in
		// mMap and given a tile in list order. Any other result shows the server message, and an
		// empty body shows a failure toast.
		RestClient.get(getApplicationContext(), url, rp, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String s) {
				Trace.sysout(s);
				if (!TextUtils.isEmpty(s)) {
					mApi_skills = Api.get_3_5(s);
					if (mApi_skills.result == 1) {
						if (mApi_skills.skills != null) {
							List<Skill> ss = mApi_skills.skills;
							for (int i=0;i<ss.size();i++) {
								Skill skill = ss.get(i);
								mMap.put(skill.getId(), skill);
								addSkillUI(skill);
							}
						}
					} else {
						Toast.makeText(getApplicationContext(),
								mApi_skills.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only tiles in the panel get the delete entry, which has item id 1.
		int index = mSkillPanel.indexOfChild(v);
		if(index+1 != 0){
			menu.add(0, 1, 0, "删除技能");
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		View v = item.getActionView();
		// Acts only when the chosen item's id equals R.id.del; the tile is unregistered, removed
		// from the panel, and its id is sent to the server.
		if(item.getItemId() == R.id.del){
			int index = mSkillPanel.indexOfChild(v);
			if(index+1 != 0){
				int id = (Integer) v.getTag();
				unregisterForContextMenu(v);
				mSkillPanel.removeView(v);
				post(String.valueOf(id));
			}
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Sends a delete request for one skill id to mUrl and shows the progress bar until a reply or
	 * failure hides it. Both result branches show the server message, so the user sees the
	 * server's own text for success and for refusal.
	 */
	private void post(String skillId) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams rp = new RequestParams();
		rp.put("skillId", skillId);
		RestClient.get(getApplicationContext(), mUrl, rp, new AsyncHttpResponseHandler(){
			@Override
			public void onFailure(Throwable error, String content) {
				mProgress.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String s) {
				mProgress.setVisibility(View.GONE);
				Trace.sysout(s);
				if (!TextUtils.isEmpty(s)) {
					mApi = Api.get_3_2(s);
					if (mApi.result == 1) {
						Toast.makeText(getApplicationContext(),
								mApi.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(),
								mApi.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	public boolean onLongClick(final View v) {
		boolean result = false;
		int index = mSkillPanel.indexOfChild(v);
		// Only panel children open the dialog; returning true consumes the long press so it is not
		// handled again as a click.
		if(index+1 != 0){
			AlertDialog adun = new AlertDialog.Builder(ToMyBoy.this)
			.setItems(R.array.skill_del, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String[] ss = getResources().getStringArray(R.array.skill_del);
					// The chosen row is matched by its text in R.array.skill_del, so only a row
					// reading exactly 删除技能 deletes the tile.
					if (ss[which].equals("删除技能")){
						int id = (Integer) v.getTag();
						mSkillPanel.removeView(v);
						post(String.valueOf(id));
					}
				}
			}).create();
			adun.show();
			result = true;
		}
		return result;
	}
	
	/**
	 * Builds a square tile sized mItemW with the skill name in white text, tagged with the skill
	 * id. The second setOnClickListener replaces the first, so taps go to mHandleItem and long
	 * presses go to onLongClick.
	 */
	public TextView createItem(Skill skill) {
		FontFitTextView iv = new FontFitTextView(getApplicationContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mItemW, mItemW);
		lp.leftMargin = mSpace;
		lp.rightMargin = mSpace;
		iv.setLayoutParams(lp);
		iv.setOnClickListener(this);
		iv.setTag(skill.getId());
		iv.setText(skill.getSkillName());
		iv.setTextColor(mWhiteColor);
		iv.setPadding(mSpace, mSpace, mSpace, mSpace);
		iv.setOnClickListener(mHandleItem);
		iv.setOnLongClickListener(this);
		return iv;
	}
	
	/**
	 * Finds the text size by starting at 70 and lowering it by 3 until one line fits the height
	 * and all wrapped lines fit too. For example, at a 250 px width a 600 px string needs 2 whole
	 * lines plus a 100 px remainder, so 3 lines, and 3 × line height must not be more than
	 * viewHeight. The loop then splits the text into lines at that size.
	 */
	public TextLineInfo getPerfectFontSizeAndLines(float viewHeight, float viewWidth, String text) {
		TextLineInfo tli = new TextLineInfo();
		int fontsize = 70, strHeight = 0, strWidth = 0, lineNum = 0, lineTotal = 0;
		while (true) {
			strHeight = fontUtil.getStringHeight(fontsize);
			if(strHeight > viewHeight){
				fontsize -= 3;
				continue;
			}
			
			// 获取行数
			strWidth = fontUtil.getStringWidth(fontsize, text);
			lineNum = (int) (strWidth / viewWidth);
			float f = strWidth - lineNum * viewWidth;
			if(f>0.0f){
				lineNum += 1;
			}

			lineTotal = strHeight * lineNum;
			if(lineTotal > viewHeight){
				fontsize -= 3;
				continue;
			}
			break;
		}
		tli.textSize = fontsize;

		// 给lines集合赋值
		int len = text.length();
		String charstr = null;
		int lineWidth = 0, charWidth = 0, istart = 0,iend = 0;
		for(int i=0;i<len;i++) {
			charstr = String.valueOf(text.charAt(i));
			charWidth = fontUtil.getStringWidth(fontsize, charstr);
			// A newline ends the current line without being kept in it, and the next line starts
			// after it.
			if(text.charAt(i) == '\n'){
				tli.lines.add(text.substring(istart, i));
				iend = i + 1;
				istart = iend;
				lineWidth = 0;
			}else{
				lineWidth += charWidth;
				// When a character pushes the width over viewWidth, the line ends before that
				// character, and i-- makes the loop measure the same character again at the start
				// of the new line.
				if(lineWidth > viewWidth){
					iend = i;
					tli.lines.add(text.substring(istart, iend));
					istart = iend;
					
					lineWidth = 0;
					i--;//换行后把i重置一下
				}else{
					// The last character closes the final line, so text with no trailing newline
					// still keeps its tail.
					if(i==len-1){
						iend = len;
						tli.lines.add(text.substring(istart, iend));
					}
				}
			}
		}
		return tli;
	}
	
	/**
	 * Result of getPerfectFontSizeAndLines: the chosen text size and the text split into lines.
	 */
	class TextLineInfo {
	    float textSize;
	    ArrayList<String> lines = new ArrayList<String>();
	}


	/**
	 * If a tile with this skill id already exists, only its text is updated; otherwise a new tile
	 * is inserted just before the add tile. Example: add tile plus 3 skills gives count 4, so the
	 * new tile goes in at index 3 and takes colour index 3 % 8 = 3.
	 */
	public void addSkillUI(Skill skill) {
		View findView = mSkillPanel.findViewWithTag(skill.getId());
		if (findView != null) {
			if (findView instanceof TextView) {
				((TextView)findView).setText(skill.getSkillName());
			}
		} else {
			TextView tv = createItem(skill);
			int count = mSkillPanel.getChildCount();
			int colorIndex = (count-1)%8;
			tv.setBackgroundColor(Config.skill_colors[colorIndex]);
			mSkillPanel.addView(tv, count-1);
			mHScroll.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Scrolling to a far x offset lands at the right end, which brings the new
					// tile and the add tile into view.
					mHScroll.scrollTo(1000000, 0);
				}
			}, 20);
		}
	}
	
	/**
	 * Opens AddSkill with the given id under AddSkill.PARAM; addRealSkill passes -1 to create a
	 * new skill.
	 */
	public void addSkill(int skillId) {
		Intent i = new Intent();
		i.putExtra(AddSkill.PARAM, skillId);
		i.setClass(ToMyBoy.this, AddSkill.class);
		ToMyBoy.this.startActivityForResult(i, ADD_SKILL);
	}

	@Override
    public void onClick(View v) {
		if (v == mLeft) {
			finish();
		} else if (v == mRight) {
			// The right button opens MainTabActivity only when it is not already in the helper's
			// list, then closes this screen either way.
			if(!Tools.activityhelper.contains(MainTabActivity.class)) {
				Intent intent = new Intent();
				intent.setClass(this, MainTabActivity.class);
				startActivity(intent);
			}
			finish();
		} else if (v == mAdd){
			//判断是否第一次添加技能
			SharedPreferences pre = Config.getSharedPreferences(getApplicationContext(), null);
			// The flag defaults to true, so the help screen opens first until FIRST_ADD_SKILL is
			// stored as false in these preferences.
			boolean isFirstAdd = pre.getBoolean("FIRST_ADD_SKILL", true);
			if (isFirstAdd) {
				startHelp();
			} else {
				addRealSkill();
			}
		} else {
			if (v == mHelp) {
				startHelp();
			}
		}
	}
	private void startHelp() {
		Intent intent = new Intent();
		intent.setClass(this, AboutSkillActivity.class);
		startActivityForResult(intent, ToMyBoy.First_ADD_SKILL);
	}
	
	private void addRealSkill(){
		// With 21 or more children, that is 20 skills plus the add tile, the dialog cannot be
		// cancelled; its button opens MainTabActivity and finishes this activity.
		if(mSkillPanel.getChildCount() >= max_skill+1){
			AlertDialog adun = new AlertDialog.Builder(ToMyBoy.this)
			.setTitle("目前只能添加10个技能哟，你可以删除旧的技能，娘炮")
			.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent();
					intent.setClass(ToMyBoy.this, MainTabActivity.class);
					startActivity(intent);
					ToMyBoy.this.finish();
				}
			}).setCancelable(false).create();
			adun.show();
		} else {
			addSkill(-1);
		}
	}

	private void uiLogic() {
		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mHelp.setOnClickListener(this);
		// The right button starts out hidden even though it has a click listener.
		mRight.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			Skill skill = null;
			switch (requestCode) {
			// Returning OK from the help screen goes on to the normal add path, including the
			// skill count check.
			case ToMyBoy.First_ADD_SKILL:
				addRealSkill();
				break;
			case ToMyBoy.UPDATE_SKILL:
				// AddSkill returns the saved Skill under the SKILL key; storing it in mMap and
				// calling addSkillUI updates an existing tile or adds a new one.
				Object object = data.getSerializableExtra(ToMyBoy.SKILL);
				if (object != null) {
					skill = (Skill)object;
					mMap.put(skill.getId(), skill);
					addSkillUI(skill);
				} else {
					Toast.makeText(getApplicationContext(), "从AddSill activty页面返回对象为空", Toast.LENGTH_SHORT).show();
				}
				break;
			case ToMyBoy.ADD_SKILL:
				object = data.getSerializableExtra(ToMyBoy.SKILL);
				if (object != null) {
					skill = (Skill)object;
					mMap.put(skill.getId(), skill);
					addSkillUI(skill);
				} else {
					Toast.makeText(getApplicationContext(), "从AddSill activty页面返回对象为空", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		} else {
			// Results other than RESULT_OK are only logged.
			Trace.sysout("requestCode = "+requestCode);
			Trace.sysout("resultCode = "+resultCode);
			Trace.sysout("data = "+data);
		}
	}
}
