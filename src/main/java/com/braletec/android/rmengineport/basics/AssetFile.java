package com.braletec.android.rmengineport.basics;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.braletec.android.richmedia.AppConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads APK assets through AppConfig.assetManager. Paths must carry the "/android_asset/" prefix,
 * which is stripped before use.
 */
public class AssetFile {

	/** The asset path (without /android_asset/) */
	private String assetPath = null;
	/** A buffered stream on top of the InputStream returned by AssetManager.open() */
	private BufferedInputStream stream = null;
	/** The length of the asset file */
	private long fileLength = 0;
	/** Current position in the asset file */
	private long position = 0;
	
	/**
	 * Application package last modified date 
	 */
	private static long lastModified;
	
	/**
	 * Reads APK last modified date
	 * @param contextWrapper The context wrapper this application is attached to
	 */
	public static void readPackageTimestamp(ContextWrapper contextWrapper) {
		// If the path is null, lastModified keeps its previous value (0 initially).
		String sourceDir = AppConfig.host.context.getPackageResourcePath();
		if (sourceDir != null) {
			lastModified = (new File(sourceDir)).lastModified();
		}
	}
	
	/**
	 * Native check whether the current asset copy should be aborted
	 */
	public static native boolean shoudAbort(long bLaunch, long bCaseSensitive);
    /**
     * Native callback for a file found while listing an asset directory
     */
	public static native void onFoundFile(long navigationHandle,
                                          long handle,
                                          boolean isDirectory,
                                          String filename,
                                          long size,
                                          long lastModificationDate);
	
	/**
	 * Assets expose no file/directory flag. An entry that fails to open is treated as a directory,
	 * created and copied recursively. Returns 9 on abort, 1 if a directory can't be created, or
	 * the first nonzero result of a recursive call.
	 */
	private static int copyAssetDir(String sourceDir, String targetDir, long abortHandle, long navigationHandle) throws IOException {
		String[] fileList;
		int ret = 0;
    	fileList = AppConfig.assetManager.list(sourceDir);
    	String prefix = "";
    	if (!"".equals(sourceDir)) {
    		prefix = sourceDir + "/";
    	}
    	InputStream in = null;
    	FileOutputStream out = null;
    	byte[] buffer = new byte[8*1024];
    	int len;
    	for (String file : fileList) {
    		String sourceFile = prefix + file;
    		// Abort is checked before each entry, so a copy can stop part way.
    		boolean bAbort = shoudAbort(abortHandle, navigationHandle);
    		if (bAbort) {
    			return 9;
    		}
    		try {
	            in = AppConfig.assetManager.open(sourceFile);
	            // targetDir must end with '/'; copyDir ensures this.
	            out = new FileOutputStream(targetDir + file);
	            while ((len = in.read(buffer)) != -1){
	              out.write(buffer, 0, len);
	            }
			
			}
			catch (Exception ex) {
				// This is a directory :
				File newDir = new File(targetDir + file);
				newDir.mkdir();
				boolean bIsADir = newDir.isDirectory();
				if (!bIsADir) {
					ret = 1;
					return ret;
				}
				else {
					// We need to copy dir too, as asset function does not allow to differentiate between file and directory
					ret = copyAssetDir(sourceFile, targetDir + file + '/',
							abortHandle, navigationHandle);
				}
			} finally {
      			if (in != null) {
      				try {
      					in.close();
      				} catch (Exception ex) {
      				}
      			}
      			if (out != null) {
      				try {
      					out.close();
      				} catch (Exception ex) {
          			}
      			}
      			in = null;
      			out = null;
      			// Streams are closed before an error code is returned.
      			if (ret != 0)
      				return ret;
      		}
    	}
    	return ret;
    }
	
	
	/**
	 * Performs a directory copy from one point of the asset repository to a target directory.
	 * 
	 * @param sourceDir Source as a fully qualified asset path. Can be empty, in which case 
	 *                  all files and directories at asset root are copied.
	 * @return 0 if succeeds, error code otherwise
	 */
	public static int copyDir(String sourceDir, String targetDir, long abortHandle, long navigationHandle) {
		File dirCheckFile = new File(targetDir);
		// mkdirs() also fails when the directory exists, so only isDirectory() decides.
		dirCheckFile.mkdirs();
		
		if (!dirCheckFile.isDirectory()) {
			return 1;
		}
		
		// Stays 1 when sourceDir lacks the asset prefix or the copy throws.
		int ret = 1;
		
		if (!targetDir.endsWith("/")) {
			targetDir += '/';
		}
		
		if (sourceDir.startsWith("/android_asset/")) {
			String actualSourceDir = sourceDir.substring("/android_asset/".length());
			
			// Raise thread priority during asset file browsing
			int previousPriority = Thread.currentThread().getPriority();
			try
			{
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			}
			catch (Exception e) {}
			
			try {
				ret = copyAssetDir(actualSourceDir, targetDir, abortHandle, navigationHandle);
			}
			catch (Exception ex) {
			}
			
			// The previous priority is restored whether or not the copy succeeded.
			try
			{
				Thread.currentThread().setPriority(previousPriority);
			}
			catch (Exception e) {}
		}
		
		return ret;
		
	}
	
