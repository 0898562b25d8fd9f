/*
 * Holds a password and an algorithm name for building a PKCS5Key, and both must be non-null and
 * non-empty. The password is cloned when the spec is built and again on each getPassword call, so
 * callers and the spec can wipe their own arrays independently. finalize blanks the stored copy.
 */
package com.ibm.crypto.plus.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5KeySpec
  implements KeySpec
{
  private static final String[] strings;
  private char[] password;
  private String algorithm;

  public PKCS5KeySpec(char[] password, String algorithm)
  {
    // The password is validated and cloned before the algorithm is checked, so an empty password
    // is reported even when the algorithm is also missing.
    if ((password == null) || (password.length == 0)) {
      throw new IllegalArgumentException(strings[0]);
    }

    this.password = password.clone();

    if ((algorithm == null) || (algorithm.length() == 0)) {
      throw new IllegalArgumentException(strings[1]);
    }
    this.algorithm = new String(algorithm);
  }

  public final synchronized char[] getPassword() {
    // Hands out a fresh clone on each call; PKCS5Key blanks the clone it receives once it has
    // copied it.
    return this.password.clone();
  }

  public final String getAlgorithm() {
    return new String(this.algorithm);
  }

  @Override
  protected void finalize()
  {
    if (this.password != null) {
      // Overwrites the stored characters with spaces and drops the reference.
      Arrays.fill(this.password, ' ');
      this.password = null;
    }
  }

  // Decodes the message table.
  static
  {
    // Two states fill slots 0 and 1, after which the array is published to strings.
    String[] decoded = new String[2];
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
          mask = 'z';
          break;
        case 1:
          mask = 'e';
          break;
        case 2:
          mask = 'W';
          break;
        case 3:
          mask = 'r';
          break;
        default:
          mask = 'D';
        }

        buffer[index] = (char)(ch ^ mask);
      }

      text = new String(buffer).intern();
      switch (state) {
      case 0:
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
