package com.calvetec.lovebattery.util;

import android.content.Context;
import android.os.PowerManager;

public class PoworWakeLock
{
    private static PowerManager.WakeLock mPowerManager = null;

    public static void acquireCpuWakeLock(Context context)
    {
        if( null != mPowerManager)
        {
            mPowerManager.release();
        }
        PowerManager powerManager;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mPowerManager = powerManager.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, "WakeLock");
        mPowerManager.acquire();
    }

    public static void releaseCpuLock()
    {
        if(null != mPowerManager)
            mPowerManager.release();
        mPowerManager = null;
    }
}
