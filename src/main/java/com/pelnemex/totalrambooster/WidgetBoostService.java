/*
 * Runs when a home-screen widget is tapped, passing the widget ids in EXTRA_APPWIDGET_IDS. onStart
 * posts a timed four-frame image animation for those widgets, runs the boost synchronously, posts
 * a stop after 22 seconds and then calls stopSelf. The animation runnables read the shared
 * allWidgetIds, appWidgetManager and cont fields when they run. boost kills apps at the widget's
 * own level and may post a notification that shares its ID with TaskService.
 */
package com.pelnemex.totalrambooster;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class WidgetBoostService extends Service
{
    /**
     * Created on the thread that constructs the service, so every posted runnable runs on that
     * thread's looper. stopSelf does not remove those posts.
     */
    Handler mHandler = new Handler();
    private NotificationManager myNotificationManager;
    /**
     * The same ID as TaskService, so widget and scheduled boost notifications replace each other.
     */
    private int NOTIFICATION_ID = 9;
    Intent intn;
    private Context cont;
	private int[] allWidgetIds;
	private AppWidgetManager appWidgetManager = null;
	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		 
		 try
		  {
		            this.cont=this;
		            this.intn=intent;
		            appWidgetManager = null;
		            try{appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());}
		            catch (Exception e){}

					// If the starting intent carries no ids, nothing is animated or boosted and
					// the service just stops.
					allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

					if (allWidgetIds != null)
					{			
						load_animations();
						boost();
						stopanim();
					}
			        stopSelf();
			        super.onStart(intent, startId);
		  }
		  catch(Exception e)
		  {

		  }
	}
	
    void load_animations()
    {
            // i takes the values 1, 5, 9, 13 and 17, giving 20 posts. Frames zero, one, two and
            // three show at i, i+1, i+2 and i+3 seconds, so the last frame shows at 20 s.
            for(int i=1; i < 20; i+=4)
            {
            	try
            	{
            		mHandler.postDelayed(mUpdateImage0, i*1000);
                  	mHandler.postDelayed(mUpdateImage1, i*1000+1000);
                  	mHandler.postDelayed(mUpdateImage2, i*1000+2000);
                  	mHandler.postDelayed(mUpdateImage3, i*1000+3000);
            	}
            	catch (Resources.NotFoundException e){break;}
            }
    }

    void stopanim()
    {
            // 22 seconds falls after the last frame at 20 s, so stopall normally finds no frames
            // still pending.
            mHandler.postDelayed(stopall, 22000);
    }

	/**
	 * Drops any frame posts still queued, then sets every widget to frame three as its resting
	 * image.
	 */
	void removeImagecallbacks()
	{
		try{mHandler.removeCallbacks(mUpdateImage0);}
        catch (Exception e){}
        try{mHandler.removeCallbacks(mUpdateImage1);}
        catch (Exception e){}
        try{mHandler.removeCallbacks(mUpdateImage2);}
        catch (Exception e){}
        try{mHandler.removeCallbacks(mUpdateImage3);}
        catch (Exception e){}
        
        try
        {
        	for (int widgetId : allWidgetIds)
        	{
		        RemoteViews remoteViews = new RemoteViews(
			                      cont.getApplicationContext().getPackageName(),
			                        R.layout.widget_layout_booster);
			        remoteViews.setImageViewResource(R.id.buttwidboost, R.drawable.three);

		        	// Update the widget
		        	appWidgetManager.updateAppWidget(widgetId, remoteViews);
        	}	  
        }
		catch (Exception e){}
	}
	
	private Runnable stopall = new Runnable()
	{
        public void run()
        {
        	removeImagecallbacks();
        	// Also removes any other queued stopall posts.
        	mHandler.removeCallbacks(stopall);
        }
	};
	
	private Runnable mUpdateImage0 = new Runnable()
    {
        public void run()
        {
               try
               {
                       // The ids are read when the runnable runs, not when it is posted. A second
                       // start before 22 s re-points all pending frames at the new ids, and the
                       // first stopall also removes the second run's pending frames.
                       for (int widgetId : allWidgetIds)
                       {
                    	   RemoteViews remoteViews = new RemoteViews(
                                       cont.getApplicationContext().getPackageName(),
                                         R.layout.widget_layout_booster);
                    	   remoteViews.setImageViewResource(R.id.buttwidboost, R.drawable.zero);
                    	   appWidgetManager.updateAppWidget(widgetId, remoteViews);
                       }
               }
               catch (Exception e){}
        }
	};

	private Runnable mUpdateImage1 = new Runnable()
    {
        public void run()
        {
               try
               {
                       for (int widgetId : allWidgetIds)
                       {
                    	   RemoteViews remoteViews = new RemoteViews(
                                       cont.getApplicationContext().getPackageName(),
                                         R.layout.widget_layout_booster);
                    	   remoteViews.setImageViewResource(R.id.buttwidboost, R.drawable.one);
                    	   appWidgetManager.updateAppWidget(widgetId, remoteViews);
                       }
               }
               catch (Exception e){}
        }
    };
    
	private Runnable mUpdateImage2 = new Runnable()
    {
        public void run()
        {
               try
               {
                       for (int widgetId : allWidgetIds)
                       {
                    	   RemoteViews remoteViews = new RemoteViews(
                                       cont.getApplicationContext().getPackageName(),
                                         R.layout.widget_layout_booster);
                    	   remoteViews.setImageViewResource(R.id.buttwidboost, R.drawable.two);
                    	   appWidgetManager.updateAppWidget(widgetId, remoteViews);
                       }
               }
               catch (Exception e){}
        }
    };  
    
	private Runnable mUpdateImage3 = new Runnable()
    {
        public void run()
        {
               try
               {
                       for (int widgetId : allWidgetIds)
                       {
                    	   RemoteViews remoteViews = new RemoteViews(
                                       cont.getApplicationContext().getPackageName(),
                                         R.layout.widget_layout_booster);
                    	   remoteViews.setImageViewResource(R.id.buttwidboost, R.drawable.three);
                    	   appWidgetManager.updateAppWidget(widgetId, remoteViews);
                       }
               }
               catch (Exception e){}
        }
    };
    
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		// Binding is not supported; the service is only started.
		return null;
	}
	
	/**
	 * Same layout as TaskService's notification, but the title is marked "(Widget)" and the tap
	 * opens OneClickBoost.
	 */
	private void makenotif(String killstr)
	{
		try
		{
		   myNotificationManager = (NotificationManager)cont.getSystemService(Context.NOTIFICATION_SERVICE);
		   int icon = R.drawable.ic_launcher;    //Icon To Be Used
		   CharSequence tickerText = "Total RAM Booster"; //Ticker Text
		   CharSequence contentTitle = "Boost successful (Widget)"; //Content Title
		   CharSequence contentText = killstr;      //Content Text
		   Notification notification = new Notification(icon, tickerText, 0);
		   
		   Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		   notificationIntent.setClass(cont.getApplicationContext(), OneClickBoost.class);
		   notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		   notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   
		   PendingIntent contentIntent = PendingIntent.getActivity(cont.getApplicationContext(), 0,  notificationIntent, 0);
		   notification.setLatestEventInfo(cont.getApplicationContext(), contentTitle, contentText, contentIntent);
		   
		   myNotificationManager.notify(NOTIFICATION_ID, notification);
		}
		catch (Exception e)
		{
		}
		
	}

	private void boost()
	{
			try
			{
				SharedPreferences prefsp = PreferenceManager.getDefaultSharedPreferences(cont);

			    // The widget has its own level key, separate from the scheduled boost's
			    // "listprefautokilllevel".
			    int killlevel=Integer.parseInt(prefsp.getString("widgetlistprefautokilllevel", "0"));

			    TaskUtil tutil = new TaskUtil((ActivityManager)getSystemService(ACTIVITY_SERVICE));

				String killstr = tutil.kill(cont,killlevel,2);

				// Defaults to true here, unlike TaskService's notification setting, so widget
				// boosts notify unless the user turns this off.
				boolean notif = prefsp.getBoolean("checkBoxwidgetboostkillnotif", true);

				if (notif)
			    	makenotif(killstr);
			    
			}catch (Exception e)
			{
				// Any failure, including an unparsable level, posts this message whatever the
				// notification setting is.
				makenotif("Error in Boosting");
		    }
	}
	
}