	/**
	 * Returns 0 on success, 4 for a non-asset source, 3 on any other failure.
	 */
	public static final int copyFile(String fromFile, String toFile) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			if (!fromFile.startsWith("/android_asset/"))
				return 4;
			fromFile = fromFile.substring("/android_asset/".length());
			
			File dest = new File(toFile);
			// Copying into a directory keeps the asset's name. Example: "dir/a.txt" into "/x"
			// becomes "/x/a.txt".
			if (dest.isDirectory()) {
				String destName;
				int separIndex = fromFile.lastIndexOf('/');
				if ((separIndex == -1) || (separIndex >= fromFile.length()))
					destName = fromFile;
				else
					destName = fromFile.substring(separIndex + 1);
				dest = new File(dest, destName);
			}
			in = AppConfig.assetManager.open(fromFile);
			// Reset dest file
			dest.delete();
			File parentDir = dest.getParentFile();
			if (parentDir != null)
				parentDir.mkdirs(); // if doesn't exist, we create it
		    dest.createNewFile();
		    out = new FileOutputStream(dest); // new file
		    byte[] buffer = new byte[1024];
		    int read = in.read(buffer, 0, 1024);
		    while(read != -1){
		       out.write(buffer, 0, read);
		       read = in.read(buffer, 0, 1024);
		    }
		    return 0;
		} catch(Exception e) {
		} finally {
			if (in != null)
				try {
					in.close();
				}
				catch (Exception e) {}
			if (out != null)
				try {
					out.close();
				}
				catch (Exception e) {}
		}
		return 3;
	}


	/**
	 *  Gets file/directory attributes
	 * 
	 *  @param uri The uri for reading attributes
	 *  @return 1 for a file, 3 for a directory, 0xffff if not found
	 */
	public static final int getAttributes(String uri) {
		if (uri.startsWith("/android_asset/")) {
			uri = uri.substring("/android_asset/".length());
		}
		else if (uri.equals("/android_asset")) {
			uri = "";
		}
		else
			return 0xffff; // Error
		
		// Skip trailing slash
		int uriLen = uri.length();
		// Example: "dir/" becomes "dir".
		if (uriLen > 1 && uri.endsWith("/"))
		{
			uri = uri.substring(0, uriLen-1);
			uriLen--;
		}
		
		// Asset root always exists !
		if (uri.length() == 0)
			return 3;
		
		// Just try to open the asset source - if it works, it's a valid file
		InputStream in = null;
		// Opening succeeds only for files. Directories fall through to the parent listing.
		try {
			in = AppConfig.assetManager.open(uri);
		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
				// Returning from finally reports 1 whenever the open succeeded.
				return 1;
			}
		}
		
		// We try to check if it's an existing folder
		int lastSlash = uri.lastIndexOf('/');
		String parentPath = "";
		// Example: "a/b" lists "a" and looks for "b". Without a slash the root is listed.
		if (lastSlash != -1 && lastSlash < uriLen)
		{
			parentPath = uri.substring(0, lastSlash);
			uri = uri.substring(lastSlash+1);
		}

		try {
			String[] dirContent = AppConfig.assetManager.list(parentPath);
			if (Arrays.asList(dirContent).contains(uri))
				return 3;
			else
				return 0xffff;
		} catch (IOException e) {
			return 0xffff;
		}
	}

	/**
	 *  Gets file/directory dates.
	 * 
	 *  @param uri The uri for reading dates
	 *  @return An array of 3 values, each the application package last modified date
	 */
	public static long[] getDates(String uri) {
		// Assets have no individual dates. All three values are the package timestamp, whatever
		// the uri.
		long[] dates = new long[3];
		dates[0] = lastModified;
		dates[1] = dates[0];
		dates[2] = dates[0];
		return dates;
	}

	/**
	 *  List files (native callback will be used)
	 *  @param navigationHandle The handle we pass down during navigation and return back with callback functions
	 *  @param uri The uri for reading attributes
	 *  @return true on success, false otherwise
	 */
	public static boolean listFiles(long navigationHandle, long handle, String uri) 
	{
		// Children are opened as uri + name, so a non-root uri must end with '/'.
		if (uri.startsWith("/android_asset/")) {
			uri = uri.substring("/android_asset/".length());
		}
		else if (uri.equals("/android_asset")) {
			uri = "";
		}
		else
			return false;
		String[] dirContent;
		
	    try {
			String listPath = uri;
			if (listPath.endsWith("/"))
				listPath = listPath.substring(0, listPath.length()-1);
	        dirContent = AppConfig.assetManager.list(listPath);
	    } 
	    catch (Exception ex)
	    {
	        return false;
	    }
	    String fileName;
	    for (int i = 0; i < dirContent.length; ++i)
		{
	    	fileName = uri + dirContent[i];
			boolean bIsDir = false;
			int size = 0;
			InputStream in = null;
			try 
			{
				in = AppConfig.assetManager.open(fileName);
				try
				{
					// available() is used as the size. Entries that fail to open are reported as
					// directories with size 0.
					size = in.available();
				} catch (Exception ex) {
					size = 0;
				}
			}
			catch (IOException e)
			{
				bIsDir = true;
			}
			finally 
			{
				if (in != null) 
				{
					try { in.close(); }
					catch (IOException e) 
					{ bIsDir = true; }
				}
			}

	    	onFoundFile(navigationHandle, 
	    				handle,
	    				bIsDir,
	    				dirContent[i], 
	    				size, 
	    				lastModified);
	    }
	    return true;
	}
	
	/**
	 * Opens an asset file for reading
	 * 
	 * The file URI must start with /android_asset/, as a path from the assets directory of the APK.
	 *  
	 * @param uri The uri for opening file
	 * @return The opened AssetFile, or null if it can't be opened
	 */
	public static AssetFile openFileS(String uri) {
		InputStream in = null;
		if (uri.startsWith("/android_asset/")) {
			uri = uri.substring("/android_asset/".length());
		}
		else
			return null; // "/android_asset/" is mandatory in STZ
		
		AssetFile result = null;
		long length = -1;
		try {
			in = AppConfig.assetManager.open(uri, AssetManager.ACCESS_RANDOM);
			try {
				// If available() fails, length stays -1 and getFileSize() returns -1.
				length = in.available();
			}
			catch (IOException e) {
			}
		} catch (Exception ex) {
			// file not found
			return null;
		} finally {
			// The AssetFile is built only when a stream was opened.
			if (in != null) {
				result = new AssetFile();
				result.stream = new BufferedInputStream(in);
				result.assetPath = uri;
				result.fileLength = length;
			}
		}
		return result;
	}
	
	final public void closeFile() {
		if (stream != null)
			try { stream.close(); } catch (Exception ex) {}
		stream = null;
	}
	
	final public void destroy() {
		closeFile();
	}

	final public int getFileSize() {
		// -1 when closed or when the length does not fit an int.
		if (stream != null && fileLength <= Integer.MAX_VALUE)
			return (int)fileLength;
		return -1;
	}

	final public int read(byte[] dest, int size) {
		if (stream != null) {
			int readByteCount = -1;
			try {
				// End of stream returns 0. -1 means closed or a read error.
				readByteCount = stream.read(dest, 0, size);
				if (readByteCount > -1)
					position += readByteCount;
				else
					readByteCount = 0;
			} catch (Exception e) {
			    // If error, we consider that file has been closed
				readByteCount = -1;
			}
			return readByteCount;
		}
		else 
			return -1;
	}

	/**
	 * Modes: 0 absolute, 1 relative to position, 2 relative to fileLength. Any other mode returns
	 * false.
	 */
	final public boolean seek(int mode, int offset) {
		if (stream == null)
			return false;
		long requestPos;
		switch (mode) {
			case 0:
				requestPos = offset;
				break;

			case 1:
				requestPos = position + offset;
				break;

			case 2:
				requestPos = fileLength + offset;
				break;

			default:
				return false;
		}

		// Streams only skip forward, so seeking backward reopens and skips from 0. Example: at
		// 500, seek(0, 100) reopens and skips 100.
		if (requestPos < position) {
			// we only support skipping forward, and this is not the case
			// so we need to reopen file
			try {
				stream.close();

				stream = new BufferedInputStream(AppConfig.assetManager.open(assetPath, AssetManager.ACCESS_RANDOM));

				position = 0;
			} catch (Exception ex) {
				// assets path does not exist anymore ... should not happen, but anyway return false
				return false;
			}
		}
		long remainingSkip = requestPos - position;
		try {
			// Skipping stops at fileLength, yet seeking past the end still returns true.
			while (remainingSkip > 0 && position < fileLength) {
				long skipped = stream.skip(remainingSkip);
				remainingSkip -= skipped;
				position += skipped;
			}
		} catch (IOException ex) {
			return false;
		}
		return true;
	}

	final public int tell() {
		if (stream != null)
			return position <= Integer.MAX_VALUE ? (int)position : -1;
		return -1;
	}
}
