package com.pelnemex.totalrambooster;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Kills background processes for the auto booster, the widget and OneClickBoost, and reads the
 * memory figures that the RAM modes compare.
 */
public class TaskUtil
{
	/** Lowest importance each level kills: 0 Fine, 1 Normal, 2 Super, 3 Extreme Boost. */
	private static final int[] LEVEL_IMPORTANCE = {
		RunningAppProcessInfo.IMPORTANCE_CACHED,
		RunningAppProcessInfo.IMPORTANCE_SERVICE,
		RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE,
		RunningAppProcessInfo.IMPORTANCE_VISIBLE };

	private ActivityManager am;

	public TaskUtil(ActivityManager am)
	{
		this.am = am;
	}

	/**
	 * Kills every other app's process that the level allows and returns the line the
	 * notifications show, biggest first. caller: 1 auto booster, 2 widget, 0 OneClickBoost.
	 */
	public String kill(Context context, int level, int caller)
	{
		PackageManager pm = context.getPackageManager();
		List<PackInfotask> killed = new ArrayList<PackInfotask>();
		for (RunningAppProcessInfo p : am.getRunningAppProcesses())
		{
			if (p.importance < LEVEL_IMPORTANCE[level] || Arrays.asList(p.pkgList).contains(context.getPackageName()))
				continue;
			String name = p.processName;
			try
			{
				name = pm.getApplicationLabel(pm.getApplicationInfo(p.pkgList[0], 0)).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
			long kb = am.getProcessMemoryInfo(new int[] { p.pid })[0].getTotalPss();
			killed.add(new PackInfotask(name, p.pkgList[0], null, p.pid, kb, 1, false));
			for (String pkg : p.pkgList)
				am.killBackgroundProcesses(pkg);
		}
		if (killed.isEmpty())
			return "No apps needed killing";
		Collections.sort(killed);
		StringBuilder line = new StringBuilder("Killed " + killed.size() + (killed.size() == 1 ? " app: " : " apps: "));
		for (int i = 0; i < killed.size(); i++)
			line.append(i > 0 ? ", " : "").append(killed.get(i).getAppName()).append(' ').append(killed.get(i).getSizeUnit());
		return line.toString();
	}

	/** Available memory in KB. */
	public static long getavailmem(Context context)
	{
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
		return mi.availMem / 1024;
	}

	/** Total memory in KB, from the MemTotal line of /proc/meminfo. */
	public static long readTot() throws IOException
	{
		BufferedReader in = new BufferedReader(new FileReader("/proc/meminfo"));
		try
		{
			String line;
			while ((line = in.readLine()) != null)
				if (line.startsWith("MemTotal:"))
					return Long.parseLong(line.replaceAll("\\D", ""));
			throw new IOException("No MemTotal in /proc/meminfo");
		}
		finally
		{
			in.close();
		}
	}
}
