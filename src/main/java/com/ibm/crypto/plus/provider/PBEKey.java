/*
 * Builds a password-based secret key from a PBEKeySpec, PKCS5KeySpec or SecretKeySpec and stores
 * the password as one byte per printable ASCII character. The constructor and readObject both
 * enforce the 32..126 range, except that readObject also admits a lone zero byte. getEncoded and
 * finalize share the key array under the object lock, and equals compares bytes in constant time
 * through MessageDigest.isEqual. Messages and fixed names come from a string table that the static
 * initializer fills before any instance exists.
 */
package com.ibm.crypto.plus.provider;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PBEKey implements SecretKey
{
  private static final long serialVersionUID = 6550714301310581595L;
  private byte[] key;
  private String type;
  private static final String[] decodedStrings;
  
  public PBEKey(KeySpec spec, String type)
    throws InvalidKeySpecException
  {
    if ((!(spec instanceof PBEKeySpec)) && (!(spec instanceof PKCS5KeySpec)) && (!(spec instanceof SecretKeySpec))) {
      throw new InvalidKeySpecException(decodedStrings[9]);
    }
    char[] password = null;
    if ((spec instanceof PBEKeySpec)) {
      password = ((PBEKeySpec)spec).getPassword();
    }
    if ((spec instanceof PKCS5KeySpec)) {
      password = ((PKCS5KeySpec)spec).getPassword();
    }
    // A SecretKeySpec has its raw bytes read as text in the charset named by the table, or in the
    // platform default charset if that name is unsupported.
    if ((spec instanceof SecretKeySpec)) {
      byte[] encoded = ((SecretKeySpec)spec).getEncoded();
      String text;
      try
      {
        text = new String(encoded, decodedStrings[8]);
      }
      catch (UnsupportedEncodingException e)
      {
        text = new String(encoded);
      }
      password = text.toCharArray();
    }
    if (password == null) {
      throw new InvalidKeySpecException(decodedStrings[10]);
    }
    // only printable ASCII characters are accepted
    for (int i = 0; i < password.length; i++) {
      if ((password[i] < ' ') || (password[i] > '~')) {
        throw new InvalidKeySpecException(decodedStrings[7]);
      }
    }
    // The 0x7F mask changes nothing after the range check: 'A' (65) is stored as byte 65.
    this.key = new byte[password.length];
    for (int i = 0; i < password.length; i++) {
      this.key[i] = ((byte)(password[i] & 0x7F));
    }
    // Overwrites the characters obtained above once they are copied into key.
    Arrays.fill(password, ' ');
    this.type = type;
  }
  
  @Override
  public synchronized byte[] getEncoded()
  {
    // Returns a copy so callers cannot alter the stored key.
    return this.key.clone();
  }
  
  @Override
  public String getAlgorithm()
  {
    return this.type;
  }
  
  @Override
  public String getFormat()
  {
    return decodedStrings[0];
  }
  
  @Override
  public int hashCode()
  {
    int i = 0;
    // Weights each byte by its index, so key[0] never counts: for {65,66,67} the sum is
    // 66*1+67*2=200, which is then XORed with the hash of the lowercased algorithm to fit the
    // case-insensitive match in equals.
    for (int j = 1; j < this.key.length; j++) {
      i += this.key[j] * j;
    }
    return i ^ getAlgorithm().toLowerCase().hashCode();
  }
  
  @Override
  public boolean equals(Object other)
  {
    if (other == this) {
      return true;
    }
    if (!(other instanceof SecretKey)) {
      return false;
    }
    SecretKey otherKey = (SecretKey)other;
    // Algorithms match if they are equal ignoring case, if the other's uppercased name equals a
    // fixed table name, or if this type is a fixed table name and the other's uppercased name
    // starts with a table prefix.
    if ((!otherKey.getAlgorithm().equalsIgnoreCase(this.type)) && (!otherKey.getAlgorithm().toUpperCase().equals(decodedStrings[6])) && ((!this.type.equals(decodedStrings[4])) || (!otherKey.getAlgorithm().toUpperCase().startsWith(decodedStrings[5])))) {
      return false;
    }
    byte[] otherEncoded = otherKey.getEncoded();
    boolean equal = MessageDigest.isEqual(this.key, otherEncoded);
    Arrays.fill(otherEncoded, (byte)0);
    return equal;
  }
  
  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    if (this.type == null) {
      this.type = decodedStrings[1];
    }
    if (this.key == null) {
      throw new InvalidObjectException(decodedStrings[2]);
    }
    // Copies the deserialized array so no other reference from the stream shares it.
    this.key = this.key.clone();
    // A single zero byte is accepted without the printable-range check.
    if ((this.key.length == 1) && (this.key[0] == 0)) {
      return;
    }
    for (int i = 0; i < this.key.length; i++) {
      if ((this.key[i] < 32) || (this.key[i] > 126)) {
        throw new InvalidObjectException(decodedStrings[3]);
      }
    }
  }
  
  @Override
  protected void finalize()
    throws Throwable
  {
    try
    {
      synchronized (this)
      {
        if (this.key != null)
        {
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
  
  // Strings are stored XOR-masked and unmasked when the class is loaded
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      // The mask cycles every five characters: index 7 gives 7%5=2 and is XORed with '%'.
      switch (i % 5)
      {
      case 0: 
        chars[i] ^= '(';
        break;
      case 1: 
        chars[i] ^= 'T';
        break;
      case 2: 
        chars[i] ^= '%';
        break;
      case 3: 
        chars[i] ^= 0x1B;
        break;
      default: 
        chars[i] ^= 0xF;
      }
    }
    return new String(chars).intern();
  }
  
  static
  {
    String[] masked = { "", "", "", "", "", "", "", "", "", "", "" };
    String[] strings = new String[masked.length];
    for (int i = 0; i < masked.length; i++) {
      strings[i] = decode(masked[i]);
    }
    decodedStrings = strings;
  }
}
