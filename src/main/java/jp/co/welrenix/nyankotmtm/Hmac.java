/*
 * Computes a keyed MAC over data fed in chunks. update only feeds bytes and returns null, and
 * finish returns the MAC in a new direct buffer of 16, 20 or 32 bytes. Setup exceptions are only
 * printed, so a failed setup surfaces as an exception from the first update or finish.
 */
package jp.co.welrenix.nyankotmtm;

import jp.co.welrenix.newjapan.Transformation;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Hmac implements Transformation {
    private Mac fMac;

    /**
     * algo 0, 1 and 2 pick HMAC with MD5, SHA-1 and SHA-256, and any other value leaves fMac null.
     * The key is read from position 0 to its limit.
     */
    Hmac(ByteBuffer key, int algo) {
        String algorithm = "";

        switch (algo) {
            case 0:
                algorithm = "HmacMD5";
                break;
            case 1:
                algorithm = "HmacSHA1";
                break;
            case 2:
                algorithm = "HmacSHA256";
                break;
            default:
                return;
        }

        try {
            byte[] barray = new byte[key.limit()];
            key.position(0);
            key.get(barray);

            // An empty key makes SecretKeySpec throw IllegalArgumentException, which is not caught
            // here; HMAC takes a key of any other length.
            SecretKeySpec skeySpec = new SecretKeySpec(barray, algorithm);
            fMac = Mac.getInstance(algorithm);
            fMac.init(skeySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    public ByteBuffer update(ByteBuffer data, int length) {
        data.position(0);
        // A full buffer is read directly from index 0 to its limit; otherwise only the first
        // length bytes are copied.
        if (data.limit() == length) {
            fMac.update(data);
        } else {
            byte[] barray = new byte[length];
            data.position(0);
            data.get(barray);

            fMac.update(barray);
        }

        return null;
    }

    public ByteBuffer finish() {
        // doFinal resets the Mac with the same key, so the object can go on to the next message.
        byte[] barray = fMac.doFinal();

        ByteBuffer res = ByteBuffer.allocateDirect(barray.length);
        res.put(barray);

        return res;
    }
}
