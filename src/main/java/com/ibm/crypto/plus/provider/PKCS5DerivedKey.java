/*
 * Derives a secret key from a PKCS5DerivedKeySpec when the object is built. The password
 * characters are narrowed to 7-bit bytes. If the spec's function name equals one of three entries
 * of the decoded STRINGS table, the key comes from PBKDF1; any other name uses PBKDF2. Both run
 * through the provider's ICC context. The key and password bytes stay in fields until finalize
 * zeroes them, and the synchronized accessors share that lock.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCException;
import com.ibm.crypto.plus.provider.icc.PBKDF;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5DerivedKey implements SecretKey {
	static final long serialVersionUID = 463050993315590179L;
	
	private byte[] key;
	private byte[] pwd;
	private byte[] salt;
	private int iCount;
	private int keyLen;
	private String encrFunction;
	private IBMJCEPlusProvider provider = null;
	/**
	 * Filled once by the static block; indices 1, 2 and 4 select PBKDF1, index 3 is the failure
	 * message and index 0 is the format name.
	 */
	private static final String[] STRINGS;

	// Decodes the XOR-masked string table used by this class
	static {
		// Each character is XORed with a mask that cycles through five values by position, and the
		// result is interned.
		String[] encoded = { "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
					case 0:
						mask = 84;
						break;
					case 1:
						mask = 27;
						break;
					case 2:
						mask = 53;
						break;
					case 3:
						mask = 99;
						break;
					default:
						mask = 69;
						break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			decoded[index] = new String(chars).intern();
		}
		STRINGS = decoded;
	}
	
	public PKCS5DerivedKey(IBMJCEPlusProvider theProvider, PKCS5DerivedKeySpec spec) throws InvalidKeySpecException, ICCException
	{
		provider = theProvider;
		
		char[] password = spec.getPassword();
		pwd = new byte[password.length];
		// Masking keeps only the low seven bits, so a char of 0xE9 becomes the byte 0x69.
		for (int i=0; i<password.length; i++) {
		    pwd[i] = (byte) (password[i] & 0x7f);
		}

		Arrays.fill(password, ' ');
		salt = spec.getSalt();
		iCount = spec.getIterationCount();
		keyLen = spec.getKeyLength();
		encrFunction = spec.getEncryptionFunction();

		// equals is called on encrFunction, so a null function name from the spec raises
		// NullPointerException here.
		if (encrFunction.equals(STRINGS[4]) || encrFunction.equals(STRINGS[2]) || encrFunction.equals(STRINGS[1])) {
			key = derivePbkdf1Key();
		} else {
			key = derivePbkdf2Key();
		}
		// Either derivation returning null is reported as an InvalidKeySpecException.
		if (key == null) {
			throw new InvalidKeySpecException(STRINGS[3]);
		}
	}

	private byte[] derivePbkdf1Key() throws ICCException
	{
		// PBKDF1 takes a whole spec, so one is rebuilt from the stored fields.
		PKCS5DerivedKeySpec theSpec = this.createSpec();
		return PBKDF.deriveKeyPBKDF1(this.provider.getICCContext(), theSpec);
	}

	private byte[] derivePbkdf2Key() throws InvalidKeySpecException, ICCException
	{
		// keyLen is multiplied by eight, so a stored 16 is passed as 128.
		return PBKDF.deriveKeyPBKDF2(this.provider.getICCContext(), this.getEncryptionFunction(), pwd, salt, iCount, (keyLen * 8));
	}

    protected void finalize() throws Throwable {
	try {
    	    // Locking on this keeps the wipe from interleaving with the synchronized getEncoded
    	    // and getEncodedKey.
    	    synchronized(this) {
		if (key != null) {
		    Arrays.fill(key, (byte)0);
		    key = null;
		}
	        if (pwd != null) {
	            Arrays.fill(pwd, (byte)0);
	            pwd = null;
	        }
            }
      	} finally {
	    super.finalize();
        }
    }
  
    public synchronized byte[] getEncodedKey() {
	// Writes the key, password, salt, count, length and function name in that order, and returns
	// null if any write fails.
	DerOutputStream out = new DerOutputStream();
	try {
	    out.putOctetString(key);  // Derived key
	    out.putOctetString(pwd);  // Password
	    out.putOctetString(salt);
	    out.putInteger(BigInteger.valueOf(iCount));
	    out.putInteger(BigInteger.valueOf(keyLen));
	    out.putPrintableString(encrFunction);
	} catch (IOException e) {
	    return null;
	}
	return out.toByteArray();
    }

    // Returns null since no algorithm is tied to this key,
    // This is generic key not tied to particular algorithm
    public String getAlgorithm() {
    	return null;
    }

    public String 
    getEncryptionFunction() {
    	return new String(encrFunction);
    }

    public synchronized byte[] getEncoded() {
	// Returns a clone so callers cannot change the stored key.
	return key.clone();
    }

    public String getFormat() {
    	return STRINGS[0];
    }

    public int hashCode() {
	int retval = 0;

        // Both loops start at index 1, so the first byte of key and salt is ignored; for a key of
        // {5,2,3} this adds 2*1 + 3*2 = 8.
        for (int i = 1; i < key.length; i++) {
            retval += key[i] * i;
        }
        for (int i = 1; i < salt.length; i++) {
            retval += salt[i] * i;
        }
	retval ^= iCount;
	retval ^= keyLen;
	// The name is lowercased, so names that differ only in case hash alike.
	retval ^= getEncryptionFunction().toLowerCase().hashCode();
	return retval;
    }

    public boolean equals(Object obj) {
	if (obj == this) {
	    return true;
        }
	if ( !(obj instanceof SecretKey)) {
	    return false;
        }
	byte[] another = ((SecretKey)obj).getEncoded();
	boolean result = MessageDigest.isEqual(this.getEncoded(),
		another);
	// Zeroize temporary copy 
	if (another != null) {
	    Arrays.fill(another, (byte)0);
	}
	return result;
    }

	private PKCS5DerivedKeySpec createSpec()
	{
		char[] theChars = new char[pwd.length];
		for (int i=0; i<theChars.length; i++) {
		    // The pwd bytes are in the range 0 to 127, so widening each one gives back the masked
		    // character.
		    theChars[i] = (char) pwd[i];
		}

		return new PKCS5DerivedKeySpec(theChars, salt, iCount, (keyLen * 8), encrFunction);
	}	
}
