package com.braletec.android.rmengineport.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes encoded image data into Bitmaps registered in BitmapImage.
 * 
 */
public class ImageDecoder {

	/**
	 * @param imgData
	 * @param dataLen
	 * @param resultDim
	 * @return The new bitmap ID, or -1 in case of error.
	 */
	public static int decodeImage(byte[] imgData,
			int dataLen, int[] resultDim) {
		try {
			Bitmap bmp = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// These flags let the decoded bitmap keep a reference to imgData, so the array must
			// stay unchanged afterwards.
			options.inPurgeable = true;
			options.inInputShareable = true;

			// Only the first dataLen bytes are read. Undecodable data gives null, which returns -1
			// and leaves resultDim unchanged.
			bmp = BitmapFactory.decodeByteArray(imgData, 0, dataLen,
					options);
			if (bmp != null) {
				resultDim[0] = bmp.getWidth();
				resultDim[1] = bmp.getHeight();
				return BitmapImage.addBitmap(bmp);
			}
		} catch (OutOfMemoryError e) {
			/* On peut reprendre la main ici ! */
		}

		// Also reached after an OutOfMemoryError, which is caught here.
		return -1;
	}
}
