package com.braletec.android.rmengineport.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.braletec.android.richmedia.AppConfig;
import com.braletec.android.richmedia.OverlayView;

/**
 * This class does the actual 2D drawing required by VM.
 *
 */
public class GraphicRenderer {
	private static int screenWidth, screenHeight;

	// colors and common operations
	public static Paint strokePaint = new Paint(); // VM pen ("stroke")
	public static Paint fillPaint = new Paint(); // VM brush ("fill")
	public static Typeface typeface = Typeface.DEFAULT;
	public static int textSize = FontSizes.mediumSize;
	public static int textColor = 0;
	/**
	 * Set by setBlitMethodHint; drawRotateStretchBitmap turns on bitmap filtering when this is 8
	 * or more.
	 */
	private static int blitMethodHint = 0;

	// reused drawing objects
	public static Matrix matrix = new Matrix(); // perspective transform and
												// rotations
	private static Path path = new Path(); // for polygons and polylines
	private static Rect scratchRect = new Rect();

	static {
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(1f);
	}

	/**
	 * Saves the screen dimensions and sets up the default font sizes.
	 * 
	 * @param screenWidth
	 * @param screenHeight
	 **/
	public static void configure(int screenWidth, int screenHeight) {
		GraphicRenderer.screenWidth = screenWidth;
		GraphicRenderer.screenHeight = screenHeight;

		// One bit per size overridden by AppConfig, at FontManager's *_FONT_OFFSET positions;
		// FontManager skips size fitting for those sizes. For example, only the medium size
		// overridden gives 0x02.
		int mask = 0;

		/* Check if buildin font sizes are overriden */
		try {
			// A non-numeric value throws and ends the block: sizes parsed before it keep their
			// override, and later ones are left at their defaults.
			if (!AppConfig.fontSmallHeight.equals("")) {
				FontSizes.smallSize = Integer
						.parseInt(AppConfig.fontSmallHeight);
				mask |= 0x01 << FontManager.SMALL_FONT_OFFSET;
			}

			if (!AppConfig.fontMediumHeight.equals("")) {
				FontSizes.mediumSize = Integer
						.parseInt(AppConfig.fontMediumHeight);
				mask |= 0x01 << FontManager.MEDIUM_FONT_OFFSET;
			}

			if (!AppConfig.fontLargeHeight.equals("")) {
				FontSizes.largeSize = Integer
						.parseInt(AppConfig.fontLargeHeight);
				mask |= 0x01 << FontManager.LARGE_FONT_OFFSET;
			}
		} catch (Exception e) {
		}

		// fillPaint becomes FontManager's measuring paint, so font fitting changes its typeface
		// and text size; the text methods set both again before use.
		GraphicRenderer.fillPaint.setStrokeWidth(1f);
		FontManager.init(GraphicRenderer.fillPaint, screenWidth, screenHeight,
				(byte) mask);
	}

	/**
	 * Every call must be matched by endRendering, which unlocks OverlayView.bufferLock. The pause
	 * wait comes before the lock so that a paused app does not hold the buffer.
	 */
	public static void beginRendering(final int x, final int y,
			final int width, final int height) {

		// Blocks while the app is paused and waiting, until waitLock is notified. Any exception,
		// including interruption, is swallowed and rendering goes ahead.
		synchronized (AppConfig.lock) {
			try {
				if (AppConfig.waiting && AppConfig.paused) {
					AppConfig.lock.wait();
					AppConfig.waiting = false;
				}

			} catch (Exception e) {
			}
		}
		/* Lock the bitmap buffer before use */
		OverlayView.bufferLock.lock();
		/* This sets the visible app rect */
		OverlayView.bounds.set(x, y, width, height);
	}

	public static void drawBitmap(int bitmapID, int dpX, int dpY) {
		Bitmap bitmap = BitmapImage.getBitmap(bitmapID);
		if (bitmap == null)
			return;

		// fillPaint's alpha is part of the brush color, so this also makes the brush opaque until
		// setBrushColor is called again.
		fillPaint.setAlpha(255);
		AppConfig.canvas.drawBitmap(bitmap, dpX, dpY, fillPaint);
	}

