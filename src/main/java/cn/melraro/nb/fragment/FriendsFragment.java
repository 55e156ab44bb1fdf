/*
 * Hosts a discover-style screen of entries that each open another activity, plus a row of app
 * entries built from a list kept in DynamicConfig. onCreate reads the cached list and a remote
 * on/off switch. onViewCreated wires the click listeners and calls makeSureSchoolList. That method
 * either builds the row at once through initTitleMenu or first fetches the list from the server,
 * caches it and then builds it. Each onResume redraws two unread badges from the PushMessage
 * timeline counts, channel 0 for the school timeline and channel 1 for the friends timeline.
 */
package cn.melraro.nb.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.FriendsGroupActivity;
import cn.melraro.nb.PhoneGapActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.SchoolGroupActivity;
import cn.melraro.nb.WebViewActivity;
import cn.melraro.nb.activityv2.RoboSherlockFragment;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.DynamicConfig;
import cn.melraro.nb.data.HappyTimeApp;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.PushMessage;
import cn.melraro.nb.scan.CaptureActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import roboguice.inject.InjectView;

public class FriendsFragment extends RoboSherlockFragment implements
        View.OnClickListener {

    /**
     * Parsed app-list response. If this or mAppList is null, makeSureSchoolList treats the list as
     * not loaded and asks the server for it.
     */
    Api.appListGet mApi;
    List<HappyTimeApp> mAppList;
    @InjectView(R.id.sirenfriends_timeline)
    LinearLayout mSiRenTimelineFriends;
    @InjectView(R.id.button1)
    Button mScanTest;
    @InjectView(R.id.button2)
    Button mVerifyTest;

    @InjectView(R.id.tickets)
    LinearLayout mForTickets;

    @InjectView(R.id.friends_timeline)
    LinearLayout mTimelineFriends;

    @InjectView(R.id.talker_mall)
    LinearLayout mMallView;
    @InjectView(R.id.timeline_unread_tv)
    TextView mTimelineTv;
    @InjectView(R.id.siren_timeline_unread_tv)
    TextView mFriendTimelineTv;
    @InjectView(R.id.mall_unread_tv)
    TextView mMallTv;
    @InjectView(R.id.addinvitor)
    LinearLayout mAddInvitor;
    private DynamicConfig mDynamicConfig;

    /**
     * Preference key for the mall badge. It reads as true until the mall entry is first tapped, so
     * the badge shows until then.
     */
    public static final String PARAM_MALL = "is_first_mall";

    private ImageCallback mImageCallback;
    private LayoutInflater mInflater;

    /**
     * Gate for the app row. initTitleMenu hides the row when this is false, even if a list is
     * loaded.
     */
    private boolean mAppOpen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(getActivity());
        mImageCallback = ImgDataTools.createImgCallBack(getActivity());
        mDynamicConfig = DynamicConfig.getInstance(getActivity());
        // The list and the parsed response both come from the same cache key that
        // makeSureSchoolList writes on a successful fetch. Either can be null on a first run with
        // nothing cached.
        mAppList = mDynamicConfig.get("发现玩法列表");
        mApi = (Api.appListGet) mDynamicConfig
                .getDataFromJason("发现玩法列表");
        // The switch is off only when the online parameter is exactly "0". For example, a missing
        // parameter (null) or "1" both give true.
        mAppOpen = !"0".equals(MobclickAgent.getConfigParams(getActivity(), "app_switch")) ? true : false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs only after the injected views exist, because initTitleMenu touches
        // mAddInvitor. It may fill the row at once, or later from the network callback.
        makeSureSchoolList();

        mTimelineFriends.setOnClickListener(this);
        mForTickets.setOnClickListener(this);
        mMallView.setOnClickListener(this);

        mAddInvitor.setOnClickListener(this);
        mSiRenTimelineFriends.setOnClickListener(this);
        mScanTest.setOnClickListener(this);
        mVerifyTest.setOnClickListener(this);
        SharedPreferences sp = Config.getSharedPreferences(getActivity(), null);
        // With no stored value the default true shows the mall badge. The mall click branch stores
        // false, so the badge stays hidden afterwards.
        boolean isFirstMall = sp.getBoolean(PARAM_MALL, true);
        if (isFirstMall) {
            mMallTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected void initTitleMenu() {
        // A missing list and a closed switch both hide the row, but only a missing list starts a
        // fetch. With the switch off, a later fetch still fills mAppList, yet the row stays
        // hidden.
        if (mAppList == null || !mAppOpen) {
            if (mAppList == null) {
                makeSureSchoolList();
            }
            mAddInvitor.setVisibility(View.GONE);
            return;
        }

        // This method can run again after a fetch, so old children are cleared first; otherwise
        // entries would be appended twice.
        mAddInvitor.removeAllViews();
        for (int i = 0; i < mAppList.size(); i++) {
            final HappyTimeApp hta = mAppList.get(i);
            View view = mInflater.inflate(R.layout.fragment_happyapp_item, null);
            TextView tv = (TextView) view.findViewById(R.id.name);
            tv.setText(hta.name);

            final ImageView iv = (ImageView) view.findViewById(R.id.icon);
            // The icon loads asynchronously. A null or recycled bitmap leaves the ImageView as
            // inflated.
            mImageCallback.loadImage(hta.icon, new ICallback() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onProgressUpdate(Integer... values) {
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        iv.setImageBitmap(bitmap);
                    }
                }
            });

            // Each item captures its own HappyTimeApp. A tap opens PhoneGapActivity with that
            // item's link in the "link" extra.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    String l = hta.link;
                    Trace.sysout(l);
                    intent.putExtra("link", l);
                    intent.setClass(getActivity(), PhoneGapActivity.class);
                    startActivity(intent);
                }
            });
            mAddInvitor.addView(view);
        }
        // If the list loaded but has zero items, the row is hidden rather than left empty.
        if (mAppList.size() > 0) {
            mAddInvitor.setVisibility(View.VISIBLE);
        } else {
            mAddInvitor.setVisibility(View.GONE);
        }
    }

    /**
     * 确保玩法列表已加载，没有则从服务器获取
     */
    protected void makeSureSchoolList() {
        // The server is asked only when the list or the parsed response is missing. Otherwise the
        // row is built straight from the cache.
        if (mAppList == null || mApi == null) {
            mDynamicConfig.getAppList(new AsyncHttpResponseHandler() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess(String content) {
                    Trace.sysout(content);
                    FragmentActivity activity = getActivity();
                    // getActivity() is null if the fragment detached before the response arrived.
                    // In that case nothing is shown and no state changes; the error toast appears
                    // only when the fragment is still attached.
                    if (TextUtils.isEmpty(content) || activity == null) {
                        if (activity != null)
                            Toast.makeText(activity, "请求失败", Toast.LENGTH_SHORT)
                                    .show();
                        return;
                    }
                    // Result 1 saves the raw response under the cache key, so the next onCreate
                    // reads it, and then builds the row. Any other result only shows the server's
                    // message and leaves mAppList as it was.
                    mApi = Api.get_17_1(content);
                    if (mApi.result == 1) {
                        mDynamicConfig
                                .save(content, "发现玩法列表");
                        mAppList = mApi.appList;
                        initTitleMenu();
                    } else if (mApi.result == -1) {
                        Toast.makeText(activity, mApi.msg, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(activity, mApi.msg, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
        } else {
            initTitleMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Badges are recomputed on every resume, so count changes made while another screen was
        // open show up when the user returns.
        notifyNewFriends();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friends, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the injected fields, and each matching branch
        // starts a different screen.
        if (v == mSiRenTimelineFriends) {
            if (getActivity() != null) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), FriendsGroupActivity.class);
                startActivity(intent);
                // The count is read after the activity starts, and the reset runs only when the
                // stored count is 0, the state that notifyNewFriends draws as a plain marker.
                int count = PushMessage.getTimelineMessageCount(getActivity(),
                        1);
                if (count == 0) {
                    PushMessage
                            .resetTimelineMessageCount(
                                    getActivity(),
                                    1);
                }
            }

        } else if (v == mAddInvitor) {
            if (getActivity() != null) {
                Intent intent = new Intent();
                // Unlike the item clicks built in initTitleMenu, this opens PhoneGapActivity with
                // no "link" extra.
                intent.setClass(getActivity(), PhoneGapActivity.class);
                startActivity(intent);
            }

        } else if (v.equals(mScanTest)) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), CaptureActivity.class);
            startActivity(intent);
        } else if (v.equals(mVerifyTest)) {
            //验证
            verifyTest();
        } else if (v.equals(mTimelineFriends)) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SchoolGroupActivity.class);
            getActivity().startActivity(intent);
            int count = PushMessage.getTimelineMessageCount(getActivity(),
                    0);
            if (count == 0) {
                PushMessage.resetTimelineMessageCount(getActivity(),
                        0);
            }
        } else if (v.equals(mMallView)) {
            // The badge is hidden and the flag is committed before the activity opens, so the
            // badge stays off on later views.
            mMallTv.setVisibility(View.INVISIBLE);
            Config.getEditor(getActivity(), null).putBoolean(PARAM_MALL, false)
                    .commit();
            Intent intent = new Intent();
            intent.setClass(getActivity(), WebViewActivity.class);
            // The mall URL carries fromClient=1 and the current access token. The trace line below
            // logs the URL without the token.
            intent.putExtra("url", Config.MALL_URL + "?fromClient=1&access_token=" + Config.getAccessToken(getActivity()));
            Trace.sysout(Config.MALL_URL + "?fromClient=1");
            intent.putExtra("title", "学币商城");
            getActivity().startActivity(intent);
        } else if (v == mForTickets) {
            try {
                TextView tv = new TextView(getActivity());
                // LinkMovementMethod makes the anchor in the HTML message respond to taps. Without
                // it the link would show as plain text.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                int padding = getResources().getDimensionPixelOffset(R.dimen.padding_14dp);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                tv.setPadding(padding, padding, padding, padding);
                String msg = "此功能原为与第三方平台合作，因收到同学使用时遇到不稳定、兑换不了电影票的反馈，故暂中止与该订票平台的合作。假如您用学币兑换了电影票，请<a href='talker://chat.example/0000000000'>私信官方团队</a>，我们会把学币退还给你。因此给您造成的不便，我们深表歉意！非常感谢大家一直以来对我们的包容和理解，我们会继续认真地对待大家的反馈和改进我们的产品。";
                Spanned span = EmotionProvider.toHtml(msg, getActivity(), tv, 70);
                tv.setText(span);
                // The button's listener is empty; pressing it just dismisses the dialog.
                AlertDialog ad = new AlertDialog.Builder(getActivity())
                        .setView(tv)
                        .setNegativeButton("知道了",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).create();
                ad.show();
            } catch (Exception e) {

            }
        }
    }

    private void verifyTest() {
        // A relative path with mode=1, resolved and sent by RestClient. The reply goes to the
        // shared responseHandler field.
        String url = "/qinqin/getProductFromScan";
        RequestParams params = new RequestParams();
        params.put("mode", "1");
        RestClient.get(getActivity(), url, params, responseHandler);
    }


    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            Trace.sysout(content);

            Api.api_basic data_scan = Api.get_api_basic(content);
            // Result 1 shows the server's own message. Any other result shows a fixed retry text
            // instead.
            if (data_scan.result == 1) {
                Toast.makeText(getActivity(), data_scan.msg, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "通讯错误请重试", Toast.LENGTH_LONG).show();
            }
        }
    };

    public void notifyNewFriends() {
        // Badge rules for channel 0. A count of -1 hides the badge, 0 shows the new-notice marker
        // with empty text, and a positive count such as 3 shows "3" on the chat_tips background.
        int count = PushMessage.getTimelineMessageCount(getActivity(),
                0);
        if (count == -1) {
            mTimelineTv.setVisibility(View.INVISIBLE);
        } else if (count == 0) {
            mTimelineTv.setBackgroundResource(R.drawable.friendactivity_newnotice);
            mTimelineTv.setVisibility(View.VISIBLE);
            mTimelineTv.setText("");
        } else {
            mTimelineTv.setBackgroundResource(R.drawable.chat_tips);
            mTimelineTv.setVisibility(View.VISIBLE);
            mTimelineTv.setText(count + "");
        }

        // The same rules apply to channel 1, the count that the friends-timeline click branch
        // reads and resets.
        int fcount = PushMessage.getTimelineMessageCount(getActivity(),
                1);
        if (fcount == -1) {
            mFriendTimelineTv.setVisibility(View.INVISIBLE);
        } else if (fcount == 0) {
            mFriendTimelineTv
                    .setBackgroundResource(R.drawable.friendactivity_newnotice);
            mFriendTimelineTv.setVisibility(View.VISIBLE);
            mFriendTimelineTv.setText("");
        } else {
            mFriendTimelineTv.setBackgroundResource(R.drawable.chat_tips);
            mFriendTimelineTv.setVisibility(View.VISIBLE);
            mFriendTimelineTv.setText(fcount + "");
        }
    }
}
