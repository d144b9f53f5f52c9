/*
 * Base for services whose work runs while a process-wide partial wake lock is held.
 * acquireStaticLock takes the shared lock. onStart runs doWakefulWork synchronously on the calling
 * thread, then releases one hold if the lock is held.
 */
package com.peltemex.mgt.internal.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulService extends Service {

	public static final String LOCK_NAME_STATIC = "WakeLock.Static";

	public static final String TAG = "WakefulService";
	public static final String LOCK_NAME_LOCAL = "WakeLock.Local";

	private static PowerManager.WakeLock mLockStatic = null;

	public static void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}

	private synchronized static PowerManager.WakeLock getLock(Context context) {
		if (mLockStatic == null) {
			PowerManager mgr = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			mLockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					LOCK_NAME_STATIC);
			// Reference counting means each acquire needs its own release before the device may
			// sleep.
			mLockStatic.setReferenceCounted(true);
		}
		return (mLockStatic);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		doWakefulWork(intent);
		try {
			if(mLockStatic.isHeld()){
				PowerManager.WakeLock lock = getLock(this);
				lock.release();
			}
		} catch (Exception e) {
		}
	}

	abstract void doWakefulWork(Intent intent);
}
