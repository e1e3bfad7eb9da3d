/*
 * Static helpers for native code: listing a directory's entries as relative names, writing a byte
 * array to a file, choosing a storage folder from a MIME type prefix, reporting free space at a
 * path, and starting a native read on a new thread. The four folder fields start at "/sdcard/",
 * and applyLocations overrides each one for which AppConfig holds a non-empty value.
 * getLocationFromType then returns those fields. listDirectory and writeFile catch every exception
 * and return what was gathered or false.
 */
package com.braletec.android.rmengineport.basics;

import android.os.StatFs;

import com.braletec.android.richmedia.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class to manage IO functionalities.
 */
public class FileIO
{    
    /**
     * Returns entry names relative to the directory, with a trailing '/' on directories. A null or
     * empty path yields an empty enumeration. Example: "sdcard/" normalizes to "/sdcard", and the
     * child "/sdcard/Music" becomes "Music/".
     */
    public static Enumeration<String> listDirectory(String path)
    {
        Vector<String> files = new Vector<String>();

        if ((path == null) || (path.equals("")))
        {
            return files.elements();
        }

        // The root "/" is left as it is, because stripping its trailing slash would leave an empty
        // path.
        if (!path.equals("/"))
        {
            // Make sure the path string start with '/'
            if (!path.startsWith("/"))
                path = "/" + path;

            // Remove the trailing '/'
            if (path.endsWith("/"))
                path = path.substring(0, path.length() - 1);
        }

        try
        {
            File dir = new File(path);
            // listFiles returns null when the path is not a readable directory, and the result
            // then stays empty.
            File[] list = dir.listFiles();
            if (list != null)
                for(File file : list)
                {    
                    String filePath = file.toString();

                    // The prefix is stripped only when the child path starts with the normalized
                    // path. For "/" this removes just the leading slash.
                    int pos = filePath.indexOf(path);
                    if (pos == 0)
                    {
                        filePath = filePath.substring(path.length());
                    }
    
                    if (filePath.startsWith("/"))
                        filePath = filePath.substring(1);
    
                    if (file.isDirectory())
                        filePath += "/";

                    // EXCLUDE DIRECTORIES DEPENDING ON THEIR NAME
                    String folderNameToExclude = "sys/etc/init/system/sbin/root/proc/dev/";
                    // Files are always kept. A directory is dropped when "/name/" appears in the
                    // slash-wrapped list, so "proc/" matches "/proc/" but "process/" does not.
                    if (!file.isDirectory() || !("/" + folderNameToExclude).contains("/" + filePath))
                    {
                        files.addElement(filePath);
                    }
                }
        }
        catch (Exception e)
        {
            // On any exception, the entries gathered so far are returned.
            return files.elements();
        }

        return files.elements();
    }

    /**
     * An empty AppConfig value leaves the matching folder unchanged. Assigning defaultLocation
     * here does not change the other three folders, which were copied from it when the class was
     * initialized.
     */
    public static void applyLocations()
    {
        if(!AppConfig.musicDir.equals("")) {
            audioLocation = AppConfig.musicDir;
        }

        if(!AppConfig.videosDir.equals("")) {
            videoLocation = AppConfig.videosDir;
        }

        if (!AppConfig.picturesDir.equals("")) {
            imageLocation = AppConfig.picturesDir;
        }

        if(!AppConfig.homeDir.equals("")) {
            defaultLocation = AppConfig.homeDir;
        }
    }

    /**
     * Returns true once the whole array is written, and FileOutputStream truncates an existing
     * file before writing. Any exception, including one caused by a null array, yields false,
     * possibly after an empty file has already been created.
     */
    public static boolean writeFile(String filePath, byte[] data)
    {
        boolean res = true;
        try
        {
            // Create the file if it does not exist yet
            File file = new File(filePath);
            // A false result from createNewFile means the file could not be created, so nothing is
            // written.
            if (!file.exists() && !file.createNewFile())
            {
                res = false;
            }
            else
            {
                // write to the file
                try(FileOutputStream out = new FileOutputStream(file))
                {
                    out.write(data);
                }
            }
        }
        catch (Exception e)
        {
            res = false;
        }

        return res;
    }

    /**
     * Matches on the type prefix only: "video/mp4" gives videoLocation, and "application/pdf"
     * falls through to defaultLocation.
     */
    public static String getLocationFromType(String mime)
    {
        if (mime.startsWith("video"))
            return videoLocation;
        else if (mime.startsWith("audio"))
            return audioLocation;
        else if (mime.startsWith("image"))
            return imageLocation;
        else
            return defaultLocation;
    }

    /**
     * Free bytes are available blocks times block size, capped at Integer.MAX_VALUE so the result
     * always fits in an int. For example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, which
     * is returned as 2,147,483,647.
     */
    public static long getMemoryForLocation(String filePath)
    {
        StatFs stat = new StatFs(filePath);
        long availBlocks = stat.getAvailableBlocks();
        long blockSize = stat.getBlockSize();
        long result =  availBlocks * blockSize;

        if (result > java.lang.Integer.MAX_VALUE)
            result = java.lang.Integer.MAX_VALUE;

        return result;
    }

    public native static void onStartRead(long data);
    /**
     * Runs the native onStartRead on a new thread with the value passed through unchanged, and
     * returns without waiting for it.
     */
    public static void startReadThread(final long data) {
        new Thread(new Runnable()
        {
            public void run() {
                onStartRead(data);
            }
        }).start();
    }

    /**
     * Declared before the other three so that their initializers copy "/sdcard/" rather than null.
     */
    private static String defaultLocation = "/sdcard/";
    private static String videoLocation = defaultLocation;
    private static String audioLocation = defaultLocation;
    private static String imageLocation = defaultLocation;
}
