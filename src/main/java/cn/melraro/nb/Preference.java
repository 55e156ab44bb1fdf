/*
 * Settings screen for message-notification switches stored in the default SharedPreferences.
 * onCreate seeds the three keys with true on first use, detected by the absence of the main key,
 * before inflating pref_msg from XML. While the screen is in the foreground it listens for
 * changes, logs each changed key, and writes the main switch's new boolean value into its summary.
 */
package cn.melraro.nb;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.activityv2.RoboSherlockPreferenceActivity;

import com.actionbarsherlock.view.Menu;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_preference)
public class Preference extends RoboSherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Key names in the default SharedPreferences; preference_msg_notify also serves as the marker
	 * that the defaults have been written.
	 */
	public final static String preference_msg_notify = "preference_msg_notify";
	public final static String preference_msg_notify_sound = "preference_msg_notify_sound";
	public final static String preference_msg_notify_vi = "preference_msg_notify_vi";
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the main key is checked, so once it exists the other two are never seeded, even if
        // they are absent.
        boolean isInited = sharedPref.contains(preference_msg_notify);
        if( !isInited ){
        	SharedPreferences.Editor mEditor = sharedPref.edit();
        	mEditor.putBoolean(preference_msg_notify, true);
           	mEditor.putBoolean(preference_msg_notify_sound, true);
        	mEditor.putBoolean(preference_msg_notify_vi, true);
        	// Written before addPreferencesFromResource so the inflated preferences find these
        	// stored values.
        	mEditor.commit();
        }
        
        
        boolean boolVal = sharedPref.contains(preference_msg_notify);
  
        
        addPreferencesFromResource(R.xml.pref_msg);         
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so changes are handled only while this screen is
		// in the foreground.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		
		Trace.sysout(key);
		
		// Only the main switch updates its summary, so turning it off shows "false"; the default
		// true applies only when the key is missing.
		if(key.equals(preference_msg_notify)){
			android.preference.Preference connectionPref = findPreference(key);
           //     Set the summary to reflect the new value.
            connectionPref.setSummary(String.valueOf(sharedPreferences.getBoolean(key, true)));
		}

	}

}
