/*
 * A pre-login start screen that routes to login, registration, browsing without an account, or
 * WeChat login. One shared listener handles every button. The WeChat button shows a progress
 * overlay and calls WXManager.loginByWx, and a LoginByWxStateReceiver, registered in onCreate and
 * unregistered in onDestroy, hides the overlay through its dismiss callback. onResume also hides
 * the overlay when the receiver allows it, and the back key is swallowed while WXManager holds an
 * access token.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melraro.nb.activityv2.CategoryOfSuibiankankanActivity;
import cn.melraro.nb.activityv2.PoiRegisterXiaoquActivity;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.manager.WXManager;
import cn.melraro.nb.wxapi.LoginByWxStateReceiver;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_guide)
public class GuideActivity extends BaseBeforeLoginActivity {

    @InjectView(R.id.btn_havealookat)
    Button mHavealook;
    @InjectView(R.id.btn_loginbywx)
    LinearLayout mLoginByWeixin;
    @InjectView(R.id.guide_login_done)
    TextView mLoginDone;
    @InjectView(R.id.guide_register_done)
    TextView mRegisterDone;
    @InjectView(R.id.ll_progressbar)
    LinearLayout mProgress;

    private WXManager mWXmanager;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.equals(mLoginDone)) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                GuideActivity.this.startActivity(intent);
            } else if (v.equals(mRegisterDone)) {
                // Registration opens PoiRegisterXiaoquActivity when categories are already saved
                // in Var.register; otherwise it starts at category selection.
                if (!TextUtils.isEmpty(Var.register.getCats(getApplicationContext()))) {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), PoiRegisterXiaoquActivity.class);
                    GuideActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), cn.melraro.nb.activityv2.CategoryActivity.class);
                    GuideActivity.this.startActivity(intent);
                }
            } else if (v == mHavealook) {

                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), CategoryOfSuibiankankanActivity.class);
                GuideActivity.this.startActivity(intent);
            } else if (v == mLoginByWeixin) {
                // The overlay stays visible until the receiver's dismiss callback or onResume
                // hides it.
                mProgress.setVisibility(View.VISIBLE);
                mWXmanager.loginByWx();
            } else if (v == mProgress) {

            }
        }
    };
    /**
     * show does nothing because the click branch shows the overlay before login starts; dismiss
     * hides it.
     */
    private LoginByWxStateReceiver mStateReceiver = new LoginByWxStateReceiver(new LoginByWxStateReceiver.progressState() {
        @Override
        public void show() {

        }

        @Override
        public void dismiss() {
            mProgress.setVisibility(View.GONE);
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        mWXmanager = WXManager.getInstance(this);
        mLoginDone.setOnClickListener(mOnClickListener);
        mRegisterDone.setOnClickListener(mOnClickListener);
        mHavealook.setOnClickListener(mOnClickListener);
        mLoginByWeixin.setOnClickListener(mOnClickListener);
        // Giving the overlay a listener makes it clickable, so taps on it reach the empty branch
        // instead of the buttons beneath it.
        mProgress.setOnClickListener(mOnClickListener);

        // Registered here and unregistered in onDestroy, so the pair spans the activity's
        // lifetime; unregistering a receiver that was never registered would throw
        // IllegalArgumentException.
        registerReceiver(mStateReceiver, LoginByWxStateReceiver.getIntentFilter());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // mWXmanager is fetched again if null so the token check cannot throw; while a token
            // exists, back is consumed by returning true, and otherwise default handling applies.
            if (mWXmanager == null) {
                mWXmanager = WXManager.getInstance(this);
            }
            if (mWXmanager.getmAccess_token() != null) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        // On each return to this screen, the overlay is hidden if the receiver reports that the
        // progress may be dismissed.
        if (mStateReceiver.canDissmissProgress()) {
            mProgress.setVisibility(View.GONE);
        }
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mStateReceiver);
        super.onDestroy();
    }
}
