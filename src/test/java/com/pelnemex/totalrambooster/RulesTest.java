/*
 * Checks the rules beneath the jobs: which importances each boost level kills, how a killed app is
 * named and sized, how Settings words the booster's specification, how TaskService turns the
 * frequency into an alarm delay, and that a failing widget boost still notifies. It reuses
 * JobsTest.process, so the same static pid-to-PSS map feeds ShadowProcessMemory, and JobsTest.tap,
 * so the spec text comes from the real Settings dialog.
 */
package com.pelnemex.totalrambooster;

import static android.app.ActivityManager.RunningAppProcessInfo.*;
import static com.pelnemex.totalrambooster.JobsTest.process;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the jobs rest on: what each boost level kills, the labels, the spec text, the intervals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class RulesTest
{
	private Application app;
	private ActivityManager am;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void eachLevelKillsItsImportancesButNeverOwnAppOrForeground()
	{
		// The own app at IMPORTANCE_GONE passes every threshold, so only the package check spares
		// it; foreground is more important than even IMPORTANCE_VISIBLE, so no level kills it.
		shadowOf(am).setProcesses(Arrays.asList(
				process(app.getPackageName(), 1, IMPORTANCE_GONE, 9000),
				process("cached", 2, IMPORTANCE_CACHED, 100),
				process("service", 3, IMPORTANCE_SERVICE, 200),
				process("perceptible", 4, IMPORTANCE_PERCEPTIBLE, 300),
				process("visible", 5, IMPORTANCE_VISIBLE, 400),
				process("foreground", 6, IMPORTANCE_FOREGROUND, 500)));
		TaskUtil util = new TaskUtil(am);
		// Each higher level lowers the threshold one step and adds one app, and every call is
		// expected to see all six processes again. The caller argument varies, yet the line is
		// expected to stay the same.
		assertEquals("Killed 1 app: cached 100.00 KB", util.kill(app, 0, 1));
		assertEquals("Killed 2 apps: service 200.00 KB, cached 100.00 KB", util.kill(app, 1, 1));
		assertEquals("Killed 3 apps: perceptible 300.00 KB, service 200.00 KB, cached 100.00 KB", util.kill(app, 2, 2));
		assertEquals("Killed 4 apps: visible 400.00 KB, perceptible 300.00 KB, service 200.00 KB, cached 100.00 KB", util.kill(app, 3, 0));
		// Processes are killed in list order before the sort, so the last package killed at level
		// 3 is "visible".
		assertEquals("visible", shadowOf(am).getBackgroundPackage());
	}

	@Test
	public void theLineNamesAppsByLabelOrSaysNothingWasKilled()
	{
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.maps";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = "com.maps";
		// With the package installed, getApplicationLabel finds "Maps" and it replaces the process
		// name; uninstalled packages keep their process name, as the JobsTest lines show.
		maps.applicationInfo.nonLocalizedLabel = "Maps";
		shadowOf(app.getPackageManager()).installPackage(maps);
		shadowOf(am).setProcesses(Arrays.asList(process("com.maps", 2, IMPORTANCE_CACHED, 81920)));
		assertEquals("Killed 1 app: Maps 80.00 MB", new TaskUtil(am).kill(app, 0, 1));
		shadowOf(am).setProcesses(Arrays.asList(process("com.home", 3, IMPORTANCE_FOREGROUND, 81920)));
		// IMPORTANCE_FOREGROUND is more important than IMPORTANCE_VISIBLE, so even level 3 kills
		// nothing and the empty-list line comes back.
		assertEquals("No apps needed killing", new TaskUtil(am).kill(app, 3, 1));
	}

	@Test
	public void sizesAreLabelledInKbMbOrGbAndSortBiggestFirst()
	{
		List<PackInfotask> list = new ArrayList<PackInfotask>();
		// The sizes straddle the unit steps: 1023 KB stays in KB with a grouping comma, 1536 KB is
		// 1.50 MB and 3 × 1048576 KB is 3.00 GB; the sort puts the largest first.
		for (long kb : new long[] { 1023, 3 * 1048576L, 1536 })
			list.add(new PackInfotask("", "", null, 0, kb, 1, false));
		Collections.sort(list);
		assertEquals("3.00 GB", list.get(0).getSizeUnit());
		assertEquals("1.50 MB", list.get(1).getSizeUnit());
		assertEquals("1,023.00 KB", list.get(2).getSizeUnit());
	}

	private String spec(String freq, String level, boolean notif)
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listprefautokillfreq", freq)
				.putString("listprefautokilllevel", level).putBoolean("checkBoxautokillnotif", notif).putBoolean("checkBoxautokillstart", false).commit();
		JobsTest.tap(Robolectric.buildActivity(Settings.class).setup().get(), "checkBoxautokillstart");
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void specTextNamesEachFrequencyLevelAndNotification()
	{
		assertEquals("Boost Specifications:\nBoost Level: Fine Boost\nBoost Frequency: In 1 hour\nBoost Notification: OFF"
				+ "\n\nAuto boost RAM with above specifications?", spec("1", "0", false));
		assertTrue(spec("12", "1", false).contains("\nBoost Level: Normal Boost\nBoost Frequency: In 12 hours\n"));
		assertTrue(spec("24", "3", false).contains("\nBoost Level: Extreme Boost\nBoost Frequency: In 1 day\n"));
		// Negative values count minutes and 101 and 103 name the 70% and 90% RAM modes; for 101
		// the RAM line is expected straight after the heading, with no level line, even at level
		// 9.
		assertTrue(spec("-5", "0", false).contains("\nBoost Frequency: In 5 mins\n"));
		assertTrue(spec("103", "0", false).contains("\nBoost when RAM is 90% used\n"));
		assertTrue(spec("101", "9", false).startsWith("Boost Specifications:\nBoost when RAM is 70% used\n"));
	}

	@Test
	public void taskServiceTakesMinutesAndFallsBackToOneHour()
	{
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// "-30" is 30 minutes (1,800,000 ms); "50" is expected to fall back to one hour (3,600,000
		// ms).
		for (String[] c : new String[][] { { "-30", "1800000" }, { "50", "3600000" } })
		{
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listprefautokillfreq", c[0]).commit();
			long now = System.currentTimeMillis();
			Robolectric.buildService(TaskService.class).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(c[0], now + Long.parseLong(c[1]), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs(), 1000);
		}
	}

	@Test
	public void widgetBoostThatFailsStillNotifies()
	{
		// Level 7 is past the four entries of LEVEL_IMPORTANCE, so TaskUtil.kill throws on the
		// array lookup; the service is still expected to post notification 9 reading "Error in
		// Boosting".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("widgetlistprefautokilllevel", "7").commit();
		Intent intent = new Intent(app, WidgetBoostService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1 });
		Robolectric.buildService(WidgetBoostService.class, intent).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Error in Boosting", shadowOf(shadowOf(notifications).getNotification(9)).getContentText());
	}
}
