/*
 * Computes an HMAC over streamed chunks with MD5, SHA-1 or SHA-256, keyed with the given buffer.
 * update feeds the first bytesRead bytes of each buffer and returns null. finish returns a tag of
 * 16, 20 or 32 bytes. An unknown type returns before any Mac exists, and a setup exception is
 * printed only.
 */
package jp.co.welrenix.newjapan;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Hmac implements Transformation {
    private Mac fMac;

    Hmac(ByteBuffer key, int type) {
        String hmac_type;

        // 0 = MD5, 1 = SHA-1, 2 = SHA-256
        switch(type) {
            case 0:
                hmac_type = "HmacMD5";
                break;
            case 1:
                hmac_type = "HmacSHA1";
                break;
            case 2:
                hmac_type = "HmacSHA256";
                break;
            default:
                return;
        }

        try {
            // The key is copied from index 0 to its limit, ignoring the buffer's position.
            byte[] bkey = new byte[key.limit()];
            key.position(0);
            key.get(bkey);
            SecretKeySpec spec = new SecretKeySpec(bkey, hmac_type);
            fMac = Mac.getInstance(hmac_type);
            fMac.init(spec);
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch(InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ByteBuffer update(ByteBuffer src, int bytesRead) {
        src.position(0);

        // A full buffer is passed as is from position 0 to its limit; a short read hashes only its
        // first bytesRead bytes.
        if(src.limit() == bytesRead)
            fMac.update(src);
        else {
            byte[] chunk = new byte[bytesRead];
            src.position(0);
            src.get(chunk);
            fMac.update(chunk);
        }

        return null;
    }

    @Override
    public ByteBuffer finish() {
        byte[] output;

        // doFinal resets the Mac with the same key, so the object can start a new tag.
        output = fMac.doFinal();
        ByteBuffer dst = ByteBuffer.allocateDirect(output.length);
        dst.put(output);
        return dst;
    }
}
