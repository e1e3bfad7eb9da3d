package com.braletec.android.rmengineport.graphics;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * This class holds and manages every Bitmap used by the VM.
 *
 */
public class BitmapImage {
	protected static HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
	/**
	 * IDs start at 0 and only increase, so a released ID is not reused and -1 never names a
	 * bitmap.
	 */
	private static int nextBitmapId = 0;

	public static Bitmap getBitmap(int bitmapId) {
		return bitmaps.get(bitmapId);
	}

	/**
	 * @param bitmap
	 * @return The ID, which is the only way the VM has to interact with Bitmaps
	 */
	public static int addBitmap(Bitmap bitmap) {
		bitmaps.put(nextBitmapId, bitmap);
		return nextBitmapId++;
	}

	/**
	 * Creates a blank 32-bit ARGB Bitmap.
	 *
	 * @param width
	 * @param height
	 * @return The new bitmap ID, or -1 in case of error.
	 */
	public static int createBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		if (bitmap != null) {
			return BitmapImage.addBitmap(bitmap);
		} else {
			return -1;
		}
	}

	public static void releaseBitmap(int bitmapId) {
		// Unknown or already released IDs are ignored. After recycle the pixel memory is freed, so
		// the ID must not be drawn again.
		Bitmap bitmap = bitmaps.remove(bitmapId);
		if (bitmap != null)
			bitmap.recycle();
	}

	public static void setBitmapImage(int bitmapId, int[] rgbData) {
		Bitmap bitmap = bitmaps.get(bitmapId);
		int bmpWidth = bitmap.getWidth();
		// rgbData must hold width*height ARGB ints row by row, with a row stride equal to the
		// width; for example, a 4x3 bitmap needs 12 ints.
		bitmap.setPixels(rgbData, 0, bmpWidth, 0, 0, bmpWidth, bitmap.getHeight());
	}

}
