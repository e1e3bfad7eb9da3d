package app.io;

import java.io.ByteArrayOutputStream;

public class ResettableByteStream extends ByteArrayOutputStream {

    public ResettableByteStream() {
        super();
    }

    public ResettableByteStream(int capacity) {
        super(capacity);
    }

    // Hands over the whole internal buffer without copying and empties the stream
    public synchronized byte[] takeBytes() {
        // Read size() first, because the returned array keeps its full capacity: for example, 32
        // bytes holding only 3 written.
        byte[] bytes = buf;
        buf = new byte[0];
        count = 0;

        return bytes;
    }
}
