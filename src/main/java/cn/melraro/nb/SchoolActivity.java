/*
 * Lets the user pick a school from an autocomplete list, then a subject and an entrance year from
 * popup lists, and confirm by asking the server whether that school is open. onCreate reads the
 * intent extras and wires adapters. Typing or picking a school reloads mSubjects and
 * mSubjectAdapter, and changeSubjectStatus then enables or disables the subject field. Taps on the
 * subject and year fields open popups whose item listeners read the same lists by position. The
 * title-bar confirm button sends mName to the server, and the response either returns the choices
 * to the caller or opens the next screen.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.activityv2.CityActivity;
import cn.melraro.nb.adapter.SearchSchoolAdapter;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.School;
import cn.melraro.nb.http.RestClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * The layout is set and the injected views are filled during super.onCreate, so no injected field
 * may be touched before that call.
 */
@ContentView(R.layout.activity_school)
public class SchoolActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Intent extra keys this screen reads from its caller.
	 */
	public static final String RETURN = "return";
	public static final String PARAM_TIPS = "tips";
	public static final String PARAM_SCHOOL = "school";

	/**
	 * Result extra keys put into the Intent passed to setResult when needReturn is set.
	 */
	public static final String RESULT_XUEXIAO = "result_xuexiao";
	public static final String RESULT_ZHUANYE = "result_zhuanye";
	public static final String RESULT_YEAR = "result_year";

	@InjectView(R.id.school_name)
	AutoCompleteTextView mSchoolEditText;
	@InjectView(R.id.school_enter)
	TextView mSchoolEnter;
	@InjectView(R.id.school_subject)
	EditText mSchoolSubject;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.radioGroupCareer)
	RadioGroup mradioGroupCareer;
	@InjectView(R.id.textView_career)
	TextView mtextView_career;

	PopupWindow popupWindow;

	SearchSchoolAdapter<School> adapter;
	SearchSchoolAdapter<String> mEnterYearAdapter;
	SearchSchoolAdapter<School.Subject> mSubjectAdapter;
	List<School> mSchools; // 本科学校列表
	List<String> mEnterYears;
	/**
	 * Starts empty rather than null so the size checks in changeSubjectStatus and
	 * showSubjectPopWindow work before any school matches.
	 */
	List<School.Subject> mSubjects = new ArrayList<School.Subject>();
	@InjectView(R.id.Reg_SchoolName)
	EditText mReg_SchoolName;
	@InjectView(R.id.Reg_dom)
	EditText mReg_dom;

	/**
	 * mName is filled only when confirm is pressed; the response handler reads it later as the
	 * school to return.
	 */
	String mSubject, mName;
	School mCurrentSchool;
	School.Subject mCurrentSubject;
	/**
	 * Chooses, after a successful check, between handing results back and moving to the next
	 * screen.
	 */
	private boolean needReturn = false;
	String mTips;
	@InjectView(R.id.school_limit_tips)
	TextView mLimitView;
	boolean isUniversity = true; // 默认首先显示是大学

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run first: the injected views used below are null until it returns.
		super.onCreate(savedInstanceState);
		mSchoolEnter.setOnClickListener(this);
		Intent intent = getIntent();
		String schoolType = intent.getStringExtra("school_type");
		needReturn = intent.getBooleanExtra(RETURN, false);
		mradioGroupCareer.setOnCheckedChangeListener(this);//为RadioGroup绑定监听器
		//获得RadioButton里面的id值
		RadioButton checkedCareer = (RadioButton) findViewById(mradioGroupCareer.getCheckedRadioButtonId());
		// With no button checked, the id is -1, findViewById returns null, and the label falls
		// back to an empty name.
		mtextView_career.setText("你选择了:" + (checkedCareer != null ? checkedCareer.getText() : ""));
		mTips = intent.getStringExtra(PARAM_TIPS);

		// A missing or empty tips extra is replaced by the built-in notice.
		if (TextUtils.isEmpty(mTips)) {
			mTips = "邻宝Talker暂时只针对部分学校开放，如您的学校提示不能注册，可以发邮件到apply@mail.example申请，谢谢！";
		}

		if (mTips != null) {
			mLimitView.setVisibility(View.VISIBLE);
			mLimitView.setText(mTips);
		}

		// 如果是本科，需要特别处理

		if (schoolType != null && schoolType.equals("university")) {
			isUniversity = true;
		}

		// 如果有默认的学校名字，则用它初始化

		String mDefaultSchool = intent.getStringExtra(PARAM_SCHOOL);
		// A default school pre-fills the field and its subjects; without one the subject field
		// stays disabled until a school is chosen.
		if (!TextUtils.isEmpty(mDefaultSchool)) {
			initDefaultSchool(mDefaultSchool);
		} else {
			mSchoolSubject.setEnabled(false);
		}

		if (isUniversity) {
			mSchools = School.getAllSchools(this); // 获取本科学校列表数据
			adapter = new SearchSchoolAdapter<School>(this, R.layout.talker_dropdown_item_line, mSchools);
			mSchoolEditText.setAdapter(adapter);
			mSchoolEditText.setDropDownVerticalOffset(2);
			// Suggestions appear after the first typed character.
			mSchoolEditText.setThreshold(1);
			mSchoolEditText.setOnItemClickListener(mOnItemClickListener);
			changeSubjectStatus();
			mSchoolSubject.setOnClickListener(this);
			// 入学年份
			mEnterYears = initEnterYearList();
			// Built once here, but shown only when the entrance-year field is tapped.
			mEnterYearAdapter = new SearchSchoolAdapter<String>(this, R.layout.talker_dropdown_item_line, mEnterYears);
			// 如果已存在用户，填充
			if (mUser != null) {
				mSchoolSubject.setText(mUser.getSpecialty());
				mSchoolEnter.setText(mUser.getEntranceYear());
			}
		} else {
			mSchoolSubject.setVisibility(View.GONE);
		}

		// Attached after initDefaultSchool, so pre-filling the default name does not fire this
		// watcher.
		mSchoolEditText.addTextChangedListener(new TextWatcher() {// 当判断用户学校输入是否正确的时候调用

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						if (s != null) {
							try {
								// Lookup errors are swallowed, so typing never crashes. Text that
								// matches no school leaves the earlier mCurrentSchool and subjects
								// as they were.
								School school = School.getSchoolIdByName(getApplicationContext(), s.toString());
								if (school != null) {
									mCurrentSchool = school;
									Editable etext = mSchoolEditText.getText();
									// Moves the caret to the end of the text.
									Selection.setSelection(etext, etext.length());

									// The list and its adapter are replaced together so the
									// popup's positions index the same list.
									mSubjects = School.getSubjectBySchoolId(SchoolActivity.this, mCurrentSchool.getId());
									mSubjectAdapter = new SearchSchoolAdapter<School.Subject>(SchoolActivity.this,
											R.layout.talker_dropdown_item_line, mSubjects);
									changeSubjectStatus();
								}
							} catch (Exception e) {
							}
						}
					}
				});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id is what onOptionsItemSelected matches to open CityActivity.
		MenuItem city = menu.add(0, R.id.tk__location_right, 0, "深圳市");
		city.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.tk__location_right) {
			Intent intent = new Intent();
			intent.setClass(this, CityActivity.class);
			startActivity(intent);
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		// With no custom view, no confirm button is added and the server check can't start.
		View view = getSupportActionBar().getCustomView();
		if (view != null) {
			// The confirm asks whether the typed school is open; its answer hands the school on.
			TextView tv = (TextView) view.findViewById(R.id.title_area_right);
			view.findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
			tv.setText("确定");
			tv.setVisibility(View.VISIBLE);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Captured at press time, so later edits don't change the name that is sent
					// and returned.
					mName = mSchoolEditText.getText().toString();
					updateUserInfo();
				}
			});
		}
	}

	// 初始化入学年份
	private List<String> initEnterYearList() {
		List<String> enterYears = new ArrayList<String>();
		// Lists every year from the current one down to 1979 inclusive, newest first. A current
		// year Y gives Y − 1978 entries, and position 0 is Y.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = year; i >= 1979; i--) {
			enterYears.add(i + "");
		}

		return enterYears;
	}

	/**
	 * @describe 初始化默认学校列表
	 */
	private void initDefaultSchool(String name) {

		// Runs before the TextWatcher is attached, so the subject lookup is done here directly
		// instead of by the watcher.
		mSchoolEditText.setText(name);

		// A name that matches no known school keeps the empty subject list.
		School school = School.getSchoolIdByName(this, name);
		if (school != null) {
			mSubjects = School.getSubjectBySchoolId(this, school.getId());
		}
		// Built even when the list stays empty, so the popup always has an adapter.
		mSubjectAdapter = new SearchSchoolAdapter<School.Subject>(this, R.layout.talker_dropdown_item_line, mSubjects);
		changeSubjectStatus();

	}

	/**
	 * With no loaded school list, any name of two or more characters passes: "AB" is true, "A" is
	 * false. Otherwise it looks for a School holding only this name, so the match depends on how
	 * School.equals compares.
	 */
	private boolean isSchoolRight(String name) {
		School school = new School();
		school.setName(name);
		if (mSchools == null || mSchools.size() == 0) {
			return name.length() >= 2;
		} else {
			return mSchools.contains(school);
		}

	}

	// 根据学校情况，改变位于学院提示文本
	private void changeSubjectStatus() {
		// With no subjects, the hint tells an empty school field apart from a name that found
		// nothing. Either way the field is disabled.
		if (mSubjects == null || mSubjects.size() == 0) {
			Editable inputName = mSchoolEditText.getText();
			if (inputName != null && !TextUtils.isEmpty(inputName.toString())) {
				mSchoolSubject.setHint("请检查学校名称");
			} else {
				mSchoolSubject.setHint("请先填写学校");
			}

			mSchoolSubject.setEnabled(false);
		} else {
			mSchoolSubject.setHint("请选择专业或学院");
			mSchoolSubject.setEnabled(true);
			// Not focusable but clickable, so a tap reaches onClick and opens the popup instead of
			// the keyboard.
			mSchoolSubject.setFocusable(false);
			mSchoolSubject.setClickable(true);
		}
	}

	/**
	 * Runs only inside the popup from showSubjectPopWindow, which sets popupWindow first. Its
	 * positions index mSubjects because that popup's adapter wraps the same list.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			popupWindow.dismiss();

			mCurrentSubject = mSubjects.get(position);
			mSchoolSubject.setText(mCurrentSubject.spName);
		}
	};

	/**
	 * Stores the chosen year in mYear and shows it. The result extra is read from the field text,
	 * not from mYear.
	 */
	AdapterView.OnItemClickListener onEnterYearItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			yearPopupWindow.dismiss();
			mYear = mEnterYears.get(position);
			mSchoolEnter.setText(mYear);
		}
	};

	// 从下拉列表选中学校后，加载该校的专业列表
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Trace.sysout("onItemClick: " + position);
			mCurrentSchool = adapter.getItem(position);
			// Setting the text also fires the TextWatcher, which may look the school up again by
			// name.
			mSchoolEditText.setText(mCurrentSchool.getName());
			Editable etext = mSchoolEditText.getText();
			Selection.setSelection(etext, etext.length());
			mSubjects = School.getSubjectBySchoolId(SchoolActivity.this, mCurrentSchool.getId());
			mSubjectAdapter = new SearchSchoolAdapter<School.Subject>(SchoolActivity.this,
					R.layout.talker_dropdown_item_line, mSubjects);
			changeSubjectStatus();
		}
	};

	private String mYear = "";

	PopupWindow yearPopupWindow;

	private void showSubjectPopWindow() {

		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.status_popwindow, null);
		contentView.setBackgroundColor(Color.WHITE);
		// 输入的内容一般会有错误，所以我们可以在此处做判断
		String name = mSchoolEditText.getText().toString();
		// Retries the subject lookup when the typed name passes isSchoolRight but no subjects are
		// loaded yet, so the popup opens with the loaded subjects.
		if (isSchoolRight(name) && mSubjects.size() == 0) {
			School school = School.getSchoolIdByName(this, name);
			mSubjects = School.getSubjectBySchoolId(this, school.getId());
			mSubjectAdapter = new SearchSchoolAdapter<School.Subject>(this, R.layout.talker_dropdown_item_line, mSubjects);
			changeSubjectStatus();
		}

		// The 240 by 320 size is replaced just below by the anchor's width and a wrap-content
		// height.
		popupWindow = new PopupWindow(mSchoolSubject, 240, 320);
		popupWindow.setWidth(mSchoolSubject.getWidth());
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(contentView);
		// A background drawable lets an outside touch or the back key dismiss the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		ListView listView = (ListView) contentView.findViewById(R.id.status_list);
		listView.setFastScrollEnabled(false);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setAdapter(mSubjectAdapter);
		// Focusable, so the list takes touches and the back key goes to the popup.
		popupWindow.setFocusable(true);
		// Drops down 4 pixels below the subject field.
		popupWindow.showAsDropDown(mSchoolSubject, 0, 4);

	}

	private void showEnterYeartPopWindow() {

		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.status_popwindow, null);
		contentView.setBackgroundColor(Color.WHITE);

		yearPopupWindow = new PopupWindow(mSchoolEnter, 240, 320);
		yearPopupWindow.setWidth(mSchoolEnter.getWidth());
		yearPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		yearPopupWindow.setContentView(contentView);
		yearPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		ListView listView = (ListView) contentView.findViewById(R.id.status_list);
		listView.setFastScrollEnabled(false);
		listView.setOnItemClickListener(onEnterYearItemClickListener);
		listView.setAdapter(mEnterYearAdapter);
		yearPopupWindow.setFocusable(true);
		yearPopupWindow.showAsDropDown(mSchoolEnter, 0, 4);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		// Only the subject and entrance-year fields register this activity as their click
		// listener.
		if (v.equals(mSchoolSubject)) {
			showSubjectPopWindow();

		} else if (v.equals(mSchoolEnter)) {
			showEnterYeartPopWindow();
		}
	}

	private void updateUserInfo() {
		// Shows the progress bar. Each response branch hides it again.
		String api = "/qinqin/schoolIsOpen";
		RequestParams params = new RequestParams();
		params.put("schoolName", mName);
		mProgress.setVisibility(View.VISIBLE);
		// Asynchronous: the outcome arrives in responseHandler, not here.
		RestClient.get(getApplicationContext(), api, params, responseHandler);
	}

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onFailure(Throwable error, String content) {
			mProgress.setVisibility(View.GONE);
			Toast.makeText(SchoolActivity.this, "请求失败", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onSuccess(String result) {
			mProgress.setVisibility(View.GONE);
			Trace.sysout(result);
			// A result of 1 accepts the school. Any other value shows the server's message and
			// leaves the screen open.
			Api.Login_api loginApi = Api.get_login_api(result);
			if (loginApi.result != 1) {
				Toast.makeText(SchoolActivity.this, loginApi.msg, Toast.LENGTH_LONG).show();
			} else if (needReturn) {
				// The caller (the profile editor) reads the school, subject and entrance year.
				Intent data = new Intent();
				data.putExtra(RESULT_XUEXIAO, mName);
				data.putExtra(RESULT_ZHUANYE, mSchoolSubject.getText().toString());
				data.putExtra(RESULT_YEAR, mSchoolEnter.getText().toString());
				setResult(RESULT_OK, data);
				finish();
			} else {
				// An existing user goes on to UploadHeaderActivity, a new one to
				// PhoneRegisterActivity. This screen stays in the back stack either way.
				if (mUser != null) {
					Intent intent = new Intent();
					intent.setClass(SchoolActivity.this, UploadHeaderActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(SchoolActivity.this, PhoneRegisterActivity.class);
					startActivity(intent);
				}

			}

		}
	};

	/**
	 * Keeps the label in step with the checked button.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		//获得选中的RadioButton对象
		int radioButtonId = group.getCheckedRadioButtonId();
		RadioButton rb = (RadioButton) findViewById(radioButtonId);
		//更新textView里面的数据为当前RadioButton的文本
		mtextView_career.setText(rb.getText());
	}
}
