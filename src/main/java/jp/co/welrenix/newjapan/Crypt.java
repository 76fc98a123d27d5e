/*
 * Runs AES through a javax.crypto Cipher, encrypting when mode is true and decrypting otherwise,
 * in the same update and finish pattern as the other transformations. A null iv selects ECB, any
 * other iv selects CBC, and both use PKCS7 padding. update returns the output ready for each chunk
 * and finish returns the last padded block. Setup exceptions are printed only, and the later
 * methods return null when theirs fail.
 */
package jp.co.welrenix.newjapan;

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

public class Crypt implements Transformation {
    private Cipher fCipher;

    Crypt(ByteBuffer key, ByteBuffer iv, boolean mode) {
        String cipher_type = "AES/CBC/PKCS7Padding";

        if(iv == null)
            cipher_type = "AES/ECB/PKCS7Padding";

        try {
            fCipher = Cipher.getInstance(cipher_type);
            // Key and IV bytes are copied from index 0 to their limits, ignoring position; AES
            // accepts only 16, 24 or 32 key bytes, and any other length ends up in the
            // InvalidKeyException handler.
            byte[] bkey = new byte[key.limit()];
            key.position(0);
            key.get(bkey);
            SecretKeySpec spec = new SecretKeySpec(bkey, "AES");
            IvParameterSpec ivSpec = null;

            if(iv != null) {
                byte[] biv = new byte[iv.limit()];
                iv.position(0);
                iv.get(biv);
                ivSpec = new IvParameterSpec(biv);
            }

            // In ECB mode ivSpec stays null, so the cipher is initialized without an IV.
            fCipher.init(mode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec, ivSpec);
        }
        catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ByteBuffer update(ByteBuffer src, int bytesRead) {
        try {
            // Room for one more block than the input, because the cipher can release bytes
            // buffered from the previous chunk; for example, limit 20 gives 20 + 16 - 4 = 32, and
            // limit 32 gives 48.
            ByteBuffer dst = ByteBuffer.allocateDirect(src.limit() + 16 - (src.limit() % 16));
            src.position(0);

            // With a full buffer, update reads from position 0 up to its limit.
            if(src.limit() == bytesRead)
                dst.limit(fCipher.update(src, dst));
            else {
                // A short read copies only the first bytesRead bytes, so stale bytes past them in
                // the buffer are never fed to the cipher.
                byte[] chunk = new byte[bytesRead];
                src.position(0);
                src.get(chunk);
                byte[] output = fCipher.update(chunk);
                dst.put(output);
                // The limit is set to the number of bytes produced, so readers see only the real
                // output.
                dst.limit(output.length);
            }

            return dst;
        }
        catch(ShortBufferException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public ByteBuffer finish() {
        try {
            // Only the final block can still be pending at this point, so 16 bytes hold all that
            // doFinal emits.
            ByteBuffer dst = ByteBuffer.allocateDirect(16);
            // An empty input makes doFinal only flush the buffered bytes and apply or remove
            // padding; its byte count becomes the limit.
            dst.limit(fCipher.doFinal(ByteBuffer.allocate(0), dst));
            return dst;
        }
        catch(BadPaddingException e) { e.printStackTrace(); }
        catch(IllegalBlockSizeException e) { e.printStackTrace(); }
        catch(ShortBufferException e) { e.printStackTrace(); }
        return null;
    }
}
