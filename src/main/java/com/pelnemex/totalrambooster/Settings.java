/*
 * Preference screen built from R.xml.prefs. Checking the auto-boost checkbox reads level,
 * frequency and notification settings from the default preferences and shows a summary dialog.
 * Start restarts TaskService and saves runbooster=true in "MyPref", which BroadCastAutoStart reads
 * at boot. Unchecking saves false, cancels the Alarm00 alarm and stops the services. The "about"
 * entry only shows an info dialog. Two stores are in use: "MyPref" for the run flag and the
 * default preferences for the user's choices.
 */
package com.pelnemex.totalrambooster;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Settings extends PreferenceActivity {
	/**
	 * BroadCastAutoStart reads this key from "MyPref" under its own constant, so the two strings
	 * must stay identical.
	 */
	public final String RUN_BOOSTER="runbooster";
	private boolean ruboost=false;
	private String prefName="MyPref";
	private SharedPreferences prefs;
	private Context cont;
	/**
	 * Case 0 has no break and falls through into case 1, so both 0 and 1 write the current
	 * ruboost. Any other value writes nothing but still commits.
	 */
	private void SaveShared(int opt)
	 {
		 prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = prefs.edit();
	     switch(opt)
         {
             case 0:     
                 editor.putBoolean(RUN_BOOSTER, this.ruboost);
             case 1:
                 editor.putBoolean(RUN_BOOSTER, this.ruboost);
                 break;
             default:
                 break;
         }
         
	      editor.commit();
	 }
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
				
		addPreferencesFromResource(R.xml.prefs);
		this.cont=this;
		Preference button;
		final CheckBoxPreference checkboxPref;
		// The key must match the checkbox declared in R.xml.prefs; the listener below is attached
		// to that preference.
		checkboxPref = (CheckBoxPreference) getPreferenceManager().findPreference("checkBoxautokillstart");
		checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue)
			{
				// For a checkbox the new value is a Boolean, so its string form is either "true"
				// or "false".
				if (newValue.toString().equals("true"))
				{
					 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);
					 // Frequency codes: 101 to 103 are RAM-usage thresholds, negative values are
					 // minutes and positive values are hours. TaskService decodes the same
					 // strings, so "-15" is described here as 15 minutes and is scheduled there as
					 // 900000 ms.
					 String freq = prefs.getString("listprefautokillfreq", "24");
					 // Values outside 0 to 3 match no case below and leave the level line empty in
					 // the dialog.
					 int lev = Integer.parseInt(prefs.getString("listprefautokilllevel", "0"));
					 String levstr="";
					 String notstr="";
					 String freqstr="";
					 boolean notif = prefs.getBoolean("checkBoxautokillnotif", false);
					 if (notif)
				         notstr="Boost Notification: ON";
				     else
				    	 notstr="Boost Notification: OFF";
					 
					 if (freq.equals("101"))
						 freqstr="Boost when RAM is 70% used\n";	 
					 else if (freq.equals("102"))
						 freqstr="Boost when RAM is 80% used\n";
					 else if (freq.equals("103"))
						 freqstr="Boost when RAM is 90% used\n";
					 else if (freq.equals("-5"))
					     freqstr="Boost Frequency: In 5 mins\n";
					 else if (freq.equals("-15"))
					     freqstr="Boost Frequency: In 15 mins\n";
					 else if (freq.equals("-30"))
					     freqstr="Boost Frequency: In 30 mins\n";
					 else if (freq.equals("24"))
						 freqstr="Boost Frequency: In 1 day\n";
					 else if (freq.equals("1"))
					     freqstr="Boost Frequency: In "+freq+" hour\n";
					 else  
					     freqstr="Boost Frequency: In "+freq+" hours\n";
					 
					 switch (lev)
					 {
					 case 0:
						 levstr="Boost Level: Fine Boost\n";
						 break;
					 case 1:
						 levstr="Boost Level: Normal Boost\n";
						 break;
					 case 2:
						 levstr="Boost Level: Super Boost\n";
						 break;
					 case 3:
						 levstr="Boost Level: Extreme Boost\n";
						 break;
					 }
					 
					 String ab="Boost Specifications:\n"+levstr+freqstr+notstr;
					 			 
					 ab=ab+"\n\nAuto boost RAM with above specifications?";
					 
					 new AlertDialog.Builder(cont)
					.setIcon(R.drawable.ic_launcher)
					.setTitle("Auto Memory Booster")
					.setMessage(ab)				
					.setNegativeButton("Back", new DialogInterface.OnClickListener()
					{
					        @Override
							public void onClick(DialogInterface dialog, int which)
					        {
					           // Returning true from the listener has already checked the box, so
					           // Back has to uncheck it again.
					           checkboxPref.setChecked(false);
					        }	        
					}) 
					.setPositiveButton("Start", new DialogInterface.OnClickListener()
					{
					    @Override
						public void onClick(DialogInterface dialog, int which)
					    {
					       // Stopping the service first means the start below creates a fresh run
					       // whose schedule is computed from the current settings. Failures are
					       // ignored.
					       for (int i=0; i<3;i++)
					       {
					    	   try
							      {
									 stopService(new Intent( cont , TaskService.class));
								  }
								  catch(Exception e)
								  {
								  }
					       }
					       Intent intentCleanService = new Intent(cont , TaskService.class);
					       try
						    {
							   cont.startService(intentCleanService);
							   // The flag is saved only if startService did not throw.
							   ruboost=true;
							   SaveShared(1);}
							catch(Exception e)
							{
							}
					       // This toast appears even if the start above failed.
					       Toast.makeText(getBaseContext(),"Auto Booster started",Toast.LENGTH_LONG).show();
					    }	        
					})
					.show();
									
				}
				else
				{		
					ruboost=false;
					SaveShared(1);
					//Cancel alarm
			        Intent activate = new Intent(getApplicationContext(), Alarm00.class);
			        // This is built exactly like the alarm's PendingIntent in TaskService (same
			        // class, request code 0, flags 0), so the cancel matches the pending alarm.
			        PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, activate, 0);
			        AlarmManager alarams = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			        for (int i=0; i<3;i++)
			        {
					   try
					   {
				           try
						   {  
							   alarams.cancel(alarmIntent);
						   }
				           catch (Exception e)
						   {
				       
						   }
				           try
						   {
							   stopService(new Intent( getBaseContext(),Alarm00.class));
						   }
				           catch (Exception e)
						   {
				       
						   }	   
						   	   
						   try
						   {
							   stopService(new Intent( cont , TaskService.class));
						   }
						   catch(Exception e){}		                  
			           
					   }
					   catch (Exception e) {}
			        }
					
					Toast.makeText(getBaseContext(),"Auto Booster stopped",Toast.LENGTH_LONG).show();
					
					
				}
				// Accepting the change lets the checkbox update at once, before the user answers
				// the dialog.
				return true;
			}	        
		});
		
		
		 
		button = findPreference("about");
		 
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference p)
			{
				new AlertDialog.Builder(cont)
				.setIcon(R.drawable.info)
				.setTitle("About")
				.setMessage("Total RAM Booster.\nCopyright © 2013\nExample Apps Inc,\nAll Rights Reserved")				
				.setPositiveButton("Ok", null)
				.show();
				return true;
			}	        
		});
		
	}
	
}
