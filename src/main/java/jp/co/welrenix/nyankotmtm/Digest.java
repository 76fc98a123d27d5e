/*
 * Hashes data fed in chunks with a MessageDigest chosen by algo: 0 for MD5, 1 for SHA-1, 2 for
 * SHA-256; any other value returns early and leaves fDigest null. update only feeds bytes and
 * returns null, and finish returns the digest in a new direct buffer of 16, 20 or 32 bytes.
 */
package jp.co.welrenix.nyankotmtm;

import jp.co.welrenix.newjapan.Transformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest implements Transformation {
    private MessageDigest fDigest;

    Digest(int algo) {
        String algorithm = "";

        switch (algo) {
            case 0:
                algorithm = "MD5";
                break;
            case 1:
                algorithm = "SHA-1";
                break;
            case 2:
                algorithm = "SHA-256";
                break;
            default:
                return;
        }

        try {
            fDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public ByteBuffer update(ByteBuffer data, int length) {
        data.position(0);
        // A full buffer goes straight to the digest, which reads it from index 0 to the limit;
        // otherwise only the first length bytes are copied and hashed.
        if (data.limit() == length) {
            fDigest.update(data);
        } else {
            byte[] barray = new byte[length];
            data.position(0);
            data.get(barray);

            fDigest.update(barray);
        }

        return null;
    }

    public ByteBuffer finish() {
        // digest also resets the MessageDigest, so later updates start a new hash.
        byte[] barray = fDigest.digest();

        ByteBuffer res = ByteBuffer.allocateDirect(barray.length);
        res.put(barray);

        return res;
    }
}
