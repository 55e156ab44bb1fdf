/*
 * Abstract base fragment that turns on the options menu and refreshes mUser from
 * User.getCurrentUser at create, at view creation and on resume. It runs RoboGuice injection in
 * two steps and cancels this activity's RestClient requests on pause.
 */
package cn.melraro.nb.activityv2;

import android.os.Bundle;
import android.view.View;

import cn.melraro.nb.R;
import cn.melraro.nb.data.User;
import cn.melraro.nb.http.RestClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.actionbarsherlock.app.SherlockFragment;

import roboguice.RoboGuice;

public abstract class RoboSherlockFragment extends SherlockFragment {
    protected User mUser;
    protected ImageLoader mImageLoader = ImageLoader.getInstance();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mUser = User.getCurrentUser(getActivity());
        // The view does not exist yet, so only non-view members are injected here.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	// View members are injected once the view exists, so subclasses can use injected views
    	// from this point on.
    	RoboGuice.getInjector(getActivity()).injectViewMembers(this);
    	view.setBackgroundColor(getResources().getColor(R.color.bg));
    	mUser = User.getCurrentUser(getActivity());
    }

    @Override
    public void onResume() {
        // Read again on every resume, so subclasses see the user who is current at that time.
        mUser = User.getCurrentUser(getActivity());
        super.onResume();
    }
    
    @Override
    public void onPause() {
        // 离开页面时取消本页发起的网络请求
        if (getActivity() != null) {
            RestClient.cancel(getActivity(), true);
        }
        super.onPause();
    }
}
