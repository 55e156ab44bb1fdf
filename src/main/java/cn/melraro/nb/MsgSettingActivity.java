/*
 * Shows the message-notification settings and hides the other options while the alert checkbox is
 * unchecked.
 */
package cn.melraro.nb;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import roboguice.inject.InjectView;

public class MsgSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    @InjectView(R.id.setting_cb_alert)
    CheckBox mEnd;

    @InjectView(R.id.setting_layout_other)
    LinearLayout mChildrenSet;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // The layout is set in code, not by annotation. iniUI runs after it, so the injected
        // checkbox exists.
        setContentView(R.layout.activity_setting_msgnotice);
        iniUI();
    }

    private void iniUI() {
        mEnd.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a change to mEnd is handled. The starting visibility comes from the layout, because
        // the listener fires only on a change.
        if (buttonView == mEnd) {
            if (isChecked)
                mChildrenSet.setVisibility(View.VISIBLE);
            else
                mChildrenSet.setVisibility(View.GONE);
        }
    }
}
