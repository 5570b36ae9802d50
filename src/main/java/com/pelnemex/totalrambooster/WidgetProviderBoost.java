package com.pelnemex.totalrambooster;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProviderBoost extends AppWidgetProvider {
	static int[] appWidgetIdswid;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		try {
			if (appWidgetIds.length > 0 && appWidgetIds != null) {
				appWidgetIdswid = appWidgetIds;

				// Get the layout for the App Widget and attach an on-click
				// listener to the button
				RemoteViews remoteViews = new RemoteViews(context
						.getApplicationContext().getPackageName(),
						R.layout.widget_layout_booster);

				Intent intent = new Intent(context.getApplicationContext(),
						WidgetProviderBoost.class);
				// This action string must match the one checked in onReceive, or clicks start
				// nothing.
				intent.setAction("com.pelnemex.totalrambooster.ACTION_WIDGET_RECEIVER1");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
						appWidgetIds);

				// With request code 0 and FLAG_UPDATE_CURRENT, any earlier pending intent for this
				// action keeps working and carries the newest id list.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						context.getApplicationContext(), 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.buttwidboost,
						pendingIntent);

				// Tell the AppWidgetManager to perform an update on the
				// current app widget
				appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		try {
			ComponentName thisWidget = new ComponentName(context,
					WidgetProviderBoost.class);

			// onEnabled receives no ids, so it looks them up for this provider.
			int[] allids = AppWidgetManager.getInstance(context)
					.getAppWidgetIds(thisWidget);
			if (allids.length > 0 && allids != null) {
				// Get the layout for the App Widget and attach an on-click
				// listener to the button
				RemoteViews remoteViews = new RemoteViews(context
						.getApplicationContext().getPackageName(),
						R.layout.widget_layout_booster);

				Intent intent = new Intent(context.getApplicationContext(),
						WidgetProviderBoost.class);
				intent.setAction("com.pelnemex.totalrambooster.ACTION_WIDGET_RECEIVER1");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allids);

				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						context.getApplicationContext(), 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.buttwidboost,
						pendingIntent);

				// Tell the AppWidgetManager to perform an update on the
				// current app widget
				AppWidgetManager.getInstance(context).updateAppWidget(allids,
						remoteViews);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.pelnemex.totalrambooster.ACTION_WIDGET_RECEIVER1")) {

					int[] allWidgetIds;

					// The ids saved by the last onUpdate take precedence over the click's extras;
					// the static field is empty in a fresh process, so the extras are the
					// fallback.
					if (appWidgetIdswid != null) {
						allWidgetIds = appWidgetIdswid;
					} else {
						allWidgetIds = intent.getExtras().getIntArray(
								AppWidgetManager.EXTRA_APPWIDGET_IDS);
					}

					// Start the boost service for the widgets
					Intent intentser = new Intent(context.getApplicationContext(), WidgetBoostService.class);
					intentser.putExtra("appWidgetIds", allWidgetIds);
					context.startService(intentser);

				} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED
						.equals(action)) {
					// A missing id extra yields INVALID_APPWIDGET_ID, and then nothing is deleted.
					final int appWidgetId = intent.getExtras().getInt(
							AppWidgetManager.EXTRA_APPWIDGET_ID,
							AppWidgetManager.INVALID_APPWIDGET_ID);
					if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						this.onDeleted(context, new int[] { appWidgetId });
					}
				}
			}
		} catch (Exception e) {
		}
		// This runs after the custom handling for every action, so the standard broadcasts still
		// reach onUpdate and onEnabled.
		super.onReceive(context, intent);
	}

}
