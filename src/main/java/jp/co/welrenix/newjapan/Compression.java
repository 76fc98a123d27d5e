/*
 * Compresses a stream of chunks with one Deflater kept across calls, ignoring the format argument.
 * Each update feeds the first bytesRead bytes of the buffer and returns whatever compressed bytes
 * are ready, which may be none. finish flushes the rest and ends the Deflater, so it must come
 * last, after any number of update calls.
 */
package jp.co.welrenix.newjapan;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class Compression implements Transformation {
    private Deflater fDeflater;

    Compression(int format, int level) {
        // format is ignored, always Deflate
        fDeflater = new Deflater(level);
    }

    @Override
    public ByteBuffer update(ByteBuffer src, int bytesRead) {
        // Input is always read from index 0, whatever the buffer's current position; bytesRead
        // must not exceed the capacity or get throws.
        src.position(0);

        byte[] data = new byte[src.capacity()];
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        src.get(data, 0, bytesRead);

        fDeflater.setInput(data, 0, bytesRead);
        // Drain until the Deflater has taken all of this chunk's input; it may hold bytes back, so
        // the returned buffer can be empty.
        while(!fDeflater.needsInput()) {
            int count = fDeflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }

        ByteBuffer dst = ByteBuffer.allocateDirect(outputStream.size());
        dst.put(outputStream.toByteArray());
        return dst;
    }

    @Override
    public ByteBuffer finish() {
        fDeflater.finish();

        byte[] buffer = new byte[1024];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // After finish, deflate keeps emitting buffered data and the stream trailer until finished
        // reports true.
        while(!fDeflater.finished()) {
            int count = fDeflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        fDeflater.end();

        ByteBuffer dst = ByteBuffer.allocateDirect(outputStream.size());
        dst.put(outputStream.toByteArray());
        return dst;
    }
}
