/*
 * Shows a male user's profile screen and a grid of skill tiles. Once the activity exists, it
 * styles the round header, runs the shared profile setup and fills two rows of skill tiles.
 * Tapping a tile opens a skill detail fragment that carries both the skill and the profile user.
 * The send button opens a chat with that user, first storing a friend record with status 7 if the
 * user is not yet a friend.
 */
package cn.melraro.nb.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melraro.nb.ChatUiActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.view.FontFitTextView;

import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class MaleProfileFragment extends ProfileFragment {
	@InjectView(R.id.male_profile_skill_title)
	TextView mSkillTitle;
	@InjectView(R.id.male_item_skill_root1)
	LinearLayout skill_root1;
	@InjectView(R.id.male_item_skill_root2)
	LinearLayout skill_root2;
	static final String[] test_skill={"陪唱K","陪看恐怖片","矫正狗狗各种坏习惯","教打DOTA","代打开水","陪看恐怖片","矫正狗狗各种坏习惯","矫正狗狗各种坏习惯"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The header styling and initProfileView run here rather than in onCreate because the
		// injected views must already exist.
		mHeadView.setRoundBackground(R.drawable.bg_male_photo);
		mHeadView.setOffset(6);
		initProfileView();
	}
	@Override
	protected void initProfileView(){
		// With no profile user, nothing is filled in and no click listeners are attached.
		if(mProfileUser != null){
			super.initProfileView();
			
			initSkillView();
			if(isMe()){
				mSkillTitle.setText(R.string.my_skill_profile);
			}else{
				mSkillTitle.setText(R.string.his_skill);
			}
			mSendView.setText("发消息");
			mRight.setOnClickListener(this);
			mLeft.setOnClickListener(this);
		}
	}

	private void initSkillView() {
		if(mProfileUser != null){
			// Both rows are cleared first, so calling this again rebuilds the tiles instead of
			// appending duplicates.
			skill_root1.removeAllViews();
			skill_root2.removeAllViews();
			List<Skill> skills=mProfileUser.getSkills();
			if(skills!=null){
				int skillCount=skills.size();
				for(int i=0;i<skillCount;i++){
					Skill skill=skills.get(i);
					skill.setSkillName(skill.getSkillName());
					// Each skill records its own position, and that index also chooses the tile
					// colour in getSkillView.
					skill.setIndex(i);
					TextView skillView=getSkillView(i,skill.getSkillName());
					// Tiles 0 to 4 go into the first row and the rest into the second. For
					// example, seven skills give five tiles in the first row and two in the
					// second.
					if(i<5){
						skill_root1.addView(skillView);
					}else{
						skill_root2.addView(skillView);
					}
					// The Skill is stored as the tile's tag so the click handler can read it back
					// from the clicked view.
					skillView.setTag(skill);
					skillView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Skill skill=(Skill) v.getTag();
							SkillDetailFragment mSkillFragment=new SkillDetailFragment();
							Bundle bundle=new Bundle();
							bundle.putSerializable("skill", skill);
							bundle.putSerializable("user", mProfileUser);
							mSkillFragment.setArguments(bundle);
							FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
							
							// The detail fragment is shown with the tag "skill_detail" through a
							// new transaction on the activity's support fragment manager.
							mSkillFragment.show(ft, "skill_detail");
						}
					});
				}
			}
		}
	}
	private int getSkillViewWidth() {
		int screenWidth = getActivity().getResources()
				.getDisplayMetrics().widthPixels;
		int offset = getActivity().getResources()
				.getDimensionPixelOffset(R.dimen.padding_8);
		// Tile width is the screen minus padding_8 on both sides, minus 10 px for the five 2 px left
		// margins, split five ways. For example, on a 720 px screen with padding_8 = 16 px: (720 -
		// 32 - 10) / 5 = 135 px.
		int parentWidth = screenWidth - offset * 2 - 10;
		return parentWidth / 5;
	}
	/**
	 * Builds a square tile, width by width, that holds up to two lines of white text. Its
	 * background cycles through eight colours by index, so index 9 gets colour 1.
	 */
	TextView getSkillView(int index,String skill) {
		int width = getSkillViewWidth();
		FontFitTextView skillView = new FontFitTextView(getActivity());
		skillView.setMaxLines(2);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
		params.leftMargin = 2;
		skillView.setText(skill);
		skillView.setTextColor(Color.WHITE);
		skillView.setLayoutParams(params);
		skillView.setBackgroundColor(Config.skill_colors[(index % 8)]);
		return skillView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		return  inflater.inflate(R.layout.fragment_male_profile, container, false);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the send view is handled here; other clicks go to the superclass.
		if(v.equals(mSendView)){
			if(!isFriend){
				// The friend record is written before the chat opens, so the chat starts with a
				// stored relationship in place.
				Friend friend=new Friend();
				friend.addTime=new Date();
				friend.setUserName(mProfileUser.getUserName());
				friend.status=7;
				friend.applicationContent="";
				friend.setUser(mProfileUser);
				Friend.updateFriend(getActivity(), friend);
			}
			Intent intent=new Intent();
			intent.setClass(getActivity(), ChatUiActivity.class);
			// The chat activity receives the profile user under this extra key.
			intent.putExtra("用户参数", mProfileUser);
			getActivity().startActivity(intent);
		}
	}

}
