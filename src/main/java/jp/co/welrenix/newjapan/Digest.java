/*
 * Hashes streamed chunks with MD5, SHA-1 or SHA-256. update feeds the first bytesRead bytes of
 * each buffer and returns null because nothing is output before finish. finish returns the whole
 * digest in a direct buffer of 16, 20 or 32 bytes. An unknown type returns before any
 * MessageDigest is created, leaving fDigest null.
 */
package jp.co.welrenix.newjapan;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest implements Transformation {
    private MessageDigest fDigest;

    Digest(int type) {
        String digest_type;

        // 0 = MD5, 1 = SHA-1, 2 = SHA-256
        switch(type) {
            case 0:
                digest_type = "MD5";
                break;
            case 1:
                digest_type = "SHA-1";
                break;
            case 2:
                digest_type = "SHA-256";
                break;
            default:
                return;
        }

        try {
            fDigest = MessageDigest.getInstance(digest_type);
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ByteBuffer update(ByteBuffer src, int bytesRead) {
        src.position(0);

        // When the whole buffer was filled, it is hashed directly from position 0 to its limit;
        // otherwise only the first bytesRead bytes are copied out and hashed.
        if(src.limit() == bytesRead)
            fDigest.update(src);
        else {
            byte[] chunk = new byte[bytesRead];
            src.position(0);
            src.get(chunk);
            fDigest.update(chunk);
        }

        return null;
    }

    @Override
    public ByteBuffer finish() {
        byte[] output;

        // digest also resets the MessageDigest, so a following update starts a new hash.
        output = fDigest.digest();
        ByteBuffer dst = ByteBuffer.allocateDirect(output.length);
        dst.put(output);
        return dst;
    }
}
