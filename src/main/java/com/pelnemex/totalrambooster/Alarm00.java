/*
 * Starts TaskService each time this receiver gets a broadcast, which is how the scheduled boost
 * alarm fires.
 */
package com.pelnemex.totalrambooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Alarm00 extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
   	 Intent i = new Intent(context, TaskService.class);
		  context.startService(i);
  }
}
