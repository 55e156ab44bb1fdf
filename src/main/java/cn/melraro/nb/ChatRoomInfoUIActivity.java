/*
 * Shows the settings screen for a group room or a one-to-one chat, built from the Intent extras
 * TYPE and PARAM, and lets the user change the room name, their own nickname in the room and the
 * push setting, add or remove members, exit the room, or send the public-room request with a name
 * and a head picture. Member tiles in the FlowLayout follow the map mSelectedUser: each put or
 * remove on that map posts a message to mHandler, and the handler adds or removes the tile on the
 * main thread. Because those messages are queued during onCreate, they run only after initUI has
 * added the add and delete tiles. Server calls go through GroupChatApi with
 * AsyncHttpResponseHandler callbacks. Each callback parses the reply through an Api.get_* method
 * and treats result 1 as success; any other result shows the server's msg.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.FlowLayout;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.CustomeTW;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.Utils;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.fragment.GetPicNewFragment;
import cn.melraro.nb.groupchat.GroupChatApi;
import cn.melraro.nb.groupchat.GroupChatApi.Member;
import cn.melraro.nb.groupchat.GroupChatApi.Room;
import cn.melraro.nb.http.RestClient;
import com.qiniu.auth.JSONObjectRet;

import com.actionbarsherlock.view.Menu;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_chatroominfo)
public class ChatRoomInfoUIActivity extends BaseActivity implements OnClickListener {

    /**
     * Bundle key under which a serialized Member travels from mSelectedUser to mHandler.
     */
    private static final String FRIEND_TO_UI = "friend";
    private static final String TAG = "ChatRoomInfoUIActivity";

    @InjectView(R.id.room_name)
    TextView mName;
    @InjectView(R.id.room_num)
    TextView mNum;
    @InjectView(R.id.room_nick_name)
    TextView mRoomNickName;

    @InjectView(R.id.change_room_name)
    RelativeLayout mChange;
    @InjectView(R.id.message_switch)
    RelativeLayout mMessageSwitch;
    @InjectView(R.id.change_room_nick_name)
    RelativeLayout mChangeRoomNickName;
    @InjectView(R.id.contactitem_select_cb)
    CheckBox mCheckBox;
    @InjectView(R.id.room_applypublic)
    Button mApply;
    @InjectView(R.id.room_exit)
    Button mExit;

    @InjectView(R.id.panelwithgroup)
    LinearLayout mPanelwithgroup;

    @InjectView(R.id.members)
    FlowLayout mMembersLayout;
    /**
     * Members in the order they were loaded; filled from the local store for a group, or with one
     * wrapped User for a chat, and read to build the already-selected list when adding people.
     */
    private List<GroupChatApi.Member> mMembers = new ArrayList<GroupChatApi.Member>();
    /**
     * Members keyed by user name, kept in insertion order. put and remove are overridden so that
     * every change is mirrored in the member tiles through mHandler, so changes to this map drive
     * the UI.
     */
    private Map<String, GroupChatApi.Member> mSelectedUser = new LinkedHashMap<String, GroupChatApi.Member>() {
        private static final long serialVersionUID = 6544145364298106864L;

        // A null value is stored without posting a message. A repeated key still posts another add
        // message, so putting the same member twice adds a second tile.
        public Member put(String key, Member value) {
            if (value != null) {
                // Member records for the current user carry no User object, so mUser is attached
                // here before the Member is serialized for the handler.
                if (value.userName.equals(mUser.getUserName())) {
                    value.user = mUser;// 必需把当前的用户设置进去，不然是空值
                }
                // The Message is sent rather than handled directly, which lets puts made in
                // onCreate run after initUI has placed the add and delete tiles.
                Message m = getMes(value);
                m.what = WHEN_A_FRIEND_ADD_TO_CONVERSATION;
                mHandler.sendMessage(m);
            }
            return super.put(key, value);
        }

        // Only a key that was present posts a removal; removing an absent key returns null and
        // changes nothing on screen or on the server.
        public Member remove(Object key) {
            Member friend = super.remove(key);
            if (friend != null) {
                Message m = getMes(friend);
                m.what = WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION;
                mHandler.sendMessage(m);
            }
            return friend;
        }

        // Wraps the member in a fresh Bundle; the handler reads a serialized copy, so the tile's
        // tag is that copy, not the map's object.
        private Message getMes(Member friend) {
            Message m = new Message();
            Bundle data = new Bundle();
            data.putSerializable(FRIEND_TO_UI, friend);
            m.setData(data);
            return m;
        }
    };

    /**
     * Built in initUI and rebuilt on demand in the removal callback; it is not cancelable and is
     * used only while a member is being removed.
     */
    private ProgressDialog mProgressDialog;

    @InjectView(R.id.progressBar1)
    ProgressBar mProgress;// 进度条

    /**
     * Preview image inside the public-room dialog; it is assigned only when that dialog's view is
     * built, so handleAvator relies on the dialog having been opened first.
     */
    private ImageView mAvatarPreview;
    private LayoutInflater mInflater;
    private AlertDialog mDialogForRoomPublic;
    private View mViewForRoomPublic;

    /**
     * Title of the public-room dialog; initUI replaces it when the user created a public room,
     * before any click can build the dialog.
     */
    private String mDialogHeader = "补全资料";

    protected static final int WHEN_NEED_UPDATE_UI = 10000;
    private static final int WHEN_A_FRIEND_ADD_TO_CONVERSATION = 100;
    protected static final int WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION = 200;
    protected static final int WHEN_A_FRIEND_REMOVING_FROM_CONVERSATION = 300;

    /**
     * Room read from the Intent for group chats; it stays null for a one-to-one chat, and most
     * group actions check it first.
     */
    private GroupChatApi.Room mRoom;
    /**
     * Message type parsed from the TYPE extra; groupchat or chat selects how PARAM is read and how
     * the header is filled.
     */
    private org.jivesoftware.smack.packet.Message.Type mFromType;

    /**
     * Intent extra keys: TYPE holds the message type name and PARAM holds the serialized Room or
     * User.
     */
    public static final String TYPE = "TYPE";
    public static final String PARAM = "组参数";

    /**
     * Runs on the thread that created the activity, so view changes made from mSelectedUser happen
     * on the main thread in message order.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            switch (what) {
                case WHEN_A_FRIEND_ADD_TO_CONVERSATION:
                    Member member = (Member) msg.getData().getSerializable(
                            FRIEND_TO_UI);
                    // Type 0 builds a member tile tagged with the member, so a later removal can
                    // find it with findViewWithTag.
                    View view = createOne(member, 0);
                    int len = mMembersLayout.getChildCount();
                    int index;
                    // New tiles go before the trailing buttons: a creator has add and delete at
                    // the end, others only add. Example for a creator: children are add and
                    // delete, len is 2, so index 0; after one member, len is 3 and index is 1.
                    if (iAmCreator()) {
                        index = len - 2;

                    } else {
                        index = len - 1;
                    }
                    mMembersLayout.addView(view, index);
                    break;
                case WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION:
                    final GroupChatApi.Member member1 = (Member) msg.getData().getSerializable(
                            FRIEND_TO_UI);

                    // Matching uses the tag's equals, because the tile holds the copy that was
                    // deserialized when the add message was handled.
                    View removeView = mMembersLayout.findViewWithTag(member1);
                    if (removeView != null) {
                        mMembersLayout.removeView(removeView);
                    }
                    // The tile is removed first; then the server is asked to remove the member,
                    // and the local record is deleted only when the reply result is 1.
                    List<String> list = new ArrayList<String>();
                    list.add(member1.userName);
                    GroupChatApi.roomMemberDel(ChatRoomInfoUIActivity.this.getApplicationContext(), mRoom.getRoomAccount(), list, new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // The dialog may not exist yet if removal happens before initUI has
                            // run, so it is created here when needed.
                            if (mProgressDialog == null) {
                                initProgressDialog();
                            }
                            mProgressDialog.setMessage("正在移除" + member1.user.getNickName());
                            mProgressDialog.show();
                        }

                        @Override
                        public void onSuccess(int statusCode, String content) {
                            Trace.sysout(content);
                            if (!TextUtils.isEmpty(content)) {
                                Api.roomMemberDel mApi = Api.get_22_3(content);
                                // Result 1 deletes the member from the local store for this room
                                // account; -1 and any other result only toast the server message.
                                if (mApi.result == 1) {
                                    GroupChatApi.Member.deleteMember(ChatRoomInfoUIActivity.this.getApplicationContext(), mRoom.getRoomAccount(), member1);
                                } else if (mApi.result == -1) {
                                    Toast.makeText(ChatRoomInfoUIActivity.this.getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(ChatRoomInfoUIActivity.this.getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(ChatRoomInfoUIActivity.this.getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onFinish() {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                        }
                    });
                    break;
                case WHEN_NEED_UPDATE_UI:
                    updateUI();
                    break;
            }

        }

    };

    /**
     * Returns true without adding items, so the action bar shows an empty menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Queues the UI refresh, reads the Intent, which also queues one tile per member, builds the
     * static views, then checks membership. The queued tile messages run after this method
     * returns, when the add and delete tiles already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = LayoutInflater.from(this.getApplicationContext());
        mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
        handleComeIntent();
        initUI();
        iAmNotInThisRoom();
    }

    /**
     * For a room, checks the local member table for the current user; if they are absent, a
     * non-cancelable notice is shown that only its two buttons close.
     */
    protected void iAmNotInThisRoom() {
        if (mRoom != null) {
            if (!GroupChatApi.Member.isInRoom(getApplicationContext(), mRoom.getId(), mUser.getUserName())) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle("提示")
                        .setMessage("你不是这个群聊的成员")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create();
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }
    }

    /**
     * Fills mRoom or a single chat member from PARAM, based on the type in TYPE; with no Intent
     * nothing is set and the screen shows no members.
     */
    protected void handleComeIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // The string extra is converted with Smack's Message.Type.fromString, so only names of
            // that enum select a branch below.
            mFromType = org.jivesoftware.smack.packet.Message.Type
                    .fromString(intent.getStringExtra(TYPE));
            Trace.sysout("fromtype:" + mFromType);

            if (mFromType == org.jivesoftware.smack.packet.Message.Type.groupchat) {
                mRoom = (Room) intent.getSerializableExtra(PARAM);
                if (mRoom != null) {
                    // Members come from the local store by room id; each put queues an add-tile
                    // message, so the tile count matches this list.
                    mMembers = Member.getMembersByRoomId(getApplicationContext(), mRoom.getId());
                    for (int i = 0; i < mMembers.size(); i++) {
                        Member member = mMembers.get(i);
                        mSelectedUser.put(member.userName, member);
                    }
                    // Shows the member count, for example 4 when four members are stored for the
                    // room.
                    mNum.setText(mMembers == null ? "0" : String.valueOf(mMembers.size()));
                }

            } else if (mFromType == org.jivesoftware.smack.packet.Message.Type.chat) {
                // A one-to-one chat has no room, so the partner User is wrapped in a Member with
                // no room nickname, so the tile falls back to the user's nickname.
                User user = (User) intent.getSerializableExtra(PARAM);
                if (user != null) {
                    Member member = new Member();
                    member.userName = user.getUserName();
                    member.user = user;
                    mMembers.add(member);
                    mSelectedUser.put(user.getUserName(), member);
                }
            }
        }
    }

    /**
     * Wires click listeners, shows the group panel only when a room exists, fills the header, adds
     * the add tile (plus the delete tile for the creator) and shows the user's room nickname;
     * everything depends on mPanelwithgroup being present.
     */
    private void initUI() {
        mMessageSwitch.setOnClickListener(this);
        if (mPanelwithgroup != null) {
            if (mRoom == null) {
                mPanelwithgroup.setVisibility(View.GONE);
            } else {
                mPanelwithgroup.setVisibility(View.VISIBLE);
                Member member = Member.getMember(getApplicationContext(), String.valueOf(mRoom.getId()), mUser.getUserName());
                if (member != null) {
                    // The push checkbox is checked when the stored member record has push equal to
                    // 1.
                    mCheckBox.setChecked(member.push == 1 ? true : false);
                }
            }
            mChange.setOnClickListener(this);
            mExit.setOnClickListener(this);
            mApply.setOnClickListener(this);
            mChangeRoomNickName.setOnClickListener(this);
            if (mFromType == org.jivesoftware.smack.packet.Message.Type.groupchat) {
                if (mRoom != null) {
                    mName.setText(mRoom.getRoomName());
                    mRoomName = mRoom.getRoomName();
                    mRoomHeadPic = mRoom.getRoombg();
                }


            } else if (mFromType == org.jivesoftware.smack.packet.Message.Type.chat) {
                mName.setText("聊天信息");
            }
            // The add tile is appended here, and the delete tile after it, so member tiles posted
            // later are inserted before them by index.
            View add = createOne(null, 1);
            mMembersLayout.addView(add);
            if (iAmCreator()) {
                View delete = createOne(null, 2);
                mMembersLayout.addView(delete);
                // For the creator of a public room, the apply button and the dialog title change
                // from completing details to changing the name or head picture.
                if (mRoom.getIsPublic() == 1) {// 我是创建者，并且，群是公开群
                    mDialogHeader = "更改群名或群头像";
                    mApply.setText("更改群名或群头像");
                }
            }

            // The room nickname wins when set; an empty one falls back to the account nickname.
            String userName = mUser.getUserName();
            Member member = mSelectedUser.get(userName);
            if (member != null) {
                if (!TextUtils.isEmpty(member.roomNickName)) {
                    mRoomNickName.setText(member.roomNickName);
                } else {
                    mRoomNickName.setText(mUser.getNickName());
                }
            }
            initProgressDialog();

        }
    }

    /**
     * Indeterminate and not cancelable, so the removal progress stays up until onFinish dismisses
     * it.
     */
    protected void initProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);

    }

    /**
     * String.valueOf turns a null creator name into the text null, so a missing creator compares
     * as not equal instead of throwing.
     */
    protected boolean iAmCreator() {
        return mRoom == null ? false : String.valueOf(mRoom.getCreatorUserName()).equals(mUser.getUserName());
    }

    /**
     * @param type   0 成员 1添加 2删除
     */
    private View createOne(Member member, int type) {
        // Type 0 builds a member tile with a profile-opening avatar and a hidden delete badge that
        // removes the member through mSelectedUser; type 1 is the add button and type 2 toggles
        // the delete badges on. Any other type returns a plain tile.
        View view = mInflater.inflate(R.layout.roominfo_contact, null);
        ImageView defaultHeader = (ImageView) view.findViewById(R.id.roominfo_img);
        ImageView del = (ImageView) view.findViewById(R.id.room_info_contact_del);
        TextView name = (TextView) view.findViewById(R.id.roominfo_contact_name);
        del.setVisibility(View.GONE);
        if (type == 0) {
            view.setTag(member);
            String showName = member.roomNickName;
            final User user = member.user;
            if (user != null) {
                defaultHeader.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent tent = new Intent();
                        tent.putExtra("用户 ", user);
                        tent.setClass(ChatRoomInfoUIActivity.this,
                                NewUserProfileActivity.class);
                        startActivity(tent);
                    }
                });
                // When the member has no room nickname, the User's nickname is shown; without a
                // User, the tile text is the room nickname, even if empty.
                if (TextUtils.isEmpty(showName)) {
                    showName = user.getNickName();
                }
                String headPic = user.getHeadPic();
                // The head picture key is turned into a full URL by RestClient.getImgUrl before
                // loading; an empty result leaves the layout's default image.
                headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1, this);
                if (headPic != null && !headPic.equals("")) {
                    mImageLoader.displayImage(headPic, defaultHeader);
                }
            }
            name.setText(showName);
            del.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removing by user name triggers the overridden remove, which removes the tile
                    // and sends the server delete.
                    mSelectedUser.remove(member.userName);
                }
            });
        } else if (type == 1) {
            defaultHeader.setImageResource(R.drawable.ic_add_63);
            handleAddClick(defaultHeader);
        } else if (type == 2) {
            defaultHeader.setImageResource(R.drawable.ic_del_63);
            defaultHeader.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    memberUI(true);
                }
            });
        }
        return view;
    }

    /**
     * Opens the multi-select screen with the current user names as already selected; with a room
     * it waits for a result under request code 100, without one it just starts the screen.
     */
    protected void handleAddClick(ImageView defaultHeader) {
        defaultHeader.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                ArrayList<String> userNames = new ArrayList<String>();
                for (int i = 0; i < mMembers.size(); i++) {
                    userNames.add(mMembers.get(i).userName);
                }
                intent.putStringArrayListExtra("ALLREADY_SELECTED", userNames);
                intent.setClass(getApplicationContext(),
                        MucSelectCoversation.class);
                intent.putExtra("key_room", mRoom);
                if (mRoom == null) {
                    // 跳转到多选界面
                    startActivity(intent);
                } else {
                    // 跳转到多选界面
                    intent.putExtra("REQUEST_CODE", 100);
                    startActivityForResult(intent, 100);
                }
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any touch that reaches the activity hides all delete badges again.
     */
    public boolean onTouchEvent(MotionEvent event) {
        memberUI(false);
        return super.onTouchEvent(event);
    }

    /**
     * @param show 是否显示删除控件
     */
    protected void memberUI(boolean show) {
        // Walks every tile and shows the delete badge only on member tiles, which are the ones
        // tagged with a Member, and never on the current user's own tile; add and delete tiles
        // have no tag and are skipped.
        int childCount = mMembersLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = mMembersLayout.getChildAt(i);
            ImageView del = (ImageView) view
                    .findViewById(R.id.room_info_contact_del);
            Object member = view.getTag();
            if (member != null) {
                if (member instanceof GroupChatApi.Member) {
                    GroupChatApi.Member mem = (GroupChatApi.Member) member;
                    if (show && !mem.user.equals(mUser)) {
                        del.setVisibility(View.VISIBLE);
                    } else {
                        del.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Handles the picture flow and the add-member result; any result other than RESULT_OK is
     * logged and ignored, so a cancelled pick changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            Trace.logE(TAG, "requestCode = " + requestCode);
            Trace.logE(TAG, "resultCode = " + resultCode);
            Trace.logE(TAG, "data = " + data);
            return;
        }
        Trace.logV(TAG, "data = " + data);
        switch (requestCode) {
            // Code 1 follows a camera capture: the captured image is sent to a 640 by 640 crop
            // that returns under code 3.
            case 1:
                GetPicNewFragment.cropImageUri(this,
                        GetPicNewFragment.captureUri,
                        640,
                        640,
                        3);
                break;
            // Code 3 is the crop result; the cropped image at GetPicNewFragment.imageUri becomes
            // the room head picture.
            case 3:
                if (null != GetPicNewFragment.imageUri) {
                    Uri temp = GetPicNewFragment.imageUri;
                    handleAvator(temp);
                }
                break;
            // Code 4 follows a gallery pick: the picked URI is cropped the same way and also
            // returns under code 3.
            case 4:
                GetPicNewFragment.cropImageUri(this, data.getData(),
                        640,
                        640,
                        3);
                break;
            // Code 100 returns from the multi-select screen with chosen user names; their Members
            // are loaded and put into mSelectedUser, which adds a tile for each.
            case 100:
                List<String> appendMembersUserNames = data.getStringArrayListExtra("names");
                if (appendMembersUserNames != null && appendMembersUserNames.size() > 0) {
                    Map<String, Member> newMembers = Member.getMemberInNames(getApplicationContext(), appendMembersUserNames);
                    for (Map.Entry<String, Member> entry : newMembers.entrySet()) {
                        mSelectedUser.put(entry.getKey(), entry.getValue());
                    }
                }
                break;
        }

    }

    /**
     * Collects the content key of each processed head picture.
     */
    private List<String> mList = new ArrayList<String>();

    /**
     * Saves the cropped image, scales it, stores it under its content key as a large file and a
     * thumbnail, previews the thumbnail and uploads the large file; mRoomHeadPic changes only when
     * the upload returns a key.
     */
    private void handleAvator(Uri data) {
        mProgress.setVisibility(View.VISIBLE);
        // The thumbnail is made at the preview's current width, so it matches the dialog image.
        int width = mAvatarPreview.getWidth();
        long nowMillis = System.currentTimeMillis();
        // The local name is a timestamp plus the millisecond remainder, for example nowMillis
        // ending in 123 gives a name ending in _123.jpg, so two saves in the same second get
        // different names.
        String imgName = DateFormat.format("yyyy_MM_dd_kk_mm_ss",
                nowMillis).toString() + "_" + (nowMillis % 1000)
                + ".jpg";
        String dir = QFile.getCameraDir();
        String localPath = dir + imgName;
        QFile.saveBitmap(this.getApplicationContext(), data, localPath);
        // The scaled copy goes to a fixed cache name derived from the MD5 of the package name, so
        // each new picture overwrites the previous temporary file before it is moved.
        String cachPath = QFile.getCacheTemp() + Tools.MD5.toMd5(this.getPackageName().getBytes());
        QFile.saveBitmapForBig(this.getApplicationContext(), localPath, cachPath,
                640, 640);
        // The key is computed from the file content and names both the large and the small file,
        // so the same picture always maps to the same paths.
        String key = RestClient.getMd5(this.getApplicationContext(), cachPath);
        mList.add(key);
        String bigPath = QFile.getPathByKey(key, true);
        QFile.moveFile(cachPath, bigPath);
        String smallPath = QFile.getPathByKey(key, false);
        QFile.saveThumbnail(this.getApplicationContext(), bigPath, smallPath, width);

        Bitmap bm = BitmapUtlis.load(this.getApplicationContext(), smallPath, null);
        mAvatarPreview.setImageBitmap(bm);

        // Only the large file is uploaded; the spinner set visible above is hidden in both
        // outcomes.
        RestClient.uploadFile(this, bigPath, new JSONObjectRet() {

            @Override
            public void onFailure(Exception ex) {

                ex.printStackTrace();
                Trace.sysout(ex.toString());
                mProgress.setVisibility(View.GONE);
                // On failure, the preview goes back to the last accepted head picture if its
                // thumbnail loads; otherwise the room's stored head is drawn.
                Bitmap prev = TextUtils.isEmpty(mRoomHeadPic) ? null
                        : BitmapUtlis.load(getApplicationContext(), QFile.getPathByKey(mRoomHeadPic, false), null);
                if (prev != null) {
                    mAvatarPreview.setImageBitmap(prev);
                } else {
                    Room.setRoomHead(getApplicationContext(), mRoom, R.dimen.chatheadw, mAvatarPreview);
                }
            }

            @Override
            public void onSuccess(JSONObject obj) {
                // An empty or missing key leaves mRoomHeadPic as it was, so the dialog keeps
                // requiring a picture.
                String key = obj.optString("key", "");
                if (!TextUtils.isEmpty(key))
                    mRoomHeadPic = key;
                mProgress.setVisibility(View.GONE);

            }
        });

    }

    /**
     * Called for WHEN_NEED_UPDATE_UI; the body is empty, so the message queued in onCreate changes
     * nothing on screen.
     */
    private void updateUI() {
    }

    /**
     * Dispatches by the clicked view: exit room, public-room dialog, push switch, room rename or
     * room nickname.
     */
    public void onClick(View v) {
        if (v == mExit) {
            Toast.makeText(this, "正在退出群", 5).show();
            // Exiting sends a member delete for the current user alone; without a room no request
            // is made.
            final List<String> rlist = new ArrayList<String>();
            rlist.add(mUser.getUserName());
            if (mRoom != null) {
                GroupChatApi.roomMemberDel(getApplicationContext(), mRoom.getRoomAccount(), rlist, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        mProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        Trace.sysout(content);
                        if (!TextUtils.isEmpty(content)) {
                            Api.roomMemberDel mApi = Api.get_22_3(content);
                            // On result 1, local room data is cleared through Utils.exitRoom, then
                            // the main tabs open on tab 3 and this screen finishes, so the user
                            // does not come back to a room they left.
                            if (mApi.result == 1) {//删除成功并且remove
                                Utils.exitRoom(getApplicationContext(), mRoom, mUser);

                                Intent intent = new Intent();
                                intent.putExtra("tab", 3);
                                intent.setClass(getApplicationContext(),
                                        MainTabActivity.class);
                                startActivity(intent);
                                finish();

                            } else if (mApi.result == -1) {
                                Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT)
                                        .show();

                            } else {
                                Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        mProgress.setVisibility(View.GONE);
                    }
                });
            }
        } else if (v == mApply) {
            // Only the room creator gets the public-room dialog; others get a toast.
            if (mRoom != null) {
                if (iAmCreator()) {
                    getmDialogForSearch().show();
                } else {
                    Toast.makeText(getApplicationContext(), "群主功能", Toast.LENGTH_SHORT).show();
                }

            }

        } else if (v == mMessageSwitch) {
            // The request asks for the opposite of the current state: checked sends 0 and
            // unchecked sends 1.
            String push;
            if (mCheckBox.isChecked()) {
                push = "0";
            } else {
                push = "1";
            }
            String roomName = null, nickName = null;
            final String roomAccount = mRoom.getRoomAccount();
            // Only push is set; room name and nickname are passed as null.
            GroupChatApi.roomMemberUpdate(this.getApplicationContext(), roomName, push, nickName, roomAccount, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    mProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(String content) {
                    Trace.sysout(content);
                    if (!TextUtils.isEmpty(content)) {
                        Api.roomMemberUpdate mApi = Api.get_22_6(content);
                        if (mApi.result == 1) {
                            List<Member> members = new ArrayList<Member>();
                            // The reply's member lacks the user name, so it is filled in before
                            // the record is stored locally.
                            mApi.member.userName = mUser.getUserName();
                            members.add(mApi.member);
                            GroupChatApi.Member.insertMembers(getApplicationContext(), null, members);
                            // The checkbox flips only after the server confirms, and the
                            // last-message notify flag is set to 1 when it ends up checked and to
                            // 0 otherwise.
                            mCheckBox.setChecked(!mCheckBox.isChecked());
                            Msg.updateLastMessageNotifySwith(getApplicationContext(), roomAccount, mCheckBox.isChecked() ? 1 : 0);
                        } else if (mApi.result == -1) {
                            Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onFinish() {
                    mProgress.setVisibility(View.GONE);

                }
            });

        } else if (mChange == v) {
            // Renaming is allowed when the room is not flagged public, or when the current user is
            // the creator.
            if (mRoom != null && (mRoom.getIsPublic() == 0 || iAmCreator())) {
                changeRoomName();
            } else {
                Toast.makeText(getApplicationContext(), "您没有权限修改公开群名称", Toast.LENGTH_SHORT)
                        .show();
            }


        } else if (mChangeRoomNickName == v) {
            LayoutInflater string = LayoutInflater.from(this);
            final View textEntryView = string.inflate(R.layout.alert_dialog_text_entry2, null);
            final EditText mInput = ((EditText) textEntryView.findViewById(R.id.input));
            TextView tipsView = ((TextView) textEntryView.findViewById(R.id.tips));
            TextView mTips0 = (TextView) textEntryView.findViewById(R.id.tips0);
            // The input is watched by CustomeTW with the tips0 view and the number 15.
            CustomeTW customeWt = new CustomeTW(mInput, mTips0, this, 15);
            //动态添加！  
            mInput.addTextChangedListener(customeWt);
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("我的群昵称").setView(textEntryView).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Editable editable = mInput.getText();
                    if (editable != null && editable.toString().length() > 0) {
                        // The emotion-converted text is sent as the room name argument and the raw
                        // text as the room nickname; empty input sends nothing.
                        String roomName = EmotionProvider.convertCustomFormatToMsg(mInput.getText().toString(), getApplicationContext());
                        String push = null, roomNickName = editable.toString();
                        String roomAccount = mRoom.getRoomAccount();
                        GroupChatApi.roomMemberUpdate(getApplicationContext(), roomName, push, roomNickName, roomAccount, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String content) {
                                Trace.sysout(content);
                                if (!TextUtils.isEmpty(content)) {
                                    Api.roomMemberUpdate mApi = Api.get_22_6(content);
                                    if (mApi.result == 1) {
                                        List<Member> members = new ArrayList<Member>();
                                        // As with the push switch, the reply's member gets the
                                        // current user name before it is saved, and the label
                                        // shows the server's nickname.
                                        mApi.member.userName = mUser.getUserName();
                                        members.add(mApi.member);
                                        GroupChatApi.Member.insertMembers(getApplicationContext(), null, members);
                                        mRoomNickName.setText(mApi.member.roomNickName);
                                    } else if (mApi.result == -1) {
                                        Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
                                }

                            }

                            @Override
                            public void onFinish() {
                            }
                        });
                    }

                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }).create();
            alertDialog.show();

        }
    }

    /**
     * Name and head picture key for the public-room request; the name starts as the room's name,
     * and the key starts as its background and is replaced after each successful upload.
     */
    private String mRoomName;
    private String mRoomHeadPic;

    /**
     * Sends the public-room request with the current name and head key; on result 1 the main tabs
     * open on tab 3 and this screen finishes.
     */
    private void applyPublicRoom() {
        GroupChatApi.roomApplyPublic(this.getApplicationContext(), mRoom.getRoomAccount(), mRoomName, mRoomHeadPic, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                Trace.sysout(content);
                if (!TextUtils.isEmpty(content)) {
                    Api.roomApplyPUblic mApi = Api.get_25_3(content);
                    if (mApi.result == 1) {
                        Intent intent = new Intent();
                        intent.putExtra("tab", 3);
                        intent.setClass(getApplicationContext(),
                                MainTabActivity.class);
                        startActivity(intent);
                        finish();
                    } else if (mApi.result == -1) {
                        Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT)
                                .show();

                    } else {
                        Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

            public void onFinish() {
                mProgress.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Asks for a new room name, sends it after emotion conversion, and on result 1 saves the
     * returned room locally and shows the new name in the header.
     */
    protected void changeRoomName() {
        LayoutInflater string = LayoutInflater.from(this);
        final View textEntryView = string.inflate(R.layout.alert_dialog_text_entry2, null);
        final EditText mInput = ((EditText) textEntryView.findViewById(R.id.input));
        TextView mTips = (TextView) textEntryView.findViewById(R.id.tips);
        TextView mTips0 = (TextView) textEntryView.findViewById(R.id.tips0);
        // The extra tips line is hidden in this dialog; only tips0 is used by the watcher.
        mTips.setVisibility(View.GONE);
        CustomeTW customeWt = new CustomeTW(mInput, mTips0, this, 15);
        //动态添加！  
        mInput.addTextChangedListener(customeWt);
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("群聊名称").setView(textEntryView).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable editable = mInput.getText();
                if (editable != null && editable.toString().length() > 0) {
                    final String roomName = EmotionProvider.convertCustomFormatToMsg(mInput.getText().toString(), getApplicationContext());
                    final String roomAccount = mRoom.getRoomAccount();
                    GroupChatApi.roomsUpdate(getApplicationContext(), roomName, roomAccount, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String content) {
                            Trace.sysout(content);
                            if (!TextUtils.isEmpty(content)) {
                                Api.roomsUpdate mApi = Api.get_22_7(content);
                                if (mApi.result == 1) {
                                    // The returned Room replaces the stored one through
                                    // updateRoomWithOnConflict with flag 0.
                                    Room.updateRoomWithOnConflict(getBaseContext(), mApi.room, 0);
                                    mName.setText(roomName);
                                } else if (mApi.result == -1) {
                                    Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onFinish() {
                        }
                    });
                }

            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).create();
        alertDialog.show();
    }

    /**
     * Built once and reused, so the title fixed at creation is the value of mDialogHeader at the
     * first click.
     */
    private AlertDialog getmDialogForSearch() {
        if (mDialogForRoomPublic == null) {
            mDialogForRoomPublic = new AlertDialog.Builder(this)
                    .setTitle(mDialogHeader).setView(getmViewForSearchDialog())
                    .setPositiveButton("确定", new AlertDialog.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            EditText mInput = (EditText) mViewForRoomPublic
                                    .findViewById(R.id.editText1);
                            Editable editable = mInput.getText();
                            // Non-empty input replaces mRoomName; empty input keeps the earlier
                            // name, which is the room name filled in from initUI.
                            if (editable != null
                                    && editable.toString().length() > 0) {
                                String sFromServer = mInput.getText() == null ? ""
                                        : mInput.getText().toString();
                                mRoomName = sFromServer;
                            }
                            // Name and head picture are both required; when one is missing, a
                            // toast is shown and the dialog is kept open instead of closing.
                            if (TextUtils.isEmpty(mRoomName)) {
                                Toast.makeText(getApplicationContext(), "请填写群昵称", Toast.LENGTH_SHORT).show();
                                controlDissmiss(dialog, false);
                            } else if (TextUtils.isEmpty(mRoomHeadPic)) {
                                Toast.makeText(getApplicationContext(), "请上传群头像", Toast.LENGTH_SHORT).show();
                                controlDissmiss(dialog, false);
                            } else {
                                // The dialog is allowed to close before the request starts.
                                controlDissmiss(dialog, true);
                                applyPublicRoom();
                            }

                        }

                    }).setNegativeButton("取消", new AlertDialog.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            controlDissmiss(dialog, true);
                        }


                    }).create();

        }
        return mDialogForRoomPublic;
    }

    /**
     * Sets the mShowing field that AlertDialog inherits from Dialog: false makes the automatic
     * dismiss after a button press see the dialog as already hidden, so it stays open, and true
     * lets it close. If reflection fails, the exception is swallowed and the dialog closes as
     * usual.
     */
    private void controlDissmiss(DialogInterface dialog, boolean canclose) {
        try {
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, canclose);
        } catch (Exception e) {
        }
    }

    /**
     * Inflates the dialog body once and, on each call, rebinds the picture picker, refills the
     * name and redraws the head preview.
     */
    private View getmViewForSearchDialog() {
        if (mViewForRoomPublic == null) {
            mViewForRoomPublic = mInflater.inflate(
                    R.layout.alert_dialog_roompublic, null);
        }
        // mAvatarPreview is taken from this view, which is where handleAvator later shows the
        // thumbnail.
        final EditText mInput = (EditText) mViewForRoomPublic
                .findViewById(R.id.editText1);
        mAvatarPreview = (ImageView) mViewForRoomPublic.findViewById(R.id.avatarpreview);
        LinearLayout roomHeadLayout = (LinearLayout) mViewForRoomPublic.findViewById(R.id.ll_roomhead);
        roomHeadLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The picker fragment is asked to crop, which leads to the request codes handled
                // in onActivityResult.
                bundle.putBoolean("need_crop", true);// 需要剪切
                GetPicNewFragment mGetDialogFragment = GetPicNewFragment.create(bundle);
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                ft.setCustomAnimations(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
                mGetDialogFragment.show(ft, "getpic");
            }
        });
        // Prefills the input with the current room name so that confirming without typing keeps
        // it.
        mInput.setText(mRoomName);// 这个填充的是房间名称
        Bitmap bm;
        // With no head key the preview keeps the layout's image; with a key, the local thumbnail
        // is used, and when it cannot be loaded the room's stored head is drawn instead.
        if (!TextUtils.isEmpty(mRoomHeadPic)) {
            String smallPath = QFile.getPathByKey(mRoomHeadPic, false);
            bm = BitmapUtlis.load(getApplicationContext(), smallPath, null);
            if (bm == null) {
                Room.setRoomHead(getApplicationContext(), mRoom, R.dimen.chatheadw, mAvatarPreview);
            } else {
                mAvatarPreview.setImageBitmap(bm);
            }
        }
        return mViewForRoomPublic;
    }
}
