/*
 * Displays an offscreen ARGB bitmap that the engine draws into through AppConfig.canvas. The
 * bitmap and its lock are static, so every instance shares them. onSizeChanged starts the engine
 * thread on the first size and later replaces the bitmap at the new size. onDraw and
 * updateVisibility work with the engine thread through AppConfig.overlayLock and the
 * awaitingRedraw, redrawDone and frameReady flags. Touch events go straight to the host.
 */
package com.braletec.android.richmedia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.uscc.myaccount.R;

import java.lang.reflect.Method;
import java.util.concurrent.locks.ReentrantLock;

public class OverlayView extends View {
	public static Bitmap buffer;
	public static Rect bounds = new Rect();
	public static ReentrantLock bufferLock =  new ReentrantLock();
	private Paint paint;

	public OverlayView (Activity context) {
		super (context);
		// setLayerType is reached by reflection and only on SDK 11 or later. Any failure leaves
		// the default renderer in place.
		if (AppConfig.sdkVersion >= 11) {
			try {
				Method m = View.class.getMethod ("setLayerType", int.class, Paint.class);
				// draw this view with the software renderer
				m.invoke (this, View.LAYER_TYPE_SOFTWARE, null);
			} catch (Exception e) {
			}
		}
		// The first buffer takes the full display size. onSizeChanged replaces it once the engine
		// is running.
		buffer = Bitmap.createBitmap (
			context.getWindowManager().getDefaultDisplay().getWidth(),
			context.getWindowManager().getDefaultDisplay().getHeight(),
			Bitmap.Config.ARGB_8888
		);
		AppConfig.canvas = new Canvas (buffer);
		paint = new Paint ();
	}

	private static int lastWidth = -1;
	private static int lastHeight = -1;

	public void updateVisibility () {
		RelativeLayout container = (RelativeLayout) AppConfig.host.activity.findViewById (R.id.mainLayout);
		AppConfig.overlayVisible = true;
		boolean below = false;
		// Children later in the layout order are drawn on top. below turns true only after this
		// view is passed, so only later siblings count. A visible one whose bounds fully enclose
		// this view hides it.
		for (int i = 0; i < container.getChildCount(); ++i) {
			View view = container.getChildAt (i);
			if (below && view.getVisibility() == View.VISIBLE
				&& view.getLeft() <= this.getLeft()
				&& view.getRight() >= this.getRight()
				&& view.getTop() <= this.getTop()
				&& view.getBottom() >= this.getBottom()
			) {
				AppConfig.overlayVisible = false;
				break;
			}
			if (view == this) {
				below = true;
			}
		}
		if (AppConfig.overlayVisible) {
			this.setVisibility (View.VISIBLE);
		} else {
			this.setVisibility (View.INVISIBLE);
			// A hidden view gets no onDraw, so a thread waiting for a redraw is woken here with
			// redrawDone false.
			synchronized (AppConfig.overlayLock) {
				if (AppConfig.awaitingRedraw) {
					AppConfig.redrawDone = false;
					AppConfig.overlayLock.notify();
				}
			}
		}
	}

	// a width change only records the new bounds; a later height change resizes the engine screen
	protected void onBoundsChanged (Rect oldBounds, Rect newBounds) {
		int height = newBounds.bottom;
		int width = newBounds.right;
		if (width != lastWidth) {
			lastWidth = width;
			lastHeight = height;
			return;
		}
		// Example: the previous bounds are (0, 100, 1080, 1920) and the new bounds have right 1080
		// and bottom 1200. The width matches lastWidth and the height changed, so the height
		// becomes 1200 - 100 = 1100 and the width becomes 1080 - 0. updateScreenSize then receives
		// 1080 x 1100.
		if (lastHeight != height) {
			lastHeight = height;
			if (height != oldBounds.bottom) {
				width = oldBounds.right - oldBounds.left;
			}
			height -= oldBounds.top;
			AppConfig.host.updateScreenSize (width, height);
		}
	}

	@Override
	protected void onDraw (Canvas canvas) {
		// Holding the lock while drawing keeps onSizeChanged from recycling or replacing the
		// bitmap mid-draw.
		bufferLock.lock();
		if (buffer != null) {
			canvas.drawBitmap (buffer, 0, 0, paint);
		}
		bufferLock.unlock();
		// If the engine thread is waiting for a redraw, it is marked done and woken. Otherwise the
		// frame is only flagged as ready.
		synchronized (AppConfig.overlayLock) {
			if (AppConfig.awaitingRedraw) {
				AppConfig.redrawDone = true;
				AppConfig.awaitingRedraw = false;
				AppConfig.overlayLock.notify();
			} else {
				AppConfig.frameReady = true;
			}
		}
		super.onDraw (canvas);
	}

	@Override
	protected void onSizeChanged (int width, int height, int previousWidth, int previousHeight) {
		// Sizes that arrive while the host is missing or its activity is finishing change nothing
		// but the base view.
		if (AppConfig.host != null && !AppConfig.host.isActivityFinishing ()) {
			// A handle of 0 means the engine has not started. The first size starts it and fixes
			// screenHeightGreaterThanWidth once, e.g. 1080x1920 gives true.
			if (AppConfig.host.engineHandle == 0) {
				if (AppConfig.screenHeightGreaterThanWidth == null) {
					AppConfig.screenHeightGreaterThanWidth = height >= width;
				}
				AppConfig.host.updateScreenSize (width, height);
				AppConfig.host.startEngineThread ();
			} else {
				AppConfig.host.updateScreenSize (width, height);
				AppConfig.host.updateScreenLayout ();
				// The old bitmap is recycled and replaced at the new size, and the engine's canvas
				// is rebuilt on it, all under the lock.
				bufferLock.lock();
				if (buffer != null) buffer.recycle();
				buffer = Bitmap.createBitmap (width, height, Bitmap.Config.ARGB_8888);
				AppConfig.canvas = new Canvas (buffer);
				bufferLock.unlock();
			}
		}
		super.onSizeChanged (width, height, previousWidth, previousHeight);
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// Requires AppConfig.host to be set. Whether the event is consumed is the host's decision.
		return AppConfig.host.onTouchEvent (event);
	}

}