	/**
	 * coordinates holds pointCount x,y pairs, so its length must be at least 2*pointCount; the
	 * first pair is read even when pointCount is 0.
	 */
	public static void drawFilledPolygon(int[] coordinates, int pointCount) {
		path.reset();
		strokePaint.setStrokeWidth(1f);
		// The +0.5 moves each vertex to a pixel center, so a 1px outline covers whole pixels
		// instead of blending across two.
		path.moveTo(coordinates[0] + 0.5f, coordinates[1] + 0.5f);
		for (int i = 1; i < pointCount; i++) {
			path.lineTo(coordinates[2 * i] + 0.5f, coordinates[2 * i + 1] + 0.5f);
		}
		path.close();

		// Exceptions, for example from a null canvas, are swallowed and the shape is skipped.
		try {
			AppConfig.canvas.drawPath(path, fillPaint);
			// The outline is drawn after the fill with the pen color, so the edge sits on top of
			// the filled area.
			AppConfig.canvas.drawPath(path, strokePaint);
		} catch (Exception e) {
		}
	}

	public static void drawFilledRect(int left, int top, int right, int bottom) {
		try {
			// Antialiasing is off so that rectangle edges stay hard; it is turned back on
			// afterwards to match the static setup.
			fillPaint.setAntiAlias(false);
			AppConfig.canvas.drawRect(left, top, right, bottom, fillPaint);
			fillPaint.setAntiAlias(true);
		} catch (Exception e) {
		}
	}

	/**
	 * transformAreaType 1 to 4 narrows the left, right, top or bottom edge by leftSide and
	 * rightSide source pixels. For 0 or any other value, the corners are unchanged, so the bitmap
	 * keeps its own size and is only rotated and moved.
	 */
	public static void drawPerspectiveBitmap(int bitmapID, int x, int y,
			int destWidth, int destHeight, int orientation,
			int transformAreaType, int leftSide, int rightSide) {
		Bitmap bitmap = BitmapImage.getBitmap(bitmapID);
		if (bitmap == null)
			return;
		if (AppConfig.canvas == null || destWidth <= 0 || destHeight <= 0)
			return;

		final int bitmapWidth = bitmap.getWidth();
		final int bitmapHeight = bitmap.getHeight();
		matrix.reset();

		// corners of the whole source bitmap
		float[] original = {
				0, 0,
				bitmapWidth, 0,
				bitmapWidth, bitmapHeight,
				0, bitmapHeight
		};

		/**
		 * Both sides together cannot be larger than 98% of the bitmap size
		 */
		int totalWidth = 0;
		switch (transformAreaType) {
		case 1: // left
		case 2: // right
			totalWidth = leftSide + rightSide;
			// If the two insets together exceed 98% of the edge, both are scaled proportionally.
			// For example, with height 100 and sides 60 and 60, the total is 120, so each becomes
			// 100*60*98/12000 = 49.
			if (totalWidth > ((bitmapHeight * 98) / 100)) {
				leftSide = (bitmapHeight * leftSide * 98 / (totalWidth * 100));
				rightSide = (bitmapHeight * rightSide * 98 / (totalWidth * 100));
			}
			break;

		case 3: // top
		case 4: // bottom
			totalWidth = leftSide + rightSide;
			// Same clamp for top and bottom, measured against the width.
			if (totalWidth > ((bitmapWidth * 98) / 100)) {
				leftSide = (bitmapWidth * leftSide * 98 / (totalWidth * 100));
				rightSide = (bitmapWidth * rightSide * 98 / (totalWidth * 100));
			}
			break;

		case 0: // default rules
		default:
			break;
		}

		// scale the side lengths to the destination size
		float wFactor = (float) destWidth / bitmapWidth;
		float hFactor = (float) destHeight / bitmapHeight;
		// Left and right insets run along the height and use the height factor, top and bottom
		// ones the width factor. For example, with a 100x50 bitmap drawn at 200x100, a leftSide of
		// 10 gives leftInset 20.
		float sideFactor = (transformAreaType == 1 || transformAreaType == 2) ? hFactor : wFactor;
		int rightInset = (int) (rightSide * sideFactor);
		int leftInset = (int) (leftSide * sideFactor);

		float[] destCorners = new float[8];

		// swap destination coords to match the image that will be painted
		switch (transformAreaType) {
		case 1: // left
			destCorners[0] = 0;
			destCorners[1] = leftInset;
			destCorners[2] = destWidth;
			destCorners[3] = 0;
			destCorners[4] = destWidth;
			destCorners[5] = destHeight;
			destCorners[6] = 0;
			destCorners[7] = (destHeight - rightInset);
			break;
		case 2: // right
			destCorners[0] = 0;
			destCorners[1] = 0;
			destCorners[2] = destWidth;
			destCorners[3] = leftInset;
			destCorners[4] = destWidth;
			destCorners[5] = (destHeight - rightInset);
			destCorners[6] = 0;
			destCorners[7] = destHeight;
			break;
		case 3: // top
			destCorners[0] = leftInset;
			destCorners[1] = 0;
			destCorners[2] = (destWidth - rightInset);
			destCorners[3] = 0;
			destCorners[4] = destWidth;
			destCorners[5] = destHeight;
			destCorners[6] = 0;
			destCorners[7] = destHeight;
			break;
		case 4: // bottom
			destCorners[0] = 0;
			destCorners[1] = 0;
			destCorners[2] = destWidth;
			destCorners[3] = 0;
			destCorners[4] = (destWidth - rightInset);
			destCorners[5] = destHeight;
			destCorners[6] = leftInset;
			destCorners[7] = destHeight;
			break;
		case 0:
		default: // nothing
			System.arraycopy(original, 0, destCorners, 0, destCorners.length);
			break;
		}

		// setPolyToPoly fails for degenerate corners, such as collinear points; nothing is drawn
		// then.
		if (!matrix.setPolyToPoly(original, 0, destCorners, 0, 4)) {
			return; // failed to compute the transform !
		}

		// rotate around the center of the destination area
		if (orientation != 0) {
			int centerX = destWidth / 2;
			int centerY = destHeight / 2;
			matrix.postTranslate(-centerX, -centerY);
			matrix.postRotate(orientation < 0 ? 90 : -90);
			matrix.postTranslate(centerX, centerY);
		}
		// move to the destination position
		matrix.postTranslate(x, y);

		// Filtering smooths the resampled pixels. It is switched off again because fillPaint is
		// shared with every other draw.
		fillPaint.setFilterBitmap(true);
		fillPaint.setAlpha(255);
		AppConfig.canvas.drawBitmap(bitmap, matrix, fillPaint);
		fillPaint.setFilterBitmap(false);

	}

