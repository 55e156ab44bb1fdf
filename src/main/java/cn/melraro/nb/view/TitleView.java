/*
 * Compound header showing a user's name, a work line and three icons (level, tutor, verification),
 * each opening another screen when tapped. The constructor inflates a layout chosen by an XML
 * attribute and wires every found child to one click listener; setUser then fills the views from a
 * User. The career map and list are static, so all instances share them, and each constructor
 * passes them to Utils.getzhiye again. Both setUser and the listener use mContext, which setUser
 * replaces with the context it is given.
 */
package cn.melraro.nb.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.NewUserProfileActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.TextViewActivity;
import cn.melraro.nb.VerifyInfoActivity;
import cn.melraro.nb.WebViewActivity;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TitleView extends LinearLayout  {
   
	
	private static Map<String, String> map = new HashMap<String,String>();
	private static List<String> mArray = new ArrayList<String>();

	private ImageView mDaoshi;
	private ImageView mChenghu;
	private ImageView mAuth;
	private TextView mName;
	private TextView mWork;
	
	private OnClickListener mClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Children are told apart by identity; a tap on any other view does nothing.
			if(v==mChenghu)
			{
				gotoScoreDes();
			}
			else if(v==mName){
				Intent tent = new Intent();
				tent.putExtra("用户 ", mUser);
				tent.setClass(getContext(), NewUserProfileActivity.class);
				mContext.startActivity(tent);
			}else if(v==mAuth){
				Intent tent = new Intent();
				tent.setClass(getContext(),VerifyInfoActivity.class);
				tent.putExtra("user", mUser);
				mContext.startActivity(tent);
			}else if(v==mDaoshi){
				gotoDaoshiDes();
			}else if(v==mWork){
				Intent intent = new Intent();
				intent.setClass(getContext(), TextViewActivity.class);
				intent.putExtra("text", mWork.getText()==null?"":mWork.getText().toString());
				mContext.startActivity(intent);
			}
		}
	};
	private User mUser;
	/**
	 * Layout to inflate; the constructor replaces it with the styleable's first attribute when
	 * that attribute is set.
	 */
	private int mLayout=R.layout.title_view;
	/**
	 * Replaced in the constructor by a dimension resource before it is used as the work icon size.
	 */
	private int mIconSize=18;
	private Context mContext;
   
	   
	public TitleView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mContext = context;
			
			Utils.getzhiye(mContext,map, mArray);
			mIconSize = (int) getResources().getDimensionPixelOffset(R.dimen.ts_5);
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TitleView, 0, 0);
			try {
			    // Index 0 is the first attribute of the TitleView styleable; recycle runs in
			    // finally, so the array is released even if the read throws.
			    mLayout = a.getResourceId(0, R.layout.title_view);
			} finally {
			    a.recycle();
			}
			initUI(context);
	 }
	 protected void gotoDaoshiDes() {
			Intent tent = new Intent();
			tent.setClass(getContext(),WebViewActivity.class);
			tent.putExtra("url", "http://mobile-web.example/teacherHelper/");
			tent.putExtra("title", "导师说明");
			mContext.startActivity(tent);
	 }

	protected void gotoScoreDes() {
		Intent tent = new Intent();
		tent.setClass(getContext(),WebViewActivity.class);
		tent.putExtra("url", "http://mobile-web.example/scoreHelper/");
		tent.putExtra("title", "成长体系体说明");
		mContext.startActivity(tent);
	}
	
	
	private void initUI(Context context){
		setOrientation(HORIZONTAL);
	    LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(mLayout, this, true);
	    // Any failure here is swallowed, so views looked up after a missing one stay null; setUser
	    // and handleZhiye check each view for null before use.
	    try{
	    mName= (TextView) findViewById(R.id.tv_nickname);
	    mWork=(TextView) findViewById(R.id.tv_work);
	    mWork.setOnClickListener(mClickListener);
	    mName.setOnClickListener(mClickListener);
	    mDaoshi=(ImageView) findViewById(R.id.tv_daoshi);
	    mDaoshi.setOnClickListener(mClickListener);
	    mChenghu=(ImageView) findViewById(R.id.tv_addressname);
	    mChenghu.setOnClickListener(mClickListener);
	    mAuth=(ImageView) findViewById(R.id.tv_auth);
	    mAuth.setOnClickListener(mClickListener);
	    pingbi();
	    } catch(Exception e){}
	}
	
	
	private void pingbi(){
	    try{
			mChenghu.setVisibility(View.GONE);
			mDaoshi.setVisibility(View.GONE);
			mAuth.setVisibility(View.GONE);
	    }catch(Exception e){}
	}
	
	public void setUser(User user,Context context){
		this.mContext = context;
		// A null user leaves the views as they were, apart from the context swap.
		if(user!=null)
		{
		this.mUser=user;
		
		if(mName!=null)
		{
			mName.setText(mUser.getNickName());
		}
		
		//认证
		if(mAuth!=null)
		{
			if(mUser.getAuth()==User.Auth._1){
				mAuth.setVisibility(View.VISIBLE);
			}else{
				mAuth.setVisibility(View.GONE);
			}
		}
		
		//成长体系
		if(mChenghu!=null)
		{
			mChenghu.setImageDrawable(BaseActivity.drawableForAddressName(getContext(),mUser.getLevelName()));
		}
		
		//导师
		if(mDaoshi!=null)
		{
			if(mUser.getUserType()==2){
				mDaoshi.setVisibility(View.VISIBLE);
			}else{
				mDaoshi.setVisibility(View.GONE);
			}
		}
		
		handleZhiye();
		// Runs last, so the level, tutor and verification icons end up hidden whatever the checks
		// above chose.
		pingbi();
		}
	}
	
	
	private void handleZhiye() {
		if (mWork != null) {
			String careee = mUser.getCareeName();
			String work = mUser.getWork();
			// The work line shows only when both strings are non-empty and the career equals the
			// fixed label; its icon is looked up in the shared career map.
			if (TextUtils.isEmpty(careee) || TextUtils.isEmpty(work)
					|| !careee.equals("无")) {
				mWork.setVisibility(View.GONE);
				return;
			}
			Drawable left = Utils.getDrawable(mContext, map.get(careee),
					mIconSize);

			mWork.setText(work);
			mWork.setCompoundDrawables(left, null, null, null);
			mWork.setVisibility(View.VISIBLE);
		}
	}
	public TextView getNickNameView() {
		return mName;
	}
	
	public void scale(View view,float beishu){   
	    ViewGroup.LayoutParams lp = view.getLayoutParams();    
	    // Sizes are multiplied directly, so the special negative values change meaning:
	    // MATCH_PARENT (-1) scaled by 2 becomes -2, which is WRAP_CONTENT.
	    float w = lp.width*beishu;
	    float h = lp.height*beishu;
	    lp.width = (int)w;
	    lp.height = (int)h;
	    view.setLayoutParams(lp);    
	}
	public ImageView getDaoshiView() {
		return mDaoshi;
	}
	
	public ImageView getChenghuView(){
		return mChenghu;
	}
	
	public ImageView getAuthView(){
		return mAuth;
	}
	/**
	 * Applies the anonymous look whatever the flag's value: hides the level and verification
	 * icons, disables the name tap, and sets a fixed name and colour.
	 */
	public void setNiming(boolean niming) {
		mChenghu.setVisibility(View.GONE);
		mName.setOnClickListener(null);
		mAuth.setVisibility(View.GONE);
		mName.setText("匿名");
		mName.setTextColor(getResources().getColor(R.color.sns_word_color));
	}
}
