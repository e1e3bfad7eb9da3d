/*
 * Layer drawn over the camera preview that holds the focus rectangle and the capture button,
 * driven by CameraActivity. onFinishInflate binds both children and builds their animations, and
 * onAttachedToWindow records the display rotation. rotateCaptureButton combines that rotation with
 * sensor degrees so the button stays upright while the activity's orientation is locked.
 */
package com.braletec.android.plugin.camera;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.uscc.myaccount.R;

public class CameraPreviewOverlay extends FrameLayout {

	/**
	 * The display rotation stored as a negated angle. It stays -1 until onAttachedToWindow sets
	 * it, and also when the rotation is not one of the four constants.
	 */
	private int displayRotation = -1;
	/**
	 * Last rotation applied to the button; always 0, 90, 180 or 270.
	 */
	private int overlayRotation = 0;

	private ImageView focusView;
	private Animation focusAnimation;

	private ImageButton captureButton;
	private Animation captureAnimation;

	protected void hideFocusView() {
		if(focusView != null) {
			if(focusView.getVisibility() == View.VISIBLE) {
				focusView.setVisibility(View.GONE);
			}
		}
	}

	protected void rotateCaptureButton(int orientation) {
		// Normalize orientation into [0-360[
		int newRotation = (orientation - displayRotation + 360) % 360;
		// Snaps to the nearest quarter turn, turned the opposite way. With the display at 0 and
		// the sensor at 100, the value lands in 45..135 and becomes 270. With the display at
		// ROTATION_90 (stored as 270) and the sensor at 10, (10 - 270 + 360) % 360 = 100, which
		// also gives 270.
		if(newRotation >= 45 && newRotation < 135) {
			newRotation = 270;
		} else if(newRotation >= 135 && newRotation < 225) {
			newRotation = 180;
		} else if(newRotation >= 225 && newRotation < 315) {
			newRotation = 90;
		} else {
			newRotation = 0;
		}
		// Skips setRotation while the quarter has not changed.
		if(newRotation == overlayRotation) {
			return;
		}
		overlayRotation = newRotation;
		// Rotate the capture button
		captureButton.setRotation(newRotation);
	}

	/**
	 * rect is in pixels relative to this overlay and is truncated to int margins and size. Alpha
	 * is reset to 1 to undo the dimming from setFocusVisible, and the pulse repeats until
	 * setFocusVisible clears it.
	 */
	protected void showFocusRect(RectF rect) {
		if(focusView != null) {
			// Update view rect
			FrameLayout.LayoutParams params = new LayoutParams(focusView.getLayoutParams());
			params.leftMargin = (int) rect.left;
			params.topMargin = (int) rect.top;
			params.width = (int)rect.width();
			params.height = (int)rect.height();
			focusView.setLayoutParams(params);
			// Show and animate
			focusView.setVisibility(VISIBLE);
			focusView.setAlpha(1.f);
			focusView.startAnimation(focusAnimation);
		}
	}

	protected void animateCapture() {
		captureButton.startAnimation(captureAnimation);
	}

	/**
	 * Acts only while the rectangle is showing, so a focus result that comes after hideFocusView
	 * leaves it hidden. Success stops the pulse and dims the rectangle to a third of full opacity;
	 * failure hides it.
	 */
	protected void setFocusVisible(boolean visible) {
		if(focusView != null && focusView.getVisibility() == VISIBLE) {
			focusView.clearAnimation();
			focusView.setAlpha(0.33f);
			focusView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public CameraPreviewOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override 
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int rotation = manager.getDefaultDisplay().getRotation();
		// Stores the negated angle: ROTATION_90 becomes 270 and ROTATION_270 becomes 90.
		switch(rotation) {
		case Surface.ROTATION_0:
			rotation = 0;
			break;
		case Surface.ROTATION_90:
			rotation = 270;
			break;
		case Surface.ROTATION_180:
			rotation = 180;
			break;
		case Surface.ROTATION_270:
			rotation = 90;
			break;
		default:
			// Unsupported
			return;
		}
		displayRotation = rotation;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Initialize focus view
		focusView = (ImageView) findViewById(R.id.stz_rect_camera_focus);
		// Scales from 40% to full size around the centre over 200 ms, then reverses, repeating
		// without end so the rectangle pulses.
		focusAnimation = new ScaleAnimation(0.4f, 1.f, 0.4f, 1.f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		focusAnimation.setDuration(200L);
		focusAnimation.setInterpolator(new AccelerateInterpolator(2.f));
		focusAnimation.setRepeatCount(Animation.INFINITE);
		focusAnimation.setRepeatMode(Animation.REVERSE);
		// Initialize capture button
		captureButton = (ImageButton) findViewById(R.id.stz_button_capture);
		// A single 200 ms shrink to 70% around the centre, played by animateCapture.
		captureAnimation = new ScaleAnimation(1.f, 0.7f, 1.f, 0.7f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		captureAnimation.setDuration(200L);
	}

}