	/**
	 * coordinatesSize is the number of x,y pairs. The stroke width set here stays on strokePaint
	 * until drawFilledPolygon sets it back to 1.
	 */
	public static void drawPolyline(int[] coordinates, int coordinatesSize,
			int size) {
		path.reset();
		strokePaint.setStrokeWidth(size);
		path.moveTo(coordinates[0] + 0.5f, coordinates[1] + 0.5f);
		for (int i = 1; i < coordinatesSize; i++) {
			path.lineTo(coordinates[2 * i] + 0.5f, coordinates[2 * i + 1] + 0.5f);
		}
		try {
			AppConfig.canvas.drawPath(path, strokePaint);
		} catch (Exception e) {
		}
	}

	public static void drawRotateStretchBitmap(int bitmapID, int x, int y,
			int width, int height, int origW, int origH, int rotationAngle) {
		// lookup the AndroidBitmap
		Bitmap bitmap = BitmapImage.getBitmap(bitmapID);
		if (bitmap == null)
			return;

		matrix.reset();

		// Scales origW x origH to width x height, then moves to x,y; for example, 50x20 to 100x40
		// scales by 2 on both axes.
		if (rotationAngle == 0) {
			// stretch horizontally and vertically
			matrix.postScale((float) width / origW, (float) height / origH);
			matrix.postTranslate(x, y);
		} else {
			// rotate before scaling
			matrix.postTranslate(-origW / 2, -origH / 2);
			matrix.postRotate(rotationAngle < 0 ? 90 : -90);
			matrix.postScale((float) width / origH, (float) height / origW);
			matrix.postTranslate(x + width / 2, y + height / 2);
		}

		// hint values of 8 and above request bitmap filtering
		if (blitMethodHint >= 8) {
			fillPaint.setFilterBitmap(true);
		}
		fillPaint.setAlpha(255);
		AppConfig.canvas.drawBitmap(bitmap, matrix, fillPaint);
		fillPaint.setFilterBitmap(false);
	}

