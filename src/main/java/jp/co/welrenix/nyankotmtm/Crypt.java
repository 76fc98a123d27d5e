/*
 * Runs a javax.crypto Cipher as a chunked transformation. The constructor copies the key and
 * optional IV out of their buffers and initialises the cipher once; update then returns the output
 * the cipher yields for each chunk, and finish returns the remaining padded block. Setup
 * exceptions are only printed, so a failed setup surfaces as an exception from the first update or
 * finish.
 */
package jp.co.welrenix.nyankotmtm;

import jp.co.welrenix.newjapan.Transformation;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with PKCS7 padding. It uses CBC when an IV is given and ECB when iv is null. The encrypt flag
 * picks encryption or decryption.
 */
public class Crypt implements Transformation {
    private Cipher fCipher;

    Crypt(ByteBuffer key, ByteBuffer iv, boolean encrypt) {
        String algorithm = (iv == null) ? "AES/ECB/PKCS7Padding" : "AES/CBC/PKCS7Padding";

        try {
            fCipher = Cipher.getInstance(algorithm);

            // The key is taken from index 0 to its limit; AES accepts 16, 24 or 32 bytes, and any
            // other length makes init throw InvalidKeyException, which is caught below.
            byte[] barray = new byte[key.limit()];
            key.position(0);
            key.get(barray);

            SecretKeySpec skeySpec = new SecretKeySpec(barray, "AES");

            IvParameterSpec ivParameterSpec = null;
            if (iv != null) {
                barray = new byte[iv.limit()];
                iv.position(0);
                iv.get(barray);

                ivParameterSpec = new IvParameterSpec(barray);
            }

            // In ECB mode ivParameterSpec stays null, which init takes as no parameters.
            fCipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Processes the first length bytes counted from index 0, or returns null if the output buffer
     * is too small. The output holds the limit rounded down to a multiple of 16 plus one block: a
     * limit of 20 gives 32 bytes, a limit of 32 gives 48.
     */
    public ByteBuffer update(ByteBuffer data, int length) {
        try {
            // Room for the input rounded up to the next full AES block
            ByteBuffer outBuffer = ByteBuffer.allocateDirect(16 + data.limit() - (data.limit() % 16));
            data.position(0);

            // When length covers the whole buffer the cipher reads it directly; otherwise only the
            // first length bytes are copied into an array and passed on.
            if (data.limit() == length) {
                length = fCipher.update(data, outBuffer);
                outBuffer.limit(length);
            } else {
                byte[] barray = new byte[length];

                data.position(0);
                data.get(barray);

                barray = fCipher.update(barray);

                outBuffer.put(barray);
                outBuffer.limit(barray.length);
            }
            return outBuffer;
        } catch (ShortBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Empty input makes doFinal emit only what the cipher still holds, plus padding when
     * encrypting; on decryption a wrong key or damaged data raises BadPaddingException, and null
     * is returned.
     */
    public ByteBuffer finish() {
        try {
            ByteBuffer outBuffer = ByteBuffer.allocateDirect(16);
            int length = fCipher.doFinal(ByteBuffer.allocate(0), outBuffer);
            outBuffer.limit(length);

            return outBuffer;
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (ShortBufferException e) {
            e.printStackTrace();
        }
        return null;
    }
}
