package device;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the device's camera where Robolectric's own falls short: taking a picture (its
 * pictures are empty, or missing with a post-view callback). The picture is a plain JPEG of the
 * configured picture size, in one colour, handed to the JPEG callback on the main thread as the
 * camera service would.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
	@RealObject
	private Camera camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		takePicture(shutter, raw, null, jpeg);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		Bitmap picture = Bitmap.createBitmap(size == null ? 64 : size.width, size == null ? 48 : size.height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF3366CC);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		final byte[] data = out.toByteArray();
		if (shutter != null) {
			shutter.onShutter();
		}
		new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(data, camera));
	}
}
