/*
 * Incremental byte transformation: feed chunks through update, then call finish.
 */
package jp.co.welrenix.newjapan;

import java.nio.ByteBuffer;

public interface Transformation {
    ByteBuffer update(ByteBuffer data, int dataSizeBytes);
    ByteBuffer finish();
}
