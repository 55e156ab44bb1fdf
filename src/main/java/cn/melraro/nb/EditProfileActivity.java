/*
 * Lets the user edit a profile: avatar, cover, nickname, birthday, status with school or job,
 * self-introduction, hometown, dorm, and a horizontal strip of photos or skills. Edits go into
 * string fields that start out null and are filled only when the user changes an item. update()
 * sends just the non-empty ones, and giveUpEdit() checks most of them to decide whether leaving
 * needs a confirmation. onResume rebuilds the screen from the stored current user and the region
 * tables. Once the strip has a width, it adds the trailing add button and calls getData(), whose
 * reply repaints the labels and fills the strip. Sub-screens report back through onActivityResult
 * by request code, and picked images are saved locally and uploaded, with the returned keys kept
 * for later requests.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.utlis.UrlUtility;
import cn.melraro.nb.activityv2.HomeLandActivity;
import cn.melraro.nb.activityv2.UpdateHomeLandActivity;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.Photo;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.fragment.GetPicNewFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.FontFitTextView;
import com.qiniu.auth.JSONObjectRet;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * The strip holds photos when the user's sex value is 0 and skills otherwise; the same panel, mAdd
 * button and long-click handler serve both modes.
 */
@ContentView(R.layout.activity_edit)
public class EditProfileActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
	public static final int NEEDBACK_CAN_WITH_CAREE_AND_WOKR = 1111111;
	/**
	 * Request codes matched in onActivityResult; they must stay distinct from each other, from
	 * UPDATE_SKILL, and from codes 1, 3 and 4, which onActivityResult treats as capture, crop and
	 * pick results.
	 */
	private static final int request_nickname = 1000;
	protected static final int _0X01 = 0;
	protected static final int _0x02 = 1;
	private static final int request_intruduce = 100;
	private static final int request_zhiye = 10;
	private static final int request_add_skill = 10000;

	@InjectView(R.id.rusmetips)
	ImageView mRusmetips;

	@InjectView(R.id.avatar)
	LinearLayout mAvatar;

	@InjectView(R.id.nickname)
	LinearLayout mNick;

	@InjectView(R.id.age)
	LinearLayout mAge;

	@InjectView(R.id.state)
	LinearLayout mState;

	@InjectView(R.id.zhiye)
	LinearLayout mZhiye;

	@InjectView(R.id.introduce)
	LinearLayout mIntroduce;

	@InjectView(R.id.avatarpreview)
	ImageView mAvatarPreview;

	@InjectView(R.id.resume)
	TextView mIntroduceContent;

	@InjectView(R.id.nicknamecontent)
	TextView mNickName;

	@InjectView(R.id.auth)
	View mAuthIcon;

	@InjectView(R.id.auth_1)
	View mAuth_1;

	@InjectView(R.id.auth_2)
	View mAuth_2;

	@InjectView(R.id.agecontent)
	TextView mAgeContent;

	@InjectView(R.id.statecontent)
	TextView mStateContent;

	@InjectView(R.id.zhiyecontent)
	TextView mZhiyeContent;

	@InjectView(R.id.zhiyeprfix)
	TextView mZhiyePrfix;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@InjectView(R.id.progressBar2)
	ProgressBar mAvatorProgress;

	@InjectView(R.id.shiyexian)
	View mShiyexian;

	@InjectView(R.id.homedowncontent)
	TextView mHomedetail;

	@InjectView(R.id.homedowntips)
	ImageView mHometips;

	@InjectView(R.id.doormcontent)
	TextView mDoormdetail;

	@InjectView(R.id.dorrmtips)
	ImageView mDoormtips;

	@InjectView(R.id.cardbg)
	LinearLayout mCardbg;

	@InjectView(R.id.cardbgpreview)
	ImageView mCardbgpreview;

	@InjectView(R.id.zhiyexiaoqucontent)
	TextView mZhiyexiaoqudetail;

	@InjectView(R.id.zhiye_xiaoqu)
	LinearLayout mZhieyexiaoqu;

	@InjectView(R.id.homedown)
	LinearLayout mHomepanel;

	@InjectView(R.id.doorm)
	LinearLayout mDoormpanel;

	/**
	 * Pending edits: each stays null until the user changes that item, and update() sends only
	 * those that are non-empty.
	 */
	private String nickName;// 昵称
	private String sex;
	private String birthday;// 生日:yyyy-M-d
	private String headPic;// 头像图的key
	private String bgImage;// 背景图
	private String school;// 学校名称
	private String job;// 职向：0表示大学生，1表示工作，2表示中小学生，3表示其他
	private String specialty;// 专业
	private String post;// 职务
	private String resume;// 自我介绍
	private String wantToKnow;// 想了解什么
	/**
	 * Entrance year from the school picker, sent as entranceYear.
	 */
	private String enterYear;
	private String distanceSetting;
	private String ageSetting;
	private String homeLand;// 家乡
	/**
	 * Set from the dorm dialog and sent under the key dom.
	 */
	private String doorm;// 宿舍
	/**
	 * career and work are refilled from the registration values in Var on every onResume; while
	 * both are empty, setInfoByUser shows the server's industry text instead.
	 */
	private String career;

	private String work;

	/**
	 * Called from onResume on every return to the screen, so listeners are attached again and
	 * labels are refilled from mUser each time.
	 */
	public void initUI() {
		mAvatar.setOnClickListener(this);
		mCardbg.setOnClickListener(this);
		mNick.setOnClickListener(this);
		mAge.setOnClickListener(this);
		mState.setOnClickListener(this);
		mIntroduce.setOnClickListener(this);
		mZhiye.setOnClickListener(this);

		mDoormpanel.setOnClickListener(this);
		mHomepanel.setOnClickListener(this);
		mZhieyexiaoqu.setOnClickListener(this);
		setInfoByUser(mUser);
		refresh();
	}

	/**
	 * Repaints the profile labels from a User: first with the stored user from initUI, then with
	 * the server copy from getData. A null user leaves the screen unchanged.
	 */
	private void setInfoByUser(User user) {
		if (user != null) {
			// An authenticated user (Auth._1) gets the badge, loses the two edit hints, and can no
			// longer tap the status or school rows.
			if (user.getAuth() == User.Auth._1) {
				mAuthIcon.setVisibility(View.VISIBLE);
				mAuth_1.setVisibility(View.GONE);
				mAuth_2.setVisibility(View.GONE);
				mZhiye.setEnabled(false);
				mState.setEnabled(false);
			} else {
				mAuthIcon.setVisibility(View.GONE);
				mAuth_1.setVisibility(View.VISIBLE);
				mAuth_2.setVisibility(View.VISIBLE);
				mZhiye.setEnabled(true);
				mState.setEnabled(true);
			}
			// The resume is kept in the emotion custom format and converted to a spannable for
			// display.
			if (!TextUtils.isEmpty(user.getResume())) {
				String resumeText = user.getResume();
				if (resumeText != null) {
					SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(resumeText,
							getApplicationContext());
					mIntroduceContent.setText(ssb);
				}
			}
			mDoormdetail.setText(user.getDorm());
			// Hometown comes from the selections resolved in onResume, not from this user. Parts
			// are joined by three spaces, and the placeholder stays when nothing was resolved.
			String home = "请选择籍贯";
			StringBuilder sb = new StringBuilder();
			if (mSelecteProvince != null) {
				sb.append(mSelecteProvince.province);
			}
			if (mSelecteCity != null) {
				sb.append("   ").append(mSelecteCity.city);
			}
			if (mSelecteArea != null) {
				sb.append("   ").append(mSelecteArea.area);
			}
			if (!TextUtils.isEmpty(sb.toString())) {
				home = sb.toString();
			}
			mHomedetail.setText(home);
			// String.valueOf and StringBuilder.append write a null industry name or work as the
			// text null.
			String careeName = new StringBuilder(String.valueOf(user.getCareeName())).append("\r\n")
					.append(user.getWork()).toString();
			// This runs only while both fields are empty. onResume fills them from Var after
			// initUI, so when Var holds values, the text onResume writes is kept through the later
			// getData repaint.
			if (TextUtils.isEmpty(career) && TextUtils.isEmpty(work)) {
				mZhiyexiaoqudetail.setText(careeName);
			}
			mNickName.setText(user.getNickName());
			// Parsed by TimeUtils and shown as age and star sign; an empty birthday leaves the
			// label as it was.
			String birthDay = user.getBirthDay();
			if (!TextUtils.isEmpty(birthDay)) {

				Date date = TimeUtils.StringToDate(birthDay);
				setAgeContent(date);
			}
			// Job codes follow the job field comment. Code 0 gets a three-line prefix to line up
			// with setStateDes' three lines. Code 3 hides the school row and gives the status row
			// the all-round background. Any other code shows the other label but keeps the row.
			int jobType = user.getJob();
			String j = "其他";
			if (jobType == 0) {
				j = "大学生";
				mZhiyePrfix.setText("学校：\r\n专业：\r\n入学年份：");

			} else if (jobType == 1) {
				j = "工作";
				mZhiyePrfix.setText("职业：");
			} else if (jobType == 2) {
				j = "中小学生";
				mZhiyePrfix.setText("学校：");
			} else if (jobType == 3) {
				j = "其他";
				mZhiye.setVisibility(View.GONE);
				mState.setBackgroundResource(R.drawable.bg_all);
			}
			mStateContent.setText(j);
			// Same conversion again, followed by refresh() so the empty-intro hint matches the new
			// text.
			if (!TextUtils.isEmpty(user.getResume())) {
				String resumeText = user.getResume();
				if (resumeText != null) {
					SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(resumeText,
							getApplicationContext());
					mIntroduceContent.setText(ssb);
				}
				refresh();
			}
			String xuexiao = user.getSchool();
			String zhuanye = user.getSpecialty();
			String zhiye = user.getPost();
			// The int job is turned into a string to match the encoding setStateDes compares
			// against.
			setStateDes(user.getJob() + "", xuexiao, zhuanye, zhiye, user.getEntranceYear());
			setCardBg(user);

		}

	}

	/**
	 * The done action's id is routed by onOptionsItemSelected to commit().
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.tk__right, 0, "完成").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow goes through the same discard check as the back key.
		case android.R.id.home:
			giveUpEdit();
			break;
		case R.id.tk__right:
			commit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * One listener serves the rows and the add button, told apart by identity. Skill tiles use
	 * mHandleItem instead, because createItem(Skill) replaces this listener.
	 */
	@Override
	public void onClick(View v) {
		// Industry and hometown editors start without a result code; onResume rereads Var and the
		// stored user when they close.
		if (v == mZhieyexiaoqu) {
			Intent intent = new Intent();
			intent.setClass(this, EditIndustryActivity.class);
			startActivity(intent);
		} else if (v == mHomepanel) {
			Intent intent = new Intent();
			intent.setClass(this, UpdateHomeLandActivity.class);
			startActivity(intent);

		} else if (v == mDoormpanel) {
			// The dialog opens with the current dorm filled in. Pressing OK with empty text keeps
			// the old value; otherwise both the label and doorm change.
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_search_community, null);
			final EditText mInput = (EditText) textEntryView.findViewById(R.id.editText1);
			mInput.setText(mDoormdetail.getText());
			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("输入您的楼栋号").setView(textEntryView)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Editable editable = mInput.getText();
							if (editable != null && editable.toString().length() > 0) {
								String s = "";
								if (mInput.getText() == null) {
									s = "";
								} else {
									s = mInput.getText().toString();
								}
								mDoormdetail.setText(s);
								doorm = s;
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			alertDialog.show();
		} else if (v == mAdd) {
			add();
		} else if (v == mAvatar) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("need_crop", true);
			GetPicNewFragment mGetDialogFragment = GetPicNewFragment.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");

		} else if (v == mCardbg) {
			Intent tent = new Intent();
			tent.setClass(this, CoverActivity.class);
			startActivity(tent);
		} else if (v == mNick) {
			Intent tent = new Intent();
			tent.setClass(this, EditNickActivity.class);
			startActivityForResult(tent, request_nickname);
		} else if (v == mAge) {
			// The picker's month is 0-based, so one is added before birthday is built as
			// year-month-day without padding. Picking 1990, month index 5, day 14 gives 1990-6-14.
			// mYear, mMonth and mDay keep the last pick, so reopening starts there.
			DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					mYear = year;
					mMonth = monthOfYear + 1;
					mDay = dayOfMonth;
					birthday = new StringBuilder(String.valueOf(mYear)).append("-").append(mMonth).append("-")
							.append(mDay).toString();

					Date date = TimeUtils.StringToDate(birthday);
					setAgeContent(date);
				}
			}, mYear, mMonth - 1, mDay);
			dialog.setTitle(R.string.set_birthday);
			dialog.show();
		} else if (v == mState) {
			// Statuses are mapped to job codes by their text, so the array entries must match the
			// literals compared below.
			mStates = getResources().getStringArray(R.array.status_array);
			Dialog dialog = new AlertDialog.Builder(this)
					.setItems(R.array.status_array, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String state = mStates[which];
							String old = "";
							if (mStateContent.getText() != null) {
								old = mStateContent.getText().toString();
							}
							if (TextUtils.isEmpty(old)) {
								old = "";
							}
							// A different status clears the previous school or job summary, since
							// it belonged to the old status.
							if (!state.equals(old)) {
								mZhiyeContent.setText("");
							}
							mStateContent.setText(state);
							// Every status except the other one shows the school row with a
							// top-only background; a name not listed below leaves job unchanged.
							if (!state.equals("其他")) {
								mState.setBackgroundResource(R.drawable.bg_top);
								int left = getResources().getDimensionPixelOffset(R.dimen.padding_10dp);
								int top = left;
								int right = left;
								int bottom = left;
								mState.setPadding(left, top, right, bottom);
								mZhiye.setVisibility(View.VISIBLE);
								mShiyexian.setVisibility(View.VISIBLE);
								if (state.equals("大学生")) {
									job = "0";
									mZhiyePrfix.setText("学校：\r\n专业：");
								} else if (!state.equals("中学生") && !state.equals("小学生")) {
									if (state.equals("工作")) {
										job = "1";
										mZhiyePrfix.setText("职业或职位：");
									}
								} else {
									job = "2";
									mZhiyePrfix.setText("学校：");
								}
							} else {
								if (state.equals("其他")) {
									job = "3";
									mState.setBackgroundResource(R.drawable.bg_all);
									int left = getResources().getDimensionPixelOffset(R.dimen.padding_10dp);
									int top = left;
									int right = left;
									int bottom = left;
									mState.setPadding(left, top, right, bottom);
									mZhiye.setVisibility(View.GONE);
									mShiyexian.setVisibility(View.GONE);
								}
							}

						}
					}).create();
			dialog.show();
		} else if (v == mZhiye) {
			if (TextUtils.isEmpty(job)) {
				job = String.valueOf(mUser.getJob());
			}
			if (!TextUtils.isEmpty(job)) {
				if (job.equals("0")) {
					Intent tent = new Intent();
					tent.setClass(this, SchoolActivity.class);
					tent.putExtra("school_type", "university");
					tent.putExtra("return", true);
					tent.putExtra("school", mUser.getSchool());
					startActivityForResult(tent, request_zhiye);
				} else if (job.equals("2")) {
					Intent tent = new Intent();
					tent.setClass(this, SchoolActivity.class);
					tent.putExtra("return", true);
					startActivityForResult(tent, request_zhiye);
				}
			} else {
				Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
				mState.startAnimation(shake);
				Toast.makeText(getApplicationContext(), "您需要首先选择状态，才能够选择该项", Toast.LENGTH_LONG).show();
			}
		} else if (v == mIntroduce) {
			Intent tent = new Intent();
			tent.setClass(this, InputActivity.class);
			InputActivity.Param param = new InputActivity.Param();
			param.hint = "";
			param.size = 140;
			param.needpic = false;
			if (mIntroduceContent.getText() != null) {
				param.old = EmotionProvider.convertCustomFormatToMsg(mIntroduceContent.getText().toString(),
						getApplicationContext());
			}
			tent.putExtra(InputActivity.PARAM, param);
			startActivityForResult(tent, request_intruduce);
		}
	}

	/**
	 * Writes the status summary for a job code string. Code 0 gives school, major and year on
	 * three lines, code 2 the school only, and code 1 a labelled post. Other codes leave the label
	 * unchanged. Null parts show as the text null.
	 */
	private void setStateDes(String job2, String xuexiao, String zhuanye, String zhiye, String enter) {
		if (job2.equals("0")) {
			StringBuilder sb = new StringBuilder();
			sb.append(xuexiao).append("\r\n").append(zhuanye).append("\r\n").append(enter);
			mZhiyeContent.setText(sb.toString());
		} else if (job2.equals("2")) {
			mZhiyeContent.setText("" + xuexiao);
		} else if (job2.equals("1")) {
			StringBuilder sb = new StringBuilder();
			sb.append("职业或职位：").append(zhiye);
			mZhiyeContent.setText(sb.toString());
		}
	}

	/**
	 * Closes at once when none of the listed fields is set, and otherwise asks first. doorm,
	 * career, work, enterYear and homeLand are not checked, so changing only those closes without
	 * a prompt. The dialog cannot be cancelled, and its positive button keeps the user editing.
	 */
	private void giveUpEdit() {
		if (TextUtils.isEmpty(birthday) && TextUtils.isEmpty(job) && TextUtils.isEmpty(specialty)
				&& TextUtils.isEmpty(post) && TextUtils.isEmpty(resume) && TextUtils.isEmpty(wantToKnow)
				&& TextUtils.isEmpty(distanceSetting) && TextUtils.isEmpty(ageSetting) && TextUtils.isEmpty(nickName)
				&& TextUtils.isEmpty(sex) && TextUtils.isEmpty(headPic) && TextUtils.isEmpty(school)
				&& TextUtils.isEmpty(bgImage)) {
			finish();
		} else {
			Dialog dialog = new AlertDialog.Builder(this).setTitle("放弃更改？")
					.setPositiveButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).setNegativeButton("放弃", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).setCancelable(false).create();
			dialog.show();

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r = false;
		// Back is always consumed and sent through the discard check.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			giveUpEdit();
			r = true;
		} else {
			r = super.onKeyDown(keyCode, event);
		}
		return r;
	}

	/**
	 * Saving is one profile request; photos and skills are sent separately as they change.
	 */
	private void commit() {
		update();
	}

	/**
	 * Sends every key in mList at once as a URL-encoded JSON array of photoName entries with an
	 * empty photoHost; an empty list sends nothing. On success the list is cleared so keys are not
	 * sent twice; otherwise they stay for the next call. JSONObject.put can throw, hence the
	 * declared Exception.
	 */
	private void postPic() throws Exception {
		if (mList.size() > 0) {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < mList.size(); i++) {
				JSONObject jo = new JSONObject();
				jo.put("photoName", mList.get(i));
				jo.put("photoHost", "");
				ja.put(jo);
			}
			String para = UrlUtility.encode(ja.toString());
			RequestParams params = new RequestParams();
			params.put("photos", para);
			RestClient.get(getApplicationContext(), mUrl_addpics, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					mProgress.setVisibility(View.GONE);
					Trace.sysout(response);
					if (!TextUtils.isEmpty(response)) {
						mApi_addpics = Api.get_api_basic(response);
						if (mApi_addpics.result == 1) {
							Toast.makeText(getApplicationContext(), mApi_addpics.msg, Toast.LENGTH_SHORT).show();
							mList.clear();
						} else {
							Toast.makeText(getApplicationContext(), mApi_addpics.msg, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFinish() {
					refresh();
				};
			});
		}
	}

	private Api.api_basic mApi_addpics;
	private String mUrl_addpics = "/qinqin/photoAdd";

	/**
	 * Starting date for the birthday picker.
	 */
	private int mYear = 1990;
	private int mMonth = 6;
	private int mDay = 14;
	protected Api.updateUserInfo mApi;
	/**
	 * Created once in onResume's delayed task; a non-null value marks the strip as built.
	 */
	private ImageView mAdd;// 最后一个加号
	/**
	 * Skills by id, used by mHandleItem to find the skill behind a tapped tile.
	 */
	private Map<Integer, Skill> mMap = new HashMap<Integer, Skill>();
	private List<String> mList = new ArrayList<String>();// 图片的key

	/**
	 * Loads the province, city and area tables from local files once. An empty file leaves its
	 * table null, and the lookups in onResume then fail inside their try block.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		mWhiteColor = getResources().getColor(R.color.white);
		mImageCallback = ImgDataTools.createImgCallBack(this);
		mImgCallback = ImgDataTools.createImgCallBack(this);
		String cityStr = Tools.file.getStr(this, "homeland/city.json");
		String areaStr = Tools.file.getStr(this, "homeland/area.json");
		String provinceStr = Tools.file.getStr(this, "homeland/province.json");
		if (!TextUtils.isEmpty(cityStr)) {
			Gson gson = new Gson();
			mCities = gson.fromJson(cityStr, Api.citys.class);
		}
		if (!TextUtils.isEmpty(areaStr)) {
			Gson gson = new Gson();
			mAreas = gson.fromJson(areaStr, Api.areas.class);
		}
		if (!TextUtils.isEmpty(provinceStr)) {
			Gson gson = new Gson();
			mProvinces = gson.fromJson(provinceStr, Api.provinces.class);
		}
	}

	/**
	 * Runs on every return, including after each sub-screen closes, so everything here has to
	 * tolerate repeats.
	 */
	@Override
	protected void onResume() {
		// A local copy of the stored current user, separate from the mUser that initUI and the
		// strip code read.
		User mUser = User.getCurrentUser(getApplicationContext());
		setCardBg(mUser);
		// Each ID is matched with a probe object holding only that ID and its parent's ID. A parse
		// error, a null table or a -1 index makes the code throw. The catch then skips this level
		// and any later one, keeping earlier selections.
		try {
			String provinceId = mUser.getHome_province();
			String cityId = mUser.getHome_city();
			String areaId = mUser.getHome_area();

			if (!TextUtils.isEmpty(provinceId)) {
				HomeLandActivity.Province temp = new HomeLandActivity.Province();
				temp.provinceID = Integer.parseInt(provinceId);
				int index = mProvinces.provinces.indexOf(temp);
				mSelecteProvince = mProvinces.provinces.get(index);
			}
			if (!TextUtils.isEmpty(cityId) && !TextUtils.isEmpty(provinceId)) {
				HomeLandActivity.City temp = new HomeLandActivity.City();
				temp.cityID = Integer.parseInt(cityId);
				temp.father = Integer.parseInt(provinceId);
				int index = mCities.cities.indexOf(temp);
				mSelecteCity = mCities.cities.get(index);
			}
			if (!TextUtils.isEmpty(areaId) && !TextUtils.isEmpty(cityId)) {
				HomeLandActivity.Area temp = new HomeLandActivity.Area();
				temp.areaID = Integer.parseInt(areaId);
				temp.father = Integer.parseInt(cityId);
				int index = mAreas.areas.indexOf(temp);
				mSelecteArea = mAreas.areas.get(index);
			}
		} catch (Exception e) {

		}

		initUI();
		// Delayed so the scroll view has been laid out and has a width. The mAdd guard means the
		// add button and getData happen once per activity instance, not on every resume.
		mSkillPanel.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mAdd != null) {
					return;
				}
				mScrollW = mHScroll.getWidth();
				mSpace = getResources().getDimensionPixelOffset(R.dimen.dimen_3dp);
				// The space term is multiplied by zero, so this is 2 * width / 7: a 700-pixel
				// strip gives 200-pixel tiles, about three and a half in view.
				mItemW = (int) (2.0 * (mScrollW - mSpace * 8 * 0) / 7);

				// The add icon follows the same sex test as the strip's photo or skill mode.
				Drawable drawable = getResources().getDrawable(getDrawableBySex());
				drawable.setBounds(0, 0, mItemW, mItemW);
				mAdd = new ImageView(getApplicationContext());
				mAdd.setBackgroundDrawable(drawable);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mItemW, mItemW);
				lp.rightMargin = mSpace;
				mAdd.setLayoutParams(lp);
				// The add button is the last child; items are always inserted at childCount - 1 so
				// it stays last.
				mSkillPanel.addView(mAdd);
				mAdd.setOnClickListener(EditProfileActivity.this);
				getData();
			}
		}, 20);
		String headPicUrl = mUser.getHeadPic();
		headPicUrl = RestClient.getImgUrl(headPicUrl, -1, -1, -1, -1, getApplicationContext());
		mImgCallback.loadImage(headPicUrl, new ICallback() {

			@Override
			public void onProgressUpdate(Integer... values) {

			}

			@Override
			public void onPreExecute() {
			}

			@Override
			public void onPostExecute(Bitmap bitmap) {
				// A null or recycled bitmap is ignored and the previous preview stays.
				if (bitmap != null && !bitmap.isRecycled()) {
					mAvatarPreview.setImageBitmap(bitmap);
				}
			}

			@Override
			public void onCancelled() {

			}

		});
		// Industry and work come from the registration values with empty defaults, and are kept in
		// career and work so update() sends them.
		String careerName = Var.opt(Var.register.career, "").toString();
		String work = Var.opt(Var.register.work, "").toString();
		String careeName = new StringBuilder(String.valueOf(careerName)).append("\r\n").append(work).toString();
		career = careerName;
		this.work = work;
		mZhiyexiaoqudetail.setText(careeName);
		super.onResume();
	}

	/**
	 * Shows the intro hint when the intro label is empty or missing.
	 */
	public void refresh() {

		if (mIntroduceContent != null) {
			CharSequence text = mIntroduceContent.getText();
			if (text != null) {
				String content = text.toString();
				if (TextUtils.isEmpty(content)) {
					mRusmetips.setVisibility(View.VISIBLE);
				} else {
					mRusmetips.setVisibility(View.GONE);
				}
			}
		} else {
			mRusmetips.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the pending cover choice so a later visit does not treat it as a new one.
		Config.getEditor(getApplicationContext(), null).putString("COVER", "").commit();
		super.onDestroy();
	}

	/**
	 * Shows the cover from the COVER preference when it differs from the user's bgImage, and also
	 * records it in bgImage as an edit. With no new choice, the stored cover is shown. Both are
	 * decoded with cover_thum_h passed for both sizes.
	 */
	private void setCardBg(User mUser) {
		int width = getResources().getDimensionPixelOffset(R.dimen.cover_thum_h);
		String newPath = Config.getSharedPreferences(getApplicationContext(), null).getString("COVER", "");
		String oldPath = mUser.getBgImage();
		if (!TextUtils.isEmpty(newPath)) {
			if (!newPath.equals(oldPath)) {
				bgImage = newPath;
				Bitmap bm = BitmapUtlis.getBitmapFromFileWithWidth(getApplicationContext(),
						CoverViewPagerActivity.getPathById(newPath), width, width);
				mCardbgpreview.setImageBitmap(bm);
			}
		} else if (!TextUtils.isEmpty(oldPath)) {
			Bitmap bm = BitmapUtlis.getBitmapFromFileWithWidth(getApplicationContext(),
					CoverViewPagerActivity.getPathById(oldPath), width, width);
			mCardbgpreview.setImageBitmap(bm);
		}
	}

	public int getDrawableBySex() {
		// Sex 0 gets the add-photo icon; any other value gets the add-skill icon.
		return mUser.getSex() == 0 ? R.drawable.bg_addpic : R.drawable.bg_addskill;
	}

	/**
	 * Maps fields to request keys, with doorm sent as dom, career as careeName and enterYear as
	 * entranceYear. Empty or null fields are left out of the request.
	 */
	private void update() {
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/updateUserInfo";
		RequestParams params = new RequestParams();
		if (!TextUtils.isEmpty(homeLand)) {
			params.put("homeLand", homeLand);
		}
		if (!TextUtils.isEmpty(career)) {
			params.put("careeName", career);
		}
		if (!TextUtils.isEmpty(doorm)) {
			params.put("dom", doorm);
		}
		if (!TextUtils.isEmpty(work)) {
			params.put("work", work);
		}
		if (!TextUtils.isEmpty(birthday)) {
			params.put("birthday", birthday);
		}
		if (!TextUtils.isEmpty(job)) {
			params.put("job", job);
		}
		if (!TextUtils.isEmpty(specialty)) {
			params.put("specialty", specialty);
		}
		if (!TextUtils.isEmpty(post)) {
			params.put("post", post);
		}
		if (!TextUtils.isEmpty(resume)) {
			params.put("resume", resume);
		}
		if (!TextUtils.isEmpty(wantToKnow)) {
			params.put("wantToKnow", wantToKnow);
		}
		if (!TextUtils.isEmpty(distanceSetting)) {
			params.put("distanceSetting", distanceSetting);
		}
		if (!TextUtils.isEmpty(ageSetting)) {
			params.put("ageSetting", ageSetting);
		}
		if (!TextUtils.isEmpty(nickName)) {
			params.put("nickName", nickName);
		}
		if (!TextUtils.isEmpty(enterYear)) {
			params.put("entranceYear", enterYear);
		}

		if (!TextUtils.isEmpty(sex)) {
			params.put("sex", sex);
		}
		if (!TextUtils.isEmpty(headPic)) {
			params.put("headPic", headPic);
		}
		if (!TextUtils.isEmpty(school)) {
			params.put("school", school);
		}
		if (!TextUtils.isEmpty(bgImage)) {
			params.put("bgImage", bgImage);
		}

		RestClient.get(getApplicationContext(), url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Trace.sysout(response);
				if (!TextUtils.isEmpty(response)) {
					mApi = Api.get_2_1(response, getApplicationContext());
					// Only a success reply that carries a user is saved locally, clears the cover
					// choice and closes the screen; a success without a user just shows the
					// message.
					if (mApi.result == 1) {
						if (mApi.user != null) {
							Config.getEditor(getApplicationContext(), null).putString("COVER", "").commit();
							User.updateUser(getApplicationContext(), null, mApi.user);
							User.updateCurrentUser(getApplicationContext(), mUser, mApi.user);
							finish();
						}
						Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT).show();

					} else {
						Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				// onFinish runs after success and failure alike, so the spinner is always hidden.
				mProgress.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Fetches the full profile by user name, repaints the labels, then adds photos or skills to
	 * the strip before the add button. Runs from onResume's delayed task, and failures are silent.
	 */
	private void getData() {
		if (mUser != null) {

			String url = "/qinqin/userGet";// 获取用户信息
			RequestParams params = new RequestParams();
			params.put("userName", mUser.getUserName());
			RestClient.get(this, url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					Trace.sysout(response);
					if (!TextUtils.isEmpty(response)) {
						Api.userGet api = Api.userGet_api(getApplicationContext(), response);
						if (api.result == 1) {
							setInfoByUser(api.user);
							if (mUser.getSex() == 0) {
								if (api.user.getPhotos() != null) {
									List<Photo> li = api.user.getPhotos();
									int len = li.size();
									for (int i = 0; i < len; i++) {
										Photo key = li.get(i);
										SmartImageView siv = createItem_web(key);
										int count = mSkillPanel.getChildCount();
										// count - 1 puts the photo just before the add button.
										mSkillPanel.addView(siv, count - 1);
										mHScroll.postDelayed(new Runnable() {
											public void run() {
												// The scroll view clamps the large x to its range,
												// so this scrolls to the end; the delay lets the new
												// child be laid out first.
												mHScroll.scrollTo(1000000, 0);
											}
										}, 20);
									}
								}
							} else {
								if (api.user.getSkills() != null) {
									List<Skill> list = api.user.getSkills();
									int len = list.size();
									for (int i = 0; i < len; i++) {
										addSkillUI(list.get(i));
									}
								}
							}
						} else {
							Toast.makeText(getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(Throwable e) {

				}

			});
		}
	}

	/**
	 * Sex 0 adds a photo; any other value starts AddSkill with -1 as the skill id.
	 */
	private void add() {
		if (mUser.getSex() == 0) {
			addPic();
		} else {
			addSkill(-1);
		}
	}

	/**
	 * Tile for a photo already on the server. It is tagged with the Photo so a long-click can
	 * delete it by id, and loaded from its origin URL with a query sized to mItemW.
	 */
	private SmartImageView createItem_web(Photo key) {
		SmartImageView iv = new SmartImageView(getApplicationContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mItemW, mItemW);
		lp.leftMargin = mSpace;
		lp.rightMargin = mSpace;
		iv.setLayoutParams(lp);
		iv.setOnLongClickListener(this);
		iv.setTag(key);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setPadding(mSpace, mSpace, mSpace, mSpace);
		iv.setBackgroundResource(R.drawable.bg_pic);
		String url = RestClient.getOriginationUrl(this, key.getPhotoName(), null);
		mImageCallback.loadImage(url + "?imageView/1/w/" + mItemW + "/h/" + mItemW + "/q/50/format/jpg", iv, null);
		return iv;
	}

	/**
	 * Tile for a freshly saved photo, tagged with its key and showing the local small thumbnail.
	 */
	public SmartImageView createItem(String key) {
		String smallPath = QFile.getPathByKey(key, false);
		SmartImageView iv = new SmartImageView(getApplicationContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mItemW, mItemW);
		lp.leftMargin = mSpace;
		lp.rightMargin = mSpace;
		iv.setLayoutParams(lp);
		iv.setOnLongClickListener(this);
		iv.setTag(key);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setPadding(mSpace, mSpace, mSpace, mSpace);
		Bitmap bm = BitmapUtlis.load(getApplicationContext(), smallPath, null);
		iv.setImageBitmap(bm);
		return iv;
	}

	/**
	 * Skill tile tagged with the skill id as an Integer, which addSkillUI, onLongClick and
	 * mHandleItem rely on. The later setOnClickListener replaces the earlier one, so taps go to
	 * mHandleItem.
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
	 * Updates the tile whose tag equals the skill id, or adds a new one before the add button. The
	 * colour cycles through eight entries by position: with three tiles plus the add button, count
	 * is 4 and index 3 is used.
	 */
	public void addSkillUI(Skill skill) {
		mMap.put(skill.getId(), skill);
		View view = mSkillPanel.findViewWithTag(skill.getId());
		if (view != null) {
			if (view instanceof TextView) {
				((TextView) view).setText(skill.getSkillName());
			}
		} else {
			TextView tv = createItem(skill);
			int count = mSkillPanel.getChildCount();
			tv.setBackgroundColor(Config.skill_colors[(count - 1) % 8]);
			mSkillPanel.addView(tv, count - 1);
			mHScroll.postDelayed(new Runnable() {
				@Override
				public void run() {
					mHScroll.scrollTo(1000000, 0);
				}
			}, 20);
		}
	}

	public void addPic() {
		Bundle bundle = new Bundle();
		// Strip photos are picked without cropping, unlike the avatar.
		bundle.putBoolean("need_crop", false);
		GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		mGetDialogFragment.show(ft, "getpic");
	}

	/**
	 * -1 asks AddSkill for a new skill; the result returns as request_add_skill.
	 */
	public void addSkill(int skillId) {
		Intent intent = new Intent();
		intent.putExtra(AddSkill.PARAM, skillId);
		intent.setClass(this, AddSkill.class);
		startActivityForResult(intent, request_add_skill);
	}

	/**
	 * Non-OK results are only logged. Codes 1 and 4 send the captured or picked image into a 640
	 * by 640 crop that returns as code 3. Code 3 takes the crop from GetPicNewFragment.imageUri
	 * and makes it the avatar.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Uri uri = null;
			switch (requestCode) {
			case 1:
				// 拍照后裁剪
				GetPicNewFragment.cropImageUri(this, GetPicNewFragment.captureUri, 640, 640, 3);
				break;
			case 3:
				// 裁剪完成
				if (GetPicNewFragment.imageUri != null) {
					uri = GetPicNewFragment.imageUri;
					handleAvator(uri);
				}
				break;

			case 4:
				// 选图后裁剪
				uri = data.getData();
				GetPicNewFragment.cropImageUri(this, uri, 640, 640, 3);
				break;
			case request_intruduce:
				if (data != null) {
					Serializable serializable = data.getSerializableExtra(InputActivity.RESULT);
					if (serializable != null && serializable instanceof InputActivity.Result) {
						InputActivity.Result r = (InputActivity.Result) serializable;
						if (!TextUtils.isEmpty(r.str)) {
							resume = r.str;
							SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(resume, getApplicationContext());
							mIntroduceContent.setText(ssb);
							refresh();
						}
					}
				}
				break;
			case request_nickname:
				if (data != null) {
					Serializable serializable = data.getSerializableExtra(EditNickActivity.RESULT);
					if (serializable != null && serializable instanceof EditNickActivity.Result) {
						EditNickActivity.Result r = (EditNickActivity.Result) serializable;
						if (!TextUtils.isEmpty(r.str)) {
							nickName = r.str;
							SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(nickName, getApplicationContext());
							mNickName.setText(ssb);
						}
					}
				}
				break;
			// The picker's extras are copied only into the fields for the current job code, then
			// shown through setStateDes; empty extras keep earlier values. job has been set by the
			// mZhiye click before the picker starts.
			case request_zhiye:
				if (data != null) {
					String xuexiao = data.getStringExtra("result_xuexiao");
					String zhuanye = data.getStringExtra("result_zhuanye");
					String zhiye = "";
					String enter = data.getStringExtra("result_year");
					if (job.equals("0")) {
						if (!TextUtils.isEmpty(xuexiao)) {
							school = xuexiao;
						}
						if (!TextUtils.isEmpty(zhuanye)) {
							specialty = zhuanye;
						}

						if (!TextUtils.isEmpty(enter)) {
							enterYear = enter;
						}
					} else if (job.equals("2")) {
						if (!TextUtils.isEmpty(xuexiao)) {
							school = xuexiao;
						}
					} else if (job.equals("1")) {
						if (!TextUtils.isEmpty(zhiye)) {
							post = zhiye;
						}
					}
					setStateDes(job, xuexiao, zhuanye, zhiye, enter);
				}
				break;
			// Both skill results store the returned skill and update or add its tile; a missing
			// skill only shows a toast.
			case UPDATE_SKILL:
				Serializable se = data.getSerializableExtra(SKILL);
				if (se != null) {
					Skill skill = (Skill) se;
					mMap.put(skill.getId(), skill);
					addSkillUI(skill);
				} else {
					Toast.makeText(getApplicationContext(), "从AddSill activty页面返回对象为空", Toast.LENGTH_SHORT).show();
				}
				break;
			case request_add_skill:
				Serializable serializableExtra = data.getSerializableExtra(SKILL);
				if (serializableExtra != null) {
					Skill skill = (Skill) serializableExtra;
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
			Trace.sysout("requestCode = " + requestCode);
			Trace.sysout("resultCode = " + resultCode);
			Trace.sysout("data = " + data);
		}
	}

	private ImageCallback mImageCallback;
	private ImageCallback mImgCallback;

	/**
	 * Saves the image under a minute-stamped name and scales it to 640 by 640 into a temp file. It
	 * is named by its content hash, moved to the key's large path, and a thumbnail is written at
	 * the preview width. The preview shows the local thumbnail at once. headPic is set only when
	 * the upload returns a key, so saving before then leaves the avatar out.
	 */
	private void handleAvator(Uri data) {

		mAvatorProgress.setVisibility(View.VISIBLE);
		int width = mAvatarPreview.getWidth();
		// The name has minute resolution, so two saves in the same minute share one file.
		String imgName = new StringBuilder(String.valueOf(DateFormat.format("yyyy_MM_dd_kk_mm", System.currentTimeMillis()).toString())).append(".jpg").toString();
		String dir = QFile.getCameraDir();
		String localPath = new StringBuilder(String.valueOf(dir)).append(imgName).toString();
		QFile.saveBitmap(getApplicationContext(), data, localPath);
		// The temp path is the same on every call, so each save overwrites it before the move.
		String cachPath = new StringBuilder(String.valueOf(QFile.getCacheTemp())).append(Tools.MD5.toMd5(getPackageName().getBytes())).toString();
		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath, 640, 640);
		String key = RestClient.getMd5(getApplicationContext(), cachPath);
		mList.add(key);
		String bigPath = QFile.getPathByKey(key, true);
		QFile.moveFile(cachPath, bigPath);
		String smallPath = QFile.getPathByKey(key, false);
		QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath, width);

		Bitmap bm = BitmapUtlis.load(getApplicationContext(), smallPath, null);
		mAvatarPreview.setImageBitmap(bm);

		RestClient.uploadFile(this, bigPath, new JSONObjectRet() {

			@Override
			public void onFailure(Exception ex) {
				ex.printStackTrace();
				Trace.sysout(ex.toString());
				mAvatorProgress.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(JSONObject obj) {
				String key = obj.optString("key", "");
				if (!TextUtils.isEmpty(key)) {
					headPic = key;
				}
				mAvatorProgress.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Same save, scale, hash and thumbnail steps as handleAvator, with the thumbnail at tile
	 * width. A tile is added only if no strip child already has this key as its tag. After upload,
	 * the returned key is queued in mList and postPic registers all queued keys.
	 */
	private void addPicUI(Uri uri) {
		String imgName = new StringBuilder(String.valueOf(DateFormat.format("yyyy_MM_dd_kk_mm", System.currentTimeMillis()).toString())).append(".jpg").toString();
		String dir = QFile.getCameraDir();
		String localPath = new StringBuilder(String.valueOf(dir)).append(imgName).toString();
		QFile.saveBitmap(getApplicationContext(), uri, localPath);
		String cachPath = new StringBuilder(String.valueOf(QFile.getCacheTemp())).append(Tools.MD5.toMd5(getPackageName().getBytes())).toString();
		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath, 640, 640);
		String key = RestClient.getMd5(getApplicationContext(), cachPath);
		String bigPath = QFile.getPathByKey(key, true);
		QFile.moveFile(cachPath, bigPath);
		String smallPath = QFile.getPathByKey(key, false);
		QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath, mItemW);

		View view = mSkillPanel.findViewWithTag(key);
		if (view == null) {

			int i = key.indexOf("?");
			key = key.substring(0, i);

			SmartImageView siv = createItem(key);
			int count = mSkillPanel.getChildCount();
			mSkillPanel.addView(siv, count - 1);
			mHScroll.postDelayed(new Runnable() {
				@Override
				public void run() {
					mHScroll.scrollTo(1000000, 0);
				}
			}, 20);
		}
		mProgress.setVisibility(View.VISIBLE);
		RestClient.uploadFile(this, bigPath, new JSONObjectRet() {

			@Override
			public void onFailure(Exception ex) {
				ex.printStackTrace();
				Trace.sysout(ex.toString());
			}

			@Override
			public void onSuccess(JSONObject obj) {
				mProgress.setVisibility(View.GONE);
				String key = obj.optString("key", "");
				if (!TextUtils.isEmpty(key)) {
					mList.add(key);
					try {
						postPic();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		Trace.sysout("mItemW===" + mItemW);

	}

	/**
	 * Request code for editing an existing skill from mHandleItem.
	 */
	public static final int UPDATE_SKILL = 1111;

	private int mScrollW = 0;
	@InjectView(R.id.linearlayout1)
	LinearLayout mSkillPanel;
	@InjectView(R.id.horizontalScrollView1)
	HorizontalScrollView mHScroll;
	/**
	 * Tile side in pixels, set in onResume's delayed task and 0 until then.
	 */
	private int mItemW = 0;
	/**
	 * Tile margin and padding, from dimen_3dp.
	 */
	private int mSpace;
	private int mWhiteColor;
	/**
	 * Intent extra key for the Skill passed to AddSkill and read back from its result.
	 */
	public static final String SKILL = "skill";

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}
		}
	};
	/**
	 * Region tables from onCreate and the user's resolved hometown, read by setInfoByUser.
	 */
	private Api.citys mCities;
	private Api.areas mAreas;
	private HomeLandActivity.City mSelecteCity;
	private Api.provinces mProvinces;
	private HomeLandActivity.Province mSelecteProvince;
	private HomeLandActivity.Area mSelecteArea;

	/**
	 * indexOfChild returns -1 for a view outside the strip, so i + 1 != 0 means the view is a
	 * tile. Photos are deleted by Photo id or key string and dropped from mList; skills use the
	 * Integer tag. The tile is removed before the server replies.
	 */
	@Override
	public boolean onLongClick(final View v) {
		boolean r = false;
		int i = mSkillPanel.indexOfChild(v);
		if (i + 1 != 0) {
			r = true;
			if (mUser.getSex() == 0) {
				Dialog dialog = new AlertDialog.Builder(this).setItems(R.array.pic_del, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] items = getResources().getStringArray(R.array.pic_del);
						if (items[which].equals("删除图片")) {
							Object tag = v.getTag();
							String key = "";
							if (tag instanceof Photo) {
								key = String.valueOf(((Photo) tag).getId());
							} else if (tag instanceof String) {
								key = tag.toString();
							}
							if (!TextUtils.isEmpty(key)) {
								mList.remove(key);
								mSkillPanel.removeView(v);
								deletePic(key);
							}
						}
					}
				}).create();
				dialog.show();
			} else {
				Dialog dialog = new AlertDialog.Builder(this).setItems(R.array.skill_del, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] items = getResources().getStringArray(R.array.skill_del);
						if (items[which].equals("删除技能")) {
							int sillid = (Integer) v.getTag();
							mSkillPanel.removeView(v);
							deleteSkill(String.valueOf(sillid));
						}
					}
				}).create();
				dialog.show();
			}

		}
		return r;
	}

	/**
	 * Sends the id or key as photoId; the tile is already gone, so a failure only shows a toast.
	 */
	private void deletePic(String key) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("photoId", key);
		RestClient.get(getApplicationContext(), mUrl_del_pic, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				mProgress.setVisibility(View.GONE);
				Trace.sysout(response);
				if (!TextUtils.isEmpty(response)) {
					mApi_del_pic = Api.get_api_basic(response);
					if (mApi_del_pic.result == 1) {
						Toast.makeText(getApplicationContext(), mApi_del_pic.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), mApi_del_pic.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				mProgress.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
			}

		});
	}

	private Api.skillDel mApi_del;
	private String mUrl_del_pic = "/qinqin/photoDel";
	private Api.api_basic mApi_del_pic;
	private String mUrl_del = "/qinqin/skillDel";

	/**
	 * Same flow for skills, sending the id as skillId to skillDel.
	 */
	private void deleteSkill(String skillId) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("skillId", skillId);
		RestClient.get(getApplicationContext(), mUrl_del, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				mProgress.setVisibility(View.GONE);
				Trace.sysout(response);
				if (!TextUtils.isEmpty(response)) {
					mApi_del = Api.get_3_2(response);
					if (mApi_del.result == 1) {
						Toast.makeText(getApplicationContext(), mApi_del.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), mApi_del.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				mProgress.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Opens AddSkill with the skill stored in mMap under the tile's Integer tag; the edited skill
	 * comes back as UPDATE_SKILL.
	 */
	private View.OnClickListener mHandleItem = new View.OnClickListener() {
		public void onClick(android.view.View v) {
			int i = mSkillPanel.indexOfChild(v);
			if (i + 1 != 0) {
				Intent intent = new Intent();
				intent.setClass(EditProfileActivity.this, AddSkill.class);
				intent.putExtra(SKILL, mMap.get(v.getTag()));
				startActivityForResult(intent, UPDATE_SKILL);
			}

		}
	};

	/**
	 * Shows the age in years, then a suffix and dot, then the star sign, all computed from the
	 * same date.
	 */
	private void setAgeContent(Date date) {
		int age = TimeUtils.getAge(date);
		String astro = TimeUtils.dateToConstellation(date);
		String s = new StringBuilder(String.valueOf(age)).append("岁·").append(astro).toString();
		mAgeContent.setText(s);
	}

	/**
	 * Filled on each status tap; the dialog reads it by item index.
	 */
	private String[] mStates;

}
