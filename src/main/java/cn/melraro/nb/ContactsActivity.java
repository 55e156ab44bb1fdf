package cn.melraro.nb;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.User;
import cn.melraro.nb.fragment.LocationFragment;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Uploads the phone book, then lists the returned friends that can be added, with a pinned group
 * header.
 */
@ContentView(R.layout.activity_contactpeople)
public class ContactsActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    @InjectView(R.id.left_button)
    Button mLeft;
    @InjectView(R.id.right_button)
    Button mRight;
    @InjectView(R.id.refresh)
    Button mRefresh;
    @InjectView(R.id.listview_contact)
    ExpandableListView mExpandableListView;
    @InjectView(R.id.progressBar1)
    ProgressBar mProgress;
    @InjectView(R.id.topGroup)
    FrameLayout indicatorGroup;
    /**
     * -1 means no group is bound to the floating header yet.
     */
    private int indicatorGroupId = -1;
    private int indicatorGroupHeight;
    private Api.api_basic mApi;
    private Api.friendGetNewList mFriendApi;
    private ProgressDialog mProgressDialog;
    private String mUploadContacts = "/qinqin/uploadPhoneBook";
    private String mNewList = "/qinqin/friendGetNewList";
    protected boolean mSuccessForUpload;
    /**
     * Handles the two request results on the main thread: after_upload (0) and after_getData
     * (0x65).
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
            case after_upload:
                if (mApi != null) {
                    mSuccessForUpload = true;
                    // getNew runs 4 s after a successful upload rather than at once.
                    // mSuccessForUpload lets Refresh skip the upload from then on.
                    mExpandableListView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            getNew();
                        }
                    }, 4000);
                }

                break;
            case after_getData:
                if (mFriendApi != null) {
                    // 开始做UI处理
                    mGroups = new ArrayList<String>();
                    if (mFriendApi.friends != null && mFriendApi.friends.size() > 0) {
                        // The count is part of the key, e.g. 3 friends give "3位好友可添加". The same
                        // string keys mMaps, and the adapter reads both collections directly. Keys
                        // from earlier loads stay in mMaps but are not listed in mGroups.
                        String key = mFriendApi.friends.size() + "位好友可添加";
                        mGroups.add(key);
                        mMaps.put(key, mFriendApi.friends);
                        mAdapter = new thisAdapter();
                        mExpandableListView.setAdapter(mAdapter);
                        // Groups are expanded 300 ms after the adapter is set, not in the same
                        // pass.
                        mExpandableListView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                for (int i = 0; i < mGroups.size(); i++) {
                                    mExpandableListView.expandGroup(i);
                                }
                            }
                        }, 300);

                    } else {
                        // 没有得到新数据
                        Toast.makeText(getApplicationContext(), "未找到通讯录好友", 1).show();
                    }
                }

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    ContactsActivity.this.mProgressDialog.dismiss();
                }

                break;
            }
        }
    };

    private List<String> mGroups;

    private Map<String, List<Friend>> mMaps = new LinkedHashMap<String, List<Friend>>();

    private Map<String, Contact> mIndexMaps = new LinkedHashMap<String, Contact>();

    private thisAdapter mAdapter;

    /**
     * The two message codes must stay distinct; the handler switches on them.
     */
    protected static final int after_getData = 0x65;

    protected static final int after_upload = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRight.setOnClickListener(this);
        mLeft.setOnClickListener(this);
        mRight.setVisibility(View.INVISIBLE);
        mExpandableListView.setOnScrollListener(this);
        mRefresh.setOnClickListener(this);
        // The phone book is uploaded as soon as the screen opens.
        uploadContacts();

    }

    private void uploadContacts() {
        postData();
    }

    protected void addFriends(String group, final Friend user) {
        String url = "/qinqin/friendAddByCommon";
        RequestParams params = new RequestParams();
        params.put("userName", user.getUser().getUserName());
        params.put("verifyContent", "");
        // A GET request with an empty verification message.
        RestClient.get(ContactsActivity.this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Trace.sysout(response);
                if (!TextUtils.isEmpty(response)) {
                    Api.api_basic api = Api.get_api_basic(response);
                    // Result 1 sets status 3, which handleItemChild shows as a disabled "等待验证"
                    // button.
                    if (api.result == 1) {
                        // 添加成功
                        user.status = 3;
                        mAdapter.updateUIByUser(group,user);
                        
                    } else if (api.result == -1) {
                        // 失败
                        Toast.makeText(getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Refresh only refetches the list once an upload has succeeded; otherwise it uploads
        // again. The empty mGroups is what the adapter reads until new data arrives.
        if (v == mRefresh) {
            mGroups = new ArrayList<String>();
            if (mSuccessForUpload) {
                getNew();
            } else {
                postData();
            }

        }
        // mRight is made INVISIBLE in onCreate, so this branch runs only if it is shown again.
        if (v == mRight) {
            postData();
        } else if (v == mLeft) {
            finish();
        }

    }

    public void postData() {
        RequestParams params = new RequestParams();
        JSONArray phonenums = null;
        try {
            phonenums = getNum();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // JSONArray.toString() of an empty array is "[]", never empty, so an empty phone book is
        // still posted; only an exception from getNum stops the request.
        if (phonenums == null || TextUtils.isEmpty(phonenums.toString())) {
            return;
        }
        params.put("phonenums", phonenums.toString());
        RestClient.post(getApplicationContext(), mUploadContacts, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The dialog is created only while the field is null. The field is never cleared,
                // so later uploads reuse the dismissed instance and do not show it again. The last
                // argument makes it cancelable.
                if (mProgressDialog == null) {
                    mProgressDialog = ProgressDialog.show(ContactsActivity.this, "", "提交中...", true, true);
                }
            }

            @Override
            public void onSuccess(String response) {
                Trace.sysout(response);
                if (!TextUtils.isEmpty(response)) {
                    mApi = Api.get_api_basic(response);
                    if (mApi.result == 1) {
                        // 上传成功过
                        mHandler.sendEmptyMessage(after_upload);

                    } else if (mApi.result == -1) {
                        // 失败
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
                // Hides the inline progress bar whatever the upload result.
                mProgress.setVisibility(View.GONE);
            }
        });
    }

    // 联系人名称、电话号码、联系人头像ID、联系人的ID
     private static final String[] PHONES_PROJECTION = new String[] { "display_name", "data1", "photo_id",
     "contact_id"};

    /**
     * These indices must follow the column order of PHONES_PROJECTION.
     */
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;

     private static final int PHONES_NUMBER_INDEX = 1;

     private static final int PHONES_PHOTO_ID_INDEX = 2;

     private static final int PHONES_CONTACT_ID_INDEX = 3;

     private AssetManager assetsManager;

    /**
     * Equality and hash use phoneNum only, so two entries with the same number but different names
     * are equal.
     */
    public static class Contact {
        public String phoneName;

        public String phoneNum;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((phoneNum == null) ? 0 : phoneNum.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Contact other = (Contact) obj;
            if (phoneNum == null) {
                if (other.phoneNum != null)
                    return false;
            } else if (!phoneNum.equals(other.phoneNum))
                return false;
            return true;
        }

    }

    private void reset() {
    }

    public static class Contacts {
        List<Contact> list;
    }

     /**
      * Reads every phone row, so a contact with several numbers adds several entries. Rows with an
      * empty number are skipped. A number that repeats keeps the last name in mIndexMaps but
      * appears twice in the JSON array.
      */
     private JSONArray getNum() throws Exception {
     JSONArray ja = new JSONArray();
     ContentResolver resolver = getContentResolver();
         Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,PHONES_PROJECTION,
         null, null, null);
     if (phoneCursor != null) {
     while (phoneCursor.moveToNext()) {
     // 得到手机号码
     String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
     if(!TextUtils.isEmpty(phoneNumber)){
            // 得到联系人名称
            String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
            JSONObject jo = new JSONObject();
            jo.put("phoneName", contactName);
            jo.put("phoneNum", phoneNumber);
            ja.put(jo);
            Contact contact = new Contact();
            contact.phoneName = contactName;
            contact.phoneNum = phoneNumber;
            mIndexMaps.put(phoneNumber, contact);
            Trace.sysout(contactName);
            Trace.sysout(phoneNumber);
     }
     }
     phoneCursor.close();
     }
    
     String contacts = ja.toString();
     // The uploaded JSON is also stored, URL-encoded with the default charset name, under
     // "CONTACTS" in the "CONTACTS_FILE" preferences.
     Config.getEditor(getApplicationContext(), "CONTACTS_FILE").putString("CONTACTS",
     URLEncoder.encode(contacts, Charset.defaultCharset().displayName())).commit();
     return ja;
     }

    public void getNew() {
        RequestParams params = new RequestParams();
        // Requests list type "1".
        params.put("type", "1");
        RestClient.post(getApplicationContext(), mNewList, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                Trace.sysout(response);
                if (!TextUtils.isEmpty(response)) {
                    mFriendApi = Api.get_9_4(response);

                    if (mFriendApi.result == 1) {
                        mHandler.sendEmptyMessage(after_getData);
                    } else if (mFriendApi.result == -1) {
                        // 失败
                        Toast.makeText(getApplicationContext(), mFriendApi.msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), mFriendApi.msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {
                mProgress.setVisibility(View.GONE);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    ContactsActivity.this.mProgressDialog.dismiss();
                }
            }
        });
    }

    
    /**
     * Reads mGroups and mMaps live, one group per key in mGroups.
     */
    class thisAdapter extends BaseExpandableListAdapter {

        private LayoutInflater mInflater;
        int testCount = 10;

        private ImageCallback mImageCallback;

        public thisAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
            mImageCallback = ImgDataTools.createImgCallBack(ContactsActivity.this);
        }

        @Override
        public int getGroupCount() {
            return mGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            String key = mGroups.get(groupPosition);
            List<Friend> users = mMaps.get(key);
            return users.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            String key = mGroups.get(groupPosition);
            List<Friend> users = mMaps.get(key);
            return users.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, matching hasStableIds() returning false.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are not selectable; taps go to the mRoot and mOpe listeners set in
            // handleItemChild.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            GroupViewHolder holder = null;
            // A recycled view whose tag is not a GroupViewHolder is not reused; a new row is
            // inflated instead.
            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = mInflater.inflate(R.layout.listitem_contactgroup, null);
                initGroup(convertView, holder);
                convertView.setTag(holder);
            } else {
                Object tag = convertView.getTag();
                if (tag instanceof GroupViewHolder) {
                    holder = (GroupViewHolder) tag;
                } else {
                    holder = new GroupViewHolder();
                    convertView = mInflater.inflate(R.layout.listitem_contactgroup, null);
                    initGroup(convertView, holder);
                    convertView.setTag(holder);
                }
            }
            if (holder != null) {
                String group = (String) getGroup(groupPosition);
                handleGroupItem(holder, group);
            }

            return convertView;
        }

        private void handleGroupItem(GroupViewHolder holder, String group) {
            holder.mHeader.setText(group);
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ChildViewHolder holder = null;
            if (convertView == null) {
                holder = new ChildViewHolder();
                convertView = mInflater.inflate(R.layout.listitem_contactchild, null);
                initChild(convertView, holder);
                convertView.setTag(holder);
            } else {
                // Same reuse rule as group rows, using ChildViewHolder tags.
                Object tag = convertView.getTag();
                if (tag instanceof ChildViewHolder) {
                    holder = (ChildViewHolder) tag;
                } else {
                    holder = new ChildViewHolder();
                    convertView = mInflater.inflate(R.layout.listitem_contactchild, null);
                    initChild(convertView, holder);
                    convertView.setTag(holder);
                }
            }
            if (holder != null) {
                final String group = getGroup(groupPosition).toString();
                final Friend friend = (Friend) getChild(groupPosition, childPosition);
                handleItemChild(holder, friend,group);
            }

            return convertView;
        }

        /**
         * Flat position i + 1 assumes this is the first group, at flat position 0, and is
         * expanded. Example: friend at i = 2 with first visible position 1 gives child index 3 - 1
         * = 2. If the row is scrolled off, getChildAt returns null and nothing is redrawn; the new
         * status shows when the row is bound again.
         */
        public void updateUIByUser(String group,Friend user) {
            List<Friend> mList = mMaps.get(group);
            int  i = mList.indexOf(user);
            // the group header occupies the first flat position
            int index = i + 1;
            int visiblePosition = mExpandableListView.getFirstVisiblePosition();
            View convertView = mExpandableListView.getChildAt(index - visiblePosition);
            // A new holder is filled from the on-screen row instead of reading its tag; both point
            // at the same child views.
            final ChildViewHolder holder = new ChildViewHolder();
            if (convertView != null) {
                initChild(convertView, holder);
                handleItemChild(holder, user,group);
            }
        }

        private void handleItemChild(final ChildViewHolder holder, final Friend friend,final String group) {
            if (friend != null) {
                final User user = friend.getUser();
                if (user != null) {
                    
                    holder.mRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent tent = new Intent();
                            // The extra key includes a trailing space; the receiving activity must
                            // read this exact key.
                            tent.putExtra("用户 ", user);
                            tent.setClass(ContactsActivity.this, NewUserProfileActivity.class);
                            startActivity(tent);
                        }
                    });
                    double distance = LocationFragment.getDistance(user.getLat(),user.getLng(),mLat, mLng);
                    // A distance of exactly 50 is shown as a hidden location instead of a number.
                    if (distance == 50) {
                        holder.mDistance.setText("(位置保密)");
                    } else {
                        holder.mDistance.setText("(" + String.valueOf(distance) + "km)");
                    }
                    // mIndexMaps is keyed by the raw phone book string, so this lookup matches
                    // only when the server returns the number in exactly the same form.
                    String phone = user.getPhone();
                    Contact contact = mIndexMaps.get(phone);
                    holder.mName.setText(user.getNickName());
                    holder.mTipsName.setText("通讯录好友：" + contact.phoneName);
                    String headPic = user.getHeadPic();
                    headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1, getApplicationContext());
                    mImageCallback.loadImage(headPic, new ICallback() {

                        @Override
                        public void onProgressUpdate(Integer... values) {
                        }

                        @Override
                        public void onPreExecute() {

                        }

                        @Override
                        public void onPostExecute(Bitmap bitmap) {
                            // The bitmap is applied only if it is non-null and not recycled.
                            if (bitmap != null && !bitmap.isRecycled()) {
                                holder.mHeader.setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onCancelled() {
                        }
                    });

                    // 判断请求状态
                    switch (friend.status) {
                    // Status mapping: 1, 4 and 6 are already added and disabled; 2 and 5 offer
                    // adding; 3 is waiting and disabled. Only 2 and 5 get a click listener here.
                    case 0:
                        holder.mOpe.setText("通过验证");
                        holder.mOpe.setEnabled(true);
                        break;
                    case 1:
                    case 4:
                    case 6:
                        holder.mOpe.setText("已添加");
                        holder.mOpe.setEnabled(false);
                        break;
                    case 2:
                    case 5:
                        holder.mOpe.setText("加为好友");
                        holder.mOpe.setEnabled(true);
                        holder.mOpe.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addFriends(group,friend);
                            }
                        });
                        break;
                    case 3:
                        // 等待验证
                        holder.mOpe.setText("等待验证");
                        holder.mOpe.setEnabled(false);
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        private void initGroup(View convertView, GroupViewHolder holder) {
            holder.mHeader = (TextView) convertView.findViewById(R.id.sitelist_tv_name);
        }

        private void initChild(View convertView, ChildViewHolder holder) {
            holder.mRoot = (LinearLayout) convertView.findViewById(R.id.layout_root);
            holder.mName = (TextView) convertView.findViewById(R.id.tv_name1);
            holder.mOpe = (Button) convertView.findViewById(R.id.btn_operate);
            holder.mHeader = (ImageView) convertView.findViewById(R.id.userlist_item_iv_face);
            holder.mTipsName = (TextView) convertView.findViewById(R.id.tv_name2);
            holder.mDistance = (TextView) convertView.findViewById(R.id.tv_distance);
        }

    }

    static class GroupViewHolder {
        public TextView mHeader;
    }

    static class ChildViewHolder {
        public LinearLayout mRoot;
        public TextView mDistance;
        public TextView mTipsName;
        public Button mOpe;
        public ImageView mHeader;
        public TextView mName;

    }

    /**
     * Keeps a floating copy of the current group header pinned above the list while its children
     * scroll.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ExpandableListView listView = (ExpandableListView) view;
        int npos = view.pointToPosition(0, 0);
        if (npos == AbsListView.INVALID_POSITION)
            return;

        long pos = listView.getExpandableListPosition(npos);
        int childPos = ExpandableListView.getPackedPositionChild(pos);
        int groupPos = ExpandableListView.getPackedPositionGroup(pos);
        // A packed child index of -1 means the top row is a group header. The real header is
        // visible then, so the floating one is hidden and the header height is recorded for the
        // offset math below.
        if (childPos == AbsListView.INVALID_POSITION) {
            // 获取当前可视的第一个position的getChildAt
            View groupView = listView.getChildAt(npos - listView.getFirstVisiblePosition());
            indicatorGroupHeight = groupView.getHeight();
            indicatorGroup.setVisibility(View.GONE);
        } else {
            indicatorGroup.setVisibility(View.VISIBLE);
        }
        // The height stays 0 until a group header has been seen at the top, and no offset can be
        // computed before that.
        if (indicatorGroupHeight == 0) {
            return;
        }
        if (groupPos != indicatorGroupId) {
            // 获取view
            mAdapter.getGroupView(groupPos, listView.isGroupExpanded(groupPos), indicatorGroup.getChildAt(0), null);
            indicatorGroupId = groupPos;
            // Tapping the floating header collapses the group it currently shows.
            indicatorGroup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listView.collapseGroup(indicatorGroupId);
                }
            });
        }
        if (indicatorGroupId == -1) {
            return;
        }

        // 得到第二行的偏移量
        int showHeight = indicatorGroupHeight;
        // Probe the row at y = indicatorGroupHeight, just below the floating header. If it belongs
        // to another group, that group's header is pushing in, so showHeight becomes its top.
        // Example: height 60 and next header top 45 give topMargin -(60-45) = -15, sliding the
        // floating header up 15 px; within the same group the margin stays 0.
        int nEndPos = listView.pointToPosition(0, indicatorGroupHeight);
        if (nEndPos == AbsListView.INVALID_POSITION) {
            return;
        }
        long pos2 = listView.getExpandableListPosition(nEndPos);
        int groupPos2 = ExpandableListView.getPackedPositionGroup(pos2);
        if (groupPos2 != indicatorGroupId) {
            View viewNext = listView.getChildAt(nEndPos - listView.getFirstVisiblePosition());
            showHeight = viewNext.getTop();

        }
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) indicatorGroup.getLayoutParams();
        layoutParams.topMargin = -(indicatorGroupHeight - showHeight);
        indicatorGroup.setLayoutParams(layoutParams);

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

}
