/*
 * Content provider that keeps bytes written into its uris in memory instead of on disk. openFile
 * hands out the write end of a pipe and starts a PipeReader thread, which buffers everything read
 * from the read end under the uri's path in pendingData; when the writer closes its end, the entry
 * becomes complete. readDetachedData fetches complete bytes through call(), which removes the
 * entry, and delete discards an entry. Every method keys entries by uri.getPath(), so uris from
 * buildUri match the keys used by the reader and by callers.
 */
package com.braletec.android.plugin.camera;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.io.ResettableByteStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class InMemoryFileProvider extends ContentProvider {

	/**
	 * Transfer state for one path, using the PENDING_STATE values. The methods are synchronized
	 * because the PipeReader thread writes this state while provider calls read it on other
	 * threads.
	 */
	class PendingData {
		int state = 0;
		byte[] data;

		/**
		 * Returns null until the transfer is complete, so a partial buffer is never handed out.
		 */
		synchronized byte[] getData() {
			if(state == 2) {
				return data;
			} else {
				return null;
			}
		}

		synchronized int getState() {
			return state;
		}

		/**
		 * The bytes and state 2 are set under one lock, so a reader that sees state 2 also sees
		 * the bytes.
		 */
		synchronized void complete(byte[] data) {
			this.data = data;
			setState(2);
		}

		synchronized void setState(int state) {
			this.state = state;
		}
	}

	class PipeReader extends Thread {

		private String path;
		private InputStream input;
		private ResettableByteStream buffer;

		PipeReader(InputStream input, String path) {
			buffer = new ResettableByteStream();
			this.input = input;
			this.path = path;
		}

		@Override
		public void run() {
			// If the entry was removed before this thread runs, for example by delete, the thread
			// ends without reading.
			PendingData data = pendingData.get(path);
			if(data == null) {
				return;
			}
			data.setState(PENDING_STATE_READING_FROM_PIPE);
			// Read from the pipe and buffer the incoming data
			try {
				byte[] b = new byte[10*1024];
				int readCount;
				// read blocks until data arrives in 10 KiB chunks, and returns -1 once the writer
				// closes its descriptor, which ends the loop. The whole image is then stored in
				// the entry in one step.
				while((readCount = input.read(b)) > 0) {
					buffer.write(b, 0, readCount);
				}
				data.complete(buffer.toByteArray());
			} catch(Throwable e) {
				Log.e(this.getClass().getCanonicalName(), "Failed do perform data transfer", e);
				pendingData.remove(path);
			} finally {
				try {
					input.close();
				} catch(IOException e) {
					// Ignore
				}
				try {
					buffer.close();
				} catch(IOException e) {
					// Ignore
				}
			}
		}
	}

	public static final int PENDING_STATE_NONE = 0;
	public static final int PENDING_STATE_READING_FROM_PIPE = 1;
	public static final int PENDING_STATE_COMPLETE = 2;

	public static final String ON_DETACH_DATA = "detachData";
	public static final String AUTHORITY = ".inmemoryfileprovider";

	/**
	 * The uri's path is passed as arg so that call() finds the entry openFile created. Bytes come
	 * back only once, because a successful fetch removes the entry and later calls throw. A null
	 * return means the transfer is still running.
	 */
	public static byte[] readDetachedData(Context context, Uri uri) throws FileNotFoundException {
		ContentResolver resolver = context.getContentResolver();
		Bundle result = resolver.call(uri, ON_DETACH_DATA, uri.getPath(), null);
		if(result == null) {
			// File descriptor has been closed (by the app or the other side)
			// We consider the file as not avaialable
			throw new FileNotFoundException();
		}

		// In the returned bundle, state 1 means that the data is complete
		int state = result.getInt("state");
		if(state == 1) {
			return result.getByteArray("data");
		}
		return null;
	}

	public static Uri buildUri(Context context, String path) {
		// The authority is the package name followed by ".inmemoryfileprovider".
		return new Uri.Builder()
		.scheme("content")
		.authority(context.getPackageName()+AUTHORITY)
		.encodedPath(path).build();
	}

	private Hashtable<String, PendingData> pendingData;

	public InMemoryFileProvider() {
		pendingData = new Hashtable<String, PendingData>();
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		// Make sure that the provider doesn't export the data
		if(info.exported) {
			throw new SecurityException("Exporting provided is not allowed");
		}
		// Make sure that the provider grants uri permissions
		if(!info.grantUriPermissions) {
			throw new SecurityException("Grant uri permissions is missing");
		}
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if(ON_DETACH_DATA.equals(method)) {
			// Data is no longer pending since it has been requested
			PendingData data = pendingData.get(arg);
			if(data != null) {
				Bundle result = new Bundle();
				if(data.getState() == PENDING_STATE_COMPLETE) {
					result.putByteArray("data", data.getData());
					result.putInt("state", 1);
					pendingData.remove(arg);
				} else {
					result.putInt("state", 0);
				}
				return result;
			}
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		PendingData data = pendingData.remove(uri.getPath());
		return data != null ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		String ext = uri.getLastPathSegment();
		if(ext != null) {
			int pos = ext.lastIndexOf('.');
			if(pos != -1) {
				ext = ext.substring(pos + 1);
				MimeTypeMap typeMap = MimeTypeMap.getSingleton();
				String type = typeMap.getMimeTypeFromExtension(ext);
				if(type != null) {
					return type;
				}
			}
		}
		return "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Only the exact mode "w" is accepted, which is the mode ContentResolver.openOutputStream(uri)
	 * uses; "rw" and "wt" are refused. put replaces any entry under the same path, discarding its
	 * earlier bytes. The caller gets the write end, and the reader owns the read end, which closes
	 * with its stream.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// We only support write mode to feed back the intent the produced image
		if(!mode.equals("w")) {
			throw new FileNotFoundException("Only write mode is supported");
		}
		String path = uri.getPath();
		pendingData.put(path, new PendingData());
		try {
			ParcelFileDescriptor[] descriptors = ParcelFileDescriptor.createPipe();
			PipeReader reader = new PipeReader(
					new ParcelFileDescriptor.AutoCloseInputStream(descriptors[0]),
					path);
			reader.start();
			return descriptors[1];
		} catch(IOException e) {
			e.printStackTrace();
			pendingData.remove(path);
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

}
