/*
 * Static entry points that let native code start HTTP requests and then query them by integer id.
 * openURL builds an HttpRequest, stores it in a shared map under the next id and runs it on its
 * own thread. Later calls look the request up by that id, and closeURL removes it from the map and
 * closes it. Lookups for an unknown or closed id return fixed defaults instead of failing.
 * configureProxy copies proxy settings from AppConfig into public static fields.
 */
package com.braletec.android.rmengineport.connection;

import com.braletec.android.richmedia.AppConfig;

import java.util.HashMap;

/**
 *
 * This class manages the interface between java and the http connections.
 *
 */
public class HTTPConnectionManager
{
    /**
     * Returns the constant 16 regardless of configuration.
     */
    public static int getMaxSimultaneousRequests()
    {
        return 16;
    }

    /**
     * Returns the new request id, or -1 if the URL is not http or https or if setup throws. Ids
     * count up from 0, so the third successful call returns 2.
     */
    public static int openURL(long streamPtr, String url, String headers, byte[] postData, boolean keepAlive)
    {
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                return -1;

            // keepAlive is passed on as 1 or 0.
            HttpRequest httpRequest = new HttpRequest(streamPtr, nextRequestId, url, keepAlive ? 1 : 0, AppConfig.httpSettings);

            if (headers != null)
                httpRequest.setHeaders(headers);
            if (postData != null)
                httpRequest.setPostData(postData);

            // The post-increment stores the request under the current id, which is why the return
            // value subtracts one.
            requests.put(new Integer(nextRequestId++), httpRequest);
            new Thread(httpRequest).start();

            return (nextRequestId - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    /**
     * Does nothing for an id that is not in the map.
     */
    public static void startReadData(int requestId, int a_nStreamingBufferSize, int a_nMinBytePerRead)
    {
        HttpRequest request = requests.get(new Integer(requestId));
        if (request != null)
            request.startReadData(a_nStreamingBufferSize, a_nMinBytePerRead);
    }

    public static int getStatus(int requestId)
    {
        HttpRequest request = requests.get(new Integer(requestId));
        if (request != null)
            return request.getStatus();

        return 1; // status reported for an unknown request
    }

    public static int getError(int requestId)
    {
        HttpRequest request = requests.get(new Integer(requestId));
        if (request != null)
            return request.getError();

        return 7; // error reported for an unknown request
    }

    public static int getResponseCode(int requestId)
    {
        HttpRequest request = requests.get(new Integer(requestId));
        if (request != null)
            return request.getResponseCode();

        return -1;
    }

    public static String getRawHeaders(int requestId)
    {
        HttpRequest request = requests.get(new Integer(requestId));
        if (request != null)
            return request.getRawHeaders();

        return null;
    }

    public static long getReceivedLength(int requestId)
    {
        HttpRequest request = requests.get(new Integer(requestId));
        if (request != null)
            return request.getReceivedLength();

        return -1;
    }

    /**
     * Because the request is removed before it is closed, every later query for this id gets the
     * unknown-id defaults.
     */
    public static void closeURL(int requestId)
    {
        HttpRequest request = requests.remove(new Integer(requestId));
        if (request == null)
            return;

        request.close();
    }

    // native callbacks
    public native static int onDataRead(long streamPtr, byte[] data, int length);
    public native static void lockJNI(long streamPtr);
    public native static void unlockJNI(long streamPtr);

    // map of HttpRequest instances
    private static HashMap<Integer, HttpRequest> requests = new HashMap<Integer, HttpRequest>();

    // requests counter
    private static int nextRequestId = 0;

    /**
     * Only changed by configureProxy, and only when AppConfig.proxyHost is non-empty.
     */
    public static boolean proxyEnabled = false;
    /**
     * Null until configureProxy finds a non-empty AppConfig.proxyHost, after which it holds the
     * text before the first ':'.
     */
    public static String proxyHost = null;
    /**
     * Stays 0 until configureProxy runs with a non-empty proxy setting.
     */
    public static int proxyPort = 0;

    /**
     * For "myproxy:3128" the host is "myproxy" and the port is 3128. With no ':', indexOf returns
     * -1, so substring(0) is the whole string, parseInt fails and the port falls back to 80. An
     * empty AppConfig.proxyHost leaves all three fields untouched.
     */
    public static void configureProxy() {
        if (!AppConfig.proxyHost.equals("")){
            HTTPConnectionManager.proxyEnabled = true;

            // "host:port"; without a port, 80
            HTTPConnectionManager.proxyHost = AppConfig.proxyHost.split(":")[0];

            try {
                HTTPConnectionManager.proxyPort = Integer.parseInt(AppConfig.proxyHost.substring(AppConfig.proxyHost.indexOf(':') + 1));
            } catch (Exception ex) {
                HTTPConnectionManager.proxyPort = 80;
            }
        }
    }
}
