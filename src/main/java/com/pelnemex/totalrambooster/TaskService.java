/*
 * A started service that runs one boost cycle per start. onStartCommand creates the TaskUtil and
 * launches DoBackgroundTask. That task decodes the frequency setting, re-arms the single Alarm00
 * alarm for the next cycle, and then kills apps either always or only when RAM use passes a
 * threshold, optionally posting a notification. When the task finishes, the service stops itself.
 * The static instance records whether the service is alive and serves as the Context for
 * background preference reads.
 */
package com.pelnemex.totalrambooster;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.net.URL;
import java.util.Calendar;

public class TaskService extends Service
{
 private TaskUtil tutil;
 private NotificationManager myNotificationManager;
 private int NOTIFICATION_ID = 9;
 /**
  * Set in onCreate and onStartCommand and cleared in onDestroy; isInstanceCreated tests it against
  * null.
  */
 static Context		instance			= null;
 private final IBinder binder = new MyBinder();

	public static boolean isInstanceCreated()
	{
		return instance != null;
	}// instance

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	Intent inten;

	@Override
	public void onCreate()
	{
		instance = this;
	}// onCreate

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{    
		instance = this;
		// This must be assigned before the background task starts, because doSomethingRepeatedly
		// calls tutil.
		tutil = new TaskUtil((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
			
		try{new DoBackgroundTask().execute();} catch (Exception e)
		{}		

		  // START_STICKY asks the system to recreate the service if it is killed while started.
		  return START_STICKY;
	}// onStartCommand
 
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		instance = null;
	}// onDestroy

	public class MyBinder extends Binder
	{
		TaskService getService()
		{
			return TaskService.this;
		}// getService
	}// MyBinder

	Object iConnectivityManager = null;
	
	private void doSomethingRepeatedly()
	{
		//Kill apps
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		// The third argument 1 is what this service passes to kill; WidgetBoostService passes 2.
		int killlevel=Integer.parseInt(prefs.getString("listprefautokilllevel", "0"));
	    String killstr=tutil.kill(instance,killlevel,1);
		boolean checkBoxnotif = prefs.getBoolean("checkBoxautokillnotif", false);
		if (checkBoxnotif)
	    {
			try
			{
			   myNotificationManager = (NotificationManager)instance.getSystemService(Context.NOTIFICATION_SERVICE);
			   int icon = R.drawable.ic_launcher;    //Icon To Be Used
			   CharSequence tickerText = "Total RAM Booster"; //Ticker Text
			   CharSequence contentTitle = "Boost successful"; //Content Title
			   CharSequence contentText = killstr;      //Content Text
			   Notification notification = new Notification(icon, tickerText, 0);
			   
			   Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
			   notificationIntent.setClass(instance.getApplicationContext(), OneClickBoost.class);
			   notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			   notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			   
			   PendingIntent contentIntent = PendingIntent.getActivity(instance.getApplicationContext(), 0,  notificationIntent, 0);
			   notification.setLatestEventInfo(instance.getApplicationContext(), contentTitle, contentText, contentIntent);
			   
			   // ID 9 is also used by WidgetBoostService, so each boost notification from either
			   // service replaces the previous one.
			   myNotificationManager.notify(NOTIFICATION_ID, notification);
			}
			catch (Exception e)
			{
			}
		
	    }
	}

	public class DoBackgroundTask extends AsyncTask<URL, Integer, Long>
	{

	@Override
	protected void onPostExecute(Long result)
	{
	    // The service lives for a single cycle; the next run depends on the alarm armed in
	    // doInBackground.
	    stopSelf();
	}

    @Override
    protected Long doInBackground(URL... urls)
    {
    	try
    	{
	    	SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(TaskService.instance);
			// Examples: "6" gives 6*3600000 = 21600000 ms, "-30" gives 30*60000 = 1800000 ms, and
			// "102" gives 60000 ms with a RAM check. 0 and 25 to 100 keep the one-hour default.
			// The largest hour value, 24, gives 86400000, which fits in an int.
			int killinterval=Integer.parseInt(prefs1.getString("listprefautokillfreq", "24"));
			
			long killin=3600000;
						
			// values above 100 mean "check RAM usage every minute"
			boolean checkforRAM=false;
			if ( killinterval>0 && killinterval<25)
				killin=killinterval*3600000;				
			else if (killinterval>100)
			{
				checkforRAM=true;
				killin=1*60000;
			}
			else if (killinterval<0)
				killin=1*60000*killinterval*-1;
			
			
			Calendar cal = Calendar.getInstance();		
			cal.setTimeInMillis(System.currentTimeMillis());			

			Intent activate = new Intent(getApplicationContext(), Alarm00.class);

			PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, activate, 0);

			AlarmManager alarams = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			
			try
			{alarams.cancel(alarmIntent);}
			catch (Exception e)
			{}
			try
			{
				// The next alarm is armed before any killing starts, so an exception during the
				// boost does not stop future cycles.
				alarams.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis()+killin, alarmIntent);
	 
			   	{
			   		if (!checkforRAM)
						doSomethingRepeatedly();
					else
						{
							// This is the fraction of RAM in use. For example, 300 available out
							// of 1000 total gives 0.7, which triggers a boost for code 101.
							float rat=1.0f-((float)TaskUtil.getavailmem(instance)/TaskUtil.readTot());
							if (killinterval==101)
							{
								if (rat>=0.7)
								   doSomethingRepeatedly();
							}
							else if (killinterval==102)
							{
								// Any RAM code other than 101 and 102, such as 103, falls to the
								// 0.9 threshold.
								if (rat>=0.8)
								   doSomethingRepeatedly();
							}
							else if (rat>=0.9)
								doSomethingRepeatedly();
						}

			   	}
			}
			catch (Exception e) {e.printStackTrace();}

    	}
    	catch (Exception e)
    	{e.printStackTrace();
    	}
        return 0L;
    }

   }

}
