/*
 * Shows a paged list of users from the current user's school, fetched from a server endpoint and
 * drawn by an inner adapter that keeps a view holder per row. Pull-to-refresh, load-more and a
 * change of the sex radio button all lead to getData, which sends the school id, a sortTime cursor
 * and a weight. The network callback posts a message to mHandler, which replaces or appends mList,
 * updates the adapter and calls onLoad to stop the list's spinners and store the next cursor. A
 * search submitted from the action bar queries the same endpoint with a search term and ends
 * paging. The fields mRefresh, mHasNextPage, mSortTime and mApi are shared by the callbacks, the
 * handler and onLoad, so refresh() resets them before the first page is requested again.
 */
package cn.melraro.nb;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.activityv2.RoboSherlockFragment;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.Utils;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.PushMessage;
import cn.melraro.nb.view.RoundImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class NeighborsFragment extends RoboSherlockFragment implements XListView.IXListViewListener,
        AbsListView.OnScrollListener, SearchView.OnQueryTextListener {
    protected static final int _0x01 = 1000;
    public static String PARAM = "question";
    /**
     * Static, so every instance shares them; onCreate fills both through Utils.getzhiye, and
     * handleItem reads map with a user's career name as the key.
     */
    private static Map<String, String> map = new HashMap<String, String>();
    private static List<String> mArray = new ArrayList<String>();
    private GroupsAdapter mAdapter;
    private Api.data_getNeighbors mApi;

    private EmotionProvider mEmojiResProvider;
    private LayoutInflater mInflater;

    @InjectView(R.id.listView1)
    XListView mListView;
    @InjectView(R.id.progressBar1)
    ProgressBar mProgress;
    private ProgressDialog mProgressDialog;
    @InjectView(R.id.resizeLayout)
    View mRoot;
    private User mUser;
    private String mLastRefreshTime = "";
    /**
     * Cleared when a response has no users or after a search; onLoadMore checks it before making
     * another request.
     */
    private boolean mHasNextPage = true;
    private String mUrl = "/qinqin/userGetByNearSchool";
    private List<User> mList = new ArrayList<User>();
    private int mPageSize = 10;
    private int mPageNo = 1;
    private int mSex = 0;
    private int mCurrentChecked = 0;
    private boolean mRefresh = true;
    /**
     * Paging cursor sent as sortTime: 0 asks for the first page, and onLoad copies mApi.sortTime
     * here after each load that leaves the list non-empty.
     */
    private long mSortTime = 0;
    /**
     * DEFAULT_WEIGHT is a compile-time constant, so using it above its declaration still gives the
     * string "1000".
     */
    private String mWeight = DEFAULT_WEIGHT + "";
    private static final int DEFAULT_WEIGHT = 1000;

    /**
     * Replaced in onCreate by the pixel size of R.dimen.ts_2; it sets the size of the career icon
     * drawn beside the job text.
     */
    private int mIconSize = 18;

    // The radio button tag holds the sex filter value
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Integer.parseInt needs every button in the group to carry a numeric tag; a missing
            // tag throws NullPointerException and a non-numeric one throws NumberFormatException.
            RadioButton rb = (RadioButton) group.findViewById(checkedId);
            Object tag = rb.getTag();
            int sex = Integer.parseInt(tag.toString());
            mSex = sex;
            mCurrentChecked = sex;
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_neighbors, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every create and fills the static map and list that the adapter later uses for
        // career icons.
        Utils.getzhiye(getActivity(), map, mArray);
        mIconSize = getResources().getDimensionPixelOffset(R.dimen.ts_2);
        mEmojiResProvider = EmotionProvider.getInstance(getActivity());
        mInflater = LayoutInflater.from(getActivity());
        mUser = User.getCurrentUser(getActivity());
        mSex = 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        uiLogic();
        // mList lives in the fragment rather than the view, so when the view is rebuilt with users
        // already loaded, no new request is sent and the old rows are shown again.
        if (mList.size() <= 0) {
            getData(null, null);
        }
    }

    /**
     * Returns the location client's last known fix, which may be null; the coordinates are only
     * logged when a fix exists.
     */
    public BDLocation getLoc() {
        LocationClient mLocClient = ((HuotuApplication) getActivity().getApplicationContext()).mLocationClient;
        BDLocation location = mLocClient.getLastKnownLocation();
        if (location != null) {
            Trace.sysout("init location: " + location.getLatitude() + "  "
                    + location.getLongitude());
        }
        return location;
    }

    /**
     * The adapter's field initializers call getActivity() and getLoc(), so it can be built only
     * while the fragment is attached to an activity.
     */
    private void uiLogic() {
        mAdapter = new GroupsAdapter();
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
    }

    /**
     * Keeps mRefresh false so the handler appends instead of replacing; which page comes next is
     * set by mSortTime, which onLoad stored.
     */
    public void more(int pageNo) {
        mRefresh = false;
        getData(null, null);
    }

    public void refresh() {
        // Resets the cursor, weight, page number and end-of-list flag so that the next response
        // replaces the list, and restores the footer's load-more text.
        mRefresh = true;
        mSortTime = 0;
        mWeight = DEFAULT_WEIGHT + "";
        mPageNo = 1;
        mHasNextPage = true;
        mListView.setLoadMoreText("查看更多");
        getData(null, null);
    }

    /**
     * 访问服务器获取数据
     * 
     * @param last_time 访问时间
     * @param count 更新条目
     */
    public void getData(String last_time, String count) {
        mProgress.setVisibility(View.VISIBLE);
        // The request sends the school id from mUser.getSchoolId() and the current cursor pair;
        // for example, after refresh() it sends sortTime "0" and weight "1000".
        RequestParams params = new RequestParams();
        params.put("schoolid", Integer.toString(mUser.getSchoolId()));
        params.put("sortTime", String.valueOf(mSortTime));
        params.put("weight", mWeight);

        RestClient.get(getActivity(), mUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Trace.sysout(response);
                if (!TextUtils.isEmpty(response)) {
                    mApi = Api.getgetNeighbors(response);
                    // A result of 1 means success. The handler message is only queued, so
                    // mHasNextPage is set below before onLoad runs, and onLoad can then show the
                    // end-of-list text.
                    if (mApi.result == 1) {
                        mHandler.sendEmptyMessage(after_getData);
                        List<User> u = mApi.users;
                        // A missing or empty user list means the server has nothing more, so later
                        // load-more calls stop at onLoad without a request.
                        if (u == null || (u != null && u.size() == 0)) {
                            mHasNextPage = false;
                        }
                    } else {
                        // The response can arrive after the fragment has left its activity; the
                        // toast is then skipped, since it needs a context.
                        if (getSherlockActivity() != null) {
                            Toast.makeText(getSherlockActivity(), mApi.msg, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                } else {
                    if (getSherlockActivity() != null) {
                        Toast.makeText(getSherlockActivity(), "请求失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFinish() {
                // onFinish runs after success and after failure, so the progress bar and both list
                // spinners stop even when the request fails.
                mProgress.setVisibility(View.GONE);
                mListView.stopRefresh();
                mListView.stopLoadMore();
            };
        });
    }

    /**
     * Uses the id from mUser.getMySchool() and a searchby term instead of the sortTime and weight
     * cursor, and sends the same message so that the handler shows the matches.
     */
    public void getSearchData(String words) {
        mProgress.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("schoolid", Integer.toString(mUser.getMySchool().getId()));
        params.put("searchby", words);
        RestClient.get(getActivity(), mUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Trace.sysout(response);
                if (!TextUtils.isEmpty(response)) {
                    mApi = Api.getgetNeighbors(response);
                    if (mApi.result == 1) {

                        mHandler.sendEmptyMessage(after_getData);
                        List<User> u = mApi.users;
                        if (u == null || (u != null && u.size() == 0)) {
                            mHasNextPage = false;
                        }
                        // Set before the queued message is handled, so the results replace the
                        // list, and because mHasNextPage is false, load-more cannot page past
                        // them.
                        mRefresh = true;
                        mHasNextPage = false;
                    } else if (getActivity() != null) {
                        Toast.makeText(getActivity(), mApi.msg, Toast.LENGTH_SHORT).show();
                    }
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {
                // Only the progress bar is hidden here; the list's pull states are stopped by
                // onLoad when the handler runs.
                mProgress.setVisibility(View.GONE);
            };
        });
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onLoadMore() {

        // With no next page, onLoad stops the footer and shows the end-of-list text without a
        // request.
        if (mHasNextPage) {
            Trace.sysout("onloadMore: " + mSortTime);
            more(-1);
        } else {
            onLoad();
        }
    }

    /**
     * 刷新时间
     */
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        // The pattern gives month/day/two-digit year and then a 12-hour time with an AM/PM marker,
        // shown as the list's last refresh time.
        mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()).toString();
        mListView.setRefreshTime(mLastRefreshTime);
        mProgress.setVisibility(View.GONE);

        // mList is filled only from mApi, so a non-empty list means a successful response has
        // already set mApi and its sortTime can be read.
        if (mList.size() > 0)
            mSortTime = mApi.sortTime;
        if (!mHasNextPage) {
            mListView.setLoadMoreText("没有更多了");
        }
    }

    /**
     * Message code posted by both request callbacks once a response with result 1 has been parsed
     * into mApi.
     */
    protected static final int after_getData = 0x65;
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case after_getData:
                    if (mApi != null) {
                        // A refresh or search result replaces the list and resets the stored count
                        // of new neighbours to 0; a load-more result is added after the existing
                        // rows.
                        if (mRefresh) {
                            mList.clear();
                            if (getActivity() != null)
                                PushMessage.setNewNeiborsCount(getActivity(), 0);
                        }
                        if (mApi.users != null)
                            mList.addAll(mApi.users);
                        mAdapter.notifyDataSetChanged();
                        onLoad();
                    }
                    break;
            }
        }
    };

    /**
     * True while the list is being dragged or flung, false once it stops.
     */
    private boolean mBusy = false;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        for (int i = 0; i < mList.size(); i++) {
            User u = mList.get(i);
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        // 当不滚动时
            case SCROLL_STATE_IDLE:

                mBusy = false;

                // When scrolling stops, each visible row whose avatar still holds an image URL in
                // its tag gets that image loaded, and the tag is cleared so the image is not
                // loaded a second time.
                int firstVisiblePosition = view.getFirstVisiblePosition();
                int count = view.getChildCount();
                for (int i = 0; i < count; i++) {
                    View layout = view.getChildAt(i);
                    RoundImageView t = (RoundImageView) layout.findViewById(R.id.avatar);
                    if (t != null && t.getTag() != null) {
                        String headPic = t.getTag().toString();
                        mImageLoader.displayImage(headPic, t);
                        t.setTag(null);
                    }
                }

                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                mBusy = true;
                break;
            case SCROLL_STATE_FLING:
                mBusy = true;
                break;
        }
    }

    /**
     * Reads mList directly, so any change to the list must be followed by notifyDataSetChanged, as
     * the handler does; the width and location are captured once, when the adapter is built.
     */
    class GroupsAdapter extends BaseAdapter {
        private int width = getActivity().getResources().getDisplayMetrics().widthPixels;
        private BDLocation mLocaction = getLoc();
        private View mHeader;
        private int height;

        public GroupsAdapter() {
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int index) {
            return mList.get(index);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            Object mItem = getItem(index);
            ViewHolder m = null;
            View view;
            // A recycled view is reused only if its tag is a ViewHolder; otherwise a new row is
            // inflated. An item that is not a User gets a bare row with no data bound.
            if (mItem instanceof User) {
                if (convertView == null) {
                    m = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.neighbors_item, null);
                    init(convertView, m);
                    convertView.setTag(m);
                } else {
                    Object tag = convertView.getTag();
                    if (tag instanceof ViewHolder) {
                        m = (ViewHolder) tag;
                    } else {
                        m = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.neighbors_item, null);
                        init(convertView, m);
                        convertView.setTag(m);
                    }
                }

                if (m != null) {
                    User q = (User) mItem;
                    handleItem(m, q);
                }
                view = convertView;
            } else {
                view = mInflater.inflate(R.layout.neighbors_item, null);
            }

            return view;
        }

        private void handleItem(ViewHolder m, final User auser) {
            if (auser != null) {
                // 性别显示图标
                if (auser.getSex() == 0) {
                    m.mSex.setBackgroundResource(R.drawable.bg_dash_female);
                } else if (auser.getSex() == 1) {
                    m.mSex.setBackgroundResource(R.drawable.bg_dash_male);
                }

                if (getActivity() != null) {
                    // The old drawable is cleared first so a recycled row keeps no icon; the icon
                    // comes from the career-name lookup in map, scaled to mIconSize.
                    m.mJob.setCompoundDrawables(null, null, null, null);
                    Drawable left = Utils.getDrawable(getActivity(),
                            map.get(auser.getCareeName()), mIconSize);
                    m.mJob.setCompoundDrawables(left, null, null, null);
                }

                String resume = auser.getResume();
                // The resume panel is hidden when the resume is null or empty, so rows without one
                // take up less space.
                if (TextUtils.isEmpty(resume)) {
                    m.mRPanel.setVisibility(View.GONE);
                } else {
                    m.mResume.setText(resume);
                    m.mRPanel.setVisibility(View.VISIBLE);
                }
                // 判断是否认证
                if ((auser.getAuth() == User.Auth._1)) {
                    m.mAuth.setImageResource(R.drawable.ic_authed);
                } else {
                    m.mAuth.setImageResource(R.drawable.ic_auth);
                }

                m.mNickName.setText(auser.getNickName());
                m.mHomeland.setText(auser.getHomeLand());

                String school = auser.getSchool();
                String dorm = auser.getDorm();
                // With school "A" and dorm "3" the text reads "A/3"; with no dorm it is just "A".
                if (!TextUtils.isEmpty(dorm)) {
                    String text = school + "/" + dorm;
                    m.mDorm.setText(text);
                } else {
                    m.mDorm.setText(school);
                }
                m.mJob.setText(auser.getWork());

                // Tapping the avatar opens UserFeedsActivity with this user under
                // UserFeedsActivity.PARAM; tapping the rest of the row goes to handleClick.
                m.mHeadbg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent tent = new Intent();
                        tent.putExtra(UserFeedsActivity.PARAM, auser);
                        tent.setClass(getActivity(), UserFeedsActivity.class);
                        startActivity(tent);
                    }
                });

                // The URL is built from the head picture with -1 for each of the four numeric
                // arguments before the image loader draws it into the avatar.
                String bgurl = RestClient.getImgUrl(auser.getHeadPic(), -1, -1, -1, -1,
                        getActivity());

                mImageLoader.displayImage(bgurl, m.mHeadbg);

                m.mNbitemview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        handleClick(auser);
                    }
                });
            }
        }

        private void init(View convertView, ViewHolder m) {
            m.mNickName = (TextView) convertView.findViewById(R.id.tv_nbnickname);
            m.mNbitemview = (LinearLayout) convertView.findViewById(R.id.view_nbitem);
            m.mRPanel = (LinearLayout) convertView.findViewById(R.id.rpanle);
            m.mResume = (TextView) convertView.findViewById(R.id.resume);
            m.mHomeland = (TextView) convertView.findViewById(R.id.tv_nbhomeland);
            m.mDorm = (TextView) convertView.findViewById(R.id.tv_nbschoolname);
            m.mHeadbg = (ImageView) convertView.findViewById(R.id.image_nbheadpic);
            m.mAuth = (ImageView) convertView.findViewById(R.id.tv_auth);
            m.mCareer = (TextView) convertView.findViewById(R.id.tv_nbcarrer);
            m.mSex = (TextView) convertView.findViewById(R.id.sex);
            m.mJob = (TextView) convertView.findViewById(R.id.tv_nbduty);
        }
    }

    /**
     * Holds the looked-up child views of an inflated row so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView mResume;
        public LinearLayout mRPanel;
        TextView mNickName;
        TextView mCareer;
        TextView mJob;
        ImageView mHeadbg;
        TextView mHomeland;
        TextView mDorm;
        ImageView mAuth;
        LinearLayout mNbitemview;
        public TextView mSex;

    }

    /**
     * 处理条目点击事件
     * 
     * @param auser 当前显示用户
     */
    protected void handleClick(User auser) {
        // Opens NewUserProfileActivity and passes the tapped user as a serialized extra.
        Intent tent = new Intent();
        tent.putExtra("用户 ", auser);
        tent.setClass(getActivity(), NewUserProfileActivity.class);
        startActivity(tent);
    }

    protected void dismissProgressDialog() {
        // Dismisses only a dialog that exists and is showing, so calling this with no dialog does
        // nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Held constant as true, so the inverse search icon is always the one chosen.
        final boolean isLight = true;
        SearchView searchView = new SearchView(getSherlockActivity().getSupportActionBar()
                .getThemedContext());
        searchView.setQueryHint("搜索");
        searchView.setOnQueryTextListener(this);
        // The search view is the menu item's action view and collapses back to the icon when the
        // search is closed.
        menu.add("搜索")
                .setIcon(
                        isLight ? R.drawable.ic_search_inverse : R.drawable.abs__ic_search)
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        if (getSherlockActivity() != null) {
            setActionBarCustormView();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * 隐藏功能按钮
     */
    private void setActionBarCustormView() {
        // Hides the right panel inside the action bar's custom view, if that view is set.
        View view = getSherlockActivity().getSupportActionBar().getCustomView();
        if (view != null) {
            View rightpanel = view.findViewById(R.id.right_panel);
            rightpanel.setVisibility(View.GONE);
        }
    }

    /**
     * Typing starts no request; only a submitted query searches, and returning false leaves the
     * SearchView's default handling in place.
     */
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView go on with its default submit behaviour after the
        // search request has started.
        getSearchData(query);
        return false;
    }
}
