/*
 * Holds at most one static wake lock that keeps the screen on at dim level, turns the screen on
 * when acquired, and leaves it on briefly after release; acquiring again replaces the held lock.
 */
package com.calvetec.lovebattery.util;

import android.content.Context;
import android.os.PowerManager;

public class PowerWakeLock
{
    private static PowerManager.WakeLock mWakeLock = null;

    public static void acquireCpuWakeLock(Context context)
    {
        // The earlier lock is released first, so replacing the field never leaves a lock held with
        // nothing referring to it.
        if( null != mWakeLock)
        {
            mWakeLock.release();
        }
        PowerManager powerManager;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, "WakeLock");
        mWakeLock.acquire();
    }

    public static void releaseCpuLock()
    {
        if(null != mWakeLock)
            mWakeLock.release();
        mWakeLock = null;
    }
}
