package com.pelnemex.totalrambooster;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Opened from the boost notifications: boosts once at the auto boost level, shows the result and
 * closes.
 */
public class OneClickBoost extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int level = Integer.parseInt(prefs.getString("listprefautokilllevel", "0"));
		String killstr = new TaskUtil((ActivityManager) getSystemService(ACTIVITY_SERVICE)).kill(this, level, 0);
		Toast.makeText(this, killstr, Toast.LENGTH_LONG).show();
		finish();
	}
}
