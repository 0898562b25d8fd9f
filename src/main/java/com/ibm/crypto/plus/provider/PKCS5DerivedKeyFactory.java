/*
 * Converts between PKCS5DerivedKeySpec objects and PKCS5DerivedKey secret keys for the provider's
 * SecretKeyFactory service. engineGenerateSecret builds a key from a spec. engineGetKeySpec parses
 * a key's DER encoding back into a spec. engineTranslateKey chains the two, so a SecretKey of
 * another class goes through engineGetKeySpec and then engineGenerateSecret to become a new
 * PKCS5DerivedKey. Every error message is read by index from the strings table, which the static
 * initializer fills once.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCException;
import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi
{
  /**
   * Error messages indexed by call site, filled by the static initializer and never changed
   * afterwards.
   */
  private static final String[] strings;
  private IBMJCEPlusProvider provider = null;

  /**
   * Refuses to build the factory when IBMJCEPlus.verifyClass rejects this class; otherwise keeps
   * the provider that is handed to each key this factory creates.
   */
  public PKCS5DerivedKeyFactory(IBMJCEPlusProvider provider) {
    if (!IBMJCEPlus.verifyClass(getClass())) {
      throw new SecurityException(strings[14]);
    }
    this.provider = provider;
  }

  @Override
  protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
    // Only PKCS5DerivedKeySpec is accepted; null and every other KeySpec type are rejected before
    // any key is built.
    if ((spec == null) || (!(spec instanceof PKCS5DerivedKeySpec))) {
      throw new InvalidKeySpecException(strings[0]);
    }
    try {
      return new PKCS5DerivedKey(this.provider, (PKCS5DerivedKeySpec)spec);
    } catch (ICCException e) {
      // Failures from the ICC layer while building the key are rethrown as InvalidKeySpecException
      // wrapping the cause.
      throw new InvalidKeySpecException(e);
    }
  }

  @Override
  protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpecClass)
    throws InvalidKeySpecException
  {
    // A null key fails here with the same message as an unsupported format at the end of the
    // method.
    if ((key == null) || (!(key instanceof SecretKey))) {
      throw new InvalidKeySpecException(strings[4]);
    }
    try {
      // Only keys whose format matches strings[10], ignoring case, are parsed; any other format
      // falls through to the final throw. The requested spec class is then checked against a class
      // loaded by name, and a failed load becomes InvalidKeySpecException.
      if (key.getFormat().equalsIgnoreCase(strings[10])){
        if (keySpecClass.isAssignableFrom(Class.forName(strings[11])))
        {
          DerInputStream stream;
          try {
            // For a PKCS5DerivedKey the encoding comes from getEncodedKey rather than getEncoded.
            // The fields are read in a fixed order: a skipped octet string, then password, salt,
            // iteration count, key length and a printable-string algorithm. Each read that fails
            // reports its own message.
            byte[] encoded = (key instanceof PKCS5DerivedKey) ? ((PKCS5DerivedKey)key).getEncodedKey() : key.getEncoded();
            stream = new DerInputStream(encoded);
            // The leading octet string is skipped.
            stream.getOctetString();
          } catch (IOException e) {
            throw new InvalidKeySpecException(strings[3]);
          }

          byte[] octetString = null;
          try {
            octetString = stream.getOctetString();
          } catch (IOException e) {
            throw new InvalidKeySpecException(strings[5]);
          }

          // Each password byte keeps only its low seven bits, so the byte 0xC1 (-63) becomes 'A'
          // (0x41).
          char[] password = new char[octetString.length];
          for (int i = 0; i < password.length; ++i) {
            password[i] = (char)(octetString[i] & 0x7F);
          }

          byte[] salt = null;
          try {
            salt = stream.getOctetString();
          } catch (IOException e) {
            throw new InvalidKeySpecException(strings[6]);
          }

          int iterationCount = 0;
          try {
            iterationCount = stream.getInteger().intValue();
          } catch (IOException e) {
            throw new InvalidKeySpecException(strings[9]);
          }

          int keyLength = 0;
          try {
            keyLength = stream.getInteger().intValue();
          } catch (IOException e) {
            throw new InvalidKeySpecException(strings[13]);
          }

          String algorithm = null;
          try {
            algorithm = stream.getDerValue().getPrintableString();
          } catch (IOException e) {
            throw new InvalidKeySpecException(strings[7]);
          }

          PKCS5DerivedKeySpec spec = new PKCS5DerivedKeySpec(password, salt, iterationCount, keyLength, algorithm);

          // The local password characters and the raw password bytes are overwritten once the spec
          // exists, so the password does not linger in this method's arrays.
          Arrays.fill(password, ' ');
          Arrays.fill(octetString, (byte)0);

          return spec;
        }
        // Reached when the requested spec class cannot hold the class named by strings[11].
        throw new InvalidKeySpecException(strings[8]);
      }
    }
    catch (ClassNotFoundException e) {
      throw new InvalidKeySpecException(strings[12] + e.getMessage());
    }

    throw new InvalidKeySpecException(strings[4]);
  }

  @Override
  protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException
  {
    try
    {
      // A null key is rejected, and a PKCS5DerivedKey is returned unchanged. Any other key is
      // round-tripped through its DER encoding, and a spec failure is rethrown as
      // InvalidKeyException with the cause's message appended.
      if (key == null) {
        throw new InvalidKeyException(strings[2]);
      }
      if (key instanceof PKCS5DerivedKey) {
        return key;
      }

      KeySpec spec = engineGetKeySpec(key, PKCS5DerivedKeySpec.class);
      return engineGenerateSecret(spec);
    }
    catch (InvalidKeySpecException e)
    {
      throw new InvalidKeyException(strings[1] + e.getMessage());
    }
  }

  // Decodes the message table.
  static
  {
    // Each loop pass XORs the current text with a mask that cycles through five characters by
    // index mod 5 and interns the result. It stores the result in the current slot and moves on.
    // State steps from -1 up to 13, filling slots 0 through 14 in order. The last state publishes
    // the array to strings and leaves the loop.
    String[] decoded = new String[15];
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
        // The mask position repeats every five characters, so index 7 uses the same mask as index
        // 2.
        switch (index % 5) {
        case 0:
          mask = '<';
          break;
        case 1:
          mask = 'm';
          break;
        case 2:
          mask = '/';
          break;
        case 3:
          mask = 'U';
          break;
        default:
          mask = '\036';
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
        target = decoded;
        slot = 4;
        text = "";
        nextState = 3;
        break;
      case 3:
        target[slot] = text;
        target = decoded;
        slot = 5;
        text = "";
        nextState = 4;
        break;
      case 4:
        target[slot] = text;
        target = decoded;
        slot = 6;
        text = "";
        nextState = 5;
        break;
      case 5:
        target[slot] = text;
        target = decoded;
        slot = 7;
        text = "";
        nextState = 6;
        break;
      case 6:
        target[slot] = text;
        target = decoded;
        slot = 8;
        text = "";
        nextState = 7;
        break;
      case 7:
        target[slot] = text;
        target = decoded;
        slot = 9;
        text = "";
        nextState = 8;
        break;
      case 8:
        target[slot] = text;
        target = decoded;
        slot = 10;
        text = "";
        nextState = 9;
        break;
      case 9:
        target[slot] = text;
        target = decoded;
        slot = 11;
        text = "";
        nextState = 10;
        break;
      case 10:
        target[slot] = text;
        target = decoded;
        slot = 12;
        text = "";
        nextState = 11;
        break;
      case 11:
        target[slot] = text;
        target = decoded;
        slot = 13;
        text = "";
        nextState = 12;
        break;
      case 12:
        target[slot] = text;
        target = decoded;
        slot = 14;
        text = "";
        nextState = 13;
        break;
      case 13:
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
