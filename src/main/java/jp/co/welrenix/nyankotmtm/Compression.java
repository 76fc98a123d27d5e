/*
 * Compresses a stream of chunks with a java.util.zip Deflater at the given level. Each update call
 * feeds one chunk and returns whatever compressed bytes the deflater has produced so far, which
 * may be none; finish flushes the rest and releases the deflater, so it must be the last call.
 * Each result is a new direct buffer whose position is left after the last byte written.
 */
package jp.co.welrenix.nyankotmtm;

import jp.co.welrenix.newjapan.Transformation;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class Compression implements Transformation {
    private Deflater fDeflater;

    Compression(int algo, int level) {
        fDeflater = new Deflater(level);
    }

    public ByteBuffer update(ByteBuffer data, int length) {
        data.position(0);

        byte[] inputBuffer = new byte[data.capacity()];
        byte[] outputBuffer = new byte[1024];
        int size;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Reads from index 0 whatever the caller's position; length must not exceed the limit, or
        // get throws BufferUnderflowException.
        data.get(inputBuffer, 0, length);
        fDeflater.setInput(inputBuffer, 0, length);

        // Drains output in 1024-byte chunks until the deflater has taken all of this input.
        while (!fDeflater.needsInput()) {
            size = fDeflater.deflate(outputBuffer);
            bos.write(outputBuffer, 0, size);
        }

        ByteBuffer res = ByteBuffer.allocateDirect(bos.size());
        res.put(bos.toByteArray());

        return res;
    }

    public ByteBuffer finish() {
        fDeflater.finish();

        byte[] outputBuffer = new byte[1024];
        int size;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        while (!fDeflater.finished()) {
            size = fDeflater.deflate(outputBuffer);
            bos.write(outputBuffer, 0, size);
        }
        // Frees the native deflater state, so any later update or finish call throws.
        fDeflater.end();

        ByteBuffer res = ByteBuffer.allocateDirect(bos.size());
        res.put(bos.toByteArray());

        return res;
    }
}
