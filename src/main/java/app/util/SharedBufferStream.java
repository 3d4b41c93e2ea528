package app.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Singleton stream that provides a shared buffer
 */
public class SharedBufferStream extends BufferedInputStream {

    /**
     * Lazily created and unsynchronized.
     */
    private static SharedBufferStream instance = null;

    public static SharedBufferStream getInstance() {
        if (instance == null) {
            // Wraps a null stream, so only the inherited buffer is of use; reads reach the wrapped
            // stream and fail.
            instance = new SharedBufferStream(null);
        }

        return instance;
    }

    /**
     * Creates a BufferedInputStream
     * and saves its argument, the input stream
     * for later use. An internal
     * buffer array is created
     * and stored in <code>buf</code>.
     *
     * @param in the underlying input stream.
     */
    private SharedBufferStream(InputStream in) {
        super(in);
    }

    /**
     * Returns the allocated size of the buffer
     * @return the length of the internal buffer
     */
    public int getCapacity() {
        // The default size unless the inherited code has grown the buffer.
        return buf.length;
    }
}
