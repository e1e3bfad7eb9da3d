/*
 * Shows the camera preview and turns taps into focus requests. The display's full size and
 * rotation are read once at construction. When the surface is created, the view attaches the
 * preview, resizes itself to the size the controller returns and starts the preview; the cast
 * requires FrameLayout layout params. Surface destruction only stops the preview.
 */
package com.braletec.android.plugin.camera;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	private CameraController controller;
	private int displayRotation;
	private SurfaceHolder holder;
	private Point displaySize = new Point();
	private RectF touchRect = new RectF();
	
	/**
	 * Side of the focus square and the tap slop, 72 and 16 density-independent pixels scaled to
	 * pixels.
	 */
	private final int focusSize;
	private final int focusMargin;
	
	public CameraSurfaceView(Activity activity, CameraController controller) {
		super(activity);
		this.controller = controller;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindowManager().getDefaultDisplay().getRealSize(displaySize);
		} else {
			activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
		}
		displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		
		final float scale = getResources().getDisplayMetrics().density;
		focusSize = (int) (scale * 72);
		focusMargin = (int) (scale * 16);
		
		holder = getHolder();
		holder.addCallback(this);
	}
	
	protected void detachCallback() {
		holder.removeCallback(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX(), y = ev.getY();
		// A gesture counts as a tap only if every later event stays within focusMargin of the down
		// point. Leaving that area empties touchRect, and an empty rect contains no point, so the
		// up is ignored.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchRect.left = x - focusMargin;
			touchRect.right = x + focusMargin;
			touchRect.top = y - focusMargin;
			touchRect.bottom = y + focusMargin;
		} else if (!touchRect.contains(x, y)) {
			touchRect.setEmpty();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Centers the square on the tap and clamps it inside the view: with width 1080,
			// focusSize 216 and x 1050, left is min(864, 942) = 864.
			int left = (int) Math.max(0, Math.min(getWidth() - focusSize, x - focusSize / 2.0));
			int top = (int) Math.max(0, Math.min(getHeight() - focusSize, y - focusSize / 2.0));
			RectF rect = new RectF(left, top, left + focusSize, top + focusSize);
			controller.focusOnArea(rect, getWidth(), getHeight());
		}
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) { // noop
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		controller.setPreviewDisplay(surfaceHolder);
		Point point = controller.computePreviewSize(displaySize, displayRotation);
		if (point != null) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
			params.width = point.x;
			params.height = point.y;
			setLayoutParams(params);
		}
		controller.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		controller.stopPreview();
	}
}
