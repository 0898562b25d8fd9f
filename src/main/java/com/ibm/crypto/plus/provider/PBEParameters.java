/*
 * Holds password-based encryption parameters for the AlgorithmParameters framework: a salt, an
 * iteration count and an optional nested parameter spec. State comes either from a
 * PBEParameterSpec or from a DER SEQUENCE of an OCTET STRING salt and an INTEGER count, and
 * engineGetEncoded writes that same SEQUENCE back. The nested spec travels only through the spec
 * path, because the encoding has no field for it. Error texts and a class name are read from a
 * string table that the static initializer fills.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

public final class PBEParameters
  extends AlgorithmParametersSpi
{
  private byte[] salt;
  private int iterationCount;
  private AlgorithmParameterSpec paramSpec = null;
  private static final String[] strings;
  
  @Override
  protected void engineInit(AlgorithmParameterSpec spec)
    throws InvalidParameterSpecException
  {
    if (!(spec instanceof PBEParameterSpec)) {
      throw new InvalidParameterSpecException(strings[0]);
    }
    // The salt is cloned so later changes to the caller's array do not reach this object.
    this.salt = ((PBEParameterSpec)spec).getSalt().clone();
    this.iterationCount = ((PBEParameterSpec)spec).getIterationCount();
    this.paramSpec = ((PBEParameterSpec)spec).getParameterSpec();
  }
  
  @Override
  protected void engineInit(byte[] encoded)
    throws IOException
  {
    try
    {
      DerValue value = new DerValue(encoded);
      if (value.getTag() != DerValue.tag_Sequence) {
        throw new IOException(strings[3]);
      }
      // Rewinds the sequence contents so the salt is read from their first byte.
      value.getData().reset();
      this.salt = value.getData().getOctetString();
      this.iterationCount = value.getData().getInteger().intValue();
      // Rejects any element after the count.
      if (value.getData().available() != 0) {
        throw new IOException(strings[2]);
      }
    }
    catch (NumberFormatException e)
    {
      throw new IOException(strings[1]);
    }
  }
  
  @Override
  protected void engineInit(byte[] encoded, String format)
    throws IOException
  {
    // The format name is ignored, and only the DER form is parsed.
    engineInit(encoded);
  }
  
  @Override
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> specClass)
    throws InvalidParameterSpecException
  {
    try
    {
      // Succeeds only when the requested class is the named spec class or one of its supertypes; a
      // name that cannot be loaded ends as InvalidParameterSpecException.
      if (specClass.isAssignableFrom(Class.forName(strings[6]))) {
        return specClass.cast(new PBEParameterSpec(this.salt, this.iterationCount, this.paramSpec));
      }
      throw new InvalidParameterSpecException(strings[7]);
    }
    catch (ClassNotFoundException e)
    {
      throw new InvalidParameterSpecException(strings[8] + e.getMessage());
    }
  }
  
  @Override
  protected byte[] engineGetEncoded()
    throws IOException
  {
    DerOutputStream out = new DerOutputStream();
    DerOutputStream sequence = new DerOutputStream();
    // For an 8-byte salt and a count of 2048 this gives 30 0E 04 08 <salt> 02 02 08 00, 16 bytes
    // in all.
    sequence.putOctetString(this.salt);
    sequence.putInteger(BigInteger.valueOf(this.iterationCount));
    out.write(DerValue.tag_Sequence, sequence);
    return out.toByteArray();
  }
  
  @Override
  protected byte[] engineGetEncoded(String format)
    throws IOException
  {
    return engineGetEncoded();
  }
  
  @Override
  protected String engineToString()
  {
    // Builds a hex dump of the salt, then the iteration count in decimal and a newline.
    String result = strings[4];
    HexDumpEncoder encoder = new HexDumpEncoder();
    result = result + encoder.encodeBuffer(this.salt);
    result = result + "";
    result = result + strings[5];
    result = result + BigInteger.valueOf(this.iterationCount).toString() + "\n";
    return result;
  }
  
  // Strings are stored XOR-masked and unmasked when the class is loaded
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      // The mask cycles every five characters: index 9 gives 9%5=4 and is XORed with 'V'.
      switch (i % 5)
      {
      case 0: 
        chars[i] ^= 'f';
        break;
      case 1: 
        chars[i] ^= 'C';
        break;
      case 2: 
        chars[i] ^= 'P';
        break;
      case 3: 
        chars[i] ^= 'Z';
        break;
      default: 
        chars[i] ^= 'V';
      }
    }
    return new String(chars).intern();
  }
  
  static
  {
    String[] masked = { "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[masked.length];
    for (int i = 0; i < masked.length; i++) {
      decoded[i] = decode(masked[i]);
    }
    strings = decoded;
  }
}