	public static void drawString(String text, int coordinates[]) {
		float x = coordinates[0], y = coordinates[1];
		fillPaint.setTypeface(typeface);
		fillPaint.setTextSize(textSize);
		// The brush shares this paint, so its color is restored after the text.
		int brushColor = fillPaint.getColor();
		fillPaint.setColor(textColor);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(1f);
		// move the baseline down so that y is the top of the text
		y -= Math.round(fillPaint.ascent());
		fillPaint.setTextAlign(Paint.Align.LEFT);
		AppConfig.canvas.drawText(text, x, y, fillPaint);
		fillPaint.setColor(brushColor);
	}

	public static void drawText(String text, int coordinates[],
			int dimensions[], int alignFlag) {
		float x = coordinates[0], y = coordinates[1];
		fillPaint.setTypeface(typeface);
		fillPaint.setTextSize(textSize);
		// The brush shares this paint, so its color is restored after the text.
		int brushColor = fillPaint.getColor();
		fillPaint.setColor(textColor);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(1f);
		// move the baseline down so that y is the top of the text
		y -= Math.round(fillPaint.ascent());
		// Bit 2 selects left and bit 4 selects right, with left winning if both are set; otherwise
		// the text is centered on x.
		Paint.Align align = Paint.Align.CENTER;
		if ((alignFlag & 2) != 0) {
			align = Paint.Align.LEFT;
		} else if ((alignFlag & 4) != 0) {
			align = Paint.Align.RIGHT;
		}
		fillPaint.setTextAlign(align);
		AppConfig.canvas.drawText(text, x, y, fillPaint);
		fillPaint.setColor(brushColor);
	}

	public static void endRendering() {
		/* Unlock bitmap buffer */
		try {
			// Unlocking when this thread holds no lock throws IllegalMonitorStateException, which
			// is ignored.
			OverlayView.bufferLock.unlock();
		} catch (IllegalMonitorStateException e) {
			/* Ignore */
		}
	}

	/**
	 * @param text
	 * @param maxWidth
	 * @param resultDim
	 * @return the number of characters that fit in maxWidth
	 */
	public static int measureText(String text, int maxWidth, int[] resultDim) {
		fillPaint.setTypeface(typeface);
		fillPaint.setTextSize(textSize);
		// Both metrics are rounded up. For example, an ascent of -11.2 and a descent of 2.9 give a
		// height of 12 + 3 = 15.
		resultDim[0] = (int) Math.ceil(fillPaint.measureText(text));
		resultDim[1] = (int) (Math.ceil(fillPaint.descent())
				+ Math.ceil(-fillPaint.ascent()));
		// A maxWidth of -1 means no limit, so every character counts as fitting.
		return fillPaint.breakText(text, true,
				maxWidth == -1 ? Integer.MAX_VALUE : maxWidth, null);
	}

	public static void overrideDefaultFontProperty(int type, int effect,
			int size, int color, String fontName,
			String chosedFontAbsoluteFile) {
		FontManager.overrideFont(type, effect, size, fontName,
				chosedFontAbsoluteFile);
	}

	public static void resetTransparency(int[] coordinates) {
		// save and restore confine the clip to this call. coordinates are left, top, right,
		// bottom, and CLEAR writes fully transparent pixels instead of blending.
		AppConfig.canvas.save();
		AppConfig.canvas.clipRect(coordinates[0], coordinates[1],
				coordinates[2], coordinates[3]);
		AppConfig.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		AppConfig.canvas.restore();
	}

	public static boolean resize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		return true;
	}

	public static void setBlitMethodHint(int hints) {
		blitMethodHint = hints;
	}

	public static void setBrushColor(int color) {
		fillPaint.setColor(color);
	}

	/**
	 * The save here is undone by unSetClipRect. clipRect treats the third and fourth arguments as
	 * the right and bottom edges.
	 */
	public static void setClipRect(int x, int y, int width, int height) {
		AppConfig.canvas.save();
		AppConfig.canvas.clipRect(x, y, width, height);
	}

	public static void setFillingRule(int rule) {
		// not supported
	}

	public static void setFont(int fontFlags, int fontColor) {
		textColor = fontColor;
		// The spec is cached per flag value; the color is kept outside it, so it does not split
		// the cache.
		FontManager.FontSpec spec = FontManager.getFont(fontFlags);
		textSize = spec.textSize;
		typeface = spec.typeface;
	}

	public static void setPenColor(int color) {
		strokePaint.setColor(color);
	}

	public static void unSetClipRect() {
		AppConfig.canvas.restore();
	}
}
