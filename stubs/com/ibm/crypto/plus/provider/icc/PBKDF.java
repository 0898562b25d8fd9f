/*
 * Stand-in for the Java binding of the native crypto library, which can't be
 * had here: PKCS#5 key derivation (RFC 8018), done by the JDK.
 */
package com.ibm.crypto.plus.provider.icc;

import com.ibm.crypto.plus.provider.PKCS5DerivedKeySpec;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PBKDF {

    private PBKDF() {
    }

    /** PBKDF2 with the HMAC named by function (HmacSHA1 to HmacSHA512); keyBits long. */
    public static byte[] deriveKeyPBKDF2(ICCContext context, String function, byte[] password,
            byte[] salt, int count, int keyBits) throws ICCException {
        char[] chars = new char[password.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (password[i] & 0x7F);
        }
        PBEKeySpec spec = null;
        try {
            spec = new PBEKeySpec(chars, salt, count, keyBits);
            return SecretKeyFactory.getInstance("PBKDF2With" + function).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ICCException("PBKDF2 with " + function + " refused: " + e.getMessage(), e);
        } finally {
            Arrays.fill(chars, ' ');
            if (spec != null) {
                spec.clearPassword();
            }
        }
    }

    /**
     * PBKDF1: T1 = Hash(P || S), Ti = Hash(Ti-1) up to the iteration count, the
     * first keyLength / 8 bytes of the last, with the digest named by the
     * spec's function.
     */
    public static byte[] deriveKeyPBKDF1(ICCContext context, PKCS5DerivedKeySpec spec) throws ICCException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(spec.getEncryptionFunction());
        } catch (NoSuchAlgorithmException e) {
            throw new ICCException("Unknown PBKDF1 function " + spec.getEncryptionFunction(), e);
        }
        int keyBytes = spec.getKeyLength() / 8;
        if (keyBytes < 1 || keyBytes > digest.getDigestLength()) {
            throw new ICCException("PBKDF1 key length " + keyBytes + " outside 1 to " + digest.getDigestLength());
        }
        char[] password = spec.getPassword();
        for (char c : password) {
            digest.update((byte) (c & 0x7F));
        }
        Arrays.fill(password, ' ');
        byte[] t = digest.digest(spec.getSalt());
        for (int i = 1; i < spec.getIterationCount(); i++) {
            t = digest.digest(t);
        }
        return Arrays.copyOf(t, keyBytes);
    }
}
