package app.net.http;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

/**
 * Wraps another body and forwards its calls to it. Bytes written through writeTo() are reported to the
 * listener.
 */
public class ProgressRequestBody  extends RequestBody{

    public interface ProgressListener {

        void onBytesWritten(long bytesWritten);
    }

    protected final class ProgressSink extends ForwardingSink {

        public ProgressSink(Sink delegate) {
            super(delegate);
        }

        /**
         * Reports only after super.write returns, so a failed write reports nothing. Each call reports
         * that chunk's size, not a running total, and progressListener must be non-null.
         */
        @Override
        public void write( okio.Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            progressListener.onBytesWritten(byteCount);


        }


    }
    protected ProgressSink sink;
    private RequestBody body;
    private ProgressListener progressListener;
    public ProgressRequestBody(RequestBody body, ProgressListener progressListener) {
        this.body = body;
        this.progressListener = progressListener;
    }


    /** Returns the Content-Type header for this body. */
    @Override public MediaType contentType() {
        return body.contentType();
    }

    /**
     * Returns the number of bytes that will be written to {@code sink} in a call to {@link #writeTo}
     * , or -1 if that count is unknown.
     */
    @Override public long contentLength() {
        try {
            return body.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }


    @Override public void writeTo(okio.BufferedSink sink) throws IOException {
        // Each call wraps the given sink anew, and the field keeps only the latest wrapper.
        this.sink = new ProgressSink(sink);
        okio.BufferedSink bufferedSink = Okio.buffer(this.sink);
        body.writeTo(bufferedSink);
        // Flushes so data still held in bufferedSink passes through this.sink, and reaches the
        // listener, before returning.
        bufferedSink.flush();
    }



}
