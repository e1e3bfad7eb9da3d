/*
 * Holds at most one Wi-Fi multicast lock, calling WifiManager's createMulticastLock, acquire and
 * release through reflection. The static initializer looks up all three methods and sets available
 * only if every lookup succeeds; otherwise both public methods do nothing. allowMulticastPackets
 * creates and acquires the lock on its first call, and releaseMulticastLock releases it and clears
 * the field, so a later allow call acquires a new lock.
 */
package com.braletec.android.rmengineport.connection;

import com.braletec.android.richmedia.AppConfig;

import java.lang.reflect.Method;

/**
 * To access Multicast functionality, we use reflection.
 */
public class STZWifiManager
{
    /**
     * If release throws, the exception is swallowed and the lock is kept.
     */
    public static void releaseMulticastLock()
    {
        if (!available)
            return;

        if (multicastLock != null)
        {
            try
            {
                releaseMethod.invoke(multicastLock, new Object[] {});
                multicastLock = null;
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Returns true when a lock is already held, without acquiring again. Returns false when
     * reflection is unavailable or when creating or acquiring the lock throws.
     */
    public static boolean allowMulticastPackets()
    {
        if (!available)
            return false;

        if (multicastLock == null)
        {
            try
            {
                // "wifi" is the system service name for WifiManager, and the returned object is
                // the one createMulticastLock is invoked on.
                Object wifiManager = AppConfig.host.context.getApplicationContext().getSystemService("wifi");
                multicastLock = createMulticastLockMethod.invoke(wifiManager, "STZ");
                acquireMethod.invoke(multicastLock, new Object[] {});
            }
            catch (Exception e)
            {
                return false;
            }
        }

        return true;
    }

    static
    {
        try
        {
            Class<?> wifiManagerClass = Class.forName("android.net.wifi.WifiManager");
            Class<?> multicastLockClass = Class.forName("android.net.wifi.WifiManager$MulticastLock");

            createMulticastLockMethod = wifiManagerClass.getMethod("createMulticastLock", String.class);

            releaseMethod = multicastLockClass.getMethod("release", new Class[] { });
            acquireMethod = multicastLockClass.getMethod("acquire", new Class[] { });

            available = true;
        }
        catch (Exception ex)
        {
            available = false;
        }
    }

    private static Object multicastLock = null;
    private static boolean available;

    private static Method createMulticastLockMethod;
    private static Method releaseMethod;
    private static Method acquireMethod;
}
