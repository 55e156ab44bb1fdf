/*
 * Drives the registration step where the user sets a city, a community (a School record), a career
 * and a door number, each stored in the shared Var registry under Var.register keys. The city
 * comes from location callbacks or from the stored value read in onResume. The community is found
 * by a name-search request whose reply is posted to mHandler, which lists the matches plus an
 * entry for creating a new one. Creating one goes through a POI search screen for a place, then a
 * create request whose reply is also handled in mHandler. The Continue menu item checks Var and
 * moves on to the next screen.
 */
package cn.melraro.nb.activityv2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.PhoneRegisterActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.UploadHeaderActivity;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.data.Village;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;

import com.actionbarsherlock.view.MenuItem;
import com.baidu.location.BDLocation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_regcommunity)
public class RegCommunityActivity extends BaseActivity implements View.OnClickListener {
@InjectView(R.id.textView8)
TextView mCommunityName;
@InjectView(R.id.editText2)
EditText mCommunityCode;
@InjectView(R.id.textView2)
TextView mCity;
@InjectView(R.id.editText3)
TextView mWork;
@InjectView(R.id.button2)
Button mRefresh;
/**
 * Shows the name of the Village picked through PoiSearchXiaoquActivity under REQUEST; that village
 * also becomes mCurrentVillage.
 */
@InjectView(R.id.textView8_2)
TextView mCommunityName_2;
/**
 * Made visible when Continue is pressed without a stored School or city; nothing here hides it
 * again.
 */
@InjectView(R.id.tips)
TextView mTips;
//全部城市列表
private Api.allcityGet mIndex;
/**
 * Created only by the search dialog's confirm button; both the request's onFinish and the
 * after_getData branch dismiss it.
 */
private ProgressDialog mProgressDialog;

/**
 * Last parsed search reply, written in the HTTP success callback and read by the after_getData
 * branch of mHandler.
 */
private Api.schoolListSearch mApi;
private static final String TAG = "RegCommunityActivity";
/**
 * Request code for the POI search started from the create dialog; its result triggers
 * createCommunity, whereas REQUEST only records and shows the village.
 */
protected static final int REQUEST_CREATE = 1200;
/**
 * Last parsed create reply; the after_create branch reads its newSchool and msg.
 */
private Api.schoolAdd mApi_create;

public static final int REQUEST = 1000;
    /**
     * Built in a field initializer, so it runs on the activity's main thread and can show dialogs;
     * each message carries only its what code, and the data comes from mApi or mApi_create.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            switch (what) {
            case after_getData:
            {
                dismissProgressDialog();
                if (mApi != null) {
                    if (mApi.schoolList != null && mApi.schoolList.size() > 0) {
                        final List<School> list = mApi.schoolList;
                        // Names are copied in order, so menu index i matches list index i; the
                        // create entry is appended last, e.g. three schools give a four-item menu
                        // with the create entry at index 3.
                        final List<String> itemlist = new ArrayList<String>(list.size());
                        for (int i=0;i<list.size();i++) {
                            School school = list.get(i);
                            itemlist.add(school.getName());
                        }
                        itemlist.add("如果没有您的小区，请点这里新建");
                        final String[] menus = new String[itemlist.size()];
                        itemlist.toArray(menus);
                        AlertDialog dialog = new AlertDialog.Builder(RegCommunityActivity.this)
                        .setTitle("请选择或新建小区")
                        .setItems(menus,
                            new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog,
                                int which) {
                              String text = menus[which];
                              // The create entry is recognised by its text; any other index is
                              // below list.size() and maps directly onto the School list.
                              if(text.equals("如果没有您的小区，请点这里新建")) {
                                  showCreateCommunityDialog("新建您的小区");
                              }else{
                                  School school = list.get(which);
                                  // Both the School and its name go into Var; Continue later
                                  // checks that the stored school is a School instance.
                                  Var.put(Var.register.school, school);
                                  Var.put(Var.register.schoolName, school.getName());
                                  mCommunityName.setText(text);
                              }
                         }
                     }).create();
                        dialog.show();
                        return;
                    }else {
                        // A null or empty result list goes straight to the create dialog, with a
                        // different title.
                        showCreateCommunityDialog("没找到您的小区，快来新建吧");
                        return;
                    }
                }
            }
            break;
            case after_create:
            {
                dismissProgressDialog();
                // A reply without newSchool only dismisses the progress dialog.
                if (mApi_create != null && mApi_create.newSchool!= null) {
                    Toast.makeText(getApplicationContext(), mApi_create.msg, 0).show();
                    // Only the School object is stored on this path; the list pick above also
                    // stores the name.
                    Var.put(Var.register.school, mApi_create.newSchool);
                    mCommunityName.setText(mApi_create.newSchool.getName());
                }
            }
            break;

            default:
                break;
            }
        }
    };
    /**
     * Relative paths passed to RestClient.get for the search and create requests.
     */
    private String mUrlSearch = "/qinqin/schoolListSearch";
    private String mUrlCreate = "/qinqin/schoolAdd";
    /**
     * Set by either POI search result; createCommunity reads its address, latitude and longitude,
     * so it must be set before that call.
     */
    private Village mCurrentVillage = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each clickable view routes to onClick, which tells them apart by identity.
        mCity.setOnClickListener(this);
        mRefresh.setOnClickListener(this);
        mWork.setOnClickListener(this);
        mCommunityName.setOnClickListener(this);
        mCommunityName_2.setOnClickListener(this);
        registerLocationReceiver();
        // getCityId searches this city list before every search or create request.
        mIndex = Var.getallcityGet(getApplicationContext());
    }

    /**
     * Message codes posted to mHandler after a search or create reply with result 1.
     */
    protected static final int after_getData = 101;
    protected static final int after_create = 201;
    @Override
    protected void onBDLocationChanged(BDLocation bdLocation) {
        super.onBDLocationChanged(bdLocation);
        // The city is read from getmLocation() rather than from the argument; an empty city leaves
        // both the stored city and the label unchanged.
        String city = getmLocation().getCity();
        if (!TextUtils.isEmpty(city)) {
            Var.put(Var.register.city, city);
            mCity.setText(city);
            mCity.setTextColor(getResources().getColor(R.color.tk_actionbar_bg));
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        MenuItem item = menu.add(0, R.id.tk__location_right, 0, "继续");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Continue needs a School instance in Var and a non-empty stored city; if either is
        // missing, the tips show and false is returned, so the screen stays.
        if (item.getItemId() == R.id.tk__location_right) {
            Object object = Var.get(Var.register.school);
            Object oCity = Var.opt(Var.register.city, "");
            String city = oCity.toString();
            if (object == null || !(object instanceof School) || TextUtils.isEmpty(city)) {
                mTips.setVisibility(View.VISIBLE);
                return false;
            }
            // The door number is optional: whatever has been typed, even an empty string, is
            // stored.
            Editable editable = mCommunityCode.getText();
            if (editable != null) {
                Var.put(Var.register.doornum, editable.toString());
            }
            // When mUser is set, the flow goes to avatar upload; otherwise it goes to phone
            // registration.
            if (mUser != null) {
                Intent intent = new Intent();
                intent.setClass(RegCommunityActivity.this, UploadHeaderActivity.class);
                startActivity(intent);
            }else {
                Intent intent = new Intent();
                intent.setClass(RegCommunityActivity.this, PhoneRegisterActivity.class);
                startActivity(intent);
            }
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onResume() {
        // Runs on every resume, so after returning from CityActivity the label shows whatever city
        // Var then holds; with none stored, location starts if it is idle and a placeholder shows
        // until onBDLocationChanged fills it.
        String city = Var.opt(Var.register.city, "").toString();
        if (TextUtils.isEmpty(city)) {
            if (!mLocationClient.isStarted()) {
                mLocationClient.start();//开启定位服务
            }
            mCity.setText("自动获取中...");
        }else {
            mCity.setText(city);
        }
        super.onResume();
    }
    
    private void getData(final String name) {
        RequestParams params = new RequestParams();
        String cityid = getCityId();
        // cityid is an empty string when there is no location or the located city is not in the
        // list; it is sent anyway.
        params.put("cityid", cityid);
        params.put("name", name);
        params.put("searchtype", "name");
        RestClient.get(getApplicationContext(), mUrlSearch, params, new AsyncHttpResponseHandler() {

            
            @Override
            public void onSuccess(String content) {
                Trace.sysout(content);
                // An empty body only toasts a generic failure message.
                if (!TextUtils.isEmpty(content)) {
                    mApi = Api.get_schoolListSearch(content);
                    // Only result 1 reaches the handler; -1 and any other code just toast the
                    // server message, and onFinish closes the progress dialog in every case.
                    if (mApi.result == 1) {
                        mHandler.sendEmptyMessage(after_getData);
                    }else if(mApi.result == -1){// error
                        Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFinish() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * 按当前定位城市在城市列表中查找城市ID，找不到时返回空串
     */
    protected String getCityId() {
        String cityid = "";
        if (getmLocation() != null) {
            String currentCity = getmLocation().getCity();
            List<HomeLandActivity.City> list = mIndex.allcity;
            // Every entry is compared by exact string equality, so if several cities share a name,
            // the last one's ID wins.
            for (int i = 0; i < list.size(); i++) {
                HomeLandActivity.City city = list.get(i);
                if (city.city.equals(currentCity)) {
                    cityid = String.valueOf(city.cityID);
                }
            }
        }
        return cityid;
    }
    
    @Override
    public void onClick(View v) {
        // mCommunityName_2 opens the POI search for REQUEST; the picked village is shown there and
        // kept as mCurrentVillage.
        if (v == mCommunityName_2) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), PoiSearchXiaoquActivity.class);
            startActivityForResult(intent, REQUEST);
        }else if (v == mCommunityName) {
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.alert_dialog_search_community, null);
            final EditText mInput = (EditText) textEntryView.findViewById(R.id.editText1);
            // The dialog is pre-filled with the current community label, so a repeat search can
            // start from it.
            mInput.setText(mCommunityName.getText());
            AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setTitle("输入您的小区名称")
            .setView(textEntryView)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Editable editable = mInput.getText();
                    // Confirming with an empty entry sends no request and just closes the dialog.
                    if (editable != null
                            && editable.toString().length() > 0) {
                        // Cancelable progress dialog. It is dismissed when the search request
                        // finishes.
                        mProgressDialog = ProgressDialog.show(RegCommunityActivity.this, "",
                                "正在查找", true, true);
                        String name = mInput.getText() == null ? "" :mInput.getText().toString();
                        getData(name);
                    }
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    
                }
            })
            .create();
            alertDialog.show();
        }
        else if (v == mRefresh) {
            Intent intent = new Intent();
            intent.setClass(this, CityActivity.class);
            startActivity(intent);
        } else if (v == mCity) {
            Intent intent = new Intent();
            intent.setClass(this, CityActivity.class);
            startActivity(intent);
        } else if (v == mWork) {
            AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("请选择小区")
            .setItems(R.array.work,
                 new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog,int which) {
                       // The same array is read again, so which indexes the same list the dialog
                       // showed.
                       String[] items = getResources().getStringArray(R.array.work);
                       Var.put(Var.register.career, items[which]);
                       mWork.setText(items[which]);
                 }
            }).create();
        dialog.show();
        }
    }
    
    /**
     * Sends the create request for the chosen Village. It expects mCurrentVillage and
     * getmLocation() to be non-null, because both are read directly.
     */
    protected void createCommunity(String name) {
        RequestParams params = new RequestParams();
        String cityid = getCityId();
        params.put("cityid", cityid);
        params.put("name", name);
        // The city name comes from the current location, not from the city stored in Var.
        params.put("cityname", getmLocation().getCity());
        params.put("address", mCurrentVillage.getAddress());
        params.put("latitude", String.valueOf(mCurrentVillage.getLatitude()));
        params.put("longitude", String.valueOf(mCurrentVillage.getLongitude()));
        RestClient.get(getApplicationContext(), mUrlCreate, params, new AsyncHttpResponseHandler() {

            
            @Override
            public void onSuccess(String content) {
                Trace.sysout(content);
                if (!TextUtils.isEmpty(content)) {
                    mApi_create = Api.get_schoolAdd(content);
                    // Only result 1 posts after_create; no progress dialog is shown for this
                    // request, so onFinish has nothing to close.
                    if (mApi_create.result == 1) {
                        mHandler.sendEmptyMessage(after_create);
                    }else if(mApi_create.result == -1){// error
                        Toast.makeText(getApplicationContext(), mApi_create.msg, Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(getApplicationContext(), mApi_create.msg, Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFinish() {
            }
        });
    }
    
    //新建小区对话框，确定后跳转到小区地点搜索
    protected void showCreateCommunityDialog(String title) {
        final String _title = title;
        LayoutInflater _factory = LayoutInflater.from(this);
        final View _textEntryView = _factory
                .inflate(R.layout.alert_dialog_create_community, null);
        final EditText _mInput = (EditText) _textEntryView
                .findViewById(R.id.editText1);
        // Pre-filled with the current community label.
        _mInput.setText(mCommunityName.getText());
        AlertDialog _alertDialog = new AlertDialog.Builder(this)
                .setTitle(_title)
                .setView(_textEntryView)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                Editable _editable = _mInput
                                        .getText();
                                if (_editable != null
                                        && _editable.toString().length() > 0) {
                                    // The typed name passes through
                                    // EmotionProvider.convertCustomFormatToMsg before it is sent
                                    // as the KEYWORD extra to the POI search.
                                    String convertCustomFormatToMsg = EmotionProvider
                                            .convertCustomFormatToMsg(_mInput
                                                    .getText().toString(), getApplicationContext());
                                    Intent intent = new Intent();
                                    intent.setClass(getApplicationContext(), PoiSearchXiaoquActivity.class);
                                    intent.putExtra("KEYWORD", convertCustomFormatToMsg);
                                    // The chosen village comes back in onActivityResult under
                                    // REQUEST_CREATE and feeds createCommunity.
                                    startActivityForResult(intent, REQUEST_CREATE);
                                }
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {

                            }
                        }).create();
        _alertDialog.show();
    }


    protected void dismissProgressDialog() {
        // Does nothing when no dialog was created or it is already closed, so onFinish and the
        // handler can both call it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, such as backing out of the POI search, only logs the request code,
        // result code and data.
        if (resultCode == RESULT_OK) {
            Trace.logV(TAG, "data = " + data);
            switch (requestCode) {
            case REQUEST:
                {
                    // Both request codes expect a Serializable Village under the key village; any
                    // other type is ignored.
                    Serializable serializableExtra = data.getSerializableExtra("village");
                    if (serializableExtra != null && (serializableExtra instanceof Village)) {
                        mCurrentVillage = (Village) serializableExtra;
                        mCommunityName_2.setText(mCurrentVillage.getName());
                    }
                }
                break;
            case REQUEST_CREATE:
            {
                Serializable serializableExtra = data.getSerializableExtra("village");
                if (serializableExtra != null && (serializableExtra instanceof Village)) {
                    mCurrentVillage = (Village) serializableExtra;
                    // The name of the POI result, not the text typed in the create dialog, becomes
                    // the new community's name.
                    createCommunity(mCurrentVillage.getName());
                }
            }
            break;
            default:
                break;
            }
        }else {
            Trace.logE(TAG, "requestCode = " + requestCode);
            Trace.logE(TAG, "resultCode = " + resultCode);
            Trace.logE(TAG, "data = " + data);
        }
    }
}
