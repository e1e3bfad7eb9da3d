/*
 * Reads network and telephony state for static callers. It covers IP addresses from network
 * interfaces and Wi-Fi, MCC, MNC and cell location from the TelephonyManager, operator names, the
 * roaming flag and a network-type code. The array-returning methods put a status in slot 0 (0 on
 * success, 8 when there is no TelephonyManager, 7 for other failures) and the values after it.
 * getWifiIP() feeds both getCellularIP(), which excludes the Wi-Fi address, and getNetworkType(),
 * where a Wi-Fi address overrides the cellular code.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Formatter;

import androidx.core.content.ContextCompat;

import app.permission.PermissionRequester;
import app.permission.PermissionResultCallback;

import com.braletec.android.richmedia.AppConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public class DeviceStatus {

    /**
     * Picks the IPv4 address of an interface that is up, not loopback and whose IPv4 addresses do
     * not include the Wi-Fi address. When several interfaces qualify the last one enumerated wins,
     * and within an interface its last IPv4 address is used; returns null when none qualify or
     * enumeration fails.
     */
    public static String getCellularIP() {
        String ipSelected = null;
        String ipWifi = getWifiIP();

        try {
            String ip;
            Enumeration<NetworkInterface> en;
            for (en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface network = en.nextElement();
                network.getDisplayName();
                if (network.isUp() && !network.isLoopback()) {
                    boolean isWifi = false;
                    ip = null;
                    Enumeration<InetAddress> enumIp =  network.getInetAddresses();
                    while (enumIp.hasMoreElements()) {
                        InetAddress inetAddress = enumIp.nextElement();
                        if (inetAddress instanceof Inet4Address) {
                            ip = inetAddress.getHostAddress();
                            // When ipWifi is "" or null it never matches, so no interface is
                            // excluded as Wi-Fi.
                            if (ip.equalsIgnoreCase(ipWifi)) {
                                isWifi = true;
                            }
                        }
                    }

                    if (!isWifi && ip != null) {
                        ipSelected = ip;
                    }
                }
            }
        } catch (SocketException ex) {
            // error while enumerating Network interfaces
        }

        return ipSelected;
    }

    /**
     * Slots: [0] status, [1] MCC, [2] MNC, [3] LAC, [4] cell ID; any slot that cannot be read
     * stays 0.
     */
    public static int[] getCellularMCC_MNC_LAC_CELLID() {
        Context context = AppConfig.host.context;
        int[] retValue = new int[5];
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);

        try {
            String networkOperator = tManager.getNetworkOperator();
            // The operator string holds the three-digit MCC followed by the MNC, so "31026" gives
            // MCC 310 and MNC 26; shorter strings leave both at 0.
            if (networkOperator != null && networkOperator.length() >= 5)
            {
                retValue[1] = Integer.parseInt(networkOperator.substring(0, 3));
                retValue[2] = Integer.parseInt(networkOperator.substring(3));
            }
            String[] permissionRequested =
                    new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    };
            // Runs if permission is granted later and writes into the same retValue array that
            // this method returns.
            PermissionResultCallback permissionCellIDCallback = new PermissionResultCallback() {
                @Override
                public void onPermissionResult(boolean isGranted, boolean anyRequested) {
                    if (isGranted) {
                        CellLocation cloc = tManager.getCellLocation();
                        if (cloc instanceof GsmCellLocation) {
                            retValue[3] = ((GsmCellLocation)cloc).getLac();
                            retValue[4] = ((GsmCellLocation)cloc).getCid();
                        }
                    }
                }
            };
            List<String> permissions = null;
            try {
                // We try to see if we can use PermissionRequester to handle this permission
                permissions = Arrays.asList(AppConfig.host.activity.getPackageManager().
                        getPackageInfo(AppConfig.host.activity.getPackageName(),
                        PackageManager.GET_PERMISSIONS).requestedPermissions);
            } catch (Exception e1) {}
            // The cell location is read only when the manifest declares at least one of the two
            // location permissions.
            if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Both location permissions must already be granted to read the cell location
                // directly; otherwise they are requested and the callback handles the result.
                if (ContextCompat.checkSelfPermission(AppConfig.host.context,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(AppConfig.host.context,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We can read the Cell ID
                    CellLocation cloc = tManager.getCellLocation();
                    // Only GSM cell locations fill LAC and cell ID; other kinds leave those slots
                    // at 0.
                    if (cloc instanceof GsmCellLocation) {
                        retValue[3] = ((GsmCellLocation)cloc).getLac();
                        retValue[4] = ((GsmCellLocation)cloc).getCid();
                    }
                } else {
                    // We don't have permission to read Cell ID, but request it anyway
                    ((PermissionRequester)AppConfig.host.activity).requestPermissions(
                            permissionCellIDCallback, permissionRequested);
                }
            }
        } catch (Exception e) {
            // report the failure through the status slot instead of throwing
            if (tManager == null)
            {
                retValue[0] = 8;
            } else
            {
                retValue[0] = 7;
            }
        }
        return retValue;
    }

    public static String getCellularName() {
        String cellName = null;
        TelephonyManager tManager = null;
        try {
            tManager = (TelephonyManager) AppConfig.host.context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e1) {
            tManager = null;
        }
        if (tManager != null) {
            cellName = tManager.getNetworkOperatorName();
        }
        return cellName;
    }

    /**
     * Returns 1 while roaming, and 0 when not roaming or when there is no TelephonyManager.
     */
    public static int getCellularRoamingStatus() {
        int isRoaming = 0;
        TelephonyManager tManager = null;
        try {
            tManager = (TelephonyManager) AppConfig.host.context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e1) {
            tManager = null;
        }
        if (tManager != null) {
            isRoaming = tManager.isNetworkRoaming() ? 0x01 : 0x00;
        }
        return isRoaming;
    }

    /**
     * Codes: 0 for no network or an unlisted type, 1 when reading the type throws a
     * SecurityException, 3 when a Wi-Fi address is present, and 4, 5 or 6 for the three groups of
     * telephony types in the switch below. Without a TelephonyManager the result is 0, even with
     * Wi-Fi.
     */
    public static int getNetworkType() {
        int ntype = 0; // no network
        boolean securityException = false;
        TelephonyManager tManager = null;
        try {
            tManager = (TelephonyManager) AppConfig.host.context.
                            getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e1) {
            securityException = (e1 instanceof SecurityException);
            tManager = null;
        }
        if (tManager != null) {
            int type = -1;
            try {
                type = tManager.getNetworkType();
                // map the telephony network type to the engine's network type code
                switch (type) {
                case TelephonyManager.NETWORK_TYPE_GPRS: 
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                {
                    ntype = 0x04;
                    break;
                }

                case TelephonyManager.NETWORK_TYPE_UMTS: 
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_IDEN: 
                {
                    ntype = 0x05;
                    break;
                }

                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                {
                    ntype = 0x06;
                    break;
                }
                default:
                    // keep none as default
                    break;
                }
            } catch (Exception e) {
                if (e instanceof SecurityException) {
                    ntype = 1;
                }
            }

            // an active wifi connection takes precedence
            if (getWifiIP() != null && !getWifiIP().equals("")) {
                ntype = 0x03;
            }
        }
        return ntype;
    }

    /**
     * Same layout as getCellularMCC_MNC_LAC_CELLID for the SIM operator: [0] status, [1] MCC, [2]
     * MNC.
     */
    public static int[] getOperatorMCC_MNC() {
        Context context = AppConfig.host.context;
        int[] retValue = new int[3];
        TelephonyManager tManager = null;

        try {
            tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String networkOperator = tManager.getSimOperator();
            if (networkOperator != null && networkOperator.length() >= 5) {
                retValue[1] = Integer.parseInt(networkOperator.substring(0, 3));
                retValue[2] = Integer.parseInt(networkOperator.substring(3));
            }

            // Reached only when nothing above threw, so 0 marks success.
            retValue[0] = 0; // error status
        } catch (Exception e) {
            // report the failure through the status slot instead of throwing
            if (tManager == null) {
                retValue[0] = 8;
            } else {
                retValue[0] = 7;
            }
        }
        return retValue;
    }

    public static String getOperatorName() {
        TelephonyManager tManager = (TelephonyManager) AppConfig.host.context.
            getSystemService(Context.TELEPHONY_SERVICE);
        return tManager.getSimOperatorName();
    }

    /**
     * Returns the dotted IPv4 form of the Wi-Fi address, "" when no address is assigned, and null
     * only if the lookup throws before the empty-string fallback.
     */
    public static String getWifiIP() {
        String wifiAddress = null;

        try {
            WifiManager wifi = (WifiManager) AppConfig.host.context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();

            // An address of 0 means the connection has no IPv4 address assigned.
            if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
                // convert IPv4 integer to good old IP notation
                wifiAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
            }

            if (wifiAddress == null) {
                wifiAddress = "";
            }
        } catch (Exception e1) {}

        return wifiAddress;
    }

    /**
     * Returns the current SSID, or "" when none is reported; it is null only if an exception
     * occurs before the fallback is applied.
     */
    public static String getWifiSSID() {
        String wifiSsid = null;

        try {
            WifiManager wifi = (WifiManager) AppConfig.host.context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();

            if (wifiInfo != null) {
                wifiSsid = wifiInfo.getSSID();
            }

            if (wifiSsid == null) {
                wifiSsid = "";
            }

            // remove quotes around ssid if present
            if (AppConfig.sdkVersion >= 17 && wifiSsid.startsWith("\"") && wifiSsid.endsWith("\"")) {
                wifiSsid = wifiSsid.substring(1, wifiSsid.length() - 1);
            }
        } catch (Exception e) {}

        return wifiSsid;
    }

}
