/*
 * Lets the user pick a city, either from an indexed, fast-scrolling list built from JSON text read
 * for "areas.json" or from the city found by location lookup. onCreate fills mContactList and
 * attaches the adapter, registers for location updates, and onResume starts mLocationClient each
 * time the screen returns. Each non-empty city reported to onBDLocationChanged is stored under
 * Var.register.city and shown in mText. Tapping a row, or the mSelectCity panel while mText holds
 * a city, stores that city under the same key and closes the screen.
 */
package cn.melraro.nb.activityv2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.contact.ContactItemInterface;
import cn.melraro.lib.contact.ContactListAdapter;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.view.FriendsContactListView;

import com.baidu.location.BDLocation;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_city)
public class CityActivity extends BaseActivity implements OnClickListener{
	@InjectView(R.id.friends_contact_list)
	FriendsContactListView mListView;
	private List<ContactItemInterface> mFilterList = new ArrayList<ContactItemInterface>();
	private List<ContactItemInterface> mContactList = new ArrayList<ContactItemInterface>();

	@InjectView(R.id.selectcity)
	LinearLayout mSelectCity;
	@InjectView(R.id.result)
	TextView mText;

	private thisAdapter mAdapter;
	private int LAYOUT_frienditem = R.layout.city_item;
	private ProgressDialog mProgressDialog;
	
	private Api.allcityGet mApi_allcityGet;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(onItemClickListener);
		mSelectCity.setOnClickListener(this);

		mFilterList = new ArrayList<ContactItemInterface>();
		handleComeIntent();
		
		String areas = Tools.file.getStr(this, "areas.json");
		// With no JSON text, the list gets no adapter and only the located city can be chosen.
		if(!TextUtils.isEmpty(areas)){
			Gson gson = new Gson();
			mApi_allcityGet = gson.fromJson(areas,Api.allcityGet.class);
			mContactList.addAll(mApi_allcityGet.allcity);
			mAdapter = new thisAdapter(CityActivity.this,
					LAYOUT_frienditem, mContactList);
			mListView.setAdapter(mAdapter);
		}
		registerLocationReceiver();
	}

	@Override
	protected void onResume() {
		mLocationClient.start();
		super.onResume();
	}

	protected void handleComeIntent() {
		getIntent();
	}

	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		setActionBarCustomTitle("选择所在城市");
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 0:
				break;
			}
		}
	};

	@Override
	protected void onBDLocationChanged(BDLocation bdloc) {
		super.onBDLocationChanged(bdloc);
		// The city is taken from getmLocation() after the super call, not from the bdloc argument;
		// an empty city leaves the stored value and label unchanged.
		String city = getmLocation().getCity();
		if(!TextUtils.isEmpty(city)){
			Var.put(Var.register.city, city);
			mText.setText(city);
		}
	}

	public class thisAdapter extends ContactListAdapter {

		public thisAdapter(Context _context, int _resource,
				List<ContactItemInterface> _items) {
			super(_context, _resource, _items);
		}

		@Override
		public void populateDataForRow(View parentView,
				ContactItemInterface item, int position) {
			TextView nicknameView = (TextView) parentView
					.findViewById(R.id.friends_contact_nick_name);
			nicknameView.setText(item.getItemForIndex());

		}

		public void updateUIByFriend(Friend newAnswer) {

			// Converts the list index to a child index of the visible rows, e.g. index 12 with
			// first visible position 10 gives child 2; rows off screen or not in the list yield
			// null and are skipped.
			int index = mContactList.indexOf(newAnswer);

			View view = mListView.getChildAt(index
					- mListView.getFirstVisiblePosition());

			if (view != null) {
				populateDataForRow(view, newAnswer, index);
			}
		}

		@Override
		public TextView getSectionTextView(View rowView) {
			TextView title = (TextView) rowView.findViewById(R.id.sectionTextView);
			return title;
		}
	}


	/**
	 * 选择
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The position indexes mContactList directly and each item is cast to
			// HomeLandActivity.City, so every entry loaded from the JSON must be of that type.
			HomeLandActivity.City city = (HomeLandActivity.City)mContactList.get(position);
			if(city != null){
				String cityName = city.city;
				if(!TextUtils.isEmpty(cityName)){
					Var.put(Var.register.city, cityName);
					CityActivity.this.finish();
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		if(v == mSelectCity){
			String city = null;
			// mText is empty until a location with a city arrives, in which case the toast asks
			// the user to choose and the screen stays open.
			CharSequence text = mText.getText();
			if(text != null){
				city = text.toString();
				if(!TextUtils.isEmpty(city)){
					Var.put(Var.register.city, city);
					finish();
					return;
				}
			}
			Toast.makeText(getApplicationContext(), "请选择您所在城市", Toast.LENGTH_SHORT).show();
		}
		
	}
}
