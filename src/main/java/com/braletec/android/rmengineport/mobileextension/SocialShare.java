/*
 * Shares images and text through the platform's send intents and reports outcomes back to native
 * code by polling. getAvailableTargets and share record a native handle and context and leave a
 * result in static fields. runOnRMEThread later delivers whichever of targetNames or shareDone is
 * pending through the native callbacks, then ticks the share cache. Images arrive as base64 data
 * URIs, which ShareCache writes into a shared folder under the app's external files directory and
 * exposes through a FileProvider. The cache is trimmed by age and size before each share, its
 * deadline is cleared while the receiving app runs, and onActivityResult starts a new one-hour
 * deadline.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.braletec.android.richmedia.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocialShare {
	/**
	 * Pending target list; non-null means runOnRMEThread still has to report it, after which it is
	 * set back to null.
	 */
	static String[] targetNames;
	/**
	 * Status handed to the native callbacks: share sets 1, 5 or 6 on early exits, while
	 * getAvailableTargets and onActivityResult set 0.
	 */
	static int shareResult;
	/**
	 * Set when a share outcome is ready and cleared by runOnRMEThread once delivered.
	 */
	static boolean shareDone;
	/**
	 * Native handle and context pairs for each callback; a zero handle means no receiver, so
	 * runOnRMEThread drops that result.
	 */
	private static long shareHandle;
	private static long targetsHandle;
	private static long shareContext;
	private static long targetsContext;

	static String facebookPackage = "com.facebook.katana";
	static String twitterPackage = "com.twitter.android";
	
	/**
	 * ClipData and ClipboardManager are reached by reflection and only on SDK 11 or later; on
	 * older versions nothing is copied, and any reflection failure only prints a stack trace.
	 */
	private static void copyToClipboard(String label, String text) {
		if( AppConfig.sdkVersion >= 11 ) {
            try {
            	Object clipboard = AppConfig.host.context.getSystemService("clipboard");
            	Class<?> clipDataClass = Class.forName("android.content.ClipData");
            	Object clip = clipDataClass.getMethod("newPlainText", new Class[] { CharSequence.class, CharSequence.class }).invoke(null, label, text);
            	Class<?> clipboardManagerClass = Class.forName("android.content.ClipboardManager");
            	clipboardManagerClass.getMethod("setPrimaryClip", new Class[] { clipDataClass }).invoke(clipboard, clip);
            } catch (Exception e) {
            	// Just report
            	e.printStackTrace();
            }
		}
	}
	
	/**
	 * Asks the package manager for activities that can handle the intent and returns the first
	 * whose package name contains key as a substring, or null when none does; share uses this to
	 * decide whether the requested app is installed.
	 */
	private static ActivityInfo findActivity(Intent shareIntent, String key) {
		PackageManager pm = AppConfig.host.context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(shareIntent, 0);
        // Search activity using package ID
        for( ResolveInfo activity : activities) {
        	if( activity.activityInfo.packageName.contains(key) )
        		return activity.activityInfo;
        }
        return null;
	}
	
	public static class ShareCache {

		static void tick() {
			runCleanupIfDue();
		}

		/**
		 * Sorts newest first: a later lastModified compares as smaller, so after Arrays.sort the
		 * oldest files sit at the end of the array.
		 */
		static class CacheEntry implements Comparable<Object> {
			public File file;
			public long lastModified; 
			public long size; 
			public CacheEntry(File f) {
				file = f;
				lastModified = f.lastModified();
				size = file.length();
			}
			@Override
			public int compareTo(Object o) {
				CacheEntry entry = (CacheEntry) o;
				if( lastModified > entry.lastModified )
					return -1;
				else if( lastModified < entry.lastModified )
					return 1;
				return 0;
			}
		}
		
		// Delete all files over 1h old and delete oldest files otherwise to keep a maximum occupation of 1% of the storage
		private static void trimCache(int extraSize) {
			// extraSize counts bytes about to be written, so the size check makes room for them
			// ahead of the write; with no external storage directory nothing is trimmed.
			File share = getShareDir();
			if( share == null )
				return;
			// mkdirs first so listFiles sees an existing folder; listFiles can still return null
			// on an I/O error, which ends the trim.
			share.mkdirs();
			File[] files = share.listFiles();
			if( files == null )
				return;

			int count = files.length;
			CacheEntry[] entries = new CacheEntry[count];
			long totalSize = 0;
			for( int index = 0; index < files.length; index++ ) {
				entries[index] = new CacheEntry(files[index]);
				totalSize += entries[index].size; 
			}
			Arrays.sort(entries);

			// Cleanup outdated file
			long now = System.currentTimeMillis();
			// Walking from the end visits the oldest files first; because the array is sorted
			// newest first, the expired files form its tail, so after this loop indexes 0 to
			// count-1 hold exactly the survivors.
			for( int index = count - 1; index >= 0; index-- ) {
				long age = now - entries[index].lastModified;
				if( age >= 3600000 ) { // 1h
					deleteFile(entries[index].file); 
					totalSize -= entries[index].size;
					entries[index] = null;
					count--;
				}
			}
			// Cleanup older files
			long maxSize = (long)((double)share.getTotalSpace()*0.01); // 1%
			if( totalSize + extraSize >= maxSize ) {
				long needSize = totalSize + extraSize - maxSize;
				for( int index = count - 1; index >= 0 && needSize > 0; index-- ) {
					deleteFile(entries[index].file);
					totalSize -= entries[index].size;
					needSize -= entries[index].size;
					entries[index] = null;
					count--;
				}
			}
			// Surviving files get a deadline one hour out, unless a deadline is already pending.
			if( count > 0 )
				scheduleCleanup();
		}

		private static void deleteFile(File f) {
			f.delete();
		}

		/**
		 * -1 means no cleanup pending; otherwise the wall-clock time after which the next tick
		 * trims the cache.
		 */
		private static long cleanupDeadline;
		// Schedule the cleanup if shouldCleanupEarly, otherwise suspend it
		private static void deferCleanup( boolean shouldCleanupEarly ) {
			// true starts a one-hour deadline if none is pending; false clears any pending
			// deadline so no tick trims the cache until something schedules it again.
			if( shouldCleanupEarly )
				scheduleCleanup();
			else
				cleanupDeadline = -1;
		}
		private static File getShareDir() {
			File shareDir = AppConfig.host.context.getExternalFilesDir(null);
			// Files live in a shared subfolder of the app's external files directory; null when
			// that storage is unavailable.
			return shareDir != null ? new File(shareDir, "shared") : null;
		}

		private static void deleteUris(ArrayList<Uri> cleanupUris) {
			// Deletes the file at each URI's encoded path; share calls it to drop files already
			// written when a later save throws.
			for( Uri cleanupUri : cleanupUris )
				deleteFile(new File(cleanupUri.getEncodedPath()));
		}

		/**
		 * Accepts only data URIs of the form data:<mime type>;base64,<payload>; for
		 * data:image/png;base64,... the type is image/png and MimeTypeMap supplies the extension
		 * png. Returns null for any other scheme, a missing base64 marker, a MIME type with no
		 * known extension, a payload Base64 cannot decode, or no external storage; an I/O error
		 * while writing propagates to the caller.
		 */
		private static Uri saveDataUri(String dataUri) throws IOException {
			if( ! dataUri.startsWith("data:") )
				return null;
			int idx = dataUri.indexOf(";base64,");
			if( idx == -1 )
				return null;
			String type = dataUri.substring("data:".length(), idx);
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
			if( extension == null )
				return null;

			String base64 = dataUri.substring(idx + ";base64,".length());
			byte[] content;
			try {
				content = Base64.decode(base64, Base64.DEFAULT);
			} catch( Exception e ) {
				e.printStackTrace();
				return null;
			}
			// Trims with the decoded length so the new file fits under the 1% limit.
			trimCache(content.length);
			
			File share = getShareDir();
			if( share == null )
				return null;
			share.mkdirs();
			// createTempFile gives each saved file a unique name starting with share and ending in
			// the extension, so saves never overwrite each other.
			File tmpFile = File.createTempFile("share", "." + extension, share);
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(tmpFile);
				os.write(content);
			} finally {
				if( os != null )
					os.close();
			}
			// FileProvider turns the file into a content URI under the authority package name plus
			// .fileprovider; a matching provider declaration covering this folder is needed or
			// getUriForFile throws IllegalArgumentException.
			return FileProvider.getUriForFile(AppConfig.host.context, AppConfig.host.context.getPackageName() + ".fileprovider", tmpFile);
		}

		// Schedule cleanup earliest in 1h
		private static void scheduleCleanup() {
			// Only a state with no deadline gets one, so repeated calls never push an existing
			// deadline later.
			if( cleanupDeadline == -1 ) 
				// Cleanup will occur only if ShareCache.tick() is called after this deadline
				cleanupDeadline = (System.currentTimeMillis() + 3600000);
		}
		// Cleanup once the deadline has passed
		private static void runCleanupIfDue() {
			if( cleanupDeadline != -1 && System.currentTimeMillis() > cleanupDeadline ) {
				// The deadline is cleared before trimming so that trimCache, if files remain, can
				// set a fresh one an hour ahead.
				cleanupDeadline = -1;
				trimCache(0);
			}
		}
	}
	
	// Sharing with files is always allowed
	static boolean isShareAllowed() {
		return true;
	}
	
	static void cancel() {
		// Zeroing the handles makes runOnRMEThread skip the native callbacks while still clearing
		// the pending flags, so a late result is dropped.
		shareHandle = targetsHandle = 0;
		shareContext = targetsContext = 0;
	}
	
	/**
	 * The request and result codes are not checked, so every return reports status 0, and a new
	 * cache deadline is started.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ShareCache.deferCleanup(true);
        shareResult = 0;
        shareDone = true;
	}

	/**
	 * Stores the handle and context and fills targetNames with facebook and twitter for each of
	 * those apps that is installed and enabled; the list is reported later by runOnRMEThread, not
	 * returned. NameNotFoundException just means the app is absent.
	 */
	static void getAvailableTargets( long trgHandle, long trgContext ) {
		targetsHandle = trgHandle;
		targetsContext = trgContext;

        shareResult = 0;
        
		List<String> availableTargets = new ArrayList<String>();
        PackageManager pm = AppConfig.host.context.getPackageManager();
    	try {
            if (pm.getPackageInfo(facebookPackage, PackageManager.GET_ACTIVITIES).applicationInfo.enabled)
                availableTargets.add("facebook");
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            if (pm.getPackageInfo(twitterPackage, PackageManager.GET_ACTIVITIES).applicationInfo.enabled)
                availableTargets.add("twitter");
        } catch (PackageManager.NameNotFoundException e) {
        }
	    targetNames = availableTargets.toArray(new String[availableTargets.size()]);
	}
	
	/**
	 * Polled by the engine thread: delivers any pending target list and share outcome through the
	 * native callbacks, then ticks the cache. Returns 1 when something was pending, even if its
	 * handle was zero, else 0.
	 */
	static int runOnRMEThread() {
		int status = 0;
		if( targetNames != null ) {
			if( targetsHandle != 0 )
				onAvailableTargets(targetsHandle, targetsContext, shareResult, targetNames);
			targetNames = null;
			status = 1;
		}
		if( shareDone ) {
			if( shareHandle != 0 ) 
				onShareDone(shareHandle, shareContext, shareResult);
			shareDone = false;
			status = 1;
		}
		ShareCache.tick();
		return status;
	}
	
	/**
	 * Builds a send intent from base64 image data URIs plus optional subject and description and
	 * starts it for result; early failures set shareResult and shareDone instead of launching, so
	 * runOnRMEThread reports them.
	 */
	static void share( long trgHandle, long trgContext, String[] targetsPackages, String[] contentURIs, String subject, String description, boolean includesBase64Post ) {
		shareHandle = trgHandle;
		shareContext = trgContext;
        int filesCount = contentURIs.length;
        // Expired and oversized files are trimmed before any new files are written.
        ShareCache.trimCache(0);
        if( filesCount != 0 && ! isShareAllowed() ) {
            shareResult = 1;
            shareDone = true;
            return;
        }

        // Twitter target shares a single file only
        if( targetsPackages != null && targetsPackages.length == 1 && targetsPackages[0].equalsIgnoreCase("twitter") && filesCount > 1 ) {
        	filesCount = 1;
        }

        // More than one file needs ACTION_SEND_MULTIPLE with a list of streams; a single file or
        // plain text uses ACTION_SEND.
        Intent shareIntent = filesCount > 1 ? new Intent(Intent.ACTION_SEND_MULTIPLE) : new Intent(Intent.ACTION_SEND);
        Uri singleURI = null;
        ArrayList<Uri> imageURIs = null;
        if (filesCount != 0) {
            try {
                if( filesCount == 1 ) {
                    singleURI = ShareCache.saveDataUri(contentURIs[0]);
                } else {
                    imageURIs = new ArrayList<Uri>( filesCount );
                    for (int i = 0; i < filesCount; i++) {
                        // One entry that cannot be saved discards the whole list, which leads to
                        // status 6 below.
                        Uri fileUri = ShareCache.saveDataUri(contentURIs[i]);
                        if( fileUri != null )
                            imageURIs.add( fileUri );
                        else {
                            imageURIs = null;
                            break;
                        }
                    }
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                // On a write error the files already saved for this share are removed and both
                // results are cleared, so status 6 is reported.
                if( imageURIs != null )
                    ShareCache.deleteUris(imageURIs);
                imageURIs = null;
                singleURI = null;
            }
            shareIntent.setType("image/*");
            if( singleURI != null )
                shareIntent.putExtra(Intent.EXTRA_STREAM, singleURI); // Add a single image
            else if( imageURIs != null )
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageURIs); // Add multiple images
            else {
                shareResult = 6;
                shareDone = true;
                return;
            }
        } else {
        	shareIntent.setType("text/plain");
        }
        // Subject and description are joined with a space, e.g. Hi and there give Hi there; either
        // may be absent.
        String text = null;
        if( subject != null )
        	text = subject;
        if( description != null ) {
        	text = text == null ? description : text + " " + description;
        }
        // EXTRA_TEXT is only attached for text-only or single-file shares.
        if( filesCount < 2 && text != null )
            shareIntent.putExtra(Intent.EXTRA_TEXT, text); // Add an optional text

        // With includesBase64Post the subject is also copied to the clipboard under an empty
        // label.
        if(  includesBase64Post && subject != null ) {
        	copyToClipboard( "", subject );
        }
        
        ActivityInfo singleActivity = null;
        // Clears any pending cleanup deadline while the receiving app runs; onActivityResult
        // starts it again.
        ShareCache.deferCleanup(false);
        
        // A single target requires the matching installed app
        if (targetsPackages != null && targetsPackages.length == 1) {
        	// Only the names facebook and twitter, in any letter case, map to a package; any other
        	// single target leaves key null and ends with status 5 just like a missing app.
        	String key = null;
        	if( targetsPackages[0].equalsIgnoreCase("facebook") )
            	key = facebookPackage;
        	else if( targetsPackages[0].equalsIgnoreCase("twitter") )
            	key = twitterPackage;
        	if( key != null )
        		singleActivity = findActivity(shareIntent, key);
            if (singleActivity == null) { // App not installed
                shareResult = 5;
                shareDone = true;
                return;
            }
        }
        // Setting the component sends the intent straight to the found activity; without a single
        // target the system resolves the intent itself.
        if( singleActivity != null )
        	// Use known package name
        	shareIntent.setComponent(new ComponentName(singleActivity.applicationInfo.packageName, singleActivity.name));
        // Request activity result to Callback
        AppConfig.host.activity.startActivityForResult( shareIntent, 3 );
	}

	/**
	 * Native receivers for the results delivered by runOnRMEThread.
	 */
	public static native void onAvailableTargets(long handle, long context, int status, String[] data);
	
	public static native void onShareDone(long handle, long context, int status);
}
