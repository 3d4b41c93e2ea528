package app.net.http;

import f.a0;
import f.u;

import g.g_2;
import g.l;
import g.r;

import java.io.IOException;

/**
 * Wraps another body and forwards its calls to it. Bytes written through a() are reported to the
 * listener.
 */
public class ProgressRequestBody  extends a0{

    public interface ProgressListener {

        void onBytesWritten(long bytesWritten);
    }

    protected final class ProgressSink extends g_2 {

        public ProgressSink(r delegate) {
            super(delegate);
        }

        /**
         * Reports only after super.a returns, so a failed write reports nothing. Each call reports
         * that chunk's size, not a running total, and progressListener must be non-null.
         */
        @Override
        public void a( g.c_2 source, long byteCount) {
            super.a(source, byteCount);
            progressListener.onBytesWritten(byteCount);


        }


    }
    protected ProgressSink sink;
    private a0 body;
    private ProgressListener progressListener;
    public ProgressRequestBody(a0 body, ProgressListener progressListener) {
        this.body = body;
        this.progressListener = progressListener;
    }


    /** Returns the Content-Type header for this body. */
    @Override public u b() {
        return body.b();
    }

    /**
     * Returns the number of bytes that will be written to {@code sink} in a call to {@link #a}
     * , or -1 if that count is unknown.
     */
    @Override public long a() {
        try {
            // lets the IOException handler compile; the length call declares no checked exception
            if (false) {
                throw (IOException) null;
            }
            return body.a();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }


    @Override public void a(g.d_2 sink) {
        // Each call wraps the given sink anew, and the field keeps only the latest wrapper.
        this.sink = new ProgressSink(sink);
        g.d_2 bufferedSink = l.a(this.sink);
        body.a(bufferedSink);
        // Flushes so data still held in bufferedSink passes through this.sink, and reaches the
        // listener, before returning.
        bufferedSink.flush();
    }



}
