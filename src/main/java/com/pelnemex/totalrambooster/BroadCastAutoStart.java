/*
 * Runs when the device finishes booting: it raises a process-wide static flag and, only if the
 * "runbooster" flag in the "MyPref" preferences is true, arms one wakeup alarm 90 seconds ahead
 * that broadcasts to Alarm00. Any earlier alarm built from the same PendingIntent is cancelled
 * first, so at most one such alarm is pending. The static notification manager is only stored and
 * returned here.
 */
package com.pelnemex.totalrambooster;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class BroadCastAutoStart extends BroadcastReceiver {
	
	public static boolean isYesAutostartAndHide() {
		return yesAutostartAndHide;
	}

	public static void setYesAutostartAndHide(boolean yesAutostartAndHide) {
		BroadCastAutoStart.yesAutostartAndHide = yesAutostartAndHide;
	}
	
	/**
	 * Set to true on every boot broadcast before the preference check, so it is raised even when
	 * auto-boost is off.
	 */
	public static boolean yesAutostartAndHide = false;
	 private static NotificationManager myNotificationManager;
	public static NotificationManager getMyNotificationManager() {
		return myNotificationManager;
	}

	public static void setMyNotificationManager(
			NotificationManager myNotificationManager) {
		BroadCastAutoStart.myNotificationManager = myNotificationManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) { 
			BroadCastAutoStart.setYesAutostartAndHide(true);
			//make sure at max 1 alarm is created.
			try
			{
				 //check preferences whether to auto start booster at boot
				final String RUN_BOOSTER = "runbooster";
				String prefName="MyPref";
				SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
				// A missing key reads as false, so nothing is scheduled until Settings has saved
				// the flag as true.
				if (!prefs.getBoolean(RUN_BOOSTER, false))
				return;
				
				Calendar cal = Calendar.getInstance();		
				cal.setTimeInMillis(System.currentTimeMillis());
				// 90000 ms is 90 seconds after the current time.
				long killin=90000;			
				Intent activate = new Intent(context.getApplicationContext(), Alarm00.class);
				// Request code 0, an Alarm00 intent and flags 0 match the PendingIntent built in
				// TaskService and Settings, so the cancel below removes the alarm any of them
				// armed.
				PendingIntent alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, activate, 0);
				AlarmManager alarams = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				try
				{alarams.cancel(alarmIntent);}
				catch (Exception e)
				{}
				try
				{
					alarams.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis()+killin, alarmIntent);}
					catch (Exception e)
					{}
			}
			catch (Exception e)
			{
			}
        }
		
    }	
}
