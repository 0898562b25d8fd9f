/*
 * Turns a PKCS5KeySpec into a PKCS5Key and back again. getKeySpec parses any secret key's DER
 * encoding as an octet-string password followed by a printable-string algorithm name. translateKey
 * passes a PKCS5Key through unchanged and rebuilds any other key through getKeySpec and then
 * generateSecret.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * The factory of PKCS5Key: a password and the name of an algorithm.
 */
public final class PKCS5KeyFactory extends SecretKeyFactorySpi
{
  public PKCS5KeyFactory(IBMJCEPlusProvider provider) {
    // Passes only when this class and the provider base class share a code source, or neither has
    // one.
    if (!IBMJCEPlus.verifyClass(getClass())) {
      throw new SecurityException("Class not trusted by provider " + provider.getName());
    }
  }

  @Override
  protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
    if (!(spec instanceof PKCS5KeySpec)) {
      throw new InvalidKeySpecException("PKCS5KeySpec expected");
    }
    return new PKCS5Key((PKCS5KeySpec)spec);
  }

  @Override
  protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpecClass)
    throws InvalidKeySpecException
  {
    // isAssignableFrom also lets a supertype through, so a request for KeySpec.class still returns
    // a PKCS5KeySpec.
    if ((key == null) || (keySpecClass == null) || !keySpecClass.isAssignableFrom(PKCS5KeySpec.class)) {
      throw new InvalidKeySpecException("A key and the PKCS5KeySpec class expected");
    }
    byte[] password;
    String algorithm;
    try {
      // PKCS5Key's encoding: the password, then the algorithm
      DerInputStream stream = new DerInputStream(key.getEncoded());
      password = stream.getOctetString();
      algorithm = stream.getDerValue().getPrintableString();
    } catch (IOException e) {
      throw new InvalidKeySpecException("Not the encoding of a PKCS5Key", e);
    }

    char[] chars = new char[password.length];
    for (int i = 0; i < chars.length; ++i) {
      // The mask keeps the low seven bits, so byte 0xC1 becomes 0x41, 'A'.
      chars[i] = (char)(password[i] & 0x7F);
    }
    try {
      // The spec constructor throws IllegalArgumentException for an empty password or algorithm;
      // that becomes InvalidKeySpecException here.
      return new PKCS5KeySpec(chars, algorithm);
    } catch (IllegalArgumentException e) {
      throw new InvalidKeySpecException(e);
    } finally {
      // Overwrites the local decoded copies whether or not the spec was built.
      Arrays.fill(chars, ' ');
      Arrays.fill(password, (byte)0);
    }
  }

  @Override
  protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException
  {
    if (key instanceof PKCS5Key) {
      return key;
    }
    try {
      // A SecretKeySpec carrying a PKCS5Key's encoding yields an equal new PKCS5Key. An encoding
      // that does not parse, such as two bytes, becomes InvalidKeyException.
      return engineGenerateSecret(engineGetKeySpec(key, PKCS5KeySpec.class));
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(e.getMessage(), e);
    }
  }
}
