/*
 * Changes the signed-in user's password from the "完成" menu item. The new password must be at least
 * 6 characters and match the confirmation. The old and new values are then posted to
 * /qinqin/passwordReset. The reply is parsed as a login reply. Result 1 stores the returned access
 * token in place of the old one and closes the screen. Any other result, or a failed request,
 * shows a message in the tips view.
 */
package cn.melraro.nb;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.http.RestClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_modify_password)
public class ModifyPasswordActivity extends BaseActivity {

    @InjectView(R.id.old_password)
    EditText mOldEditText;

    @InjectView(R.id.new_password)
    EditText mNewEditText;

    @InjectView(R.id.new_password_confirm)
    EditText mConfirmEditText;

    @InjectView(R.id.password_error_tips)
    TextView mTipsView;

    @InjectView(R.id.progressBar1)
    ProgressBar mProgress;

    /**
     * Filled in onOptionsItemSelected, then read by updateUserInfo when it builds the request.
     */
    String mOldPassword;
    String mNewPassword;

    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

        public void onSuccess(String data) {
            mProgress.setVisibility(View.GONE);
            Api.Login_api api = Api.get_login_api(data);
            int result = api.result;
            if (result != 1) {
                mTipsView.setVisibility(View.VISIBLE);
                mTipsView.setText(api.msg);
            } else {
                // The token from the reply overwrites the stored access_token under the same key.
                // commit() writes it synchronously before finish().
                String accessToken = api.access_token;
                SharedPreferences.Editor editor = Config.getEditor(ModifyPasswordActivity.this, null);
                editor.putString("access_token", accessToken);
                editor.commit();
                finish();
            }
        }

        public void onFailure(Throwable error, String content) {
            mProgress.setVisibility(View.GONE);
            mTipsView.setVisibility(View.VISIBLE);
            mTipsView.setText("请求失败");
        }

    };

    /**
     * The item's id tk__right is what onOptionsItemSelected matches to start validation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.tk__right, 0, "完成").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT
                | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.tk__right) {
            mOldPassword = mOldEditText.getText().toString();
            mNewPassword = mNewEditText.getText().toString();
            String confirmPassword = mConfirmEditText.getText().toString();
            // For example, "12345" has length 5 and fails here. Returning false stops before any
            // request is sent.
            if (mNewPassword == null || mNewPassword.length() < 6) {
                mTipsView.setVisibility(View.VISIBLE);
                mTipsView.setText(R.string.password_error);
                return false;
            } else if (!mNewPassword.equals(confirmPassword)) {
                mTipsView.setVisibility(View.VISIBLE);
                mTipsView.setText(R.string.confirm_error);
                return false;
            }
            updateUserInfo();
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateUserInfo() {
        String url = "/qinqin/passwordReset";
        RequestParams params = new RequestParams();
        params.put("oldPassword", mOldPassword);
        params.put("newPassword", mNewPassword);
        mProgress.setVisibility(View.VISIBLE);
        RestClient.post(getApplicationContext(), url, params, responseHandler);
        mProgress.setVisibility(View.VISIBLE);
    }
}
