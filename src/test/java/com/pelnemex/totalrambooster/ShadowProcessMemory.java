/*
 * Answers ActivityManager.getProcessMemoryInfo under Robolectric with the PSS each test stored for
 * a pid.
 */
package com.pelnemex.totalrambooster;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.HashMap;
import java.util.Map;

/** Robolectric leaves getProcessMemoryInfo unshadowed: this answers with the sizes a test sets. */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager
{
	/**
	 * Static and never cleared, so it is shared by both test classes; a pid with no entry makes
	 * the unboxing throw NullPointerException.
	 */
	static final Map<Integer, Integer> pssKb = new HashMap<Integer, Integer>();

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
	{
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++)
		{
			infos[i] = new Debug.MemoryInfo();
			// The other PSS fields stay zero, so the total PSS that TaskUtil.kill reads equals the
			// stored number, such as 81920 KB for com.maps.
			infos[i].otherPss = pssKb.get(pids[i]);
		}
		return infos;
	}
}
