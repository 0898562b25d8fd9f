/*
 * A SecretKey built from a PKCS5KeySpec. The constructor accepts only printable ASCII passwords,
 * copies them into a byte array and records the algorithm name. getEncoded emits the key bytes as
 * a DER octet string followed by the algorithm as a printable string. equals compares those
 * encodings after a case-insensitive algorithm check. finalize zeroes the key bytes, holding the
 * same lock as getEncoded.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5Key
  implements SecretKey
{
  static final long serialVersionUID = -3471069256160399636L;
  private static final String[] strings;
  private byte[] key;
  private String algorithm;

  public PKCS5Key(PKCS5KeySpec spec)
    throws InvalidKeySpecException
  {
    char[] password = spec.getPassword();
    if (password == null) {
      throw new InvalidKeySpecException(strings[1]);
    }

    // Only printable ASCII characters are accepted.
    for (int i = 0; i < password.length; ++i) {
      // Characters outside space (0x20) to tilde (0x7E) are rejected, such as a tab (0x09) or
      // 0xE9, so the & 0x7F below never changes an accepted character.
      if ((password[i] < ' ') || (password[i] > '~')) {
        throw new InvalidKeySpecException(strings[0]);
      }
    }

    this.key = new byte[password.length];
    for (int i = 0; i < password.length; ++i) {
      this.key[i] = (byte)(password[i] & 0x7F);
    }

    // The password array from the spec is blanked right after it is copied into the key bytes.
    Arrays.fill(password, ' ');

    // The algorithm is checked only after conversion, so a null algorithm throws with the returned
    // password array already blanked.
    String algorithm = spec.getAlgorithm();
    if (algorithm == null) {
      throw new InvalidKeySpecException(strings[2]);
    }
    this.algorithm = algorithm;
  }

  @Override
  protected void finalize()
    throws Throwable
  {
    try
    {
      // Locks on the key, as getEncoded does, so an encoding never reads a half-cleared array.
      synchronized (this) {
        if (this.key != null) {
          Arrays.fill(this.key, (byte)0);
          this.key = null;
        }
      }
    }
    finally
    {
      super.finalize();
    }
  }

  @Override
  public synchronized byte[] getEncoded()
  {
    DerOutputStream stream = new DerOutputStream();
    try {
      stream.putOctetString(this.key);
      stream.putPrintableString(this.algorithm);
    }
    catch (IOException e) {
      // Returns null rather than a partial encoding if writing either DER field fails.
      return null;
    }

    return stream.toByteArray();
  }

  @Override
  public String getAlgorithm() {
    return new String(this.algorithm);
  }

  @Override
  public String getFormat() {
    return strings[3];
  }

  @Override
  public int hashCode() {
    // Adds each key byte times its index, then XORs in the lower-cased algorithm hash to agree
    // with the case-insensitive algorithm check in equals. For key bytes {0x41, 0x42, 0x43}, the
    // sum is 66*1 + 67*2 = 200; index 0 would add zero anyway.
    int hash = 0;
    int index = 1;
    while (index < this.key.length) {
      hash += this.key[index] * index;
      ++index;
    }

    hash ^= getAlgorithm().toLowerCase().hashCode();
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof SecretKey)) {
      return false;
    }

    SecretKey other = (SecretKey)obj;

    // Algorithm names must match ignoring case before the encodings are compared.
    if (!other.getAlgorithm().equalsIgnoreCase(this.algorithm)) {
      return false;
    }

    byte[] otherEncoded = other.getEncoded();
    byte[] encoded = getEncoded();

    // Equality rests on a byte-for-byte match of both getEncoded results; the other key's returned
    // encoding is zeroed afterwards.
    boolean equal = MessageDigest.isEqual(encoded, otherEncoded);
    if (otherEncoded != null) {
      Arrays.fill(otherEncoded, (byte)0);
    }

    return equal;
  }

  // Decodes the message table.
  static
  {
    // The same decode loop as the other classes, with a different five-character mask; states -1
    // to 2 fill slots 0 through 3, then the array is published to strings.
    String[] decoded = new String[4];
    String[] target = decoded;
    int slot = 0;
    String text = "";
    int nextState = -1;
    decode:
    while (true)
    {
      int state = nextState;
      char[] chars = text.toCharArray();
      int length = chars.length;
      char[] buffer = chars;
      for (int index = 0; length > index; index++)
      {
        char ch = buffer[index];
        char mask;
        switch (index % 5) {
        case 0:
          mask = 'M';
          break;
        case 1:
          mask = 'z';
          break;
        case 2:
          mask = '\003';
          break;
        case 3:
          mask = '\n';
          break;
        default:
          mask = '!';
        }

        buffer[index] = (char)(ch ^ mask);
      }

      text = new String(buffer).intern();
      switch (state) {
      case 0:
        target[slot] = text;
        target = decoded;
        slot = 2;
        text = "";
        nextState = 1;
        break;
      case 1:
        target[slot] = text;
        target = decoded;
        slot = 3;
        text = "";
        nextState = 2;
        break;
      case 2:
        target[slot] = text;
        strings = decoded;
        break decode;
      default:
        target[slot] = text;
        target = decoded;
        slot = 1;
        text = "";
        nextState = 0;
      }
    }
  }
}
