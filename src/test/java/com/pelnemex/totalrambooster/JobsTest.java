/*
 * Drives each entry point the way Android reaches it: the launcher intent, Settings preference
 * taps, TaskService start commands, alarms, the boot broadcast, the widget button and the
 * notification's content intent. It then checks the toasts, dialogs, alarms, notifications and
 * kills that follow. setUp installs five fake processes whose PSS sizes ShadowProcessMemory
 * reports, so each expected kill line can be worked out from LEVEL_IMPORTANCE in TaskUtil. After
 * any step that posts work, the main looper is idled so the dialog, service start or notification
 * exists before it is asserted. Notification id 9 and the "MyPref" file are the shared state the
 * tests read back.
 */
package com.pelnemex.totalrambooster;

import static android.app.ActivityManager.RunningAppProcessInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job of the app, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class JobsTest
{
	private Application app;
	private ActivityManager am;
	private AlarmManager alarms;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Runs AsyncTask work inline on the calling thread, so a boost started from a service
		// finishes before the next assertion instead of waiting on a background executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The app's own package sits at IMPORTANCE_CACHED, which every level would kill, so it
		// exercises the own-package skip in TaskUtil.kill. Worked example at level 1, whose
		// threshold is IMPORTANCE_SERVICE: com.maps (81920 KB) and com.mail (512 KB) qualify,
		// while com.music and com.home are more important and stay.
		shadowOf(am).setProcesses(Arrays.asList(
				process(app.getPackageName(), 1, IMPORTANCE_CACHED, 4096),
				process("com.maps", 2, IMPORTANCE_CACHED, 81920),
				process("com.mail", 3, IMPORTANCE_SERVICE, 512),
				process("com.music", 4, IMPORTANCE_PERCEPTIBLE, 2048),
				process("com.home", 5, IMPORTANCE_FOREGROUND, 1024)));
	}

	/**
	 * Builds a process whose only package equals its name and records its PSS under its pid; pssKb
	 * is static and never cleared, so a reused pid takes the latest size.
	 */
	static RunningAppProcessInfo process(String name, int pid, int importance, int kb)
	{
		RunningAppProcessInfo p = new RunningAppProcessInfo(name, pid, new String[] { name });
		p.importance = importance;
		ShadowProcessMemory.pssKb.put(pid, kb);
		return p;
	}

	private android.content.SharedPreferences.Editor prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	/** Taps the preference with this key on the Settings screen, as a user does. */
	static void tap(PreferenceActivity settings, String key)
	{
		// Finds the row holding the very Preference object for the key and clicks it, running the
		// same click path as a finger; idling afterwards lets the posted dialog or toast appear.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == settings.findPreference(key))
				list.performItemClick(list.getChildAt(i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TaskService startTaskService()
	{
		// Passes no intent flags and start id 1; idling the looper afterwards lets the scheduled
		// alarm and any notification land before the caller checks them.
		TaskService service = Robolectric.buildService(TaskService.class).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** Boots with "runbooster" saved as Settings saves it on Start. */
	private void bootWithBoosterOn()
	{
		// Writes the flag straight into "MyPref", the same file the Start test reads back, so the
		// boot receiver sees a running booster without going through the Settings dialog.
		app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putBoolean("runbooster", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification()
	{
		// Every boost notification in these tests is posted under id 9; null means none was shown.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9);
	}

	@Test
	public void launcherOpensSettingsWithItsPreferences()
	{
		// Resolves the launcher activity from the manifest instead of naming it, so the test fails
		// if Settings stops being the MAIN/LAUNCHER entry.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		String name = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
		assertEquals(Settings.class.getName(), name);
		Settings settings = Robolectric.buildActivity(Settings.class, launch).setup().get();
		for (String key : new String[] { "checkBoxautokillstart", "listprefautokillfreq", "listprefautokilllevel", "checkBoxautokillnotif",
				"widgetlistprefautokilllevel", "checkBoxwidgetboostkillnotif", "about" })
			assertNotNull(key, settings.findPreference(key));
	}

	@Test
	public void tickingShowsTheSpecsAndStartStartsTheBooster()
	{
		// A negative frequency counts minutes, so "-15" is shown as "In 15 mins"; level "2" is
		// shown as Super Boost.
		prefs().putString("listprefautokillfreq", "-15").putString("listprefautokilllevel", "2").putBoolean("checkBoxautokillnotif", true).commit();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		tap(settings, "checkBoxautokillstart");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Auto Memory Booster", shadowOf(dialog).getTitle());
		assertEquals("Boost Specifications:\nBoost Level: Super Boost\nBoost Frequency: In 15 mins\nBoost Notification: ON"
				+ "\n\nAuto boost RAM with above specifications?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button is expected to start TaskService, save runbooster as true in
		// "MyPref" and show the start toast.
		assertEquals(TaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("runbooster", false));
		assertEquals("Auto Booster started", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backUnticksTheBox()
	{
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		tap(settings, "checkBoxautokillstart");
		// The negative button must leave the box unticked and start no service.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(((CheckBoxPreference) settings.findPreference("checkBoxautokillstart")).isChecked());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void untickingStopsTheBooster()
	{
		bootWithBoosterOn();
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		// The box starts ticked so the tap unticks it, which must clear runbooster, cancel the
		// alarm set at boot and stop TaskService.
		prefs().putBoolean("checkBoxautokillstart", true).commit();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		tap(settings, "checkBoxautokillstart");
		assertFalse(app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("runbooster", true));
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		List<String> stopped = new ArrayList<String>();
		// Drains every stopped-service record, because other services may be stopped too and only
		// the presence of TaskService matters.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; )
			stopped.add(i.getComponent().getClassName());
		assertTrue(stopped.contains(TaskService.class.getName()));
		assertEquals("Auto Booster stopped", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsItsDialog()
	{
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		tap(settings, "about");
		assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void taskServiceSchedulesTheNextAlarmBoostsAndNotifies()
	{
		// Frequency "6" means six hours: the next alarm is expected at now + 6 × 3,600,000 ms,
		// within a second, and is aimed at Alarm00.
		prefs().putString("listprefautokillfreq", "6").putString("listprefautokilllevel", "1").putBoolean("checkBoxautokillnotif", true).commit();
		long now = System.currentTimeMillis();
		TaskService service = startTaskService();
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(now + 6 * 3600000L, alarm.getTriggerAtMs(), 1000);
		assertEquals(Alarm00.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals("Boost successful", shadowOf(notification()).getContentTitle());
		// Level 1 kills com.maps (81920 KB, shown as 80.00 MB) and com.mail (512 KB), biggest
		// first; the own app, com.music and com.home stay.
		assertEquals("Killed 2 apps: com.maps 80.00 MB, com.mail 512.00 KB", shadowOf(notification()).getContentText());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void taskServiceBoostsWithoutNotificationWhenItIsOff()
	{
		// With no preferences saved, a boost still runs: com.maps is expected to be the last
		// package handed to killBackgroundProcesses, and no notification is posted.
		startTaskService();
		assertEquals("com.maps", shadowOf(am).getBackgroundPackage());
		assertNull(notification());
	}

	@Test
	public void ramModeBoostsOnlyPastItsThreshold() throws Exception
	{
		// Frequency "102" selects a RAM-use mode: the alarm is expected one minute ahead, and a
		// boost only happens once used memory passes the threshold.
		prefs().putString("listprefautokillfreq", "102").commit();
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// readTot gives KB, so ×1024 makes bytes; a quarter free means 75% used, which is expected
		// to leave every process alive.
		memory.availMem = TaskUtil.readTot() * 1024 / 4;
		shadowOf(am).setMemoryInfo(memory);
		long now = System.currentTimeMillis();
		startTaskService();
		assertEquals(now + 60000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs(), 1000);
		assertNull(shadowOf(am).getBackgroundPackage());
		// The same MemoryInfo object already handed to the shadow is changed; a sixth free, about
		// 83% used, is expected to cross the threshold and kill com.maps.
		memory.availMem = TaskUtil.readTot() * 1024 / 6;
		startTaskService();
		assertEquals("com.maps", shadowOf(am).getBackgroundPackage());
	}

	@Test
	public void alarmStartsTaskService()
	{
		bootWithBoosterOn();
		// Firing the alarm that boot scheduled is expected to start TaskService.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootSetsTheAlarmOnlyWhenTheBoosterRuns()
	{
		// Without runbooster no alarm is set; with it, the first alarm is expected 90 seconds
		// after boot.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		long now = System.currentTimeMillis();
		bootWithBoosterOn();
		assertEquals(now + 90000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs(), 1000);
	}

	private Intent tapWidget(int id)
	{
		ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
		// Clicks the boost button in the widget's current views and returns the service that click
		// started, or null if it started none.
		widgets.getViewFor(id).findViewById(R.id.buttwidboost).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void widgetButtonStartsTheWidgetBoost()
	{
		ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(WidgetProviderBoost.class, R.layout.widget_layout_booster);
		Intent started = tapWidget(id);
		assertEquals(WidgetBoostService.class.getName(), started.getComponent().getClassName());
		// The start intent must carry exactly this widget's id.
		assertArrayEquals(new int[] { id }, started.getIntArrayExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS));
		// a second widget leaves the first one's button working
		widgets.createWidget(WidgetProviderBoost.class, R.layout.widget_layout_booster);
		assertNotNull(tapWidget(id));
	}

	@Test
	public void widgetTapBoostsNotifiesAndAnimates()
	{
		// Level 2 lowers the threshold to IMPORTANCE_PERCEPTIBLE and adds com.music, giving three
		// kills: 80.00 MB, 2.00 MB and 512.00 KB.
		prefs().putString("widgetlistprefautokilllevel", "2").commit();
		ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(WidgetProviderBoost.class, R.layout.widget_layout_booster);
		Robolectric.buildService(WidgetBoostService.class, tapWidget(id)).create().startCommand(0, 1);
		assertEquals("Boost successful (Widget)", shadowOf(notification()).getContentTitle());
		assertEquals("Killed 3 apps: com.maps 80.00 MB, com.music 2.00 MB, com.mail 512.00 KB", shadowOf(notification()).getContentText());
		int[] frames = { R.drawable.zero, R.drawable.one, R.drawable.two, R.drawable.three };
		ImageView button = widgets.getViewFor(id).findViewById(R.id.buttwidboost);
		// The button image is expected to step through zero, one, two and three once a second for
		// 20 seconds, frame (second − 1) mod 4, so second 5 shows zero again.
		for (int second = 1; second <= 20; second++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals("at " + second + " s", frames[(second - 1) % 4], shadowOf(button.getDrawable()).getCreatedFromResId());
		}
		// Two more seconds must find it resting on three with nothing left queued, so the
		// animation ends instead of looping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(R.drawable.three, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void notificationTapOpensOneClickBoost() throws Exception
	{
		// Level 3 kills down to IMPORTANCE_VISIBLE; the process list is then swapped for a single
		// visible app so the one-click boost's own result can be read.
		prefs().putBoolean("checkBoxautokillnotif", true).putString("listprefautokilllevel", "3").commit();
		startTaskService();
		notification().contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(OneClickBoost.class.getName(), opened.getComponent().getClassName());
		shadowOf(am).setProcesses(Arrays.asList(process("com.camera", 6, IMPORTANCE_VISIBLE, 100)));
		OneClickBoost boost = Robolectric.buildActivity(OneClickBoost.class, opened).setup().get();
		// OneClickBoost reads the saved level 3, kills com.camera (100 KB), toasts the singular "1
		// app" form and finishes.
		assertEquals("Killed 1 app: com.camera 100.00 KB", ShadowToast.getTextOfLatestToast());
		assertTrue(boost.isFinishing());
	}
}
