package device;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the device's pipes where Robolectric's fall short: its createPipe is a file, so a
 * reader that starts first meets the end at once. This one is a real pipe (a named FIFO): the
 * reader waits for the data until the writer closes its end.
 */
@Implements(ParcelFileDescriptor.class)
public class PipeStandIn extends ShadowParcelFileDescriptor {

	@Implementation
	protected static ParcelFileDescriptor[] createPipe() throws IOException {
		File fifo = File.createTempFile("pipe", null);
		fifo.delete();
		try {
			if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
				throw new IOException("mkfifo failed");
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		// The write end opens first, so that opening the read end does not wait for a writer.
		ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
		ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
		fifo.delete();
		return new ParcelFileDescriptor[] { read, write };
	}
}
