/*
 * Loads the bytes behind a file or content URI and hands them, or null on failure, to a callback.
 * File URIs are read whole on a single worker thread and delivered through a main-looper handler.
 * Content URIs are polled from InMemoryFileProvider every 50 ms on the calling thread's looper
 * until data appears. Other schemes get null at once. cancel drops the callback and stops the
 * retry and the worker, so a later result finds no callback to deliver to.
 */
package com.braletec.android.plugin.camera;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ImageLoader {
	
	static interface LoadCallback {
		void onLoaded(byte[] data);
	}
	
	private LoadCallback callback;
	private ExecutorService executor;
	private Handler retryHandler;
	private Runnable retryTask;
	Handler mainHandler;
	
	static class FileReadTask implements Runnable {
		
		final byte[][] data;
		final File source;
		final ImageLoader loader;
		/** Taken on the main thread when the task is made; cancel may clear the loader's field. */
		final Handler mainHandler;
		
		static class DeliverResult implements Runnable {
			
			final FileReadTask task;
			
			DeliverResult(FileReadTask task) {
				this.task = task;
			}
			
			@Override
			public void run() {
				this.task.loader.deliver(task.data[0]);
			}
		}
		
		FileReadTask(ImageLoader loader, byte[][] buffer, File file) {
			super();
			this.loader = loader;
			this.mainHandler = loader.mainHandler;
			this.data = buffer;
			this.source = file;
		}
		
		@Override
		public void run() {
			
			RandomAccessFile accessfile = null;
			try {
	        	// The file length is cast to int and the whole file goes into one array; any
	        	// failure leaves data[0] null.
	        	data[0] = new byte[(int) source.length()];
	            accessfile = new RandomAccessFile(source, "r");
	            accessfile.readFully(data[0]);
			} catch (Exception e) {
				Log.e(getClass().getCanonicalName(), "Failed load file", e);
				data[0] = null;
			} finally {
				if (accessfile != null) {
					try {
						accessfile.close();
					} catch (IOException e) {
					}
				}
			}
			
			mainHandler.post(new DeliverResult(this));
		}
	}
	
	ImageLoader() {}
	
	/**
	 * Takes the callback before cancel clears it, so the current callback gets the result once
	 * while the retry and worker are stopped.
	 */
	final void deliver(byte[] data) {
	    LoadCallback cb = callback;
	    cancel();
	    
	    if (cb != null) {
	    	cb.onLoaded(data);
		}
	}
	
	void cancel() {
		callback = null;

		if (retryHandler != null) {
			if (retryTask != null) {
				retryHandler.removeCallbacks(retryTask);
				retryTask = null;
			}
			retryHandler = null;
		}

		if (executor != null) {
			executor.shutdown();
			executor = null;
			mainHandler = null;
		}
	}
	
	private void loadFromContent(final Context context, final Uri uri, LoadCallback callback) {
		try {
			this.callback = callback;
			byte[] data = InMemoryFileProvider.readDetachedData(context, uri);
			if (data == null) {
				// Retry every 50ms
				retryTask = new Runnable() {
					@Override
					public void run() {
						// A cancel between retries leaves callback null, which stops the polling.
						if (ImageLoader.this.callback != null) {
							loadFromContent(context, uri, ImageLoader.this.callback);
						}
					}
				};
				// new Handler() binds to the current thread's looper, so content loads must start
				// on a looper thread, and retries run there.
				retryHandler = new Handler();
				retryHandler.postDelayed(retryTask, 50);
				return;
			}
			deliver(data);
		} catch (FileNotFoundException e) {
			// A missing content entry ends the load with null instead of retrying.
			deliver(null);
		}
	}
	
	private void loadFromFile(File source, LoadCallback callback) {
		
		this.callback = callback;
		executor = Executors.newSingleThreadExecutor();
		mainHandler = new Handler(Looper.getMainLooper());
		
		// Holds the bytes read on the worker thread
		byte[][] array = new byte[1][1];

		this.executor.execute(new FileReadTask(this, array, source));
	}
	
	void load(Context context, Uri uri, LoadCallback callback) {
		String url = uri.toString();
		if (URLUtil.isFileUrl(url)) {
			loadFromFile(new File(uri.getPath()), callback);
		} else if (URLUtil.isContentUrl(url)) {
			loadFromContent(context, uri, callback);
		} else {
			callback.onLoaded(null);
		}
	}
}
