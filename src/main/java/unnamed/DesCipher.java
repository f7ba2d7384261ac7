package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES on one 8-byte block. ChatTextUtil.cipher applies it three times with the three 8-byte parts
 * of a 24-byte key (encrypt, decrypt, encrypt) to obscure the stored password.
 */
final class DesCipher {
    private SecretKeySpec key;

    void setKey(byte[] keys, int offset) {
        key = new SecretKeySpec(keys, offset, 8, "DES");
    }

    void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
        transform(Cipher.ENCRYPT_MODE, in, inOffset, out, outOffset);
    }

    void decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
        transform(Cipher.DECRYPT_MODE, in, inOffset, out, outOffset);
    }

    private void transform(int mode, byte[] in, int inOffset, byte[] out, int outOffset) {
        try {
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(mode, key);
            des.doFinal(in, inOffset, 8, out, outOffset);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
